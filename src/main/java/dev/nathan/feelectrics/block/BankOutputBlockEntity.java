package dev.nathan.feelectrics.block;

import dev.nathan.feelectrics.config.BankOutputDefinition;
import dev.nathan.feelectrics.network.ElectricNetworkManager;
import dev.nathan.feelectrics.network.EnergyIO;
import dev.nathan.feelectrics.network.MekanismEnergyBridge;
import dev.nathan.feelectrics.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.EnergyStorage;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * Relays FE from a battery bank out of its output face — see {@link BankOutputBlock} for orientation.
 *
 * <p>The electrical state (voltage, current, wiring mode, series/parallel counts) is supplied
 * through {@link #setElectrical}; each call to {@link #transferFe(ServerLevel, List)} moves FE
 * from the given batteries through a {@code PIPE_CAPACITY} buffer to the output neighbour.
 */
public class BankOutputBlockEntity extends BlockEntity {

    /** Capacity of the internal FE buffer. */
    private static final int PIPE_CAPACITY = 256;

    /**
     * Only server-side instances are added, in onLoad. Removal in setRemoved runs on both sides.
     * loaded() gives a read-only live view.
     */
    private static final Set<BankOutputBlockEntity> LOADED = ConcurrentHashMap.newKeySet();

    private double outputVoltage;
    private double outputAmps;
    private int liveCells;
    private int bankCells;
    private int bankFe;
    private int seriesCount = 1;
    private int parallelCount = 1;
    private BankOutputDefinition.WiringMode effectiveWiring = BankOutputDefinition.WiringMode.PARALLEL;

    /** FE buffer, fed from connected batteries. */
    private final Buffer buffer = new Buffer(PIPE_CAPACITY);

    public BankOutputBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.bankOutput(), pos, state);
    }

    public static Set<BankOutputBlockEntity> loaded() {
        return Collections.unmodifiableSet(LOADED);
    }

    public BankOutputDefinition definition() {
        if (getBlockState().getBlock() instanceof BankOutputBlock b) return b.definition();
        return null;
    }

    /** Updates the electrical state reported by the bank. */
    public void setElectrical(double voltage, double current, int liveCells, int bankCells, int bankFe,
                              BankOutputDefinition.WiringMode effectiveWiring,
                              int seriesCount, int parallelCount) {
        this.outputVoltage = voltage;
        this.outputAmps = current;
        this.liveCells = liveCells;
        this.bankCells = bankCells;
        this.bankFe = bankFe;
        this.effectiveWiring = effectiveWiring != null ? effectiveWiring : BankOutputDefinition.WiringMode.PARALLEL;
        this.seriesCount = Math.max(1, seriesCount);
        this.parallelCount = Math.max(1, parallelCount);
    }

    public double outputVoltage()     { return outputVoltage; }
    public double outputAmps()        { return outputAmps; }
    public int liveCells()            { return liveCells; }
    public int bankCells()            { return bankCells; }
    public int bankFe()               { return bankFe; }
    public BankOutputDefinition.WiringMode effectiveWiring() { return effectiveWiring; }
    public int seriesCount()          { return seriesCount; }
    public int parallelCount()        { return parallelCount; }
    public int pipeCapacity()         { return PIPE_CAPACITY; }

    public int energyStored() { return buffer.getEnergyStored(); }

    /**
     * Per-tick FE relay. Refills the internal buffer from the entries in {@code batteryPositions}
     * up to {@code PIPE_CAPACITY}, then pushes the buffer out to the output face. Sources are
     * sampled in fullest-first order.
     */
    public void transferFe(ServerLevel level, List<BlockPos> batteryPositions) {
        // Below these thresholds nothing moves, and the buffer keeps its FE. After a load both
        // values are 0, so relaying stays off until setElectrical runs again.
        if (outputVoltage <= 0.5 || outputAmps <= 0.01) return;
        if (!(getBlockState().getBlock() instanceof BankOutputBlock b)) return;
        Direction output = b.outputFace(getBlockState());

        // Sort battery positions by FE stored (richest first) so we drain evenly.
        List<BlockPos> sources = new ArrayList<>();
        if (batteryPositions != null) {
            for (BlockPos p : batteryPositions) {
                // Null and empty entries are dropped. Positions are copied immutable so that later
                // changes by the caller cannot move them.
                if (p != null && EnergyIO.getEnergyStored(level, p) > 0) sources.add(p.immutable());
            }
        }
        // Stored FE is read on every comparison, and equal entries keep their input order.
        sources.sort(Comparator.comparingInt((BlockPos p) -> EnergyIO.getEnergyStored(level, p)).reversed());

        // Per-tick FE budget: V × I in FE/t, at least 1 and at most 100 000.
        int perTickFE = (int) Math.floor(outputVoltage * outputAmps);
        if (perTickFE <= 0) perTickFE = 1;
        perTickFE = Math.min(perTickFE, 100_000);

        // Refill the buffer, then push it to the output neighbour; up to 16 rounds per call.
        BlockPos outputPos = worldPosition.relative(output);
        // One budget covers the whole call. Each round subtracts what was pushed, so no more than
        // perTickFE leaves per call. At most 16 rounds run, and each pulls at most the buffer's
        // free space: a 1000 FE/t budget with a 256 buffer moves at most 256 per round.
        for (int step = 0; step < 16 && perTickFE > 0; step++) {
            // (1) Pull from connected batteries into the buffer until we have a full pipe.
            int free = buffer.getMaxEnergyStored() - buffer.getEnergyStored();
            if (free > 0 && !sources.isEmpty()) {
                int want = Math.min(perTickFE, free);
                for (BlockPos bp : sources) {
                    if (want <= 0) break;
                    int got = extractFromBattery(level, bp, want);
                    if (got <= 0) continue;
                    buffer.receiveEnergy(got, false);
                    setChanged();
                    want -= got;
                }
            }

            // (2) Drain the buffer into the output neighbour — Mekanism first, then the FE
            // capability, then the generic EnergyIO path.
            int bufAvail = buffer.getEnergyStored();
            if (bufAvail <= 0) break;
            int amount = Math.min(perTickFE, bufAvail);
            int pushed = 0;

            // If Mekanism accepts anything, the FE paths are skipped for this round.
            int got = MekanismEnergyBridge.receiveIntoUniversalCable(level, outputPos, amount, false);
            if (got > 0) {
                buffer.extractEnergy(got, false);
                setChanged();
                pushed = got;
            }
            if (pushed <= 0) {
                // FE capability fallback.
                pushTo(level, outputPos, output.getOpposite(), amount);
                // pushTo returns nothing, so the amount pushed is measured as the drop in the
                // buffer.
                pushed = bufAvail - buffer.getEnergyStored();
            }
            if (pushed <= 0) {
                // Last-ditch generic FE pass.
                int direct  = EnergyIO.receive(level, outputPos, Math.min(amount, buffer.getEnergyStored()));
                if (direct > 0) {
                    buffer.extractEnergy(direct, false);
                    setChanged();
                    pushed = direct;
                }
            }
            // Stop when no path accepted anything. The buffer stays filled for the next call.
            if (pushed <= 0) break;
            perTickFE -= pushed;
        }
    }

    /** Mekanism first, then the generic FE path. */
    private static int extractFromBattery(ServerLevel level, BlockPos pos, int want) {
        // A negative result means the Mekanism bridge did not handle this position, so the generic
        // path runs. Zero is a real answer and skips the fallback.
        int got = MekanismEnergyBridge.extractFe(level, pos, want, false);
        if (got >= 0) return got;
        return EnergyIO.extract(level, pos, want);
    }

    /**
     * Simulates first, drains only what the target accepted, then commits that drained amount.
     */
    private void pushTo(ServerLevel level, BlockPos target, Direction inputSide, int budget) {
        if (buffer.getEnergyStored() <= 0 || budget <= 0) return;
        // Try the side-specific capability first, then fall back to the side-less lookup.
        IEnergyStorage storage = level.getCapability(Capabilities.EnergyStorage.BLOCK, target, level.getBlockState(target),
                level.getBlockEntity(target), inputSide);
        if (storage == null) {
            storage = level.getCapability(Capabilities.EnergyStorage.BLOCK, target, level.getBlockState(target),
                    level.getBlockEntity(target), null);
        }
        if (storage == null || !storage.canReceive()) return;
        int accepted = storage.receiveEnergy(Math.min(budget, buffer.getEnergyStored()), true);
        if (accepted <= 0) return;
        int drained = buffer.extractEnergy(accepted, false);
        if (drained > 0) {
            storage.receiveEnergy(drained, false);
            setChanged();
        }
    }

    @Nullable
    public IEnergyStorage energyStorage(@Nullable Direction side) {
        // A null side, or a block that is no longer a BankOutputBlock, gets the raw buffer. The
        // output face gets a new two-way Sided view on each call.
        if (!(getBlockState().getBlock() instanceof BankOutputBlock b)) return buffer;
        if (side == null) return buffer;
        if (side == b.outputFace(getBlockState())) return new Sided(true, true);
        // Every other face gets a stub that reports as energy-capable but stores nothing.
        return CONNECT_STUB;
    }

    /**
     * One shared instance with no state, used for every non-output face of every bank output. It
     * says it can receive and extract so neighbours treat the face as connectable, but it moves no
     * FE.
     */
    private static final IEnergyStorage CONNECT_STUB = new IEnergyStorage() {
        @Override public int receiveEnergy(int maxReceive, boolean simulate) { return 0; }
        @Override public int extractEnergy(int maxExtract, boolean simulate) { return 0; }
        @Override public int getEnergyStored()    { return 0; }
        @Override public int getMaxEnergyStored() { return 1; }  // non-zero capacity without holding FE.
        @Override public boolean canExtract()     { return true; }
        @Override public boolean canReceive()     { return true; }
    };

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide) {
            LOADED.add(this);
            ElectricNetworkManager.invalidate(level, worldPosition);
            level.invalidateCapabilities(worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        if (level != null && !level.isClientSide) {
            ElectricNetworkManager.invalidate(level, worldPosition);
        }
        LOADED.remove(this);
        super.setRemoved();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        // Only buffered FE persists; the electrical state is reset on load.
        tag.putInt("Energy", buffer.getEnergyStored());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        // The electrical state is zeroed here because it is not saved. It must come back through
        // setElectrical.
        outputVoltage     = 0;
        outputAmps        = 0;
        liveCells         = 0;
        bankCells         = 0;
        bankFe            = 0;
        effectiveWiring   = BankOutputDefinition.WiringMode.PARALLEL;
        seriesCount       = 1;
        parallelCount     = 1;
        // A missing tag reads as 0. Values above the pipe capacity are cut to it, and negatives
        // become 0 in setEnergy.
        buffer.setEnergy(Math.min(tag.getInt("Energy"), PIPE_CAPACITY));
    }

    /** Filtered view of the buffer. */
    private final class Sided implements IEnergyStorage {
        private final boolean receive, extract;

        Sided(boolean receive, boolean extract) {
            this.receive = receive;
            this.extract = extract;
        }

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            int n = receive ? buffer.receiveEnergy(maxReceive, simulate) : 0;
            // Marks the entity dirty only for real, nonzero transfers, never for simulations.
            if (n > 0 && !simulate) setChanged();
            return n;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            int n = extract ? buffer.extractEnergy(maxExtract, simulate) : 0;
            if (n > 0 && !simulate) setChanged();
            return n;
        }

        @Override public int getEnergyStored()    { return buffer.getEnergyStored(); }
        @Override public int getMaxEnergyStored() { return buffer.getMaxEnergyStored(); }
        @Override public boolean canExtract()     { return extract; }
        @Override public boolean canReceive()     { return receive; }
    }

    /** {@code EnergyStorage} subclass with a clamped setter used on load. */
    private static final class Buffer extends EnergyStorage {
        Buffer(int capacity) { super(capacity); }
        /**
         * Bypasses the receive and extract limits, so it is meant only for restoring saved FE. The
         * result is always within 0 to capacity.
         */
        void setEnergy(int value) { this.energy = Math.max(0, Math.min(capacity, value)); }
    }
}
