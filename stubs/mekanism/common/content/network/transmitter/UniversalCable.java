// Stand-in for Mekanism's UniversalCable: a cable's part of an EnergyNetwork.
package mekanism.common.content.network.transmitter;

import java.util.List;
import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.energy.IEnergyContainer;
import mekanism.api.energy.IMekanismStrictEnergyHandler;
import mekanism.common.capabilities.energy.BasicEnergyContainer;
import mekanism.common.content.network.EnergyNetwork;
import mekanism.common.lib.transmitter.ConnectionType;
import mekanism.common.tile.transmitter.TileEntityUniversalCable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import org.jetbrains.annotations.Nullable;

/** Outside blocks may fill the network (or, with no network, the cable's own buffer) but not drain it. */
public class UniversalCable extends Transmitter implements IMekanismStrictEnergyHandler {
    private final long capacity;
    /** Holds the cable's joules while it is in no network. */
    public final BasicEnergyContainer buffer;
    @Nullable private EnergyNetwork network;

    public UniversalCable(TileEntityUniversalCable tile, long capacity) {
        super(tile);
        this.capacity = capacity;
        this.buffer = new BasicEnergyContainer(this::getCapacity, true, false, tile::setChanged);
    }

    /** Joules this cable adds to its network's capacity. */
    public long getCapacity() { return capacity; }

    @Nullable
    public EnergyNetwork getTransmitterNetwork() { return network; }

    /** Set by EnergyNetwork when the cable joins or leaves a network. */
    public void setTransmitterNetwork(@Nullable EnergyNetwork network) { this.network = network; }

    /** NORMAL toward another cable or a block that holds energy, NONE toward anything else. */
    @Override
    public ConnectionType getConnectionType(Direction side) {
        Level level = getTransmitterTile().getLevel();
        if (level == null) return ConnectionType.NONE;
        BlockPos pos = getTransmitterTile().getBlockPos().relative(side);
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof TileEntityUniversalCable || be instanceof IMekanismStrictEnergyHandler) return ConnectionType.NORMAL;
        boolean energy = Capabilities.EnergyStorage.BLOCK.getCapability(level, pos, level.getBlockState(pos), be, side.getOpposite()) != null;
        return energy ? ConnectionType.NORMAL : ConnectionType.NONE;
    }

    /** Called each tick by the cable's block entity; joins a network first if it has none. */
    public void tick() {
        Level level = getTransmitterTile().getLevel();
        if (level == null || level.isClientSide) return;
        if (network == null) EnergyNetwork.refresh(level, List.of(getTransmitterTile().getBlockPos()));
        if (network != null) network.tick(level);
    }

    /** Takes this cable's share of its network's joules into the buffer and leaves the network. */
    public void leaveNetwork() {
        if (network != null) network.removeTransmitter(this);
    }

    /** The joules to save for this cable: its share of the network, or its buffer. */
    public long getSavedEnergy() { return network != null ? network.shareOf(this) : buffer.getEnergy(); }

    private IEnergyContainer container() { return network != null ? network.energyContainer : buffer; }

    @Override
    public List<IEnergyContainer> getEnergyContainers(@Nullable Direction side) { return List.of(container()); }

    @Override
    public long insertEnergy(long amount, @Nullable Direction side, Action action) {
        return container().insert(amount, action, AutomationType.EXTERNAL);
    }

    @Override
    public long insertEnergy(int container, long amount, @Nullable Direction side, Action action) {
        return container == 0 ? insertEnergy(amount, side, action) : amount;
    }

    @Override
    public long extractEnergy(long amount, @Nullable Direction side, Action action) {
        return container().extract(amount, action, AutomationType.EXTERNAL);
    }
}
