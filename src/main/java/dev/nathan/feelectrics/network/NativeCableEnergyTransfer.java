/*
 * Runs one tick of energy movement for a set of cable positions, using a budget shared by the
 * whole tick. The tick repeats rounds of three steps: pull from neighbouring blocks into the
 * cables, then equalize the stored energy over every cable, then, if auto-push is on, push from
 * each cable out to neighbours. Both pulling and pushing try EnergyIO first. If that moves
 * nothing, they fall back to the NeoForge block energy capability on the neighbour's face that
 * touches the cable. Up to 16 rounds run, and the loop ends early once a round moves no energy.
 */
package dev.nathan.feelectrics.network;

import dev.nathan.feelectrics.block.ElectricCableBlock;
import dev.nathan.feelectrics.block.ElectricCableBlockEntity;
import dev.nathan.feelectrics.config.CableDefinition;
import dev.nathan.feelectrics.config.ElectricsRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Moves energy between the cables of one cable island and the non-cable blocks next to them. Energy
 * moves between cables only through equalize, never through block capabilities. Transformers,
 * BMS units, bank outputs and combiners move their own FE through their faces, so cables neither
 * pull from nor push into them.
 */
public final class NativeCableEnergyTransfer {
    private NativeCableEnergyTransfer() {}

    /**
     * Positions that have no entry in cableEntities are dropped, so only cables that are loaded
     * and tracked take part.
     */
    public static void tick(
        ServerLevel level,
        Collection<BlockPos> positions,
        Map<BlockPos, ElectricCableBlockEntity> cableEntities,
        boolean autoPushEnabled,
        int maximumCableIoPerTick
    ) {
        List<ElectricCableBlockEntity> cables = new ArrayList<>();
        for (BlockPos pos : positions) {
            ElectricCableBlockEntity cable = cableEntities.get(pos);
            if (cable != null) {
                cables.add(cable);
            }
        }
        if (cables.isEmpty()) {
            return;
        }

        // A budget of zero or less falls back to 10,000 FE per tick. For example, 0 gives 10,000
        // and 500 stays 500.
        int tickBudget = Math.max(maximumCableIoPerTick > 0 ? maximumCableIoPerTick : 10_000, 1);
        // Each round starts with a pull capped by the current budget. Only the energy pushed out
        // is subtracted from the budget afterwards.
        for (int pass = 0; pass < 16 && tickBudget > 0; pass++) {
            int pulled = pullFromNeighbors(level, cables, tickBudget);
            equalize(cables);
            // With auto-push off, the tick does exactly one pull and one equalize, then stops.
            if (!autoPushEnabled) {
                break;
            }
            int pushed = 0;
            for (ElectricCableBlockEntity cable : cables) {
                // pushed counts this round only, so each cable is offered whatever is left of the
                // budget after the cables before it. Empty cables are skipped.
                if (tickBudget - pushed <= 0 || cable.energyStored() <= 0) {
                    continue;
                }
                pushed += pushToNeighbors(level, cable, tickBudget - pushed);
            }
            tickBudget -= pushed;
            // If a round neither pulled nor pushed anything, further rounds would do the same, so
            // the loop stops.
            if (pulled <= 0 && pushed <= 0) {
                break;
            }
        }
    }

    /**
     * Goes through the cables in list order and draws from `remaining`, so cables early in the
     * list get first claim on the budget. It returns the total FE received by all cables.
     */
    private static int pullFromNeighbors(ServerLevel level, List<ElectricCableBlockEntity> cables, int tickBudget) {
        int remaining = tickBudget;
        int moved = 0;
        for (ElectricCableBlockEntity cable : cables) {
            if (remaining <= 0) {
                break;
            }
            // A cable is skipped only when it is neither live nor allowed to transfer.
            if (!cable.isLive() && !cable.transferAllowed()) {
                continue;
            }
            BlockPos pos = cable.getBlockPos();
            BlockState state = cable.getBlockState();
            for (Direction direction : Direction.values()) {
                if (!armOpen(state, direction)) {
                    continue;
                }
                BlockPos neighbor = pos.relative(direction);
                // Other cables, non-cable network blocks and registered machines or batteries are
                // never pulled from. Cable-to-cable flow happens only through equalize.
                if (level.getBlockEntity(neighbor) instanceof ElectricCableBlockEntity
                    || level.getBlockState(neighbor).getBlock() instanceof ElectricCableBlock
                    || movesOwnEnergy(level.getBlockState(neighbor).getBlock())) {
                    continue;
                }
                ResourceLocation key = level.getBlockState(neighbor).getBlock().builtInRegistryHolder().key().location();
                if (ElectricsRegistry.isKnownMachine(key) || ElectricsRegistry.isKnownBattery(key)) {
                    continue;
                }
                int space = cable.energyCapacity() - cable.energyStored();
                if (space <= 0) {
                    // Once the cable is full, none of its remaining faces can add anything, so the
                    // face loop ends for this cable.
                    break;
                }
                // The request is the smallest of the budget left, the free space and the cable's
                // rate. For example, with 1,000 left, 300 free and a rate of 512, it asks for 300.
                int request = Math.min(remaining, Math.min(space, ioRate(cable)));
                int received = EnergyIO.extract(level, neighbor, request);
                if (received <= 0) {
                    // The capability is looked up on the neighbour's side facing the cable, so
                    // direction.getOpposite() is used.
                    IEnergyStorage storage = Capabilities.EnergyStorage.BLOCK.getCapability(
                        level,
                        neighbor,
                        level.getBlockState(neighbor),
                        level.getBlockEntity(neighbor),
                        direction.getOpposite()
                    );
                    if (storage != null && storage.canExtract()) {
                        received = storage.extractEnergy(request, false);
                    }
                }
                if (received > 0) {
                    cable.insertEnergy(received, false);
                    remaining -= received;
                    moved += received;
                }
            }
        }
        return moved;
    }

    /**
     * Offers energy to each open face in Direction order until the budget passed in or the cable's
     * stored energy runs out. It returns the FE that neighbours accepted.
     */
    private static int pushToNeighbors(ServerLevel level, ElectricCableBlockEntity cable, int tickBudget) {
        int moved = 0;
        BlockPos pos = cable.getBlockPos();
        BlockState state = cable.getBlockState();
        for (Direction direction : Direction.values()) {
            if (tickBudget - moved <= 0 || cable.energyStored() <= 0) {
                break;
            }
            if (!armOpen(state, direction)) {
                continue;
            }
            BlockPos neighbor = pos.relative(direction);
            if (level.getBlockEntity(neighbor) instanceof ElectricCableBlockEntity
                || level.getBlockState(neighbor).getBlock() instanceof ElectricCableBlock
                || movesOwnEnergy(level.getBlockState(neighbor).getBlock())) {
                continue;
            }
            ResourceLocation key = level.getBlockState(neighbor).getBlock().builtInRegistryHolder().key().location();
            // Registered machines and batteries receive energy only while MachineEnergyGate allows
            // it. Registered generators never receive energy.
            if (ElectricsRegistry.isKnownMachine(key) && !MachineEnergyGate.isAllowed(level, neighbor)) {
                continue;
            }
            if (ElectricsRegistry.isKnownBattery(key) && !MachineEnergyGate.isAllowed(level, neighbor)) {
                continue;
            }
            if (ElectricsRegistry.isKnownGenerator(key)) {
                continue;
            }
            // The offer is the smallest of the budget left, the energy stored and the cable's
            // rate.
            int desired = Math.min(tickBudget - moved, Math.min(cable.energyStored(), ioRate(cable)));
            if (desired <= 0) {
                continue;
            }
            int accepted = EnergyIO.receive(level, neighbor, desired);
            if (accepted <= 0) {
                IEnergyStorage storage = Capabilities.EnergyStorage.BLOCK.getCapability(
                    level,
                    neighbor,
                    level.getBlockState(neighbor),
                    level.getBlockEntity(neighbor),
                    direction.getOpposite()
                );
                if (storage != null && storage.canReceive()) {
                    accepted = storage.receiveEnergy(desired, false);
                }
            }
            if (accepted > 0) {
                // Only the amount the neighbour actually accepted is taken out of the cable.
                cable.extractEnergy(accepted, false);
                moved += accepted;
            }
        }
        return moved;
    }

    /**
     * Spreads the total stored energy evenly over all cables without losing any. For example, 10
     * FE over 3 cables becomes 4, 3 and 3, because the first `remainder` cables get one extra.
     */
    private static void equalize(List<ElectricCableBlockEntity> cables) {
        if (cables.size() < 2) {
            return;
        }
        // The sum is kept as a long so that adding many cables near int capacity cannot overflow.
        long total = 0;
        for (ElectricCableBlockEntity cable : cables) {
            total += cable.energyStored();
        }
        int average = (int) (total / cables.size());
        int remainder = (int) (total % cables.size());
        for (int index = 0; index < cables.size(); index++) {
            cables.get(index).setEnergyStored(average + (index < remainder ? 1 : 0));
        }
    }

    /**
     * Blocks that are not cables count as open on every side. A cable is open on a side only when
     * that side's connection property is true.
     */
    private static boolean armOpen(BlockState state, Direction direction) {
        if (!(state.getBlock() instanceof ElectricCableBlock)) {
            return true;
        }
        return state.getValue(ElectricCableBlock.PROPERTY_BY_DIRECTION.get(direction));
    }

    /**
     * The rate is floor(max(voltage, 1) × min(maxAmps, max(amperage, 1))), and never less than 1.
     * A cable with no definition uses 16 A as its cap. For example, 32 V with 4 A drawn on a 2 A
     * cable gives 32 × 2 = 64 FE.
     */
    private static int ioRate(ElectricCableBlockEntity cable) {
        CableDefinition definition = cable.definition();
        return Math.max(
            1,
            (int) Math.floor(
                Math.max(cable.voltage(), 1.0D)
                    * Math.min(definition == null ? 16.0D : definition.maxAmps(), Math.max(cable.amperage(), 1.0D))
            )
        );
    }

    /**
     * True for network blocks that are not cables, such as transformers or combiners, which handle
     * their own FE.
     */
    private static boolean movesOwnEnergy(Block block) {
        return ElectricNetworkManager.isNetworkBlock(block) && !ElectricsRegistry.isAnyCable(block);
    }
}
