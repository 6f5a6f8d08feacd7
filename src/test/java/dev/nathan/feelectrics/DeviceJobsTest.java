/*
 * Boots one world from a tree of JSON device definitions plus a startup script that defines BMS
 * and bank-output types, then each test builds rows of blocks with commands, advances ticks and
 * checks block-entity readings, stored energy and the text the commands printed. The static level
 * and harness are shared by every test, so each test builds at its own coordinates to keep its
 * networks apart. The capability helpers read and fill FE through the NeoForge energy capability,
 * and joules reads Mekanism energy containers directly. boot must finish before any test runs,
 * since every helper uses the level it sets.
 */
package dev.nathan.feelectrics;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.nathan.feelectrics.block.BankOutputBlockEntity;
import dev.nathan.feelectrics.block.BmsBlockEntity;
import dev.nathan.feelectrics.block.TransformerBlock;
import dev.nathan.feelectrics.block.TransformerBlockEntity;
import dev.nathan.feelectrics.network.ExternalCableTracker;
import dev.nathan.feelectrics.network.MekanismEnergyBridge;
import java.util.ArrayList;
import java.util.List;
import mekanism.api.energy.IMekanismStrictEnergyHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.event.level.LevelEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import standin.GameHarness;

/** Jobs 9, 10, 11, 15 and 18: converters, BMS, bank outputs, external cables and Mekanism, in one booted world. */
class DeviceJobsTest {
    /**
     * One harness for the whole class; files are added to it before boot and it is used for every
     * command afterwards.
     */
    private static final GameHarness H = new GameHarness();
    private static ServerLevel level;

    @BeforeAll
    static void boot() throws Exception {
        // Config folder the mod loads its device definitions from; each subfolder holds one kind
        // of device.
        String dir = "config/fe_electrics/";
        // Generator gen gives 120 V at 8 A, or 960 W, which the converter and cable checks below
        // are worked from. Among the converters, lo accepts 130 to 200 V and hi accepts 50 to 100
        // V, so the 120 V line falls below the first window and above the second.
        H.file(dir + "generators/gen.json", "{\"block\":\"stand_in:generator\",\"voltage\":120,\"amps\":8}")
         .file(dir + "generators/solar.json", "{\"block\":\"mekanismgenerators:solar_generator\",\"voltage\":120,\"amps\":16}")
         .file(dir + "machines/machine.json", "{\"block\":\"stand_in:machine\",\"minVoltage\":10,\"maxVoltage\":300,\"amps\":1}")
         .file(dir + "machines/smelter.json", "{\"block\":\"mekanism:energized_smelter\",\"minVoltage\":100,\"maxVoltage\":240,\"amps\":2}")
         .file(dir + "batteries/cell.json", "{\"block\":\"stand_in:battery\",\"maxVoltage\":15,\"storedVoltage\":12,\"chargeAmps\":5,\"dischargeAmps\":20}")
         .file(dir + "batteries/cube.json", "{\"block\":\"mekanism:basic_energy_cube\",\"maxVoltage\":130,\"storedVoltage\":120,\"chargeAmps\":4,\"dischargeAmps\":8}")
         .file(dir + "converters/b48.json", "{\"mode\":\"buck\",\"minInputVoltage\":60,\"maxInputVoltage\":150,\"outputVoltage\":48,\"maxAmps\":40}")
         .file(dir + "converters/b240.json", "{\"mode\":\"boost\",\"minInputVoltage\":100,\"maxInputVoltage\":130,\"outputVoltage\":240,\"maxAmps\":40}")
         .file(dir + "converters/lo.json", "{\"mode\":\"buck\",\"minInputVoltage\":130,\"maxInputVoltage\":200,\"outputVoltage\":48}")
         .file(dir + "converters/hi.json", "{\"mode\":\"boost\",\"minInputVoltage\":50,\"maxInputVoltage\":100,\"outputVoltage\":200}")
         .file(dir + "external_cables/ucable.json", "{\"block\":\"mekanism:basic_universal_cable\",\"maxAmps\":10,\"resistance\":0.1,\"shockDamage\":3,\"overloadHazard\":\"break\"}")
         .file("kubejs/startup_scripts/devices.js", "FeElectricsEvents.define(e => {\n"
                 + "  e.bms('cell').maxInputVoltage(240).chargeVoltage(14.4).maxBatteries(3).maxAmps(10)\n"
                 + "  e.bankOutput('ser').series()\n  e.bankOutput('par').parallel()\n})\n");
        // Booting loads every file written above, so definitions added after this line are not
        // seen.
        level = H.boot().level;
    }

    // Job 9: ratio up/down, buck, boost; a load on the secondary; under-window is dead, over-window breaks.
    @Test
    void transformersAndConvertersStepVoltageCurrentAndFe() {
        // Each id gets its own row at z = 900 + 10·i: generator at x 900, cable at 901, converter
        // at 902 facing east, cable at 903, machine at 904.
        String[] ids = {"step_up_2_transformer", "step_down_2_transformer", "b48_buck", "b240_boost", "lo_buck", "hi_boost"};
        for (int i = 0; i < ids.length; i++) {
            int z = 900 + 10 * i;
            run("setblock 900 64 " + z + " stand_in:generator", "place 901 64 " + z + " fe_electrics:copper_cable east",
                    "place 902 64 " + z + " fe_electrics:" + ids[i] + " east", "place 903 64 " + z + " fe_electrics:copper_cable east",
                    "setblock 904 64 " + z + " stand_in:machine");
        }
        // The output text is kept because a converter's destruction is only visible in it.
        String out = run("tick 30");
        // Secondary values keep the 960 W of the primary: 240 V × 4 A, 60 V × 16 A, 48 V × 20 A,
        // 240 V × 4 A. lo_buck sees 120 V, under its 130 V minimum, so it passes 0 V and 0 A. Only
        // five rows are listed because hi_boost at z = 950 is destroyed and has no block entity to
        // read.
        double[][] expect = {{240, 4}, {60, 16}, {48, 20}, {240, 4}, {0, 0}}; // secondary V, A
        List<Executable> checks = new ArrayList<>();
        for (int i = 0; i < expect.length; i++) {
            // Row i is read at x 902, z = 900 + 10·i, matching the layout loop above.
            TransformerBlockEntity t = (TransformerBlockEntity) level.getBlockEntity(new BlockPos(902, 64, 900 + 10 * i));
            double[] e = expect[i];
            checks.add(() -> assertEquals(120, t.primaryVoltage(), 1e-6, "primary V"));
            checks.add(() -> assertEquals(e[0], t.secondaryVoltage(), 1e-6, "secondary V"));
            checks.add(() -> assertEquals(e[1], t.secondaryAmps(), 1e-6, "secondary A"));
        }
        // hi_boost receives 120 V, above its 100 V maximum.
        checks.add(() -> assertTrue(out.contains("Destroyed fe_electrics:hi_boost at 902, 64, 950"), "over-window boost breaks"));
        checks.add(() -> assertTrue(level.getBlockState(new BlockPos(902, 64, 940)).getBlock() instanceof TransformerBlock, "under-window buck survives"));
        checks.add(() -> assertEquals(0, fe(904, 64, 940), "no FE through a converter outside its window"));
        checks.add(() -> assertEquals(0, fe(903, 64, 940), "no FE around a converter outside its window"));
        // Only the first four rows carry power through to their machine.
        for (int i = 0; i < 4; i++) {
            int z = 900 + 10 * i;
            String id = ids[i];
            checks.add(() -> assertTrue(fe(904, 64, z) > 0, "secondary load fed by " + id));
        }
        // assertAll runs every check and reports every failure, not just the first.
        assertAll(checks);
    }

    // Job 10: 120 V in, 14.4 V onto the cells (they reject anything over 15 V, so the basic BMS's 120 V charges
    // none), breaks past maxBatteries.
    @Test
    void bmsRegulatesChargeOntoItsOutputCellsUpToMaxBatteries() {
        // Row 1000 has the cell BMS with two cells at x 1003 and 1004. Row 1010 has the basic BMS
        // with one cell.
        run("setblock 1000 64 1000 stand_in:generator", "place 1001 64 1000 fe_electrics:copper_cable east",
                "place 1002 64 1000 fe_electrics:cell_bms east", "setblock 1003 64 1000 stand_in:battery",
                "setblock 1004 64 1000 stand_in:battery", "setblock 1000 64 1010 stand_in:generator",
                "place 1001 64 1010 fe_electrics:copper_cable east", "place 1002 64 1010 fe_electrics:basic_bms east",
                "setblock 1003 64 1010 stand_in:battery", "tick 20");
        // That cell's definition caps it at 15 V, while the cell BMS charges at 14.4 V, under the
        // cap.
        assertEquals(0, fe(1003, 64, 1010), "a cell over its maxVoltage is not charged");
        BmsBlockEntity bms = (BmsBlockEntity) level.getBlockEntity(new BlockPos(1002, 64, 1000));
        assertEquals(120, bms.inputVoltage(), 1e-6);
        assertEquals(14.4, bms.outputVoltage(), 1e-6);
        // Counts the two cells placed at 1003 and 1004.
        assertEquals(2, bms.supervisedBatteries());
        assertTrue(bms.healthy());
        assertTrue(fe(1003, 64, 1000) > 0 && fe(1004, 64, 1000) > 0, "output cells charged");
        // A third cell at 1005 reaches the script's maxBatteries of 3 without going over.
        assertFalse(run("setblock 1005 64 1000 stand_in:battery", "tick 4").contains("Destroyed fe_electrics:cell_bms"), "3 cells is within maxBatteries");
        // A fourth cell at 1006 goes past maxBatteries, and the BMS is destroyed.
        assertTrue(run("setblock 1006 64 1000 stand_in:battery", "tick 4").contains("Destroyed fe_electrics:cell_bms at 1002, 64, 1000"));
    }

    // Job 11: 12 V / 20 A cells at half charge. Auto: a chain is series, cells apart are parallel; forced modes
    // override the shape. The forced banks face the other way (load east of the bank).
    @Test
    void bankOutputsWireCellsInSeriesOrParallelAndFeedALoad() {
        // Offsets are {x, z} from x 1100, so {3,0} lands one block past the bank at 1102. chain is
        // three cells in a line, while apart puts each cell on a different face of the bank.
        int[][] chain = {{3, 0}, {4, 0}, {5, 0}}, apart = {{3, 0}, {2, -1}, {2, 1}};
        bank(1100, "basic", chain, false);
        bank(1110, "basic", apart, false);
        bank(1120, "ser", new int[][] {apart[0], apart[1]}, true);
        bank(1130, "par", new int[][] {chain[0], chain[1]}, true);
        run("tick 20");
        // Each cell is 12 V with 20 A discharge: three in series give 36 V at 20 A, three in
        // parallel 12 V at 60 A, two in series 24 V at 20 A, and two in parallel 12 V at 40 A.
        double[][] expect = {{36, 20, 3}, {12, 60, 3}, {24, 20, 2}, {12, 40, 2}}; // volts, amps when full, cells
        List<Executable> checks = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // The first two rows face east with their load west at x 1100. The mirrored rows put
            // their load at x 1104.
            int z = 1100 + 10 * i, loadX = i < 2 ? 1100 : 1104;
            BankOutputBlockEntity b = (BankOutputBlockEntity) level.getBlockEntity(new BlockPos(1102, 64, z));
            double[] e = expect[i];
            checks.add(() -> assertEquals(e[0], b.outputVoltage(), 1e-6, "bank " + z + " volts"));
            // Rated amps are scaled by the bank's fill, taking a full cell as 100,000 FE. Three
            // cells holding 150,000 FE would give 20 × 150000 / 300000 = 10 A.
            checks.add(() -> assertEquals(e[1] * b.bankFe() / (e[2] * 100_000), b.outputAmps(), 1e-6, "bank " + z + " amps"));
            // Each cell started at 50,000 FE, so a bank that fed its load holds less than cells ×
            // 50,000.
            checks.add(() -> assertTrue(b.bankFe() < e[2] * 50_000, "bank " + z + " cells drained"));
            checks.add(() -> assertTrue(fe(loadX, 64, z) > 0, "bank " + z + " load fed"));
        }
        assertAll(checks);
    }

    // Job 15: universal cables as configured cables: volts, amps and drop, shock, break, place, chunk reload, overload.
    @Test
    void externalCablesAreTrackedAndCarryPower() {
        // Generator at 1600 followed by three universal cables at 1601 to 1603; the open end is on
        // the east side of 1603.
        run("setblock 1600 64 1600 stand_in:generator", "place 1601 64 1600 mekanism:basic_universal_cable east",
                "place 1602 64 1600 mekanism:basic_universal_cable east", "place 1603 64 1600 mekanism:basic_universal_cable east", "tick 10");
        assertEquals(120, state(1601).voltage(), 1e-6);
        assertEquals(8, state(1601).amperage(), 1e-6);
        // There are two 0.1 Ω steps from 1601 to 1603 at 8 A: 120 − 2 × 0.8 = 118.4 V.
        assertEquals(118.4, state(1603).voltage(), 1e-6, "0.1 ohm/block at 8 A");
        String shocks = run("summon minecraft:zombie 1604.5 64 1600.5", "tick 4");
        LivingEntity zombie = level.getEntitiesOfClass(LivingEntity.class, new AABB(1604, 63, 1600, 1605, 66, 1601)).get(0);
        // Counts the shock messages: with limit −1, split keeps trailing empty parts, so the piece
        // count minus one equals the number of matches.
        int hits = shocks.split("1600.5 hurt by lightningBolt", -1).length - 1;
        assertTrue(hits > 0, "open end shocks");
        // Each hit deals shockDamage 3 scaled by 118.4 / 120, or 2.96, taken from the zombie's 20
        // health.
        assertEquals(20 - hits * 3 * 118.4 / 120, zombie.getHealth(), 1e-3);

        float health = zombie.getHealth();
        // Breaking the middle cable leaves 1603 with no path to the generator.
        run("break 1602 64 1600", "tick 4");
        assertFalse(ExternalCableTracker.loaded(level).contains(new BlockPos(1602, 64, 1600)));
        assertEquals(0, state(1603).voltage(), 1e-6, "cut off from the generator");
        assertEquals(health, zombie.getHealth(), "dead wire does not shock");
        run("place 1602 64 1600 mekanism:basic_universal_cable east", "tick 4");
        assertTrue(ExternalCableTracker.loaded(level).contains(new BlockPos(1602, 64, 1600)));
        assertEquals(118.4, state(1603).voltage(), 1e-6);

        // Chunk 100, 100 holds blocks 1600 to 1615 on x and z, so the whole cable line unloads
        // with it.
        run("chunk unload 100 100", "tick 2");
        assertFalse(ExternalCableTracker.loaded(level).contains(new BlockPos(1603, 64, 1600)));
        run("chunk load 100 100");
        assertTrue(ExternalCableTracker.loaded(level).contains(new BlockPos(1603, 64, 1600)));
        run("tick 4");
        assertEquals(118.4, state(1603).voltage(), 1e-6, "live again after reload");

        // The solar generator's definition gives 16 A, over the universal cable's maxAmps of 10.
        String overload = run("setblock 1700 64 1700 mekanismgenerators:solar_generator",
                "place 1701 64 1700 mekanism:basic_universal_cable east", "place 1702 64 1700 mekanism:basic_universal_cable east", "tick 6");
        assertTrue(overload.contains("Destroyed mekanism:basic_universal_cable at 1701, 64, 1700"), "16 A on a 10 A cable");

        // An unloading level lets go of its tracked cables.
        ServerLevel nether = new ServerLevel(level.getServer(), new ResourceKey<>(Level.OVERWORLD.registry(), ResourceLocation.withDefaultNamespace("the_nether")));
        ExternalCableTracker.add(nether, new BlockPos(1600, 64, 1600));
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(nether));
        assertTrue(ExternalCableTracker.loaded(nether).isEmpty());
    }

    // Job 18: FE out of a Mekanism generator and a cube, into a cube, a machine and a universal cable (joules = 2.5 x FE).
    @Test
    void mekanismEnergyMovesThroughTheBridge() {
        // Four rows: solar generator into a cube over copper (1800), copper into a smelter (1810),
        // copper into a universal cable and a smelter (1820), and a cube discharging through a
        // bank output to a machine (1830).
        run("setblock 1800 64 1800 mekanismgenerators:solar_generator", "place 1801 64 1800 fe_electrics:copper_cable east",
                "place 1802 64 1800 fe_electrics:copper_cable east", "setblock 1803 64 1800 mekanism:basic_energy_cube",
                "setblock 1800 64 1810 stand_in:generator", "place 1801 64 1810 fe_electrics:copper_cable east",
                "setblock 1802 64 1810 mekanism:energized_smelter",
                "setblock 1800 64 1820 stand_in:generator", "place 1801 64 1820 fe_electrics:copper_cable east",
                "place 1802 64 1820 mekanism:basic_universal_cable east", "setblock 1803 64 1820 mekanism:energized_smelter",
                "setblock 1800 64 1830 stand_in:machine", "place 1801 64 1830 fe_electrics:copper_cable east",
                "place 1802 64 1830 fe_electrics:basic_bank_output east", "setblock 1803 64 1830 mekanism:basic_energy_cube");
        // 800,000 FE at 2.5 J per FE is 2,000,000 J, the figure the drain check below compares
        // against.
        charge(new BlockPos(1803, 64, 1830), 800_000);
        run("tick 40");
        // Energy that left the solar generator is summed in FE: its own joules and the cube's
        // joules are each divided by 2.5, then the FE in both copper cables is added. 40 ticks ×
        // 20 FE gives 800, with one FE of slack above and 5% below.
        long cubeJ = joules(1803, 64, 1800);
        // The solar generator made 50 J (20 FE) a tick; what left it is in the copper (FE) and the cube (J).
        double fe = (joules(1800, 64, 1800) + cubeJ) / 2.5 + fe(1801, 64, 1800) + fe(1802, 64, 1800);
        assertAll(() -> assertTrue(cubeJ > 0, "cube charged from the solar generator"),
                () -> assertTrue(fe <= 40 * 20 + 1, "no energy created crossing the bridge: " + fe + " FE from 800"),
                () -> assertTrue(fe >= 40 * 20 * 0.95, "no energy lost beyond rounding: " + fe + " FE from 800"),
                () -> assertTrue(joules(1802, 64, 1810) > 0, "smelter fed from a copper cable"),
                () -> assertTrue(joules(1802, 64, 1820) > 0 && joules(1803, 64, 1820) > 0, "universal cable filled and feeding its smelter"),
                () -> assertTrue(joules(1803, 64, 1830) < 2_000_000, "cube drained by the bank output"),
                () -> assertTrue(fe(1800, 64, 1830) > 0, "load fed from the cube"),
                // 1 FE is 2.5 J, which rounds down to 2 J: neither way moves more than the 1 FE asked.
                () -> assertEquals(1, MekanismEnergyBridge.receiveFe(level, new BlockPos(1803, 64, 1830), 1, true)),
                () -> assertTrue(MekanismEnergyBridge.extractFe(level, new BlockPos(1803, 64, 1830), 1, true) <= 1));
    }

    /**
     * Builds one bank row at z. Mirroring flips the x offsets, the bank's facing and the load's
     * side.
     */
    private static void bank(int z, String id, int[][] cells, boolean mirrored) {
        // m = −1 reflects each cell's x about the bank at 1102. The load goes at x 1100, or x 1104
        // when mirrored.
        int m = mirrored ? -1 : 1, o = mirrored ? 1104 : 1100;
        // The cable sits between load and bank, at 1101, or at 1103 when mirrored.
        run("setblock " + o + " 64 " + z + " stand_in:machine", "place " + (1102 - m) + " 64 " + z + " fe_electrics:copper_cable east",
                "place 1102 64 " + z + " fe_electrics:" + id + "_bank_output " + (mirrored ? "west" : "east"));
        for (int[] c : cells) {
            BlockPos p = new BlockPos(1102 + m * (c[0] - 2), 64, z + c[1]);
            run("setblock " + p.getX() + " 64 " + p.getZ() + " stand_in:battery");
            // Each cell is half filled to 50,000 FE, the base the bank test's fill ratios assume.
            charge(p, 50_000);
        }
    }

    /**
     * Reads tracked runtime state for a cable on the z = 1600 row used by the external cable test.
     */
    private static ExternalCableTracker.RuntimeState state(int x) {
        return ExternalCableTracker.get(level, new BlockPos(x, 64, 1600));
    }

    /**
     * Returns the text the commands printed, which tests search for destroy, explosion and shock
     * messages.
     */
    private static String run(String... commands) { return H.run(commands); }

    /**
     * The null side asks for the block's capability without choosing a face. A block without one
     * yields null, so fe and charge would then fail with a NullPointerException.
     */
    private static IEnergyStorage cap(BlockPos p) {
        return Capabilities.EnergyStorage.BLOCK.getCapability(level, p, level.getBlockState(p), level.getBlockEntity(p), null);
    }

    private static int fe(int x, int y, int z) { return cap(new BlockPos(x, y, z)).getEnergyStored(); }

    private static void charge(BlockPos p, int fe) {
        // Repeats until all is delivered or a call accepts nothing, so storage that caps each
        // transfer is filled over several calls, and the loop ends once the storage is full.
        for (int got; fe > 0 && (got = cap(p).receiveEnergy(fe, false)) > 0; ) fe -= got;
    }

    private static long joules(int x, int y, int z) {
        var be = level.getBlockEntity(new BlockPos(x, y, z));
        // A universal cable's block entity is not itself the energy handler, so its transmitter is
        // asked instead. Every other block entity is cast directly, and the energy of all its
        // containers is added up.
        return ((IMekanismStrictEnergyHandler) (be instanceof mekanism.common.tile.transmitter.TileEntityUniversalCable u ? u.getTransmitter() : be))
                .getEnergyContainers(null).stream().mapToLong(c -> c.getEnergy()).sum();
    }
}
