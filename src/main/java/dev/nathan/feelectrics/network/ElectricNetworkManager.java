/*
 * Runs the electrical simulation for each server level on every even game tick and moves FE
 * between cables, converters and attached devices. Networks are found by breadth-first floods that
 * start at loaded cables, BMS units, bank outputs and combiners. The result is cached per
 * dimension and rebuilt when marked dirty, when the live node count drifts, or after a fixed
 * number of simulated ticks. simulate then works out generator output and floods voltages with
 * resistive drop through transformers, BMS units, bank outputs and combiners. It grants or denies
 * FE to machines and batteries through MachineEnergyGate, spreads currents, writes values into
 * block entities and destroys any part whose rating is exceeded. Two static maps are shared across
 * all levels: last tick's cable currents, which feed this tick's voltage drop, and the backfeed
 * cooldowns.
 */
package dev.nathan.feelectrics.network;

import dev.nathan.feelectrics.block.BmsBlock;
import dev.nathan.feelectrics.block.BmsBlockEntity;
import dev.nathan.feelectrics.block.ElectricCableBlock;
import dev.nathan.feelectrics.block.ElectricCableBlockEntity;
import dev.nathan.feelectrics.block.TransformerBlock;
import dev.nathan.feelectrics.block.TransformerBlockEntity;
import dev.nathan.feelectrics.config.BankOutputDefinition;
import dev.nathan.feelectrics.config.BatteryDefinition;
import dev.nathan.feelectrics.config.BmsDefinition;
import dev.nathan.feelectrics.config.CableDefinition;
import dev.nathan.feelectrics.config.CombinerDefinition;
import dev.nathan.feelectrics.config.ElectricsRegistry;
import dev.nathan.feelectrics.config.GeneratorDefinition;
import dev.nathan.feelectrics.config.HazardType;
import dev.nathan.feelectrics.config.MachineDefinition;
import dev.nathan.feelectrics.config.TransformerDefinition;
import dev.nathan.feelectrics.hazard.CableShockHandler;
import dev.nathan.feelectrics.hazard.OverloadHandler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Whole-network power simulation for server levels with electric cables.
 * Cached per level; rebuilt when dirty, when the loaded node count changes,
 * or periodically. Ticks on even game ticks.
 */
public final class ElectricNetworkManager {

    /**
     * Current written to each cable on the last simulated tick, keyed only by packed block
     * position with no level part. injectVoltage and floodGeneratorReach read it to compute this
     * tick's resistive drop. updateTransformerAmpDisplay falls back to it when no current is
     * known. simulate overwrites the entry for every cable it visits, and nothing here removes
     * entries.
     */
    private static final Map<Long, Double> PREV_CABLE_AMPS = new HashMap<>();

    /**
     * One cache per dimension id. cacheFor creates entries on demand, and onLevelUnload removes
     * them.
     */
    private static final Map<ResourceLocation, LevelCache> CACHES = new HashMap<>();
    /**
     * Game time until which a cable island may not lose another generator or combiner to the
     * parallel-source rule. The key is the smallest packed position among the island's cables, so
     * the same island maps to the same key while its cable set is unchanged.
     */
    private static final Map<Long, Long> BACKFEED_LOCK_UNTIL = new HashMap<>();
    /**
     * Compared against level game time, so 80 means 80 game ticks, which is 40 simulation passes
     * because simulation runs only on even ticks.
     */
    private static final int BACKFEED_COOLDOWN_TICKS = 80;
    /**
     * Counted in LevelCache.age, which grows once per simulated (even) tick, so a forced rebuild
     * happens every 400 game ticks.
     */
    private static final int TOPOLOGY_REFRESH_EVEN_TICKS = 200;

    private ElectricNetworkManager() {}

    /**
     * Registers the tick and unload listeners on the NeoForge event bus. Nothing in this class
     * runs until this has been called.
     */
    public static void init() {
        NeoForge.EVENT_BUS.addListener(ElectricNetworkManager::onLevelTick);
        NeoForge.EVENT_BUS.addListener(ElectricNetworkManager::onLevelUnload);
    }

    /**
     * Only flags the level's cache as dirty; the position is not used. The rebuild happens on the
     * next even tick inside tickLevel. Null levels and client levels are ignored, so caches exist
     * only for server levels.
     */
    public static void invalidate(Level level, BlockPos pos) {
        if (level == null || level.isClientSide()) {
            return;
        }
        LevelCache cache = cacheFor(level);
        cache.dirty = true;
    }

    private static LevelCache cacheFor(Level level) {
        // A new LevelCache starts with dirty set, so the first tick after creation always runs
        // discover.
        return CACHES.computeIfAbsent(level.dimension().location(), k -> new LevelCache());
    }

    /**
     * Drops the cached networks and the external cable records for the unloading level, so a
     * reloaded level is rediscovered from scratch.
     */
    private static void onLevelUnload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        CACHES.remove(level.dimension().location());
        ExternalCableTracker.forget(level);
    }

    private static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Even ticks only.
        if ((level.getGameTime() & 1L) != 0L) {
            return;
        }
        tickLevel(level);
    }

    /**
     * Order per pass: age and drift checks, an optional rebuild, device refresh and simulation per
     * network, and then shock checks on all cables.
     */
    private static void tickLevel(ServerLevel level) {
        LevelCache cache = cacheFor(level);
        // age counts simulation passes since the last rebuild. Reaching 200 forces rediscovery
        // even if nothing reported a change.
        cache.age++;
        if (cache.age >= TOPOLOGY_REFRESH_EVEN_TICKS) {
            cache.dirty = true;
            cache.age = 0;
        }

        // Catches nodes that appeared or vanished without invalidate being called, for example a
        // chunk of cables unloading. With 12 cached cables plus 1 BMS (13) and 3 of those cables
        // unloaded, the live count is 10, so the cache is rebuilt. The count is skipped when the
        // cache is already dirty.
        if (!cache.dirty && liveNodeCount(level) != cachedNodeCount(cache)) {
            cache.dirty = true;
        }
        if (cache.dirty) {
            // The rebuild replaces every network and resets age, so the periodic refresh timer
            // restarts after any rebuild.
            cache.nets.clear();
            cache.nets.addAll(discover(level));
            cache.dirty = false;
            cache.age = 0;
        }

        if (cache.nets.isEmpty()) {
            // clearLevel runs on both paths before any allow or deny call of this tick, including
            // when the level has no networks at all.
            MachineEnergyGate.clearLevel(level);
            return;
        }

        MachineEnergyGate.clearLevel(level);
        boolean restructured = false;
        for (Network net : cache.nets) {
            // A false result means some tracked block is unloaded or changed kind. The network is
            // still simulated this tick with whatever was reattached, and the rebuild is deferred
            // to the next pass.
            if (!refreshNetwork(level, net)) {
                restructured = true;
            }
            // Networks with no cables, devices, BMS units, bank outputs or combiners are skipped.
            // Transformers alone do not qualify.
            if (!net.cableDefs.isEmpty() || !net.devices.isEmpty() || !net.bmsUnits.isEmpty()
                    || !net.bankOutputs.isEmpty() || !net.combiners.isEmpty()) {
                simulate(level, net);
            }
        }
        if (restructured) {
            cache.dirty = true;
        }
        // Shock handling runs after every network has been simulated, so each native cable is
        // checked against the values setElectrical wrote this tick. Cables from other levels or
        // removed entities are skipped because the loaded list is global.
        for (ElectricCableBlockEntity cable : ElectricCableBlockEntity.loaded()) {
            if (cable.getLevel() != level || cable.isRemoved()) {
                continue;
            }
            CableShockHandler.tickNativeCable(level, cable);
        }
        // External cables are handled by position because they have no block entity of this mod.
        for (BlockPos pos : ExternalCableTracker.loaded(level)) {
            CableShockHandler.tickExternalCable(level, pos);
        }
    }

    /**
     * Collects seed positions from four kinds of loaded block entities plus tracked external
     * cables, then floods once per seed not yet visited. Because visited is shared across floods,
     * every reachable node ends up in exactly one network.
     */
    private static List<Network> discover(ServerLevel level) {
        List<Network> out = new ArrayList<>();
        List<BlockPos> seeds = new ArrayList<>();
        for (ElectricCableBlockEntity be : ElectricCableBlockEntity.loaded()) {
            if (be.getLevel() == level && !be.isRemoved()) {
                seeds.add(be.getBlockPos());
            }
        }
        seeds.addAll(ExternalCableTracker.loaded(level));
        for (BmsBlockEntity be : BmsBlockEntity.loaded()) {
            if (be.getLevel() == level && !be.isRemoved()) {
                seeds.add(be.getBlockPos());
            }
        }
        for (dev.nathan.feelectrics.block.BankOutputBlockEntity be : dev.nathan.feelectrics.block.BankOutputBlockEntity.loaded()) {
            if (be.getLevel() == level && !be.isRemoved()) {
                seeds.add(be.getBlockPos());
            }
        }
        for (dev.nathan.feelectrics.block.CombinerBlockEntity be : dev.nathan.feelectrics.block.CombinerBlockEntity.loaded()) {
            if (be.getLevel() == level && !be.isRemoved()) {
                seeds.add(be.getBlockPos());
            }
        }
        if (seeds.isEmpty()) {
            return out;
        }
        Set<BlockPos> visited = new HashSet<>();
        for (BlockPos seed : seeds) {
            // A seed already reached by an earlier flood belongs to that network and starts no new
            // one.
            if (!visited.add(seed)) {
                continue;
            }
            Block b = level.getBlockState(seed).getBlock();
            // A tracked position can hold a different block by now; seeds that are no longer a
            // cable, transformer, BMS, bank output or combiner are skipped.
            if (!ElectricsRegistry.isAnyCable(b) && !(b instanceof TransformerBlock)
                    && !(b instanceof BmsBlock)
                    && !(b instanceof dev.nathan.feelectrics.block.BankOutputBlock)
                    && !(b instanceof dev.nathan.feelectrics.block.CombinerBlock)) {
                continue;
            }
            Network net = flood(level, seed, visited);
            // Floods that found nothing usable are dropped, using the same emptiness test
            // tickLevel applies before simulating.
            if (!net.cableDefs.isEmpty() || !net.devices.isEmpty() || !net.bmsUnits.isEmpty()
                    || !net.bankOutputs.isEmpty() || !net.combiners.isEmpty()) {
                out.add(net);
            }
        }
        return out;
    }

    /**
     * Count of loaded cable, BMS, bank output and combiner nodes. When this
     * drifts from the cached node count a node appeared or disappeared even if
     * the dirty flag was never set.
     */
    private static int liveNodeCount(ServerLevel level) {
        // Starts from the tracked external cables, then adds native cables, BMS units, bank
        // outputs and combiners in this level that are not removed. Transformers are not counted,
        // matching cachedNodeCount.
        int n = ExternalCableTracker.loaded(level).size();
        for (ElectricCableBlockEntity cable : ElectricCableBlockEntity.loaded()) {
            if (cable.getLevel() == level && !cable.isRemoved()) {
                n++;
            }
        }
        for (BmsBlockEntity bms : BmsBlockEntity.loaded()) {
            if (bms.getLevel() == level && !bms.isRemoved()) {
                n++;
            }
        }
        for (dev.nathan.feelectrics.block.BankOutputBlockEntity bank : dev.nathan.feelectrics.block.BankOutputBlockEntity.loaded()) {
            if (bank.getLevel() == level && !bank.isRemoved()) {
                n++;
            }
        }
        for (dev.nathan.feelectrics.block.CombinerBlockEntity comb : dev.nathan.feelectrics.block.CombinerBlockEntity.loaded()) {
            if (comb.getLevel() == level && !comb.isRemoved()) {
                n++;
            }
        }
        return n;
    }

    /**
     * Sums the same four node kinds that liveNodeCount counts. net.cables holds both native and
     * external cables, mirroring the external-plus-native total on the live side.
     */
    private static int cachedNodeCount(LevelCache cache) {
        int n = 0;
        for (Network net : cache.nets) {
            n += net.cables.size()
                    + net.bmsUnits.size()
                    + net.bankOutputs.size()
                    + net.combiners.size();
        }
        return n;
    }

    /**
     * Rebuilds the device set of a cached network. Returns false when a tracked
     * block is unloaded or no longer of the expected kind.
     */
    private static boolean refreshNetwork(ServerLevel level, Network net) {
        // Devices and native cable entities are rebuilt from scratch each tick, so every
        // DeviceNode is new and its per-tick fields start at zero. cableDefs is not cleared, so
        // rules from the flood remain and are overwritten here.
        net.devices.clear();
        net.deviceSet.clear();
        net.cableBes.clear();
        boolean refreshed = true;
        for (BlockPos pos : net.cables) {
            // An unloaded or changed cable marks the refresh failed but the loop continues, so
            // every other cable still gets its devices attached this tick.
            if (!level.isLoaded(pos)) {
                refreshed = false;
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (!ElectricsRegistry.isAnyCable(state.getBlock())) {
                refreshed = false;
                continue;
            }
            CableDefinition rules = ElectricsRegistry.cableRulesFor(state.getBlock());
            if (rules != null) {
                net.cableDefs.put(pos, rules);
            }
            if (level.getBlockEntity(pos) instanceof ElectricCableBlockEntity cable) {
                net.cableBes.put(pos, cable);
            }
            // Cables attach only devices on faces where the cable connects outward.
            attachLocalDevices(level, net, pos, state);
        }
        // The compound &= operator evaluates its right side regardless of the current value, so
        // every converter group is refreshed and its devices attached even after an earlier
        // failure.
        refreshed &= refreshConverters(level, net, net.transformers, TransformerBlock.class);
        refreshed &= refreshConverters(level, net, net.bmsUnits, BmsBlock.class);
        refreshed &= refreshConverters(level, net, net.bankOutputs, dev.nathan.feelectrics.block.BankOutputBlock.class);
        refreshed &= refreshConverters(level, net, net.combiners, dev.nathan.feelectrics.block.CombinerBlock.class);
        return refreshed;
    }

    /**
     * Same check as the cable loop: each converter position must be loaded and still hold a block
     * of the expected class before its neighbours are attached.
     */
    private static boolean refreshConverters(ServerLevel level, Network net, List<BlockPos> converters,
            Class<? extends Block> expected) {
        boolean refreshed = true;
        for (BlockPos pos : converters) {
            if (!level.isLoaded(pos)) {
                refreshed = false;
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (!expected.isInstance(state.getBlock())) {
                refreshed = false;
                continue;
            }
            attachLocalDevices(level, net, pos, state);
        }
        return refreshed;
    }

    /**
     * Cables offer devices only on faces they connect toward. Transformers and combiners offer all
     * six faces. BMS units and bank outputs offer all six faces plus the batteries found through
     * their pack walks. Pack batteries are passed with no face, so considerDevice skips the
     * face-specific capability lookup for them.
     */
    private static void attachLocalDevices(ServerLevel level, Network net, BlockPos pos, BlockState state) {
        Block block = state.getBlock();
        if (ElectricsRegistry.isAnyCable(block)) {
            for (Direction dir : Direction.values()) {
                if (connectsToward(level, pos, state, dir)) {
                    considerDevice(level, net, pos.relative(dir).immutable(), dir.getOpposite());
                }
            }
            return;
        }
        if (block instanceof TransformerBlock || block instanceof dev.nathan.feelectrics.block.CombinerBlock) {
            for (Direction dir : Direction.values()) {
                considerDevice(level, net, pos.relative(dir).immutable(), dir.getOpposite());
            }
            return;
        }
        if (block instanceof BmsBlock bms) {
            for (Direction dir : Direction.values()) {
                considerDevice(level, net, pos.relative(dir).immutable(), dir.getOpposite());
            }
            BlockPos outPos = pos.relative(bms.outputFace(state)).immutable();
            for (BlockPos battery : findBatteriesOnSide(level, net, outPos, pos)) {
                considerDevice(level, net, battery, null);
            }
            return;
        }
        if (block instanceof dev.nathan.feelectrics.block.BankOutputBlock) {
            for (Direction dir : Direction.values()) {
                considerDevice(level, net, pos.relative(dir).immutable(), dir.getOpposite());
            }
            for (BlockPos battery : findBatteriesForBankOutput(level, net, pos)) {
                considerDevice(level, net, battery, null);
            }
        }
    }

    /**
     * A lit block state counts as running. Otherwise a positive stored FE in the given storage
     * counts. A null storage with no lit property is inactive.
     */
    private static boolean isGeneratorActive(BlockState state, IEnergyStorage storage) {
        if (state.hasProperty(BlockStateProperties.LIT)
                && Boolean.TRUE.equals(state.getValue(BlockStateProperties.LIT))) {
            return true;
        }
        return storage != null && storage.getEnergyStored() > 0;
    }

    /**
     * Breadth-first walk from one seed. Cables extend only through faces that connect on both
     * ends, while converters extend to every adjacent network block. Each step offers neighbours
     * to considerDevice, so energy devices are collected during the walk. visited is owned by the
     * caller and shared across floods.
     */
    private static Network flood(ServerLevel level, BlockPos seed, Set<BlockPos> visited) {
        Network net = new Network();
        Queue<BlockPos> queue = new ArrayDeque<>();
        queue.add(seed);
        while (!queue.isEmpty()) {
            BlockPos pos = queue.poll();
            BlockState state = level.getBlockState(pos);
            Block b = state.getBlock();
            if (ElectricsRegistry.isAnyCable(b)) {
                // External cables met here are registered with the tracker, which is how later
                // passes and liveNodeCount know about them.
                if (ElectricsRegistry.isExternalCable(b)) {
                    ExternalCableTracker.add(level, pos);
                }
                CableDefinition cRules = ElectricsRegistry.cableRulesFor(b);
                if (cRules != null) {
                    net.cableDefs.put(pos.immutable(), cRules);
                }
                net.cables.add(pos.immutable());
                if (level.getBlockEntity(pos) instanceof ElectricCableBlockEntity cableBe) {
                    net.cableBes.put(pos.immutable(), cableBe);
                }
                for (Direction dir : Direction.values()) {
                    if (connectsToward(level, pos, state, dir)) {
                        BlockPos nb = pos.relative(dir).immutable();
                        BlockState nbState = level.getBlockState(nb);
                        // A neighbouring cable must also connect back toward this cable. A
                        // non-cable neighbour, such as a device or converter, is accepted from the
                        // cable's side alone.
                        boolean nbCable = isNetworkBlock(nbState.getBlock()) && ElectricsRegistry.isAnyCable(nbState.getBlock());
                        boolean nbConnects = !nbCable || connectsToward(level, nb, nbState, dir.getOpposite());
                        if (nbConnects) {
                            considerDevice(level, net, nb, dir.getOpposite());
                            // Only network blocks are queued. Devices are offered to
                            // considerDevice but never expanded.
                            if (isNetworkBlock(nbState.getBlock()) && visited.add(nb)) {
                                queue.add(nb);
                            }
                        }
                    }
                }
                continue;
            }
            if (b instanceof TransformerBlock) {
                net.transformers.add(pos.immutable());
                // Converters ignore cable connection flags and take every adjacent network block
                // into the same network, so a transformer joins both the cables on its primary
                // side and those on its secondary side.
                for (Direction dir : Direction.values()) {
                    BlockPos nb = pos.relative(dir).immutable();
                    if (isNetworkBlock(level.getBlockState(nb).getBlock()) && visited.add(nb)) {
                        queue.add(nb);
                    }
                    considerDevice(level, net, nb, dir.getOpposite());
                }
                continue;
            }
            if (b instanceof BmsBlock bms) {
                net.bmsUnits.add(pos.immutable());
                for (Direction dir : Direction.values()) {
                    BlockPos nb = pos.relative(dir).immutable();
                    if (isNetworkBlock(level.getBlockState(nb).getBlock()) && visited.add(nb)) {
                        queue.add(nb);
                    }
                    considerDevice(level, net, nb, dir.getOpposite());
                }
                BlockPos outputNb = pos.relative(bms.outputFace(state)).immutable();
                // Batteries on the BMS output side are found by walking from the output face, then
                // used both as devices and as starting points for finding other controllers on the
                // same pack.
                List<BlockPos> onSide = findBatteriesOnSide(level, net, outputNb, pos);
                for (BlockPos battery : onSide) {
                    considerDevice(level, net, battery, null);
                }
                // Other BMS or bank output blocks touching these cells are queued, so controllers
                // sharing one pack land in a single network.
                enqueueBankTerminals(level, visited, queue, onSide, pos);
                continue;
            }
            if (b instanceof dev.nathan.feelectrics.block.BankOutputBlock) {
                net.bankOutputs.add(pos.immutable());
                for (Direction dir : Direction.values()) {
                    BlockPos nb = pos.relative(dir).immutable();
                    if (isNetworkBlock(level.getBlockState(nb).getBlock()) && visited.add(nb)) {
                        queue.add(nb);
                    }
                    considerDevice(level, net, nb, dir.getOpposite());
                }
                List<BlockPos> bankBatts = findBatteriesForBankOutput(level, net, pos);
                for (BlockPos battery : bankBatts) {
                    considerDevice(level, net, battery, null);
                }
                // Same pack-sharing step for bank outputs, using the cells found by the bank walk.
                enqueueBankTerminals(level, visited, queue, bankBatts, pos);
                continue;
            }
            if (b instanceof dev.nathan.feelectrics.block.CombinerBlock) {
                net.combiners.add(pos.immutable());
                for (Direction dir : Direction.values()) {
                    BlockPos nb = pos.relative(dir).immutable();
                    if (isNetworkBlock(level.getBlockState(nb).getBlock()) && visited.add(nb)) {
                        queue.add(nb);
                    }
                    considerDevice(level, net, nb, dir.getOpposite());
                }
                continue;
            }
            // A polled position that matches none of the branches above is offered as a device
            // with no face.
            considerDevice(level, net, pos.immutable(), null);
        }
        return net;
    }

    /**
     * Queue other BMS or bank output blocks that touch the captured batteries,
     * so a pack shared by several controllers joins one network.
     */
    private static void enqueueBankTerminals(ServerLevel level, Set<BlockPos> visited, Queue<BlockPos> queue,
            List<BlockPos> batteries, BlockPos controller) {
        for (BlockPos battery : batteries) {
            for (Direction dir : Direction.values()) {
                BlockPos terminal = battery.relative(dir).immutable();
                // The controller that found these cells is already in the walk and is skipped.
                if (terminal.equals(controller)) continue;
                Block block = level.getBlockState(terminal).getBlock();
                // visited.add returns false for terminals already queued, so each controller is
                // queued at most once across all floods.
                if ((block instanceof BmsBlock || block instanceof dev.nathan.feelectrics.block.BankOutputBlock)
                        && visited.add(terminal)) {
                    queue.add(terminal);
                }
            }
        }
    }

    /**
     * The five block kinds that make up network topology. considerDevice rejects all of them as
     * devices.
     */
    public static boolean isNetworkBlock(Block b) {
        return ElectricsRegistry.isAnyCable(b)
                || b instanceof TransformerBlock
                || b instanceof BmsBlock
                || b instanceof dev.nathan.feelectrics.block.BankOutputBlock
                || b instanceof dev.nathan.feelectrics.block.CombinerBlock;
    }

    /** A block that must terminate this network's BFS (converters, BMS, bank outputs, combiners). */
    private static boolean islandBlocked(Network net, BlockPos pos) {
        // Tests only this network's converter lists. Island floods therefore never step onto a
        // position recorded as a converter, which is what splits a network into separate cable
        // islands.
        return net.transformers.contains(pos)
                || net.bmsUnits.contains(pos)
                || net.bankOutputs.contains(pos)
                || net.combiners.contains(pos);
    }

    /**
     * Native cables read the per-direction boolean from their block state. External cables defer
     * to ExternalCableConnectivity. Every other block returns false, which is why converters and
     * devices are handled by their own branches in flood.
     */
    private static boolean connectsToward(Level level, BlockPos pos, BlockState state, Direction dir) {
        if (state.getBlock() instanceof ElectricCableBlock) {
            return state.getValue(ElectricCableBlock.PROPERTY_BY_DIRECTION.get(dir));
        }
        if (ElectricsRegistry.isExternalCable(state.getBlock())) {
            return ExternalCableConnectivity.connects(level, pos, state, dir);
        }
        return false;
    }

    /**
     * Classifies the block at pos as a generator, machine or battery and records it at most once
     * per network. via is the face of the device that touches the network, or null when no face is
     * known. Blocks that are neither registered nor expose an energy capability are ignored.
     */
    private static void considerDevice(ServerLevel level, Network net, BlockPos pos, Direction via) {
        // deviceSet is keyed by packed position, so offering the same device from several cables
        // or converters adds it once.
        if (net.deviceSet.contains(pos.asLong())) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        Block b = state.getBlock();
        if (isNetworkBlock(b)) {
            return;
        }
        ResourceLocation id = b.builtInRegistryHolder().key().location();
        // External cables are rejected by registry id as well, in case isNetworkBlock does not
        // cover them.
        if (ElectricsRegistry.isExternalCable(id)) {
            return;
        }

        boolean isGen = ElectricsRegistry.isKnownGenerator(id);
        boolean isMachine = ElectricsRegistry.isKnownMachine(id);
        boolean isBattery = ElectricsRegistry.isKnownBattery(id);

        IEnergyStorage capStorage = null;
        // The face-specific capability is tried first. When there is no face, or the face lookup
        // returns null, EnergyIO.findAny is used instead.
        if (via != null) {
            capStorage = Capabilities.EnergyStorage.BLOCK.getCapability(
                    level, pos, state,
                    level.getBlockEntity(pos), via);
        }
        if (capStorage == null) {
            capStorage = EnergyIO.findAny(level, pos);
        }
        // An unregistered block with no energy capability cannot take part.
        if (capStorage == null && !isGen && !isMachine && !isBattery) {
            return;
        }

        // The capability and the block entity can report different stored FE; take the larger.
        BlockPos devicePos = pos.immutable();
        // Stored FE is the larger of the capability's value and EnergyIO's reading. With no
        // capability it is 0.
        int beFe = capStorage == null ? 0 : Math.max(capStorage.getEnergyStored(), EnergyIO.getEnergyStored(level, devicePos));
        // A registered block without a capability gets a storage that moves no energy and reports
        // zero. Its directions come from the registry roles, so a registered battery reports both
        // extract and receive, and a generator reports extract only.
        if (capStorage == null) {
            boolean canEx = isGen || isBattery;
            boolean canRx = isMachine || isBattery;
            capStorage = new IEnergyStorage() {
                @Override public int receiveEnergy(int maxReceive, boolean simulate) { return 0; }
                @Override public int extractEnergy(int maxExtract, boolean simulate) { return 0; }
                @Override public int getEnergyStored() { return 0; }
                @Override public int getMaxEnergyStored() { return 0; }
                @Override public boolean canExtract() { return canEx; }
                @Override public boolean canReceive() { return canRx; }
            };
        }

        boolean active = false;
        boolean canExtract;
        boolean canReceive;
        // For generators, being active (lit, or holding FE) also counts as able to extract, so a
        // running generator with an empty buffer still qualifies. Receiving is allowed if the
        // storage says so, a one-FE simulated insert succeeds, or the block is a registered
        // battery.
        if (isGen) {
            active = isGeneratorActive(state, capStorage);
            canExtract = (capStorage.canExtract() && beFe > 0)
                    || EnergyIO.simulateExtract(level, devicePos, 1) > 0
                    || active || (isBattery && beFe > 0);
            canReceive = capStorage.canReceive()
                    || EnergyIO.simulateReceive(level, devicePos, 1) > 0
                    || isBattery;
        } else {
            canExtract = (capStorage.canExtract() && beFe > 0)
                    || EnergyIO.simulateExtract(level, devicePos, 1) > 0
                    || (isBattery && beFe > 0);
            canReceive = capStorage.canReceive()
                    || EnergyIO.simulateReceive(level, devicePos, 1) > 0
                    || isBattery;
        }

        // The machine role takes priority: a block registered as a machine never gets a generator
        // definition.
        MachineDefinition machine = isMachine ? ElectricsRegistry.machine(id) : null;
        BatteryDefinition battery = isBattery ? ElectricsRegistry.battery(id) : null;
        GeneratorDefinition generator = null;
        if (machine == null) {
            if (isGen) {
                generator = ElectricsRegistry.generator(id);
            } else if (canExtract && !isBattery && !ElectricsRegistry.requireSpecs()) {
                // Unregistered energy source; treated as a generator unless specs are required.
                generator = ElectricsRegistry.generator(id);
            }
        }
        // Only blocks with at least one definition become devices. A capability alone is not
        // enough.
        if (generator == null && machine == null && battery == null) {
            return;
        }

        net.deviceSet.add(devicePos.asLong());
        net.devices.add(new DeviceNode(devicePos, capStorage, generator, machine, battery, canExtract, canReceive, active));
    }

    private static void simulate(ServerLevel level, Network net) {
        // Every cable starts at 0 V and 0 A each tick. bmsInV holds the regulated voltage each
        // pack cell sees from its BMS, filled during applyVoltageConverters.
        Map<BlockPos, Double> volts = new HashMap<>();
        Map<BlockPos, Double> amps = new HashMap<>();
        Map<BlockPos, Double> bmsInV = new HashMap<>();
        for (BlockPos p : net.cables) {
            volts.put(p, 0.0);
            amps.put(p, 0.0);
        }

        List<DeviceNode> generators = new ArrayList<>();
        List<DeviceNode> machines = new ArrayList<>();
        List<DeviceNode> batteries = new ArrayList<>();
        for (DeviceNode d : net.devices) {
            // This first split requires generators to be able to extract or be active. The lists
            // are rebuilt after the face rescan below, and that second split keeps every
            // non-machine generator regardless of those flags.
            if (d.machine == null && (d.generator != null) && (d.canExtract || d.active)) {
                generators.add(d);
            }
            if (d.machine != null) machines.add(d);
            if (d.battery != null) batteries.add(d);
        }

        // Pick up devices on every connected cable face.
        for (BlockPos p : net.cables) {
            // Re-offers every connected cable neighbour, so devices missed during refreshNetwork
            // are added. considerDevice ignores those already known.
            BlockState st = level.getBlockState(p);
            for (Direction dir : Direction.values()) {
                if (connectsToward(level, p, st, dir)) {
                    BlockPos nb = p.relative(dir).immutable();
                    considerDevice(level, net, nb, dir.getOpposite());
                }
            }
        }
        generators.clear();
        machines.clear();
        batteries.clear();
        for (DeviceNode d : net.devices) {
            // Final role lists. A block can be both generator and battery, and then sits in both
            // lists.
            if (d.machine == null && (d.generator != null)) generators.add(d);
            if (d.machine != null) machines.add(d);
            if (d.battery != null) batteries.add(d);
        }

        // feOut is the largest of a simulated internal extract, a simulated external extract and
        // the FIXED rated floor from knownFixedFe. Voltage and amps come from the definition using
        // this tick's FE throughput and the stored FE.
        for (DeviceNode g : generators) {
            final int beFe = Math.max(g.energy.getEnergyStored(), EnergyIO.getEnergyStored(level, g.pos));
            boolean activeNow = isGeneratorActive(level.getBlockState(g.pos), g.energy);
            final int cap = Integer.MAX_VALUE;
            int internalOut = g.energy.extractEnergy(cap, true);
            int externalOut = EnergyIO.simulateExtract(level, g.pos, cap);
            g.feOut = Math.max(Math.max(internalOut, externalOut), knownFixedFe(g, beFe));

            int freshFe = GeneratorThroughput.fePerTick(level, g.pos, g.generator, beFe);
            g.genVoltage = g.generator.voltageNow(freshFe, beFe);
            g.genAmps = g.generator.ampsNow(freshFe, beFe);
            // An FE-driven generator that produced nothing this tick contributes no voltage or
            // current, whatever its definition returned.
            if (g.generator.mode() == GeneratorDefinition.Mode.FROM_FE_OUTPUT && freshFe <= 0) {
                g.genVoltage = 0.0;
                g.genAmps = 0.0;
                continue;
            }
            // FIXED generators are live when running or holding FE, and then use their rated
            // values. For example 120 V at 2.5 A gives a floor of 300 FE for feOut. A dead FIXED
            // generator is zeroed, including feOut.
            if (g.generator.mode() == GeneratorDefinition.Mode.FIXED) {
                boolean live = activeNow || beFe > 0;
                if (!live) {
                    g.genVoltage = 0.0;
                    g.genAmps = 0.0;
                    g.feOut = 0;
                    continue;
                }
                g.genVoltage = g.generator.fixedVoltage();
                g.genAmps = g.generator.fixedAmps();
                // Rated output sets the minimum FE this tick.
                int specFe = (int) Math.floor(g.genVoltage * g.genAmps);
                g.feOut = Math.max(g.feOut, specFe);
            }
        }

        // A generator counts as alive only with positive voltage and positive amps after the
        // adjustments above.
        boolean gensAlive = false;
        for (DeviceNode g : generators) {
            if (g.genVoltage > 0.0 && g.genAmps > 0.0) { gensAlive = true; break; }
        }
        if (!gensAlive) {
            // No live generator: charged batteries outside any BMS or bank discharge onto the bus.
            Set<Long> supervised = supervisedBatteries(level, net);
            for (DeviceNode b : batteries) {
                if (supervised.contains(b.pos.asLong())) continue;
                // Example of the discharge values: storedVoltage 12, dischargeAmps 10 and fill
                // ratio 0.5 give 5 A and floor(60) = 60 FE, which is capped to 40 if only 40 FE is
                // stored. Batteries inside a BMS or bank pack are left to those controllers.
                int beFe = Math.max(b.energy.getEnergyStored(), EnergyIO.getEnergyStored(level, b.pos));
                if (beFe <= 0) continue;
                b.genVoltage = b.battery.storedVoltage();
                b.genAmps = b.battery.dischargeAmps() * EnergyIO.fillRatio(level, b.pos);
                b.feOut = Math.min(beFe, (int) Math.floor(b.genVoltage * b.genAmps));
                // Once added, the battery is treated as a source by isolation, voltage injection,
                // combiners and supply totals this tick. A block that is also a generator is
                // listed already.
                if (!generators.contains(b)) generators.add(b);
            }
        }

        // Isolation runs before voltages are injected, so a generator broken for parallel feeding
        // does not energise cables this tick.
        enforceGeneratorIsolation(level, net, generators);

        injectGeneratorVoltages(level, net, volts, generators);

        // Converters run before and after the combiners, so transformers or BMS units fed by a
        // combiner's output see that voltage in the same tick.
        applyVoltageConverters(level, net, volts, bmsInV);
        applyCombiners(level, net, volts, amps, generators, true, true);
        applyVoltageConverters(level, net, volts, bmsInV);

        double totalGenA = 0.0;
        int totalFeOut = 0;
        for (DeviceNode g : generators) {
            totalGenA += g.genAmps;
            // available is floor(V × A) for the source. Its counted FE is the larger of feOut and
            // a simulated extraction of at least 1 FE, clipped to available whenever available is
            // positive.
            int available = (int) Math.floor(g.genVoltage * g.genAmps);
            int exOut = Math.max(g.feOut, EnergyIO.simulateExtract(level, g.pos, Math.max(available, 1)));
            if (exOut <= 0 && (g.active || available > 0)) {
                exOut = available > 0 ? available : exOut;
            }
            totalFeOut += available > 0 ? Math.min(exOut, available) : exOut;
        }

        // Energized cables are those with any positive voltage after all injection steps. Later
        // machine discovery and feed-face lookups use this set.
        Set<BlockPos> energized = new HashSet<>();
        for (Map.Entry<BlockPos, Double> e : volts.entrySet()) {
            if (e.getValue() > 0.0) {
                energized.add(e.getKey());
            }
        }
        // Seeded with known machines, so the scan below offers only new positions. The add call
        // also keeps a face shared by two energized cables from being checked twice.
        Set<Long> machinePos = new HashSet<>();
        for (DeviceNode m : machines) {
            machinePos.add(m.pos.asLong());
        }
        for (BlockPos cable : energized) {
            BlockState st = level.getBlockState(cable);
            for (Direction dir : Direction.values()) {
                if (!connectsToward(level, cable, st, dir)) {
                    continue;
                }
                BlockPos nb = cable.relative(dir).immutable();
                if (!machinePos.add(nb.asLong())) {
                    continue;
                }
                // Only registered machines are picked up here. Generators and batteries next to
                // energized cables were already handled by the earlier rescan.
                if (ElectricsRegistry.isKnownMachine(level.getBlockState(nb).getBlock()
                        .builtInRegistryHolder().key().location())) {
                    considerDevice(level, net, nb, dir.getOpposite());
                }
            }
        }
        // The machine list is rebuilt so that machines added by the scan take part in demand this
        // tick.
        machines.clear();
        for (DeviceNode d : net.devices) {
            if (d.machine != null) {
                machines.add(d);
            }
        }

        record MachineDemand(
                DeviceNode dev, double v, double demandAmps, int demandFe, Set<Direction> feedFaces) {}
        List<MachineDemand> demands = new ArrayList<>();
        double totalDemandA = 0.0;
        for (DeviceNode m : machines) {
            // The machine sees the highest voltage on any of its six neighbours, whether or not
            // that cable connects toward it.
            double v = voltageAtDevice(volts, m.pos);
            // Over the maximum, the machine is destroyed with its hazard and denied. At or under
            // zero, or under its minimum, it is only denied.
            if (v > m.machine.maxVoltage()) {
                OverloadHandler.destroyWithHazard(level, m.pos, m.machine.overvoltageHazard(), "overvoltage");
                MachineEnergyGate.deny(level, m.pos);
                continue;
            }
            if (v < m.machine.minVoltage() || v <= 0.0) {
                MachineEnergyGate.deny(level, m.pos);
                continue;
            }
            Set<Direction> feedFaces = EnergyIO.facesToward(energized, m.pos);
            // FE-driven demand first asks for floor(v × drawAmps) FE, at least 1, and lets the
            // definition turn that into amps at this voltage. For example 120 V with drawAmps 2
            // asks for 240 FE before ampsNeeded converts it.
            if (m.machine.ampsFromFeDemand()) {
                int requestFe = Math.max(1, (int) Math.floor(v * m.machine.drawAmps()));
                double demand = m.machine.ampsNeeded(v, requestFe);
                int demandFe = Math.max(1, (int) Math.floor(v * demand));
                demands.add(new MachineDemand(m, v, demand, demandFe, feedFaces));
                totalDemandA += demand;
            } else {
                // Fixed demand uses drawAmps directly. 230 V at 0.5 A gives floor(115) = 115 FE.
                double a = m.machine.drawAmps();
                int demandFe = Math.max(1, (int) Math.floor(v * a));
                demands.add(new MachineDemand(m, v, a, demandFe, feedFaces));
                totalDemandA += a;
            }
        }

        List<MachineDemand> batteryDemands = new ArrayList<>();
        for (DeviceNode b : batteries) {
            if (b.battery == null) {
                continue;
            }
            // While batteries are supplying the bus, a discharging battery is not also treated as
            // a charging load.
            if (!gensAlive && b.genVoltage > 0.0) {
                // Discharging battery is power, not a sink awaiting charging permission.
                MachineEnergyGate.deny(level, b.pos);
                continue;
            }
            int beFe = Math.max(b.energy.getEnergyStored(), EnergyIO.getEnergyStored(level, b.pos));
            // Capacity falls back from EnergyIO to the device storage and finally to
            // Integer.MAX_VALUE. With no reported capacity, a battery is therefore never
            // considered full.
            int beMax = EnergyIO.getMaxEnergyStored(level, b.pos);
            if (beMax <= 0) beMax = b.energy.getMaxEnergyStored();
            if (beMax <= 0) beMax = Integer.MAX_VALUE;
            if (beFe >= beMax) {
                MachineEnergyGate.deny(level, b.pos);
                continue;
            }
            // A pack cell may get no voltage from an adjacent cable but still see its BMS's
            // regulated output through bmsInV, so the larger of the two is used.
            double vAt = Math.max(voltageAtDevice(volts, b.pos), bmsInV.getOrDefault(b.pos, 0.0));
            if (vAt <= 0.0 || vAt < b.battery.minVoltage()) {
                MachineEnergyGate.deny(level, b.pos);
                continue;
            }
            if (vAt > b.battery.maxVoltage()) {
                // Only DESTROY and REJECT stop charging. Any other overvoltage behaviour lets the
                // battery charge at the higher voltage.
                switch (b.battery.overvoltageBehavior()) {
                    case DESTROY -> {
                        OverloadHandler.destroyWithHazard(level, b.pos, b.battery.overvoltageHazard(), "battery_overvoltage");
                        MachineEnergyGate.deny(level, b.pos);
                        continue;
                    }
                    case REJECT -> {
                        MachineEnergyGate.deny(level, b.pos);
                        continue;
                    }
                    default -> {
                    }
                }
            }
            Set<Direction> feedFaces = EnergyIO.facesToward(energized, b.pos);
            double chargeA = b.battery.chargeAmps();
            // Charge demand is floor(vAt × chargeAmps), at least 1 FE. 48 V at 5 A gives 240 FE.
            int demandFe = Math.max(1, (int) Math.floor(vAt * chargeA));
            batteryDemands.add(new MachineDemand(b, vAt, chargeA, demandFe, feedFaces));
        }

        // Supply is the sum of V × A over live generators, which includes discharging batteries
        // added to the list earlier.
        double genSupplyW = 0.0;
        for (DeviceNode g : generators) {
            if (g.genVoltage > 0.0 && g.genAmps > 0.0) {
                genSupplyW += g.genVoltage * g.genAmps;
            }
        }
        // Bank outputs count toward supply.
        double bankSupplyW = 0.0;
        // Bank outputs count only above 0.5 V and 0.01 A, the same thresholds used elsewhere for a
        // live output.
        for (BlockPos p : net.bankOutputs) {
            if (level.getBlockEntity(p) instanceof dev.nathan.feelectrics.block.BankOutputBlockEntity bank
                    && bank.outputVoltage() > 0.5 && bank.outputAmps() > 0.01) {
                bankSupplyW += bank.outputVoltage() * bank.outputAmps();
            }
        }
        double totalSupplyW = genSupplyW + bankSupplyW;
        double totalDemandW = 0.0;
        for (MachineDemand md : demands) {
            totalDemandW += md.v * md.demandAmps;
        }
        // Power is sourced when some cable is energized and there is a generator entry or live
        // bank supply. The network is starved when total demand exceeds total supply by more than
        // 0.001 W. Starvation blocks every machine, not only the excess: 500 W of supply against
        // two 300 W loads denies both.
        boolean sourced = !energized.isEmpty()
                && (!generators.isEmpty() || bankSupplyW > 0.0);
        boolean starved = !demands.isEmpty()
                && totalSupplyW + 0.001 < totalDemandW;
        boolean powerFlow = sourced && !starved;
        double powerBudgetW = totalSupplyW;
        int grantedFe = 0;

        // Every machine's draw is added to cable amps, whether or not it is allowed. While power
        // flows, machines are allowed in list order against a shrinking budget. grantedFe sums
        // the FE granted.
        for (MachineDemand md : demands) {
            spreadAmpLoad(net, amps, md.dev.pos, md.demandAmps, volts);
            double draw = md.v * md.demandAmps;
            // When power flows, machines are allowed in list order while the remaining budget
            // covers their draw. With 500 W and loads of 300 W and 150 W both fit and 50 W is
            // left; a further 100 W load is denied.
            if (powerFlow && powerBudgetW + 0.001 >= draw) {
                MachineEnergyGate.allow(level, md.dev.pos, md.demandFe);
                powerBudgetW -= draw;
                grantedFe += md.demandFe;
            } else {
                MachineEnergyGate.deny(level, md.dev.pos);
            }
        }
        // Battery charge grants here ignore the budget and powerFlow. Batteries in a BMS or bank
        // pack are skipped, because openBmsBankChargeGates grants them from the controller's
        // output instead.
        Set<Long> bmsManaged = supervisedBatteries(level, net);
        for (MachineDemand md : batteryDemands) {
            if (bmsManaged.contains(md.dev.pos.asLong())) {
                continue;
            }
            MachineEnergyGate.allow(level, md.dev.pos, md.demandFe);
        }

        // Current is built in stages: source currents flood from generators and bank outputs,
        // combiners add their outputs, transformers push current to their secondaries, combiners
        // run again on the new values, and transformers back-solve primary current from secondary
        // load.
        injectSourceAmps(level, net, amps, generators);
        applyCombiners(level, net, volts, amps, generators, false, false);
        forwardTransformerAmps(level, net, amps, volts);
        applyCombiners(level, net, volts, amps, generators, false, false);
        reflectTransformerAmps(level, net, amps, volts);

        // BMS current once transformer currents are known.
        forwardBmsAmps(level, net, volts, amps, generators);
        openBmsBankChargeGates(level, net, bmsInV);

        // When power flows, the per-cable transfer cap is the larger of the granted FE and floor
        // of total supply W, at least 1. With 240 FE granted and 300.4 W of supply the cap is 300.
        // With no power flow it is 0.
        final int transferFeCap = powerFlow ? Math.max(grantedFe, Math.max(1, (int) Math.floor(totalSupplyW)))
                : 0;
        for (BlockPos p : net.cables) {
            CableDefinition r = net.cableDefs.get(p);
            double v = volts.getOrDefault(p, 0.0);
            double a = amps.getOrDefault(p, 0.0);
            // This tick's current is saved before any overload check, so next tick's voltage drop
            // uses it.
            PREV_CABLE_AMPS.put(p.asLong(), a);
            // A cable shows as energized above 0.5 V when power flows, or when a bank output
            // supplies power even though the network counts as starved.
            boolean isEnergized = v > 0.5 && (powerFlow || bankSupplyW > 0.0);
            ElectricCableBlockEntity cableBe = net.cableBes.get(p);
            if (cableBe != null) {
                cableBe.setElectrical(v, a, isEnergized);
            } else {
                ExternalCableTracker.setElectrical(level, p, v, a, isEnergized, transferFeCap);
            }
            // Overcurrent destroys the cable with its hazard once the current exceeds the rating
            // by more than 1e-6 A. Cables without rules are never checked.
            if (r != null && a > r.maxAmps() + 1e-6) {
                OverloadHandler.destroyWithHazard(level, p, r.overloadHazard(), "overcurrent");
            }
        }

        // Cables never pull from batteries, so a discharging battery hands its FE to the cable it
        // touches and the push below delivers it.
        if (!gensAlive && powerFlow) {
            for (DeviceNode b : generators) {
                if (b.battery == null || b.feOut <= 0) continue;
                BlockPos touch = firstTouchingCable(level, net, b.pos);
                ElectricCableBlockEntity cable = touch == null ? null : net.cableBes.get(touch);
                if (cable == null) continue;
                // Pulls at most the battery's feOut or the cable's free space, whichever is
                // smaller, and inserts only what was actually extracted.
                int got = EnergyIO.extract(level, b.pos, Math.min(b.feOut, cable.energyCapacity() - cable.energyStored()));
                if (got > 0) cable.insertEnergy(got, false);
            }
        }
        // Each cable island moves FE on its own, so FE crosses a device only through that device.
        Set<BlockPos> transferred = new HashSet<>();
        for (BlockPos p : net.cables) {
            if (transferred.contains(p)) continue;
            // Islands come from floodCableIsland, which follows cable adjacency and stops at
            // converter positions. Each island is passed in net.cables order, and transferred
            // keeps each cable in exactly one island.
            Set<BlockPos> island = floodCableIsland(net, p);
            transferred.addAll(island);
            NativeCableEnergyTransfer.tick(level, net.cables.stream().filter(island::contains).toList(),
                    net.cableBes, powerFlow, transferFeCap);
        }

        for (BlockPos tp : net.transformers) {
            if (!(level.getBlockEntity(tp) instanceof TransformerBlockEntity tbe)) {
                continue;
            }
            // A transformer moves FE only when both its primary and secondary voltages are above
            // 0.5 V.
            if (tbe.primaryVoltage() <= 0.5 || tbe.secondaryVoltage() <= 0.5) {
                continue;
            }
            tbe.transferFe(level);
        }

        for (BlockPos bp : net.bmsUnits) {
            if (!(level.getBlockEntity(bp) instanceof BmsBlockEntity bbe)) {
                continue;
            }
            // A BMS moves FE only when healthy with live input and output. Its pack is recomputed
            // from the output face each tick.
            if (!bbe.healthy() || bbe.inputVoltage() <= 0.5 || bbe.outputVoltage() <= 0.5) {
                continue;
            }
            BlockState bS = level.getBlockState(bp);
            if (bS.getBlock() instanceof BmsBlock bms) {
                List<BlockPos> batteriesOut = findBatteriesOnSide(level, net, bp.relative(bms.outputFace(bS)), bp);
                bbe.transferFe(level, batteriesOut);
            }
        }

        for (BlockPos bkp : net.bankOutputs) {
            if (!(level.getBlockEntity(bkp) instanceof dev.nathan.feelectrics.block.BankOutputBlockEntity bk)) {
                continue;
            }
            // Bank outputs move FE only while their output voltage is above 0.5 V, using the cells
            // from the bank walk.
            if (bk.outputVoltage() <= 0.5) continue;
            BlockState bkS = level.getBlockState(bkp);
            if (bkS.getBlock() instanceof dev.nathan.feelectrics.block.BankOutputBlock) {
                List<BlockPos> bankCells = findBatteriesForBankOutput(level, net, bkp);
                bk.transferFe(level, bankCells);
            }
        }

        for (BlockPos cp : net.combiners) {
            if (!(level.getBlockEntity(cp) instanceof dev.nathan.feelectrics.block.CombinerBlockEntity cb)) {
                continue;
            }
            if (cb.outputVoltage() <= 0.5) continue;
            cb.transferFe(level);
        }

        // Transformer overcurrent check, done after all FE movement. A regulated transformer
        // outside its operating range is skipped. Each side's current is the larger of the
        // adjacent cable's value and the highest value on its island. The secondary limit applies
        // only when it is positive.
        for (BlockPos tp : net.transformers) {
            BlockState tState = level.getBlockState(tp);
            if (!(tState.getBlock() instanceof TransformerBlock tf)) {
                continue;
            }
            TransformerDefinition def = tf.definition();
            Direction pf = tf.primaryFace(tState);
            Direction sf = tf.secondaryFace(tState);
            BlockPos primaryCable = tp.relative(pf).immutable();
            BlockPos secondaryCable = tp.relative(sf).immutable();
            double vPri = 0.0;
            if (level.getBlockEntity(tp) instanceof TransformerBlockEntity tbe) {
                vPri = tbe.primaryVoltage();
            }
            if (def.isRegulated() && !def.isOperating(vPri)) {
                continue;
            }
            double iP = Math.max(amps.getOrDefault(primaryCable, 0.0), islandFloodMax(net, amps, primaryCable));
            double iS = Math.max(amps.getOrDefault(secondaryCable, 0.0), islandFloodMax(net, amps, secondaryCable));
            if (iP > def.maxPrimaryAmps() + 1e-6
                    || (def.maxSecondaryAmps() > 0 && iS > def.maxSecondaryAmps() + 1e-6)) {
                OverloadHandler.destroyWithHazard(level, tp, def.overloadHazard(), "transformer_overcurrent");
            }
        }
    }

    /**
     * Grants charge FE to cells in the pack of each healthy BMS with live output voltage and
     * current. Each cell sees the larger of its bmsInV entry and the BMS output voltage, and
     * charges at the lower of its own charge rating and the BMS output amps. For example 48 V with
     * a 5 A cell rating and 3 A from the BMS grants floor(144) = 144 FE.
     */
    private static void openBmsBankChargeGates(ServerLevel level, Network net, Map<BlockPos, Double> bmsInV) {
        for (BlockPos bp : net.bmsUnits) {
            BlockState bS = level.getBlockState(bp);
            if (!(bS.getBlock() instanceof BmsBlock bms)
                    || !(level.getBlockEntity(bp) instanceof BmsBlockEntity bbe)
                    || !bbe.healthy()
                    || bbe.outputVoltage() <= 0.5
                    || bbe.outputAmps() <= 0.01) {
                continue;
            }
            BlockPos outPos = bp.relative(bms.outputFace(bS));
            for (BlockPos battery : findBatteriesOnSide(level, net, outPos, bp)) {
                double vBatt = Math.max(bmsInV.getOrDefault(battery, 0.0), bbe.outputVoltage());
                if (vBatt <= 0.5) {
                    continue;
                }
                BatteryDefinition def = ElectricsRegistry.battery(
                        level.getBlockState(battery).getBlock().builtInRegistryHolder().key().location());
                if (def == null || vBatt < def.minVoltage()) {
                    continue;
                }
                if (vBatt > def.maxVoltage()
                        && def.overvoltageBehavior() == BatteryDefinition.OvervoltageBehavior.REJECT) {
                    continue;
                }
                int fe = EnergyIO.getEnergyStored(level, battery);
                int max = EnergyIO.getMaxEnergyStored(level, battery);
                // Cells whose reported capacity is zero are never treated as full here.
                if (max > 0 && fe >= max) {
                    continue;
                }
                double limitA = Math.min(def.chargeAmps(), bbe.outputAmps());
                if (limitA <= 0.01) {
                    MachineEnergyGate.deny(level, battery);
                    continue;
                }
                MachineEnergyGate.allow(level, battery, Math.max(1, (int) Math.floor(vBatt * limitA)));
            }
        }
    }

    /**
     * Pushes transformer, BMS and bank output voltages onto their output cables,
     * repeating until no voltage rises any more.
     */
    private static void applyVoltageConverters(ServerLevel level, Network net, Map<BlockPos, Double> volts, Map<BlockPos, Double> bmsInV) {
        // At most one pass per converter and combiner plus one, and at least one. Two transformers
        // and a BMS give four passes. The loop ends early once a pass raises no voltage, so chains
        // of converters settle one hop per pass.
        int maxPasses = Math.max(1, net.transformers.size() + net.bmsUnits.size()
                + net.bankOutputs.size() + net.combiners.size() + 1);
        for (int pass = 0; pass < maxPasses; pass++) {
            boolean changed = false;
            for (BlockPos tp : net.transformers) {
                BlockState tState = level.getBlockState(tp);
                if (!(tState.getBlock() instanceof TransformerBlock tf)) {
                    continue;
                }
                TransformerDefinition def = tf.definition();
                Direction pf = tf.primaryFace(tState);
                Direction sf = tf.secondaryFace(tState);
                // No amps map is passed, so only voltages matter here. A cable on the input face
                // supplies its current voltage, or a converter or generator next to the
                // transformer supplies its output.
                double vIn = bestInputSupply(level, net, volts, null, tp, pf, sf).voltage();
                if (def.inputOvervoltage(vIn)) {
                    OverloadHandler.destroyWithHazard(level, tp, def.overloadHazard(), "converter_overvoltage");
                    continue;
                }
                double vOut = def.secondaryVoltage(vIn);
                BlockPos secondaryCable = tp.relative(sf).immutable();
                // Voltage goes out only when the secondary position is a cable of this network.
                // The block entity is updated either way, and a rise in either side's displayed
                // voltage counts as a change.
                if (vOut > 0.5 && net.cableDefs.containsKey(secondaryCable)) {
                    double before = volts.getOrDefault(secondaryCable, 0.0);
                    injectVoltage(level, net, volts, secondaryCable, vOut, tp);
                    if (volts.getOrDefault(secondaryCable, 0.0) > before + 1e-6) {
                        changed = true;
                    }
                }
                if (level.getBlockEntity(tp) instanceof TransformerBlockEntity tbe) {
                    if (vOut > tbe.secondaryVoltage() + 1e-6 || vIn > tbe.primaryVoltage() + 1e-6) {
                        changed = true;
                    }
                    // Existing amps are kept. Currents are set later, in forwardTransformerAmps
                    // and reflectTransformerAmps.
                    tbe.setElectrical(vIn, vOut, tbe.primaryAmps(), tbe.secondaryAmps());
                }
            }
            for (BlockPos bp : net.bmsUnits) {
                BlockState bS = level.getBlockState(bp);
                if (!(bS.getBlock() instanceof BmsBlock bms)) {
                    continue;
                }
                BmsDefinition def = bms.definition();
                Direction inFace = bms.inputFace(bS);
                Direction outFace = bms.outputFace(bS);
                BlockPos outputCable = bp.relative(outFace);
                double vIn = bestInputSupply(level, net, volts, null, bp, inFace, outFace).voltage();
                List<BlockPos> packCells = findBatteriesOnSide(level, net, outputCable, bp);
                int cellCount = packCells.size();
                boolean healthy = true;
                double regulated = 0.0;
                // Checks run in order: input overvoltage, then a pack larger than allowed, then
                // normal regulation. A BMS destroyed by either check is reported unhealthy with 0
                // V output.
                if (vIn > def.maxInputVoltage() + 1e-6) {
                    OverloadHandler.destroyWithHazard(level, bp, def.overloadHazard(), "bms_overvoltage");
                    healthy = false;
                } else if (cellCount > def.maxBatteries()) {
                    OverloadHandler.destroyWithHazard(level, bp, def.overloadHazard(), "bms_overpack");
                    healthy = false;
                } else if (vIn > 0.5) {
                    regulated = def.regulatedOutput(vIn);
                    if (regulated > 0.0) {
                        if (net.cableDefs.containsKey(outputCable)) {
                            double before = volts.getOrDefault(outputCable, 0.0);
                            injectVoltage(level, net, volts, outputCable, regulated, bp);
                            if (volts.getOrDefault(outputCable, 0.0) > before + 1e-6) {
                                changed = true;
                            }
                        }
                                // Each pack cell records the regulated voltage for battery
                                // charging, and any network cable touching a cell, other than the
                                // BMS position, is energized from that cell. Wiring inside the
                                // pack therefore carries the BMS voltage.
                                for (BlockPos battery : packCells) {
                                    bmsInV.merge(battery, regulated, Math::max);
                                    for (Direction cd : Direction.values()) {
                                        BlockPos packCable = battery.relative(cd).immutable();
                                        if (!net.cableDefs.containsKey(packCable) || packCable.equals(bp)) {
                                            continue;
                                        }
                                        double beforeCell = volts.getOrDefault(packCable, 0.0);
                                        injectVoltage(level, net, volts, packCable, regulated, battery);
                                        if (volts.getOrDefault(packCable, 0.0) > beforeCell + 1e-6) {
                                            changed = true;
                                        }
                                    }
                                }
                    }
                }
                // The BMS entity is updated every pass, including with zero output when its input
                // is dead.
                if (level.getBlockEntity(bp) instanceof BmsBlockEntity bbe) {
                    bbe.setElectrical(vIn, regulated, cellCount, healthy);
                }
            }
            for (BlockPos bkp : net.bankOutputs) {
                BlockState bkState = level.getBlockState(bkp);
                if (!(bkState.getBlock() instanceof dev.nathan.feelectrics.block.BankOutputBlock bob)) {
                    continue;
                }
                BankOutputDefinition def = bob.definition();
                BlockPos outputCable = bkp.relative(bob.outputFace(bkState)).immutable();
                List<BlockPos> packCells = findBatteriesForBankOutput(level, net, bkp);
                // The bank's voltage and amps come entirely from its pack, so the bank acts as a
                // source even without any upstream supply.
                BankElectrical el = computeBankElectrical(level, packCells, def);
                if (el.voltage() > 0.5 && net.cableDefs.containsKey(outputCable)) {
                    double before = volts.getOrDefault(outputCable, 0.0);
                    injectVoltage(level, net, volts, outputCable, el.voltage(), bkp);
                    if (volts.getOrDefault(outputCable, 0.0) > before + 1e-6) {
                        changed = true;
                    }
                }
                if (level.getBlockEntity(bkp) instanceof dev.nathan.feelectrics.block.BankOutputBlockEntity bk) {
                    if (el.voltage() > bk.outputVoltage() + 1e-6) changed = true;
                    bk.setElectrical(el.voltage(), el.amps(), el.liveCells(),
                            el.bankCells(), el.bankFe(), el.wiring(), el.series(), el.parallel());
                }
                // The overpack check runs after the values are written, so an oversized bank
                // publishes its values in the same pass before it is destroyed.
                if (packCells.size() > def.maxBatteries()) {
                    OverloadHandler.destroyWithHazard(level, bkp, def.overloadHazard(), "bank_output_overpack");
                }
            }
            if (!changed) {
                break;
            }
        }
    }

    /**
     * Output values for one bank: voltage, amps, number of charged cells, number of registered
     * cells, total stored FE, resolved wiring mode, and the detected series length and parallel
     * width.
     */
    private record BankElectrical(double voltage, double amps, int liveCells, int bankCells,
                                  int bankFe, BankOutputDefinition.WiringMode wiring,
                                  int series, int parallel) {}

    private record PackLayout(int series, int parallel) {
        /**
         * Treats either dimension below 1 as 1, so an empty layout still counts one cell.
         */
        int cells() { return Math.max(1, series) * Math.max(1, parallel); }
    }

    /**
     * Sums stored and maximum FE over registered cells and takes per-cell voltage and discharge
     * amps from the first registered cell. Output then scales with the wiring. For example 4 cells
     * in a straight line at 12 V and 10 A each, all charged, at half fill under AUTO give 48 V and
     * 5 A. A full 2 by 2 square gives 24 V and 20 A × fill.
     */
    private static BankElectrical computeBankElectrical(ServerLevel level, List<BlockPos> cells,
                                                        BankOutputDefinition def) {
        int stored = 0;
        int max = 0;
        int live = 0;
        int total = 0;
        double stepV = 0.0;
        double stepA = 0.0;
        for (BlockPos p : cells) {
            BatteryDefinition cd = ElectricsRegistry.battery(
                    level.getBlockState(p).getBlock().builtInRegistryHolder().key().location());
            // Unregistered blocks in the list are ignored for every total. cellCount below
            // therefore counts registered cells only.
            if (cd == null) continue;
            total++;
            int s = EnergyIO.getEnergyStored(level, p);
            int m = EnergyIO.getMaxEnergyStored(level, p);
            stored += Math.max(0, s);
            max += Math.max(0, m);
            if (stepV <= 0.0) {
                stepV = cd.storedVoltage();
                stepA = cd.dischargeAmps();
            }
            if (s > 0) live++;
        }
        int cellCount = total;
        PackLayout layout = detectPackLayout(cells, def.wiring());
        int seriesLen = layout.series();
        int parallelWidth = layout.parallel();
        BankOutputDefinition.WiringMode resolvedWiring;
        // A configured SERIES or PARALLEL mode is kept. AUTO resolves to AUTO for mixed layouts,
        // SERIES for a single string and PARALLEL otherwise.
        if (def.wiring() == BankOutputDefinition.WiringMode.SERIES
                || def.wiring() == BankOutputDefinition.WiringMode.PARALLEL) {
            resolvedWiring = def.wiring();
        } else if (seriesLen > 1 && parallelWidth > 1) {
            resolvedWiring = BankOutputDefinition.WiringMode.AUTO;
        } else if (seriesLen > 1) {
            resolvedWiring = BankOutputDefinition.WiringMode.SERIES;
        } else {
            resolvedWiring = BankOutputDefinition.WiringMode.PARALLEL;
        }

        // With no charged cell, or no registered cell with a positive voltage, the bank reports 0
        // V and 0 A but still reports its counts and stored FE.
        if (live <= 0 || stepV <= 0.0 || total <= 0) {
            return new BankElectrical(0.0, 0.0, 0, cellCount, stored, resolvedWiring, seriesLen, parallelWidth);
        }

        double v = stepV;
        double a = stepA;
        double fill = max > 0 ? Math.min(1.0, stored / (double) max) : 1.0;
        // Series voltage uses the number of charged cells, not the layout length, so an empty cell
        // in the string lowers the output voltage.
        boolean series = resolvedWiring == BankOutputDefinition.WiringMode.SERIES
                || (parallelWidth <= 1 && seriesLen > 1);
        if (series) {
            // Series: each live cell adds its voltage.
            v *= live;
            a *= fill;
        } else {
            // Parallel or mixed: string length sets voltage, parallel width sets current.
            if (seriesLen > 1) {
                v *= seriesLen;
                a *= parallelWidth * fill;
            } else {
                a *= cellCount * fill;
            }
        }
        // Amps are capped by the bank definition in every mode. Voltage is not capped here.
        a = Math.min(a, def.maxAmps());
        return new BankElectrical(v, a, live, cellCount, stored, resolvedWiring, seriesLen, parallelWidth);
    }

    /**
     * Splits a pack into series length and parallel width. Straight chains are
     * series strings; filled boxes use their longest side as series length.
     */
    private static PackLayout detectPackLayout(List<BlockPos> cells, BankOutputDefinition.WiringMode mode) {
        // Forced modes return a single string or a single row without looking at positions. AUTO
        // splits cells into face-connected groups and classifies each group.
        int count = cells == null ? 0 : cells.size();
        if (count <= 0) return new PackLayout(1, 1);
        if (mode == BankOutputDefinition.WiringMode.SERIES) return new PackLayout(count, 1);
        if (mode == BankOutputDefinition.WiringMode.PARALLEL) return new PackLayout(1, count);
        if (count == 1) return new PackLayout(1, 1);

        Map<Long, BlockPos> byLong = new HashMap<>();
        for (BlockPos p : cells) byLong.put(p.asLong(), p.immutable());
        List<List<BlockPos>> components = new ArrayList<>();
        Set<Long> visited = new HashSet<>();
        for (BlockPos start : cells) {
            if (!visited.add(start.asLong())) continue;
            List<BlockPos> part = new ArrayList<>();
            Queue<BlockPos> q = new ArrayDeque<>();
            q.add(start.immutable());
            while (!q.isEmpty()) {
                BlockPos cur = q.poll();
                part.add(cur);
                for (Direction d : Direction.values()) {
                    BlockPos nb = cur.relative(d).immutable();
                    if (byLong.containsKey(nb.asLong()) && visited.add(nb.asLong())) q.add(nb);
                }
            }
            components.add(part);
        }

        // The series length is the smallest across groups, and parallel width is the sum of each
        // group's width. Two separate straight chains of 3 give 3 by 2. A chain of 3 plus a lone
        // cell gives series 1 and parallel 2.
        int seriesLen = -1;
        int parallel = 0;
        for (List<BlockPos> part : components) {
            PackLayout c = classifyCellComponent(part);
            if (seriesLen < 0) seriesLen = c.series();
            else if (c.series() != seriesLen) seriesLen = Math.min(seriesLen, c.series());
            parallel += c.parallel();
        }
        // Guards keep both values at least 1, so callers can multiply and divide by them.
        if (seriesLen < 1) seriesLen = 1;
        if (parallel < 1) parallel = Math.max(1, count / seriesLen);
        return new PackLayout(seriesLen, parallel);
    }

    /**
     * A single cell is 1 by 1 and a simple chain is n by 1. A group that fills its bounding box
     * uses the longest side as series length, so a 3 by 2 slab gives 3 by 2. Any other shape, such
     * as a T of 4 cells in a 3 by 2 box, becomes n parallel cells.
     */
    private static PackLayout classifyCellComponent(List<BlockPos> part) {
        int n = part.size();
        if (n <= 1) return new PackLayout(1, 1);
        if (isSeriesBatteryChain(part)) return new PackLayout(n, 1);
        // A completely filled box uses its longest side as series length; the
        // rest count as parallel strings. Anything else is all parallel.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        Set<Long> posSet = new HashSet<>();
        for (BlockPos p : part) {
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            minZ = Math.min(minZ, p.getZ());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
            maxZ = Math.max(maxZ, p.getZ());
            posSet.add(p.asLong());
        }
        int dx = maxX - minX + 1;
        int dy = maxY - minY + 1;
        int dz = maxZ - minZ + 1;
        if (dx * dy * dz == n) {
            int seriesLen = Math.max(dx, Math.max(dy, dz));
            return new PackLayout(seriesLen, n / seriesLen);
        }
        return new PackLayout(1, n);
    }

    /** Cells owned by a BMS output side or a bank output. */
    private static Set<Long> supervisedBatteries(ServerLevel level, Network net) {
        // Rebuilt from the world on every call by rerunning each controller's pack walk, so it
        // reflects cells placed or broken this tick.
        Set<Long> out = new HashSet<>();
        for (BlockPos bp : net.bmsUnits) {
            BlockState bS = level.getBlockState(bp);
            if (!(bS.getBlock() instanceof BmsBlock bb)) {
                continue;
            }
            BlockPos outCable = bp.relative(bb.outputFace(bS));
            for (BlockPos batt : findBatteriesOnSide(level, net, outCable, bp)) {
                out.add(batt.asLong());
            }
        }
        for (BlockPos b : net.bankOutputs) {
            for (BlockPos batt : findBatteriesForBankOutput(level, net, b)) {
                out.add(batt.asLong());
            }
        }
        return out;
    }

    /** Carries BMS input current, limited by the BMS and pack ratings, onto the BMS output side. */
    private static void forwardBmsAmps(ServerLevel level, Network net, Map<BlockPos, Double> volts,
                                       Map<BlockPos, Double> amps, List<DeviceNode> generators) {
        for (BlockPos bp : net.bmsUnits) {
            BlockState bS = level.getBlockState(bp);
            if (!(bS.getBlock() instanceof BmsBlock bb)) continue;
            if (!(level.getBlockEntity(bp) instanceof BmsBlockEntity bbe)) continue;
            // An unhealthy or unpowered BMS has both currents zeroed on its entity and adds
            // nothing to the cable current.
            if (!bbe.healthy() || bbe.outputVoltage() <= 0.5) {
                bbe.setElectrical(bbe.inputVoltage(), bbe.outputVoltage(), 0.0, 0.0,
                        bbe.supervisedBatteries(), bbe.healthy());
                continue;
            }
            BmsDefinition def = bb.definition();
            Direction inFace = bb.inputFace(bS);
            Direction outFace = bb.outputFace(bS);
            BlockPos inCable = bp.relative(inFace).immutable();
            BlockPos outCable = bp.relative(outFace).immutable();
            // Input current is the largest of: the peak on the input island, what the input
            // neighbour reports, and the amps of a generator sitting exactly at the input
            // position.
            double inI = 0.0;
            if (net.cableDefs.containsKey(inCable)) {
                inI = islandFloodMax(net, amps, inCable);
            }
            PortElectrical inPort = neighborSupply(level, net, volts, amps, inCable, inFace.getOpposite());
            inI = Math.max(inI, inPort.amps());
            for (DeviceNode g : generators) {
                if (g.pos.equals(inCable) && g.genAmps > 0.0) {
                    inI = Math.max(inI, g.genAmps);
                }
            }
            // The BMS passes the input current, limited by its own maxAmps (or by the pack rating
            // when it has no definition) and by the pack's charge rating when that is positive. 10
            // A in, an 8 A BMS and a 6 A pack give 6 A.
            double cellA = packChargeAmps(level, findBatteriesOnSide(level, net, outCable, bp));
            double ceil = def == null ? cellA : def.maxAmps();
            double chosen = 0.0;
            if (inI > 1e-9) {
                chosen = inI;
                if (ceil > 0) chosen = Math.min(chosen, ceil);
                if (cellA > 0) chosen = Math.min(chosen, cellA);
            }
            bbe.setElectrical(bbe.inputVoltage(), bbe.outputVoltage(), inI, chosen,
                    bbe.supervisedBatteries(), true);
            // The chosen current is raised onto the whole output island as a maximum. It is not
            // added to what is already there.
            if (chosen > 0.0 && net.cableDefs.containsKey(outCable)) {
                applyIslandAmps(net, amps, outCable, chosen);
            }
        }
    }

    /**
     * The pack charge rating is the first registered cell's chargeAmps times the AUTO parallel
     * width. A 3 by 2 slab of 5 A cells gives 10 A. It is zero for an empty list or when no cell
     * is registered.
     */
    private static double packChargeAmps(ServerLevel level, List<BlockPos> cells) {
        if (cells == null || cells.isEmpty()) return 0.0;
        PackLayout layout = detectPackLayout(cells, BankOutputDefinition.WiringMode.AUTO);
        double cellA = 0.0;
        for (BlockPos p : cells) {
            BatteryDefinition cd = ElectricsRegistry.battery(
                    level.getBlockState(p).getBlock().builtInRegistryHolder().key().location());
            if (cd != null) {
                cellA = cd.chargeAmps();
                break;
            }
        }
        return cellA <= 0.0 ? 0.0 : cellA * Math.max(1, layout.parallel());
    }

    /**
     * A configured PARALLEL or SERIES is returned unchanged. Otherwise a simple chain counts as
     * SERIES and anything else as PARALLEL.
     */
    private static BankOutputDefinition.WiringMode resolveBankWiring(List<BlockPos> cells,
            BankOutputDefinition.WiringMode configured) {
        if (configured == BankOutputDefinition.WiringMode.PARALLEL
                || configured == BankOutputDefinition.WiringMode.SERIES) {
            return configured;
        }
        return isSeriesBatteryChain(cells)
                ? BankOutputDefinition.WiringMode.SERIES
                : BankOutputDefinition.WiringMode.PARALLEL;
    }

    /**
     * A simple chain has exactly two cells with one neighbour in the set and every other cell with
     * exactly two. Any cell with zero or three or more neighbours fails, as does a closed ring,
     * which has no ends. Fewer than two cells is never a chain.
     */
    private static boolean isSeriesBatteryChain(List<BlockPos> cells) {
        if (cells.size() < 2) return false;
        Set<Long> keys = new HashSet<>();
        for (BlockPos p : cells) keys.add(p.asLong());
        int ends = 0;
        int middles = 0;
        for (BlockPos p : cells) {
            int degree = 0;
            for (Direction d : Direction.values()) {
                if (keys.contains(p.relative(d).asLong())) degree++;
            }
            if (degree == 1) ends++;
            else if (degree == 2) middles++;
            else return false;
        }
        return ends == 2 && middles == cells.size() - 2;
    }

    /** Back-solve transformer primary current from downstream load (latches primaryAmps). */
    private static void reflectTransformerAmps(ServerLevel level, Network net,
                                               Map<BlockPos, Double> amps, Map<BlockPos, Double> volts) {
        // One pass per transformer, at least one, ending early when no primary island rises. Each
        // pass can carry load back through one more transformer in a chain.
        int passes = Math.max(1, net.transformers.size());
        for (int pass = 0; pass < passes; pass++) {
            boolean changed = false;
            for (BlockPos tp : net.transformers) {
                BlockState tState = level.getBlockState(tp);
                if (!(tState.getBlock() instanceof TransformerBlock tf)) {
                    continue;
                }
                TransformerDefinition def = tf.definition();
                Direction pf = tf.primaryFace(tState);
                Direction sf = tf.secondaryFace(tState);
                // Cables are chosen on the named faces when present, otherwise on the first other
                // face that holds a cable, never the opposite side's face.
                BlockPos primaryCable = attachmentCable(net, tp, pf, sf);
                BlockPos outputCable = attachmentCable(net, tp, sf, pf);
                double vPri = transformerPrimaryVoltage(level, volts, tp, primaryCable);
                // A regulated transformer outside its operating range shows zero current and
                // reflects nothing upstream.
                if (def.isRegulated() && !def.isOperating(vPri)) {
                    updateTransformerAmpDisplay(level, tp, primaryCable, outputCable, def, volts, 0.0, 0.0);
                    continue;
                }
                double iSec = islandFloodMax(net, amps, outputCable);
                // Primary current comes from the definition using the peak secondary current and
                // the primary voltage. It is only ever raised onto the primary island, never
                // lowered.
                double iPri = def.primaryAmps(iSec, vPri);
                if (iPri > 0.0 && applyIslandAmps(net, amps, primaryCable, iPri)) {
                    changed = true;
                }
                updateTransformerAmpDisplay(level, tp, primaryCable, outputCable, def, volts, iPri, iSec);
            }
            if (!changed) break;
        }
    }

    /** Forward primary-side amps through a transformer secondary (one hop per pass). */
    private static void forwardTransformerAmps(ServerLevel level, Network net,
                                               Map<BlockPos, Double> amps, Map<BlockPos, Double> volts) {
        // Mirrors reflectTransformerAmps in the forward direction, one hop per pass, at most one
        // pass per transformer.
        int passes = Math.max(1, net.transformers.size());
        for (int pass = 0; pass < passes; pass++) {
            boolean changed = false;
            for (BlockPos tp : net.transformers) {
                BlockState tState = level.getBlockState(tp);
                if (!(tState.getBlock() instanceof TransformerBlock tf)) {
                    continue;
                }
                TransformerDefinition def = tf.definition();
                Direction pf = tf.primaryFace(tState);
                Direction sf = tf.secondaryFace(tState);
                BlockPos primaryNeighbor = tp.relative(pf).immutable();
                BlockPos primaryCable = attachmentCable(net, tp, pf, sf);
                BlockPos secondaryCable = attachmentCable(net, tp, sf, pf);
                // Primary current is searched in order: the primary island's peak, then what the
                // primary neighbour reports, then the largest island or neighbour current on any
                // face except the secondary.
                double iPri = islandFloodMax(net, amps, primaryCable);
                if (iPri <= 0.0) {
                    iPri = neighborSupply(level, net, volts, amps, primaryNeighbor, pf.getOpposite()).amps();
                }
                if (iPri <= 0.0) {
                    for (Direction d : Direction.values()) {
                        if (d == sf) continue;
                        iPri = Math.max(iPri, Math.max(
                                islandFloodMax(net, amps, tp.relative(d)),
                                neighborSupply(level, net, volts, amps, tp.relative(d), d.getOpposite()).amps()));
                    }
                }
                double vPri = transformerPrimaryVoltage(level, volts, tp, primaryCable);
                if (def.isRegulated() && !def.isOperating(vPri)) {
                    updateTransformerAmpDisplay(level, tp, primaryCable, secondaryCable, def, volts, iPri, 0.0);
                    continue;
                }
                // A change is counted when the secondary island rises, or when the displayed
                // secondary amps rise by more than 1e-9 compared with the value before the update.
                double iSec = def.secondaryAmps(iPri, vPri);
                if (iSec > 0.0 && applyIslandAmps(net, amps, secondaryCable, iSec)) {
                    changed = true;
                }
                double prevSec = 0.0;
                if (level.getBlockEntity(tp) instanceof TransformerBlockEntity tbe) {
                    prevSec = tbe.secondaryAmps();
                }
                updateTransformerAmpDisplay(level, tp, primaryCable, secondaryCable, def, volts, iPri,
                        Math.max(iSec, islandFloodMax(net, amps, secondaryCable)));
                if (level.getBlockEntity(tp) instanceof TransformerBlockEntity tbe
                        && tbe.secondaryAmps() > prevSec + 1e-9) {
                    changed = true;
                }
            }
            if (!changed) break;
        }
    }

    /**
     * Every live generator floods its current from the cables that connect toward it, and each
     * bank output with more than 0.01 A floods from its output cable. Each cable takes the current
     * of its nearest source, and the result is merged into amps as a maximum. A cable 2 hops from
     * a 10 A source and 5 hops from a 30 A source gets 10 A.
     */
    private static void injectSourceAmps(ServerLevel level, Network net,
                                         Map<BlockPos, Double> amps, List<DeviceNode> generators) {
        List<Map<BlockPos, AmpReach>> reaches = new ArrayList<>();
        for (DeviceNode g : generators) {
            if (g.machine != null || g.genAmps <= 0.0) {
                continue;
            }
            List<BlockPos> seeds = new ArrayList<>();
            for (Direction dir : Direction.values()) {
                BlockPos cable = g.pos.relative(dir).immutable();
                if (!net.cableDefs.containsKey(cable)) {
                    continue;
                }
                BlockState cState = level.getBlockState(cable);
                if (connectsToward(level, cable, cState, dir.getOpposite())) {
                    seeds.add(cable);
                }
            }
            // The generator's own position is the first step's previous position, so the flood
            // never steps straight back into the generator.
            Map<BlockPos, AmpReach> reach = floodAmpReach(level, net, seeds, g.pos, g.genAmps);
            if (!reach.isEmpty()) {
                reaches.add(reach);
            }
        }
        for (BlockPos b : net.bankOutputs) {
            BlockState bS = level.getBlockState(b);
            if (!(bS.getBlock() instanceof dev.nathan.feelectrics.block.BankOutputBlock bb)) {
                continue;
            }
            if (!(level.getBlockEntity(b) instanceof dev.nathan.feelectrics.block.BankOutputBlockEntity bk)
                    || bk.outputAmps() <= 0.01) {
                continue;
            }
            BlockPos outCable = b.relative(bb.outputFace(bS)).immutable();
            if (!net.cableDefs.containsKey(outCable)) continue;
            Map<BlockPos, AmpReach> reach = floodAmpReach(level, net, List.of(outCable), b, bk.outputAmps());
            if (!reach.isEmpty()) reaches.add(reach);
        }
        if (reaches.isEmpty()) {
            return;
        }
        List<Map<BlockPos, Integer>> dists = new ArrayList<>();
        List<Map<BlockPos, Double>> ampLists = new ArrayList<>();
        for (var reach : reaches) {
            var d = new HashMap<BlockPos, Integer>();
            var a = new HashMap<BlockPos, Double>();
            for (var e : reach.entrySet()) {
                d.put(e.getKey(), e.getValue().dist);
                a.put(e.getKey(), e.getValue().amps);
            }
            dists.add(d);
            ampLists.add(a);
        }
        for (var e : nearestSource(dists, ampLists).entrySet()) {
            amps.merge(e.getKey(), e.getValue(), Math::max);
        }
    }

    /**
     * Breadth-first hop count from the seed cables. Each step must leave through a face that
     * connects and enter a cable that connects back, and must not be a converter position. Every
     * reached cable carries the full source current, with no loss along the way.
     */
    private static Map<BlockPos, AmpReach> floodAmpReach(ServerLevel level, Network net, List<BlockPos> seeds,
                                                         BlockPos sourcePos, double genAmps) {
        Map<BlockPos, AmpReach> dist = new HashMap<>();
        if (seeds == null || seeds.isEmpty() || genAmps <= 0.0) {
            return dist;
        }
        Queue<Step> queue = new ArrayDeque<>();
        for (BlockPos seed : seeds) {
            if (seed == null || !net.cableDefs.containsKey(seed)) continue;
            queue.add(new Step(seed, sourcePos, 0));
            dist.put(seed, new AmpReach(genAmps, 0));
        }
        while (!queue.isEmpty()) {
            Step s = queue.poll();
            AmpReach atS = dist.get(s.pos);
            // Queue entries made stale by a shorter route found later are skipped.
            if (atS != null && s.dist > atS.dist) continue;
            BlockState sS = level.getBlockState(s.pos);
            int nd = s.dist + 1;
            for (Direction d : Direction.values()) {
                BlockPos nb = s.pos.relative(d).immutable();
                if (nb.equals(s.prev) || !connectsToward(level, s.pos, sS, d)) continue;
                if (islandBlocked(net, nb)) continue;
                if (!net.cableDefs.containsKey(nb)) continue;
                BlockState nbS = level.getBlockState(nb);
                if (!connectsToward(level, nb, nbS, d.getOpposite())) continue;
                AmpReach prev = dist.get(nb);
                if (prev == null || nd < prev.dist) {
                    dist.put(nb, new AmpReach(genAmps, nd));
                    queue.add(new Step(nb, s.pos, nd));
                }
            }
        }
        return dist;
    }

    /**
     * A queue entry for the current flood: the cable, the position it was reached from, and its
     * hop count.
     */
    private record Step(BlockPos pos, BlockPos prev, int dist) {}
    /**
     * Current from one source at one cable, with its hop distance used to pick the nearest source.
     */
    private record AmpReach(double amps, int dist) {}

    private record PortElectrical(double voltage, double amps) {
        /**
         * Shared zero result for faces with nothing live behind them.
         */
        static final PortElectrical NONE = new PortElectrical(0.0, 0.0);
    }

    /** Electrical state on a neighbor cable, or from an adjacent node's output face. */
    private static PortElectrical neighborSupply(ServerLevel level, Network net,
                                                 Map<BlockPos, Double> volts, Map<BlockPos, Double> amps,
                                                 BlockPos neighbor, Direction facing) {
        BlockPos np = neighbor.immutable();
        // A cable of this network reports its entries from the maps, and a null map reads as zero.
        if (net.cableDefs.containsKey(np)) {
            double v = volts == null ? 0.0 : volts.getOrDefault(np, 0.0);
            double a = amps == null ? 0.0 : amps.getOrDefault(np, 0.0);
            return new PortElectrical(v, a);
        }
        BlockState nS = level.getBlockState(np);
        Block nb = nS.getBlock();
        var nbe = level.getBlockEntity(np);
        if (nb instanceof dev.nathan.feelectrics.block.CombinerBlock cb
                && cb.outputFace(nS) == facing
                && nbe instanceof dev.nathan.feelectrics.block.CombinerBlockEntity ce
                && ce.outputVoltage() > 0.5) {
            return new PortElectrical(ce.outputVoltage(), ce.outputAmps());
        }
        if (nb instanceof TransformerBlock tr
                && tr.secondaryFace(nS) == facing
                && nbe instanceof TransformerBlockEntity te
                && te.secondaryVoltage() > 0.5) {
            return new PortElectrical(te.secondaryVoltage(), te.secondaryAmps());
        }
        if (nb instanceof dev.nathan.feelectrics.block.BankOutputBlock bk
                && bk.outputFace(nS) == facing
                && nbe instanceof dev.nathan.feelectrics.block.BankOutputBlockEntity be
                && be.outputVoltage() > 0.5) {
            return new PortElectrical(be.outputVoltage(), be.outputAmps());
        }
        if (nb instanceof BmsBlock bs
                && bs.outputFace(nS) == facing
                && nbe instanceof BmsBlockEntity bbe
                && bbe.outputVoltage() > 0.5) {
            return new PortElectrical(bbe.outputVoltage(), bbe.outputAmps());
        }
        // Failing any converter output, a non-machine device at that position reports its
        // generator voltage and amps when above 0.5 V and 0 A.
        for (DeviceNode g : net.devices) {
            if (!g.pos.equals(np) || g.machine != null) continue;
            if (g.genVoltage > 0.5 && g.genAmps > 0.0) {
                return new PortElectrical(g.genVoltage, g.genAmps);
            }
        }
        return PortElectrical.NONE;
    }

    /** Best-known upstream supply feeding a transformer/BMS input face. */
    private static PortElectrical bestInputSupply(ServerLevel level, Network net,
                                                  Map<BlockPos, Double> volts, Map<BlockPos, Double> amps,
                                                  BlockPos origin, Direction inFace, Direction outFace) {
        // The named input face wins when it shows more than 0.5 V. Otherwise the highest voltage
        // among all faces except the output face is used, which includes the input face again.
        PortElectrical best = neighborSupply(level, net, volts, amps, origin.relative(inFace), inFace.getOpposite());
        if (best.voltage() > 0.5) {
            return best;
        }
        for (Direction d : Direction.values()) {
            if (d == outFace) continue;
            PortElectrical alt = neighborSupply(level, net, volts, amps, origin.relative(d), d.getOpposite());
            if (alt.voltage() > best.voltage()) {
                best = alt;
            }
        }
        return best;
    }

    /**
     * Returns the preferred neighbour if it is a network cable, otherwise the first cable in
     * Direction order on any face except avoid. If none exists the preferred position is still
     * returned, and island helpers then return 0 for it because it is not in cableDefs.
     */
    private static BlockPos attachmentCable(Network net, BlockPos nodePos, Direction preferred, Direction avoid) {
        BlockPos pref = nodePos.relative(preferred).immutable();
        if (net.cableDefs.containsKey(pref)) {
            return pref;
        }
        for (Direction d : Direction.values()) {
            if (d == avoid) continue;
            BlockPos alt = nodePos.relative(d).immutable();
            if (net.cableDefs.containsKey(alt)) {
                return alt;
            }
        }
        return pref;
    }

    /**
     * Highest current over the island containing start. It follows cable adjacency in cableDefs
     * without checking connection flags and stops at converter positions. A start that is not a
     * cable yields 0.
     */
    private static double islandFloodMax(Network net, Map<BlockPos, Double> amps, BlockPos start) {
        if (start == null || !net.cableDefs.containsKey(start)) {
            return 0.0;
        }
        double max = 0.0;
        Queue<BlockPos> queue = new ArrayDeque<>();
        Set<Long> seen = new HashSet<>();
        queue.add(start);
        seen.add(start.asLong());
        while (!queue.isEmpty()) {
            BlockPos p = queue.poll();
            max = Math.max(max, amps.getOrDefault(p, 0.0));
            for (Direction d : Direction.values()) {
                BlockPos nb = p.relative(d).immutable();
                if (!seen.add(nb.asLong())) continue;
                if (!net.cableDefs.containsKey(nb)) continue;
                if (islandBlocked(net, nb)) continue;
                queue.add(nb);
            }
        }
        return max;
    }

    /**
     * Raises start and up to 64 rings of its island to at least value, using a maximum merge, and
     * reports whether the island's peak grew by more than 1e-9. Applying 5 A to an island peaking
     * at 3 A returns true, and applying it again returns false.
     */
    private static boolean applyIslandAmps(Network net, Map<BlockPos, Double> amps, BlockPos start, double value) {
        if (value <= 0.0 || start == null || !net.cableDefs.containsKey(start)) {
            return false;
        }
        double before = islandFloodMax(net, amps, start);
        amps.merge(start, value, Math::max);
        spreadAlong(net, amps, start, value, 64, true);
        return islandFloodMax(net, amps, start) > before + 1e-9;
    }

    private static void updateTransformerAmpDisplay(ServerLevel level, BlockPos pos, BlockPos primaryCable,
                                                    BlockPos outputCable, TransformerDefinition def,
                                                    Map<BlockPos, Double> volts, double primaryAmps, double outputAmps) {
        // Displayed voltages come from the block entity. When its primary is not positive, the
        // primary cable's voltage is used and the secondary voltage is derived from it.
        if (!(level.getBlockEntity(pos) instanceof TransformerBlockEntity tbe)) {
            return;
        }
        double vPri = tbe.primaryVoltage();
        double vSec = tbe.secondaryVoltage();
        if (vPri <= 0.0 && primaryCable != null) {
            vPri = volts.getOrDefault(primaryCable, 0.0);
            vSec = def.secondaryVoltage(vPri);
        }
        if (def.isRegulated() && !def.isOperating(vPri)) {
            tbe.setElectrical(vPri, 0.0, primaryAmps, 0.0);
            return;
        }
        double iP = primaryAmps;
        double iS = outputAmps;
        // With no current on either side, last tick's primary cable current is shown, capped at
        // the rated primary maximum, and the secondary is derived from it. When only one side is
        // known, the other is derived through the definition.
        if (iP <= 0.0 && iS <= 0.0) {
            double fromCable = primaryCable == null
                    ? 0.0
                    : PREV_CABLE_AMPS.getOrDefault(primaryCable.asLong(), 0.0);
            double cap = Math.min(def.maxPrimaryAmps(), Math.max(0.0, fromCable));
            iP = cap;
            iS = cap > 0.0 ? def.secondaryAmps(cap, vPri) : 0.0;
        } else if (iS > 0.0 && iP <= 0.0) {
            iP = def.primaryAmps(iS, vPri);
        } else if (iP > 0.0 && iS <= 0.0) {
            iS = def.secondaryAmps(iP, vPri);
        }
        tbe.setElectrical(vPri, vSec, iP, iS);
    }

    private static double transformerPrimaryVoltage(ServerLevel level, Map<BlockPos, Double> volts, BlockPos tp,
                                                    BlockPos primaryCable) {
        // The primary voltage is the larger of the cable's value and the entity's stored primary
        // voltage. The stored value can hold a voltage from a neighbour that is not a cable.
        double vPri = primaryCable != null ? volts.getOrDefault(primaryCable, 0.0) : 0.0;
        if (level.getBlockEntity(tp) instanceof TransformerBlockEntity tbe) {
            vPri = Math.max(vPri, tbe.primaryVoltage());
        }
        return vPri;
    }

    /**
     * Two or more live generators on one cable island without a combiner input
     * are not allowed: the one with the highest position key is broken and the
     * island is locked for a cooldown.
     */
    private static void enforceGeneratorIsolation(ServerLevel level, Network net, List<DeviceNode> generators) {
        List<DeviceNode> alive = new ArrayList<>();
        for (DeviceNode g : generators) {
            if (g.generator != null && g.genVoltage > 0.0 && g.genAmps > 0.0) {
                alive.add(g);
            }
        }
        // A single live generator can never break the rule.
        if (alive.size() < 2) {
            return;
        }
        Set<Long> assessed = new HashSet<>();
        for (DeviceNode selected : alive) {
            BlockPos touched = firstTouchingCable(level, net, selected.pos);
            if (touched == null) {
                continue;
            }
            // Each island is judged once, from the first live generator that touches it. All its
            // cables are marked as assessed so later generators on it are skipped.
            if (!assessed.add(touched.asLong())) {
                continue;
            }
            Set<BlockPos> island = floodCableIsland(net, touched);
            for (BlockPos ip : island) {
                assessed.add(ip.asLong());
            }
            List<DeviceNode> onIsland = new ArrayList<>();
            for (DeviceNode g : alive) {
                if (deviceTouchesCables(g.pos, island)) {
                    onIsland.add(g);
                }
            }
            if (onIsland.size() < 2) {
                continue;
            }
            // A combiner input face on the island exempts it, because combiners are the allowed
            // way to join sources.
            if (islandHasCombinerInput(level, net, island)) {
                continue;
            }
            // The cooldown key is the smallest packed position in the island, so any generator on
            // that island finds the same lock. During the cooldown the island is skipped and all
            // its generators stay in the list.
            long key = island.stream().mapToLong(BlockPos::asLong).min().orElse(touched.asLong());
            long now = level.getGameTime();
            Long cooldown = BACKFEED_LOCK_UNTIL.get(key);
            if (cooldown != null && now < cooldown) {
                continue;
            }
            // The generator with the highest packed position is broken and taken out of the list,
            // so it injects no voltage and is not counted as supply this tick.
            onIsland.sort(Comparator.comparingLong(g -> g.pos.asLong()));
            DeviceNode weak = onIsland.get(onIsland.size() - 1);
            OverloadHandler.destroyWithHazard(level, weak.pos, HazardType.breakOnly(), "ungated_parallel");
            generators.remove(weak);
            BACKFEED_LOCK_UNTIL.put(key, now + BACKFEED_COOLDOWN_TICKS);
        }
    }

    /**
     * Returns the first adjacent network cable, in Direction order, whose connection flag points
     * back at the device, or null when none does.
     */
    private static BlockPos firstTouchingCable(ServerLevel level, Network net, BlockPos devicePos) {
        for (Direction d : Direction.values()) {
            BlockPos nb = devicePos.relative(d).immutable();
            if (net.cableDefs.containsKey(nb)) {
                BlockState cState = level.getBlockState(nb);
                if (connectsToward(level, nb, cState, d.getOpposite())) {
                    return nb;
                }
            }
        }
        return null;
    }

    /**
     * Plain adjacency: any of the six neighbours in the set counts, without checking whether that
     * cable connects toward the device.
     */
    private static boolean deviceTouchesCables(BlockPos devicePos, Set<BlockPos> island) {
        for (Direction d : Direction.values()) {
            if (island.contains(devicePos.relative(d))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any face of any combiner, other than its output face, is a position in the island.
     */
    private static boolean islandHasCombinerInput(ServerLevel level, Network net, Set<BlockPos> island) {
        for (BlockPos cp : net.combiners) {
            BlockState cs = level.getBlockState(cp);
            if (!(cs.getBlock() instanceof dev.nathan.feelectrics.block.CombinerBlock cb)) {
                continue;
            }
            Direction out = cb.outputFace(cs);
            for (Direction d : Direction.values()) {
                if (d == out) continue;
                BlockPos in = cp.relative(d);
                if (island.contains(in)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Recomputes each combiner's summed feed until no output changes, for at most one pass per
     * combiner plus one. The same routine serves the voltage stage (isolation check, then voltage
     * injection) and the current stage (current onto the output island), selected by the two
     * flags.
     */
    private static void applyCombiners(ServerLevel level, Network net, Map<BlockPos, Double> volts,
                                       Map<BlockPos, Double> amps, List<DeviceNode> generators,
                                       boolean enforceIsolation, boolean injectVoltage) {
        if (net.combiners.isEmpty()) {
            return;
        }
        List<BlockPos> active = new ArrayList<>();
        int maxPasses = Math.max(1, net.combiners.size() + 1);
        for (int pass = 0; pass < maxPasses; pass++) {
            boolean changed = false;
            // active is rebuilt every pass, so only the combiners live in the final pass are
            // injected below.
            active.clear();
            for (BlockPos cp : net.combiners) {
                BlockState cs = level.getBlockState(cp);
                if (!(cs.getBlock() instanceof dev.nathan.feelectrics.block.CombinerBlock cb)) {
                    continue;
                }
                CombinerDefinition def = cb.definition();
                Direction out = cb.outputFace(cs);
                Set<BlockPos> inputs = new HashSet<>();
                for (Direction d : Direction.values()) {
                    if (d == out) continue;
                    BlockPos in = cp.relative(d).immutable();
                    if (net.cableDefs.containsKey(in)) {
                        inputs.addAll(floodCableIsland(net, in));
                    }
                }
                Set<BlockPos> outputIsland = floodCableIsland(net, cp.relative(out).immutable());
                CombinerFeed feed = collectCombinerFeed(level, net, cp, out, inputs, outputIsland, generators);
                double sumV = feed.voltage;
                double sumA = feed.amps;
                int sources = feed.sources;
                // Summed current above the rating destroys the combiner, and it is left out of
                // this pass's active list.
                if (def != null && sumA > def.maxAmps() + 1e-6) {
                    OverloadHandler.destroyWithHazard(level, cp, def.overloadHazard(), "combiner_overcurrent");
                    continue;
                }
                if (level.getBlockEntity(cp) instanceof dev.nathan.feelectrics.block.CombinerBlockEntity cbe) {
                    // Any change in the entity's voltage, amps or source count forces another
                    // pass, so combiners that feed each other settle.
                    if (Math.abs(cbe.outputVoltage() - sumV) > 1e-6 || Math.abs(cbe.outputAmps() - sumA) > 1e-6
                            || cbe.sources() != sources) {
                        changed = true;
                    }
                    cbe.setElectrical(sumV, sumA, sources);
                } else if (sumV > 0.5) {
                    changed = true;
                }
                if (sumV > 0.5) {
                    active.add(cp.immutable());
                }
            }
            if (!changed) {
                break;
            }
        }
        if (enforceIsolation) {
            enforceCombinerOutputIsolation(level, net, active);
        }
        for (BlockPos cp : active) {
            BlockState cs = level.getBlockState(cp);
            if (!(cs.getBlock() instanceof dev.nathan.feelectrics.block.CombinerBlock cb)) {
                continue;
            }
            if (!(level.getBlockEntity(cp) instanceof dev.nathan.feelectrics.block.CombinerBlockEntity cbe)) {
                continue;
            }
            if (cbe.outputVoltage() <= 0.5) continue;
            Direction out = cb.outputFace(cs);
            BlockPos outputCable = cp.relative(out).immutable();
            if (!net.cableDefs.containsKey(outputCable)) continue;
            if (injectVoltage) {
                // The combiner output replaces whatever voltage its output island had.
                for (BlockPos ip : floodCableIsland(net, outputCable)) {
                    volts.put(ip, 0.0);
                }
                injectVoltage(level, net, volts, outputCable, cbe.outputVoltage(), cp);
            } else {
                applyIslandAmps(net, amps, outputCable, cbe.outputAmps());
            }
        }
    }

    private record CombinerFeed(double voltage, double amps, int sources) {}

    /**
     * Sums the voltage and current of every live source feeding the combiner's inputs, adding
     * voltages as if in series. For example generators of 12 V/5 A and 12 V/3 A on the inputs give
     * 24 V, 8 A and 2 sources. Sources that sit only on the output island are skipped. seen keeps
     * any position from counting twice.
     */
    private static CombinerFeed collectCombinerFeed(ServerLevel level, Network net, BlockPos combinerPos,
                                                    Direction output, Set<BlockPos> chosenInputIsland,
                                                    Set<BlockPos> outputIsland, List<DeviceNode> generators) {
        Set<Long> seen = new HashSet<>();
        double voltage = 0.0;
        double amps = 0.0;
        int sources = 0;
        for (DeviceNode g : generators) {
            if (g.machine != null || g.genVoltage <= 0.0 || g.genAmps <= 0.0) continue;
            // A generator touching the output island counts only if it also touches an input. The
            // next check then requires an input contact in every case.
            if (deviceTouchesCables(g.pos, outputIsland)
                    && !touchesCombinerInput(g.pos, combinerPos, output, chosenInputIsland)) {
                continue;
            }
            if (!touchesCombinerInput(g.pos, combinerPos, output, chosenInputIsland)) continue;
            if (seen.add(g.pos.asLong())) {
                voltage += g.genVoltage;
                amps += g.genAmps;
                sources++;
            }
        }
        for (BlockPos b : net.bankOutputs) {
            BlockState bS = level.getBlockState(b);
            if (!(bS.getBlock() instanceof dev.nathan.feelectrics.block.BankOutputBlock bb)) continue;
            if (!(level.getBlockEntity(b) instanceof dev.nathan.feelectrics.block.BankOutputBlockEntity be)) continue;
            if (be.outputVoltage() <= 0.5) {
                continue;
            }
            BlockPos outCable = b.relative(bb.outputFace(bS)).immutable();
            // A bank output feeds when its output cable is on an input island or the bank itself
            // touches an input. Its output landing only on this combiner's output island excludes
            // it.
            boolean feedsChosen = chosenInputIsland.contains(outCable)
                    || touchesCombinerInput(b, combinerPos, output, chosenInputIsland);
            if (outputIsland.contains(outCable) && !chosenInputIsland.contains(outCable)) {
                continue;
            }
            if (!feedsChosen) continue;
            if (seen.add(b.asLong())) {
                voltage += be.outputVoltage();
                amps += be.outputAmps();
                sources++;
            }
        }
        for (BlockPos cp : net.combiners) {
            if (cp.equals(combinerPos) || !seen.add(cp.asLong())) continue;
            BlockState cs = level.getBlockState(cp);
            if (!(cs.getBlock() instanceof dev.nathan.feelectrics.block.CombinerBlock cb)) continue;
            BlockPos outCable = cp.relative(cb.outputFace(cs)).immutable();
            // An upstream combiner feeds when its output face points at this combiner or lands on
            // an input island. Its own source count is added, at least 1, so chained combiners
            // report the total number of sources behind them.
            boolean feedsChosen = outCable.equals(combinerPos) || chosenInputIsland.contains(outCable);
            if (outputIsland.contains(outCable) && !chosenInputIsland.contains(outCable) && !outCable.equals(combinerPos)) {
                continue;
            }
            if (!feedsChosen) continue;
            if (!(level.getBlockEntity(cp) instanceof dev.nathan.feelectrics.block.CombinerBlockEntity cbe)) continue;
            if (cbe.outputVoltage() <= 0.5) continue;
            voltage += cbe.outputVoltage();
            amps += cbe.outputAmps();
            sources += Math.max(1, cbe.sources());
        }
        for (BlockPos tp : net.transformers) {
            if (tp.equals(combinerPos) || !seen.add(tp.asLong())) continue;
            BlockState ts = level.getBlockState(tp);
            if (!(ts.getBlock() instanceof TransformerBlock tb)) continue;
            BlockPos outCable = tp.relative(tb.secondaryFace(ts)).immutable();
            // Transformers feed through their secondary face by the same rule. Their current
            // counts only above 0.01 A, while their voltage counts above 0.5 V.
            boolean feedsChosen = outCable.equals(combinerPos) || chosenInputIsland.contains(outCable);
            if (outputIsland.contains(outCable) && !chosenInputIsland.contains(outCable) && !outCable.equals(combinerPos)) {
                continue;
            }
            if (!feedsChosen) continue;
            if (!(level.getBlockEntity(tp) instanceof TransformerBlockEntity tbe)) continue;
            if (tbe.secondaryVoltage() <= 0.5) continue;
            voltage += tbe.secondaryVoltage();
            amps += tbe.secondaryAmps() > 0.01 ? tbe.secondaryAmps() : 0.0;
            sources++;
        }
        return new CombinerFeed(voltage, amps, sources);
    }

    /**
     * Two or more active combiners driving one output island without a combiner
     * input: the one with the highest position key is broken and the island is
     * locked for a cooldown.
     */
    private static void enforceCombinerOutputIsolation(ServerLevel level, Network net, List<BlockPos> active) {
        // The same rule as generator isolation, applied to combiner outputs. Two or more live
        // combiners whose outputs share an island with no combiner input are not allowed.
        if (active.size() < 2) {
            return;
        }
        Set<Long> activeSet = new HashSet<>();
        for (BlockPos ap : active) activeSet.add(ap.asLong());
        Set<Long> assessed = new HashSet<>();
        for (BlockPos cp : active) {
            if (!activeSet.contains(cp.asLong())) continue;
            BlockState cS = level.getBlockState(cp);
            if (!(cS.getBlock() instanceof dev.nathan.feelectrics.block.CombinerBlock cb)) continue;
            BlockPos touch = cp.relative(cb.outputFace(cS)).immutable();
            if (!net.cableDefs.containsKey(touch)) continue;
            // Each output island is judged once, from the first active combiner whose output cable
            // lies on it.
            if (!assessed.add(touch.asLong())) continue;
            Set<BlockPos> island = floodCableIsland(net, touch);
            for (BlockPos ip : island) {
                assessed.add(ip.asLong());
            }
            if (islandHasCombinerInput(level, net, island)) {
                continue;
            }
            List<BlockPos> onIsland = new ArrayList<>();
            for (BlockPos ap : active) {
                if (!activeSet.contains(ap.asLong())) continue;
                BlockState aS = level.getBlockState(ap);
                if (!(aS.getBlock() instanceof dev.nathan.feelectrics.block.CombinerBlock ab)) continue;
                if (island.contains(ap.relative(ab.outputFace(aS)))) {
                    onIsland.add(ap);
                }
            }
            if (onIsland.size() < 2) {
                continue;
            }
            long key = island.stream().mapToLong(BlockPos::asLong).min().orElse(touch.asLong());
            long now = level.getGameTime();
            Long cooldown = BACKFEED_LOCK_UNTIL.get(key);
            if (cooldown != null && now < cooldown) {
                continue;
            }
            // The combiner with the highest packed position is broken, dropped from activeSet and
            // removed from the network's combiner list. The island shares the cooldown map and key
            // scheme with generator isolation.
            onIsland.sort(Comparator.comparingLong(BlockPos::asLong));
            BlockPos weak = onIsland.get(onIsland.size() - 1);
            OverloadHandler.destroyWithHazard(level, weak, HazardType.breakOnly(), "ungated_parallel");
            activeSet.remove(weak.asLong());
            net.combiners.remove(weak);
            BACKFEED_LOCK_UNTIL.put(key, now + BACKFEED_COOLDOWN_TICKS);
        }
    }

    /**
     * Cables face-adjacent to each other in cableDefs form an island, regardless of their
     * connection flags. Converter positions are excluded, so converters split islands. A start
     * that is not a cable gives an empty set.
     */
    private static Set<BlockPos> floodCableIsland(Network net, BlockPos start) {
        Set<BlockPos> out = new HashSet<>();
        if (start == null || !net.cableDefs.containsKey(start)) {
            return out;
        }
        Queue<BlockPos> q = new ArrayDeque<>();
        q.add(start);
        out.add(start);
        while (!q.isEmpty()) {
            BlockPos p = q.poll();
            for (Direction d : Direction.values()) {
                BlockPos nb = p.relative(d).immutable();
                if (!net.cableDefs.containsKey(nb) || islandBlocked(net, nb)) {
                    continue;
                }
                if (out.add(nb)) {
                    q.add(nb);
                }
            }
        }
        return out;
    }

    /**
     * Checks dev's neighbours in Direction order, and the first match decides. If that neighbour
     * is the combiner, the result is whether the combiner face touching dev is not its output. If
     * it is a cable on the given island, the result is true.
     */
    private static boolean touchesCombinerInput(BlockPos dev, BlockPos combinerPos, Direction output,
                                                Set<BlockPos> island) {
        for (Direction d : Direction.values()) {
            BlockPos n = dev.relative(d).immutable();
            if (n.equals(combinerPos)) {
                return d.getOpposite() != output;
            }
            if (island.contains(n)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Per position, the source with the smallest hop count wins. On equal hop counts the larger
     * value wins. Positions whose winning value is not positive are left out of the result.
     */
    private static Map<BlockPos, Double> nearestSource(List<Map<BlockPos, Integer>> srcDist,
                                                       List<Map<BlockPos, Double>> srcV) {
        Map<BlockPos, Double> out = new HashMap<>();
        Set<BlockPos> all = new HashSet<>();
        for (var m : srcDist) all.addAll(m.keySet());
        for (BlockPos pos : all) {
            int bestD = Integer.MAX_VALUE;
            double bestV = 0.0;
            for (int i = 0; i < srcDist.size(); i++) {
                Integer d = srcDist.get(i).get(pos);
                Double v = srcV.get(i).get(pos);
                if (d == null || v == null) continue;
                if (d < bestD) {
                    bestD = d;
                    bestV = v;
                } else if (d == bestD) {
                    bestV = Math.max(bestV, v);
                }
            }
            if (bestV > 0.0) {
                out.put(pos, bestV);
            }
        }
        return out;
    }

    /**
     * Each live generator floods voltage with drop from the cables that connect toward it. Each
     * cable then takes the nearest generator's voltage, and the result is merged into volts as a
     * maximum.
     */
    private static void injectGeneratorVoltages(ServerLevel level, Network net, Map<BlockPos, Double> volts, List<DeviceNode> generators) {
        List<Map<BlockPos, ReachHolder>> entryReaches = new ArrayList<>();
        for (DeviceNode g : generators) {
            if (g.machine != null || g.genVoltage <= 0.0 || g.genAmps <= 0.0) {
                continue;
            }
            List<BlockPos> seedCables = new ArrayList<>();
            for (Direction dir : Direction.values()) {
                BlockPos cable = g.pos.relative(dir).immutable();
                if (!net.cableDefs.containsKey(cable)) {
                    continue;
                }
                BlockState cState = level.getBlockState(cable);
                if (connectsToward(level, cable, cState, dir.getOpposite())) {
                    seedCables.add(cable);
                }
            }
            if (seedCables.isEmpty()) {
                continue;
            }
            Map<BlockPos, ReachHolder> reach = floodGeneratorReach(level, net, seedCables, g.genVoltage, g.pos);
            if (!reach.isEmpty()) {
                entryReaches.add(reach);
            }
        }
        if (entryReaches.isEmpty()) {
            return;
        }
        List<Map<BlockPos, Integer>> entryDist = new ArrayList<>();
        List<Map<BlockPos, Double>> entryV = new ArrayList<>();
        for (var reach : entryReaches) {
            var d = new HashMap<BlockPos, Integer>();
            var v = new HashMap<BlockPos, Double>();
            for (var e : reach.entrySet()) {
                d.put(e.getKey(), e.getValue().dist);
                v.put(e.getKey(), e.getValue().voltage);
            }
            entryDist.add(d);
            entryV.add(v);
        }
        for (var e : nearestSource(entryDist, entryV).entrySet()) {
            volts.merge(e.getKey(), e.getValue(), Math::max);
        }
    }

    /**
     * Breadth-first by hop count. Each cable's outgoing voltage is the voltage that reached it
     * minus last tick's current on it times its resistance per block. For example 120 V, 10 A and
     * 0.05 Ω per block give 119.5 V at the next cable, while the seed keeps the full 120 V. Among
     * equal hop counts the higher voltage is kept.
     */
    private static Map<BlockPos, ReachHolder> floodGeneratorReach(ServerLevel level, Network net, List<BlockPos> seeds,
                                                                  double genVoltage, BlockPos sourcePos) {
        Map<BlockPos, ReachHolder> dist = new HashMap<>();
        if (seeds == null || seeds.isEmpty() || genVoltage <= 0.0) {
            return dist;
        }
        record Step(BlockPos pos, double v, BlockPos prev, int dist) {}
        Queue<Step> queue = new ArrayDeque<>();
        for (BlockPos seed : seeds) {
            if (seed == null || !net.cableDefs.containsKey(seed)) continue;
            queue.add(new Step(seed, genVoltage, sourcePos, 0));
            dist.put(seed, new ReachHolder(genVoltage, 0));
        }
        while (!queue.isEmpty()) {
            Step s = queue.poll();
            ReachHolder atS = dist.get(s.pos);
            if (atS != null) {
                if (s.dist > atS.dist) {
                    continue;
                }
                if (s.dist == atS.dist && s.v < atS.voltage - 1e-9) {
                    continue;
                }
            }
            CableDefinition cr = net.cableDefs.get(s.pos);
            double rpb = cr == null ? 0.0 : cr.resistancePerBlock();
            // Last tick's current is clamped to the cable's rating, with a floor of 0.01 A on the
            // rating. Overload current therefore cannot push the drop past what a fully rated
            // cable would lose. A cable without rules has no drop.
            double prevA = PREV_CABLE_AMPS.getOrDefault(s.pos.asLong(), 0.0);
            double maxA = cr == null ? prevA : cr.maxAmps();
            double iOnCable = Math.min(Math.max(0.0, prevA), Math.max(maxA, 0.01));
            double afterDrop = Math.max(0.0, s.v - (iOnCable * rpb));
            int nd = s.dist + 1;
            BlockState sS = level.getBlockState(s.pos);
            for (Direction d : Direction.values()) {
                BlockPos nb = s.pos.relative(d).immutable();
                if (nb.equals(s.prev)) continue;
                if (!connectsToward(level, s.pos, sS, d)) continue;
                if (islandBlocked(net, nb)) continue;
                if (!net.cableDefs.containsKey(nb)) continue;
                BlockState nbS = level.getBlockState(nb);
                if (!connectsToward(level, nb, nbS, d.getOpposite())) continue;
                ReachHolder prev = dist.get(nb);
                boolean better = prev == null
                        || nd < prev.dist
                        || (nd == prev.dist && afterDrop > prev.voltage + 1e-9);
                if (better) {
                    dist.put(nb, new ReachHolder(afterDrop, nd));
                    queue.add(new Step(nb, afterDrop, s.pos, nd));
                }
            }
        }
        return dist;
    }

    /**
     * Voltage reached at one cable and its hop distance from the seed.
     */
    private record ReachHolder(double voltage, int dist) {}

    /**
     * Spreads sourceV from start with the same per-cable drop as floodGeneratorReach, but keeps
     * the highest voltage reaching each cable regardless of hop count. Results are merged into
     * volts as a maximum, so a weaker source never lowers a cable. Starts that are not network
     * cables, and non-positive voltages, do nothing.
     */
    private static void injectVoltage(ServerLevel level, Network net, Map<BlockPos, Double> volts, BlockPos start, double sourceV, BlockPos sourcePos) {
        if (sourceV <= 0.0 || !net.cableDefs.containsKey(start)) {
            return;
        }
        record Step(BlockPos pos, double v, BlockPos prev) {}
        Queue<Step> queue = new ArrayDeque<>();
        Map<BlockPos, Double> dist = new HashMap<>();
        queue.add(new Step(start, sourceV, sourcePos));
        dist.put(start, sourceV);
        while (!queue.isEmpty()) {
            Step s = queue.poll();
            Double knownHere = dist.get(s.pos);
            // An entry overtaken by a higher voltage is skipped. Because a cable only re-enters
            // the queue on a strictly higher value, and drops never raise voltage, the loop ends.
            if (knownHere != null && s.v < knownHere - 1e-9) continue;
            CableDefinition cr = net.cableDefs.get(s.pos);
            double rpb = cr == null ? 0.0 : cr.resistancePerBlock();
            double prevA = PREV_CABLE_AMPS.getOrDefault(s.pos.asLong(), 0.0);
            double maxA = cr == null ? prevA : cr.maxAmps();
            double iOnCable = Math.min(Math.max(0.0, prevA), Math.max(maxA, 0.01));
            double afterDrop = Math.max(0.0, s.v - (iOnCable * rpb));
            BlockState sS = level.getBlockState(s.pos);
            for (Direction d : Direction.values()) {
                BlockPos nb = s.pos.relative(d).immutable();
                if (nb.equals(s.prev)) continue;
                if (!connectsToward(level, s.pos, sS, d)) continue;
                if (islandBlocked(net, nb)) continue;
                if (!net.cableDefs.containsKey(nb)) continue;
                BlockState nbS = level.getBlockState(nb);
                if (!connectsToward(level, nb, nbS, d.getOpposite())) continue;
                Double old = dist.get(nb);
                if (old == null || afterDrop > old + 1e-9) {
                    dist.put(nb, afterDrop);
                    queue.add(new Step(nb, afterDrop, s.pos));
                }
            }
        }
        for (var e : dist.entrySet()) {
            volts.merge(e.getKey(), e.getValue(), Math::max);
        }
    }

    /**
     * Finds a bank's pack: cells and cables reached from every face except the output face,
     * walking through batteries and through any cable block, including cables outside this
     * network. The walk never enters the bank itself, its output cable, or any BMS, transformer or
     * bank output block. Cells are returned in the order found.
     */
    private static List<BlockPos> findBatteriesForBankOutput(ServerLevel level, Network net, BlockPos bankPos) {
        BlockState bS = level.getBlockState(bankPos);
        Direction output = bS.getBlock() instanceof dev.nathan.feelectrics.block.BankOutputBlock bb
                ? bb.outputFace(bS)
                : null;
        BlockPos outCable = output == null ? null : bankPos.relative(output).immutable();
        List<BlockPos> batteries = new ArrayList<>();
        Set<Long> seenBatteries = new HashSet<>();
        Set<Long> seenCables = new HashSet<>();
        Queue<BlockPos> queue = new ArrayDeque<>();

        // Batteries and cables touching the bank output on any face but its
        // output face start the walk.
        for (Direction d : Direction.values()) {
            if (d == output) continue;
            BlockPos nb = bankPos.relative(d).immutable();
            if (ElectricsRegistry.isKnownBattery(level.getBlockState(nb).getBlock().builtInRegistryHolder().key().location())
                    && seenBatteries.add(nb.asLong())) {
                batteries.add(nb);
                queue.add(nb);
            }
            if (isBankWalkCable(level, net, nb) && seenCables.add(nb.asLong())) queue.add(nb);
        }

        while (!queue.isEmpty()) {
            BlockPos p = queue.poll();
            for (Direction d : Direction.values()) {
                BlockPos nb = p.relative(d).immutable();
                if (nb.equals(bankPos) || outCable != null && nb.equals(outCable)) continue;
                Block block = level.getBlockState(nb).getBlock();
                if (block instanceof BmsBlock || block instanceof TransformerBlock
                        || block instanceof dev.nathan.feelectrics.block.BankOutputBlock) continue;
                if (ElectricsRegistry.isKnownBattery(block.builtInRegistryHolder().key().location())) {
                    if (seenBatteries.add(nb.asLong())) {
                        batteries.add(nb);
                        queue.add(nb);
                    }
                } else if (isBankWalkCable(level, net, nb) && seenCables.add(nb.asLong())) queue.add(nb);
            }
        }
        return batteries;
    }

    /**
     * Accepts cables of this network and any block the registry treats as a cable, even ones not
     * in the network.
     */
    private static boolean isBankWalkCable(ServerLevel level, Network net, BlockPos p) {
        if (net.cableDefs.containsKey(p)) return true;
        return ElectricsRegistry.isAnyCable(level.getBlockState(p).getBlock());
    }

    /**
     * Flood batteries and wires beginning in {@code outputCable}, not cells that
     * merely touch the BMS block. BMS, transformer and bank output blocks end
     * the walk.
     */
    private static List<BlockPos> findBatteriesOnSide(ServerLevel level, Network net, BlockPos outputCable, BlockPos bmsPos) {
        List<BlockPos> batteries = new ArrayList<>();
        Set<Long> seenBatteries = new HashSet<>();
        Set<Long> seenCables = new HashSet<>();
        Queue<BlockPos> queue = new ArrayDeque<>();
        // The position on the output side may itself be a battery, in which case it is the first
        // cell and the walk starts from it.
        if (ElectricsRegistry.isKnownBattery(level.getBlockState(outputCable).getBlock()
                .builtInRegistryHolder().key().location())) {
            batteries.add(outputCable.immutable());
            seenBatteries.add(outputCable.asLong());
            queue.add(outputCable.immutable());
        }
        if (net.cableDefs.containsKey(outputCable) && seenCables.add(outputCable.asLong())) {
            queue.add(outputCable);
        }
        // Nothing to walk when the output face touches neither a battery nor a network cable.
        if (queue.isEmpty()) return batteries;
        while (!queue.isEmpty()) {
            BlockPos p = queue.poll();
            for (Direction d : Direction.values()) {
                BlockPos nb = p.relative(d).immutable();
                if (nb.equals(bmsPos)) continue;
                Block block = level.getBlockState(nb).getBlock();
                if (block instanceof BmsBlock || block instanceof TransformerBlock
                        || block instanceof dev.nathan.feelectrics.block.BankOutputBlock) continue;
                if (ElectricsRegistry.isKnownBattery(block.builtInRegistryHolder().key().location())) {
                    if (seenBatteries.add(nb.asLong())) {
                        batteries.add(nb);
                        queue.add(nb);
                    }
                } else if (net.cableDefs.containsKey(nb) && seenCables.add(nb.asLong())) {
                    queue.add(nb);
                }
            }
        }
        return batteries;
    }

    /**
     * Highest voltage among the six neighbours. Positions that are not cables read as 0, and
     * connection flags are not checked.
     */
    private static double voltageAtDevice(Map<BlockPos, Double> volts, BlockPos devicePos) {
        double best = 0.0;
        for (Direction d : Direction.values()) {
            best = Math.max(best, volts.getOrDefault(devicePos.relative(d), 0.0));
        }
        return best;
    }

    /**
     * The load enters the adjacent network cable with the highest voltage, taking the first in
     * Direction order on ties, and is added along up to 32 rings of its island. Loads therefore
     * add up: machines drawing 2 A and 3 A through one cable leave 5 A on it.
     */
    private static void spreadAmpLoad(Network net, Map<BlockPos, Double> amps, BlockPos devicePos, double draw,
                                      Map<BlockPos, Double> volts) {
        BlockPos start = null;
        double bestV = -1.0;
        for (Direction d : Direction.values()) {
            BlockPos nb = devicePos.relative(d);
            if (net.cableDefs.containsKey(nb)) {
                double v = volts == null
                        ? 0.0
                        : volts.getOrDefault(nb, 0.0);
                if (start == null || v > bestV + 1e-9) {
                    start = nb;
                    bestV = v;
                }
            }
        }
        if (start == null) {
            return;
        }
        amps.merge(start, draw, Double::sum);
        spreadAlong(net, amps, start, draw, 32, false);
    }

    /**
     * Layered breadth-first spread over cable adjacency. The step count limits rings, not cables.
     * applyMax raises each cable to at least draw, while otherwise draw is added to each cable.
     * Converter positions stop the spread, and connection flags are not checked.
     */
    private static void spreadAlong(Network net, Map<BlockPos, Double> amps, BlockPos start, double draw,
                                    int maxSteps, boolean applyMax) {
        Queue<BlockPos> queue = new ArrayDeque<>();
        Set<Long> seen = new HashSet<>();
        queue.add(start);
        seen.add(start.asLong());
        int step = 0;
        while (!queue.isEmpty() && step < maxSteps) {
            int n = queue.size();
            for (int i = 0; i < n; i++) {
                BlockPos p = queue.poll();
                for (Direction d : Direction.values()) {
                    BlockPos nb = p.relative(d);
                    if (!seen.add(nb.asLong())) continue;
                    if (!net.cableDefs.containsKey(nb) || islandBlocked(net, nb)) continue;
                    if (applyMax) amps.merge(nb, draw, Math::max);
                    else amps.merge(nb, draw, Double::sum);
                    queue.add(nb);
                }
            }
            step++;
        }
    }

    /** FIXED generators: rated voltage × amps, capped by the stored FE. */
    private static int knownFixedFe(DeviceNode g, int beFe) {
        // Other modes and empty storage give 0. For example a 120 V, 2.5 A generator holding 200
        // FE gives min(200, 300) = 200.
        if (g.generator == null || g.generator.mode() != GeneratorDefinition.Mode.FIXED) {
            return 0;
        }
        if (beFe <= 0) return 0;
        int spec = (int) Math.floor(g.generator.fixedVoltage() * g.generator.fixedAmps());
        return Math.min(beFe, spec);
    }

    /**
     * Pulls FE from the generators, first in shares of the remaining amount,
     * then whatever is still missing from each in turn.
     */
    private static void extractFromGenerators(ServerLevel level, List<DeviceNode> generators, int fe) {
        // The first loop asks each generator for its share of what is still missing, with at least
        // 1 FE per ask. The second loop asks each in turn for the whole remainder. EnergyIO is
        // tried first and the device storage is the fallback. With 100 FE and three generators
        // that all deliver, they give 33, 22 and 15, and the first then gives the last 30.
        if (fe <= 0 || generators.isEmpty()) return;
        int remain = fe;
        for (DeviceNode g : generators) {
            if (remain <= 0) break;
            int perSlot = Math.max(1, remain / Math.max(1, generators.size()));
            int want = Math.min(perSlot, remain);
            int got = EnergyIO.extract(level, g.pos, want);
            if (got <= 0) got = g.energy.extractEnergy(want, false);
            GeneratorThroughput.recordExtract(level, g.pos, got);
            remain -= got;
        }
        for (DeviceNode g : generators) {
            if (remain <= 0) break;
            int got = EnergyIO.extract(level, g.pos, remain);
            if (got <= 0) got = g.energy.extractEnergy(remain, false);
            GeneratorThroughput.recordExtract(level, g.pos, got);
            remain -= got;
        }
    }

    /**
     * Per-dimension cache. dirty starts true so the first pass discovers networks. age counts
     * simulation passes since the last rebuild.
     */
    private static final class LevelCache {
        boolean dirty = true;
        int age;
        final List<Network> nets = new ArrayList<>();
    }

    /**
     * Topology from one flood. cables lists native and external cables in visit order. cableDefs
     * keys define cable adjacency for every island flood and only cover cables with registered
     * rules. cableBes holds only native cable entities. devices and deviceSet are rebuilt every
     * tick by refreshNetwork.
     */
    private static final class Network {
        final List<BlockPos> cables = new ArrayList<>();
        final List<BlockPos> transformers = new ArrayList<>();
        final List<BlockPos> bmsUnits = new ArrayList<>();
        final List<BlockPos> bankOutputs = new ArrayList<>();
        final List<BlockPos> combiners = new ArrayList<>();
        final Map<BlockPos, CableDefinition> cableDefs = new HashMap<>();
        final Map<BlockPos, ElectricCableBlockEntity> cableBes = new HashMap<>();
        final List<DeviceNode> devices = new ArrayList<>();
        final Set<Long> deviceSet = new HashSet<>();
    }

    /**
     * One energy device in a network. Its roles and capability are fixed when it is created.
     * feOut, genVoltage and genAmps are working values that simulate recomputes each tick, and
     * because nodes are recreated each tick they start at zero.
     */
    private static final class DeviceNode {
        final BlockPos pos;
        final IEnergyStorage energy;
        final GeneratorDefinition generator;
        final MachineDefinition machine;
        final BatteryDefinition battery;
        final boolean canExtract;
        final boolean canReceive;
        final boolean active;
        int feOut;
        double genVoltage;
        double genAmps;

        DeviceNode(BlockPos pos, IEnergyStorage energy, GeneratorDefinition generator,
                   MachineDefinition machine, BatteryDefinition battery,
                   boolean canExtract, boolean canReceive, boolean active) {
            this.pos = pos;
            this.energy = energy;
            this.generator = generator;
            this.machine = machine;
            this.battery = battery;
            this.canExtract = canExtract;
            this.canReceive = canReceive;
            this.active = active;
        }
    }
}
