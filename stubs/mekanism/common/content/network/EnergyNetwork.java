// Stand-in for Mekanism's EnergyNetwork: the shared energy of touching universal cables.
package mekanism.common.content.network;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.energy.IMekanismStrictEnergyHandler;
import mekanism.common.capabilities.energy.BasicEnergyContainer;
import mekanism.common.content.network.transmitter.UniversalCable;
import mekanism.common.lib.transmitter.ConnectionType;
import mekanism.common.tile.transmitter.TileEntityUniversalCable;
import mekanism.common.util.UnitDisplayUtils.EnergyUnit;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import org.jetbrains.annotations.Nullable;

/** Its capacity is the sum of its cables'; each tick it hands its joules to the blocks around them. */
public class EnergyNetwork {
    private final Set<UniversalCable> transmitters = new LinkedHashSet<>();
    private long capacity;
    private long lastTick = Long.MIN_VALUE;
    /** The network's joules; outside blocks may fill it but not drain it. */
    public final BasicEnergyContainer energyContainer = new BasicEnergyContainer(() -> capacity, true, false, this::onContentsChanged);

    public Set<UniversalCable> getTransmitters() { return Collections.unmodifiableSet(transmitters); }

    /** Sets the capacity to the sum of the cables' capacities; the stored joules are left as they are. */
    public void updateCapacity() { capacity = totalCapacity(); }

    /** Marks every cable's block entity changed, as their saved shares changed. */
    public void onContentsChanged() {
        for (UniversalCable cable : transmitters) cable.getTransmitterTile().setChanged();
    }

    /** Runs once per game tick, however many cables call it: emits and takes out what was sent. */
    public void tick(Level level) {
        if (lastTick == level.getGameTime()) return;
        lastTick = level.getGameTime();
        long energy = energyContainer.getEnergy();
        if (energy <= 0L) return;
        long sent = tickEmit(energy);
        if (sent > 0L) energyContainer.extract(sent, Action.EXECUTE, AutomationType.INTERNAL);
    }

    /**
     * Offers the joules, split evenly, to each block next to a cable that is not a cable itself
     * and that the cable connects to; what one block leaves goes on to the next. Returns the
     * joules the blocks took. The container is not changed here.
     */
    public long tickEmit(long energyToSend) {
        Level level = null;
        Map<BlockPos, Direction> targets = new LinkedHashMap<>();
        for (UniversalCable cable : transmitters) {
            level = cable.getTransmitterTile().getLevel();
            if (level == null) continue;
            for (Direction side : Direction.values()) {
                if (cable.getConnectionType(side) == ConnectionType.NONE) continue;
                BlockPos pos = cable.getTransmitterTile().getBlockPos().relative(side);
                if (level.getBlockEntity(pos) instanceof TileEntityUniversalCable) continue;
                targets.putIfAbsent(pos, side.getOpposite());
            }
        }
        long sent = 0L;
        int left = targets.size();
        for (Map.Entry<BlockPos, Direction> target : targets.entrySet()) {
            long remaining = energyToSend - sent;
            if (remaining <= 0L) break;
            long share = remaining / left + (remaining % left == 0 ? 0 : 1);
            left--;
            sent += emitTo(level, target.getKey(), target.getValue(), share);
        }
        return sent;
    }

    private static long emitTo(Level level, BlockPos pos, Direction side, long amount) {
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof IMekanismStrictEnergyHandler handler) return amount - handler.insertEnergy(amount, side, Action.EXECUTE);
        IEnergyStorage storage = Capabilities.EnergyStorage.BLOCK.getCapability(level, pos, level.getBlockState(pos), be, side);
        if (storage == null || !storage.canReceive()) return 0L;
        int fe = storage.receiveEnergy(EnergyUnit.FORGE_ENERGY.convertToAsInt(amount), false);
        return EnergyUnit.FORGE_ENERGY.convertFrom(fe);
    }

    /** The cable's part of the stored joules, in proportion to its capacity. */
    public long shareOf(UniversalCable cable) {
        return share(energyContainer.getEnergy(), cable.getCapacity(), totalCapacity());
    }

    /** Gives the cable its share in its buffer and takes it out of the network. */
    public void removeTransmitter(UniversalCable cable) {
        if (!transmitters.contains(cable)) return;
        long share = shareOf(cable);
        long rest = energyContainer.getEnergy() - share;
        transmitters.remove(cable);
        cable.setTransmitterNetwork(null);
        cable.buffer.setEnergy(share);
        updateCapacity();
        energyContainer.setEnergy(rest);
    }

    /**
     * Rebuilds the networks of the cables at, and connected to, the given positions: their old
     * networks are broken up into the cables' buffers, then each group of touching cables forms
     * one new network holding the sum of its buffers.
     */
    public static void refresh(Level level, Collection<BlockPos> seeds) {
        Set<BlockPos> seen = new HashSet<>();
        for (BlockPos seed : seeds) {
            if (!seen.add(seed) || cableAt(level, seed) == null) continue;
            List<UniversalCable> members = new ArrayList<>();
            Deque<BlockPos> queue = new ArrayDeque<>(List.of(seed));
            while (!queue.isEmpty()) {
                BlockPos pos = queue.poll();
                UniversalCable cable = cableAt(level, pos);
                if (cable == null) continue;
                members.add(cable);
                for (Direction side : Direction.values()) {
                    BlockPos next = pos.relative(side);
                    if (seen.add(next)) queue.add(next);
                }
            }
            Set<EnergyNetwork> old = Collections.newSetFromMap(new IdentityHashMap<>());
            for (UniversalCable cable : members) {
                if (cable.getTransmitterNetwork() != null) old.add(cable.getTransmitterNetwork());
            }
            for (EnergyNetwork network : old) network.dissolve();
            EnergyNetwork network = new EnergyNetwork();
            long energy = 0L;
            for (UniversalCable cable : members) {
                network.transmitters.add(cable);
                cable.setTransmitterNetwork(network);
                energy += cable.buffer.getEnergy();
                cable.buffer.setEnergy(0L);
            }
            network.updateCapacity();
            network.energyContainer.setEnergy(energy);
        }
    }

    @Nullable
    private static UniversalCable cableAt(Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof TileEntityUniversalCable tile && !tile.isRemoved() ? tile.getTransmitter() : null;
    }

    /** Hands the joules to the cables' buffers by capacity (the rest to the last) and empties the network. */
    private void dissolve() {
        long energy = energyContainer.getEnergy();
        long total = totalCapacity();
        long given = 0L;
        int i = 0;
        for (UniversalCable cable : transmitters) {
            long share = ++i == transmitters.size() ? energy - given : share(energy, cable.getCapacity(), total);
            cable.buffer.setEnergy(share);
            given += share;
            if (cable.getTransmitterNetwork() == this) cable.setTransmitterNetwork(null);
        }
        transmitters.clear();
        updateCapacity();
        energyContainer.setEnergy(0L);
    }

    private long totalCapacity() {
        long sum = 0L;
        for (UniversalCable cable : transmitters) {
            long add = cable.getCapacity();
            sum = add > Long.MAX_VALUE - sum ? Long.MAX_VALUE : sum + add;
        }
        return sum;
    }

    private static long share(long energy, long part, long total) {
        return total <= 0L ? 0L : (long) ((double) energy * part / total);
    }
}
