// Stand-in for Mekanism's TileEntityUniversalCable: a universal cable's block entity.
package mekanism.common.tile.transmitter;

import java.util.ArrayList;
import java.util.List;
import mekanism.common.content.network.EnergyNetwork;
import mekanism.common.content.network.transmitter.UniversalCable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Joins the touching cables' network when loaded, leaves it when removed, and saves its share of its energy. */
public class TileEntityUniversalCable extends TileEntityTransmitter {
    private final UniversalCable transmitter;

    public TileEntityUniversalCable(BlockEntityType<?> type, BlockPos pos, BlockState state, long capacity) {
        super(type, pos, state);
        transmitter = new UniversalCable(this, capacity);
    }

    @Override
    public UniversalCable getTransmitter() { return transmitter; }

    @Override
    public void onLoad() {
        super.onLoad();
        // Here the network is rebuilt at once when the cable loads. Mekanism instead hands a new
        // cable to its transmitter network registry, which forms the networks on a later tick.
        if (level != null && !level.isClientSide) EnergyNetwork.refresh(level, List.of(worldPosition));
    }

    @Override
    public void setRemoved() {
        boolean wasPresent = !isRemoved();
        super.setRemoved();
        if (!wasPresent || level == null || level.isClientSide) return;
        transmitter.leaveNetwork();
        List<BlockPos> neighbours = new ArrayList<>();
        for (Direction side : Direction.values()) neighbours.add(worldPosition.relative(side));
        EnergyNetwork.refresh(level, neighbours);
    }

    @Override
    public void onUpdateServer() { transmitter.tick(); }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putLong("energy", transmitter.getSavedEnergy());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        transmitter.buffer.setEnergy(tag.getLong("energy"));
    }
}
