package dev.nathan.feelectrics;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.nathan.feelectrics.block.CombinerBlockEntity;
import dev.nathan.feelectrics.block.ElectricCableBlockEntity;
import dev.nathan.feelectrics.config.ElectricsJsonLoader;
import dev.nathan.feelectrics.network.EnergyIO;
import dev.nathan.feelectrics.network.MachineEnergyGate;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.GameHarness;

/** Jobs 7, 8, 12, 13 and 14: power flow, hazards, combiners, batteries and shocks. */
class PowerJobsTest {
    private static final String CFG = "config/fe_electrics/";
    /** Fixed 120 V, 8 A: 960 W, and 8 A on every cable it feeds. */
    private static final String GENERATOR = "{\"block\":\"stand_in:generator\",\"mode\":\"fixed\",\"voltage\":120,\"amps\":8}";
    private static GameHarness h;
    private static ServerLevel level;

    @BeforeAll
    static void boot() throws Exception {
        h = new GameHarness()
                .file(CFG + "generators/gen.json", GENERATOR)
                .file(CFG + "machines/machine.json", "{\"block\":\"stand_in:machine\",\"minVoltage\":100,\"maxVoltage\":130,\"amps\":4}")
                .file(CFG + "machines/smelter.json", "{\"block\":\"mekanism:energized_smelter\",\"minVoltage\":10,\"maxVoltage\":60,\"amps\":1,\"overvoltageHazard\":\"lightning\"}")
                .file(CFG + "batteries/battery.json", "{\"block\":\"stand_in:battery\",\"chemistry\":\"lead\",\"storedVoltage\":110,\"maxVoltage\":130,\"chargeAmps\":4,\"dischargeAmps\":500}")
                .file(CFG + "batteries/cube.json", "{\"block\":\"mekanism:basic_energy_cube\",\"chemistry\":\"li-ion\",\"maxVoltage\":60}")
                // The cube is a generator too, one that makes nothing of its own.
                .file(CFG + "generators/cube.json", "{\"block\":\"mekanism:basic_energy_cube\",\"mode\":\"output\",\"voltagePerFe\":1}")
                .file(CFG + "cables/res.json", "{\"id\":\"res\",\"maxAmps\":64,\"resistance\":2.0}")
                .file(CFG + "transformers/weak.json", "{\"id\":\"weak\",\"ratio\":1,\"maxPrimaryAmps\":4,\"overloadHazard\":\"fire\"}")
                .file(CFG + "diodes/diode.json", "{\"id\":\"diode\"}")
                .file(CFG + "external_cables/uc.json", "{\"block\":\"mekanism:basic_universal_cable\",\"shockDamage\":3}")
                .file("datapacks/p/data/ptest/function/melt.mcfunction", "say melted by overload");
        for (String kind : List.of("break", "fire", "explosion", "lightning", "function")) {
            String hazard = kind.equals("function") ? "function:ptest:melt" : kind;
            h.file(CFG + "cables/h_" + kind + ".json", "{\"id\":\"h_" + kind + "\",\"maxAmps\":4,\"overloadHazard\":\"" + hazard + "\"}");
        }
        h.boot();
        level = h.game().level;
    }

    // Job 7: voltage and current reach machines with resistance drop; FE moves to machines in their window;
    // a machine below its window and every machine of a starved network are denied.
    @Test
    void networkCarriesGeneratorPowerToMachinesInTheirWindow() {
        h.run("setblock 0 64 0 stand_in:generator", "setblock 4 64 0 stand_in:machine");
        line(1, 3, 0, "copper");
        h.run("setblock 0 64 10 stand_in:generator", "setblock 4 64 10 stand_in:machine");
        line(1, 3, 10, "res");
        h.run("setblock 0 64 20 stand_in:generator",
                "setblock 1 64 21 stand_in:machine", "setblock 2 64 21 stand_in:machine", "setblock 3 64 21 stand_in:machine");
        line(1, 3, 20, "copper");
        h.run("tick 40");

        // 8 A × 0.08 Ω per block on copper.
        assertEquals(120.0, cable(1, 0).voltage(), 1e-6);
        assertEquals(119.36, cable(2, 0).voltage(), 1e-6);
        assertEquals(118.72, cable(3, 0).voltage(), 1e-6);
        assertEquals(8.0, cable(3, 0).amperage(), 1e-6);
        assertTrue(MachineEnergyGate.isAllowed(level, pos(4, 0)));
        assertTrue(fe(pos(4, 0)) > 0, "machine in its window gets FE");

        // 8 A × 2 Ω per block: 120, 104, 88 V, below the machine's 100 V minimum.
        assertEquals(88.0, cable(3, 10).voltage(), 1e-6);
        assertFalse(MachineEnergyGate.isAllowed(level, pos(4, 10)));

        // Three 4 A machines want ~1420 W of a 960 W generator: all are denied, none gets FE.
        for (int x = 1; x <= 3; x++) {
            assertFalse(MachineEnergyGate.isAllowed(level, pos(x, 21)));
            assertEquals(0, fe(pos(x, 21)));
        }
    }

    // Job 7: generator curves. Each curve is loaded through the JSON loader onto stand_in:generator (which
    // makes 40 FE a tick), and the first cable carries voltageNow/ampsNow of that tick's output and stored FE.
    @Test
    void generatorCurvesSetNetworkVoltageAndCurrent() throws Exception {
        String[][] curves = {
            // mode, curve terms; expected values are worked out below from output 40 and the stored FE
            {"output", "\"baseVoltage\":10,\"voltagePerFe\":2,\"ampsPerFe\":0.1"},
            {"stored", "\"baseVoltage\":10,\"voltageFromStoredScale\":0.5,\"ampsFromStoredScale\":0.05"},
            {"both", "\"baseVoltage\":10,\"voltagePerFe\":1,\"voltageFromStoredScale\":0.5,\"baseAmps\":1,\"ampsPerFe\":0.05,\"ampsFromStoredScale\":0.05"},
        };
        try {
            for (int i = 0; i < curves.length; i++) {
                String mode = curves[i][0];
                loadGenerator("{\"block\":\"stand_in:generator\",\"mode\":\"" + mode + "\"," + curves[i][1] + "}");
                int z = 1000 + 10 * i;
                h.run("setblock 0 64 " + z + " stand_in:generator", "place 1 64 " + z + " fe_electrics:copper_cable east", "tick 6");
                // Stop just before a network tick, so its stored FE is what is read now plus this tick's 40.
                if (level.getGameTime() % 2 == 0) h.game().tick(1);
                int o = 40, s = fe(pos(0, z)) + 40;
                h.game().tick(1);
                double v = switch (mode) { case "output" -> 10 + 2 * o; case "stored" -> 10 + 0.5 * s; default -> 10 + o + 0.5 * s; };
                double a = switch (mode) { case "output" -> 0.1 * o; case "stored" -> 0.05 * s; default -> 1 + 0.05 * o + 0.05 * s; };
                assertEquals(v, cable(1, z).voltage(), 1e-6, mode + " voltage");
                assertEquals(a, cable(1, z).amperage(), 1e-6, mode + " amps");
            }
        } finally {
            loadGenerator(GENERATOR);
        }
    }

    // Job 8: overloads break with their hazard: cables of every hazard kind over max amps, a machine and a
    // lithium battery over max voltage, a transformer over its primary current limit.
    @Test
    void overloadsBreakWithTheirHazard() {
        String[] kinds = {"break", "fire", "explosion", "lightning", "function"};
        for (int i = 0; i < kinds.length; i++) {
            h.run("setblock 0 64 " + (2000 + 10 * i) + " stand_in:generator",
                    "place 1 64 " + (2000 + 10 * i) + " fe_electrics:h_" + kinds[i] + "_cable east");
        }
        h.run("setblock 0 64 2050 stand_in:generator", "place 1 64 2050 fe_electrics:copper_cable east", "setblock 2 64 2050 mekanism:energized_smelter",
                "setblock 0 64 2060 stand_in:generator", "place 1 64 2060 fe_electrics:copper_cable east", "setblock 2 64 2060 mekanism:basic_energy_cube",
                "setblock 0 64 2070 stand_in:generator", "place 1 64 2070 fe_electrics:copper_cable east",
                "setblock 2 64 2070 fe_electrics:weak_transformer[facing=west]", "place 3 64 2070 fe_electrics:copper_cable east");
        String out = h.run("tick 4");

        Object[][] broken = {
            {pos(1, 2000), "Destroyed fe_electrics:h_break_cable at 1, 64, 2000"},
            {pos(1, 2010), null},
            {pos(1, 2020), "Explosion at 1.5 64.5 2020.5 with power 1.5"},
            {pos(1, 2030), "Lightning bolt strikes at 1.5 64.0 2030.5"},
            {pos(1, 2040), "[say] melted by overload"},
            {pos(2, 2050), "Lightning bolt strikes at 2.5 64.0 2050.5"},
            {pos(2, 2060), "Explosion at 2.5 64.5 2060.5 with power 2.0"},
            {pos(2, 2070), null},
        };
        assertAll(Arrays.stream(broken).map(c -> () -> {
            BlockPos p = (BlockPos) c[0];
            assertTrue(level.getBlockState(p).isAir(), "broken at " + p);
            if (c[1] == null) assertTrue(level.getBlockState(p.above()).is(Blocks.FIRE), "fire above " + p);
            else assertTrue(out.contains((String) c[1]), c[1] + " in\n" + out);
        }));
    }

    // Job 12: a combiner joins two generators (voltages and currents add); two generators on one island
    // without a combiner get the one with the higher position broken off.
    @Test
    void combinerJoinsGeneratorsAndUngatedParallelBreaksOne() {
        h.run("setblock 0 64 3000 stand_in:generator", "place 1 64 3000 fe_electrics:copper_cable east",
                "setblock 2 64 3000 fe_electrics:diode_combiner[facing=east]",
                "setblock 2 64 3002 stand_in:generator", "place 2 64 3001 fe_electrics:copper_cable north",
                "place 3 64 3000 fe_electrics:copper_cable east", "place 4 64 3000 fe_electrics:copper_cable east",
                "setblock 0 64 3010 stand_in:generator", "setblock 3 64 3010 stand_in:generator");
        line(1, 2, 3010, "copper");
        h.run("tick 10");

        CombinerBlockEntity combiner = (CombinerBlockEntity) level.getBlockEntity(pos(2, 3000));
        assertEquals(240.0, combiner.outputVoltage(), 1e-6);
        assertEquals(16.0, combiner.outputAmps(), 1e-6);
        assertEquals(2, combiner.sources());
        assertEquals(240.0, cable(3, 3000).voltage(), 1e-6);
        assertFalse(level.getBlockState(pos(0, 3000)).isAir());
        assertFalse(level.getBlockState(pos(2, 3002)).isAir());

        assertFalse(level.getBlockState(pos(0, 3010)).isAir());
        assertTrue(level.getBlockState(pos(3, 3010)).isAir());
        assertTrue(h.output().contains("Destroyed stand_in:generator at 3, 64, 3010"));
    }

    // Job 13: a battery charges while a generator is live, and once none is, discharges onto the network:
    // its stored voltage on the cables and its FE to a machine.
    @Test
    void batteryChargesFromLiveSourceAndDischargesWithoutOne() {
        h.run("setblock 0 64 4000 stand_in:generator", "setblock 3 64 4000 stand_in:battery");
        line(1, 2, 4000, "copper");
        h.run("tick 40");
        int charged = fe(pos(3, 4000));
        assertTrue(charged > 0, "battery charged from the live generator");

        h.run("break 0 64 4000", "setblock 2 64 4001 stand_in:machine", "tick 4");
        assertEquals(110.0, cable(2, 4000).voltage(), 1e-6, "battery's stored voltage on the network");
        assertTrue(fe(pos(3, 4000)) < charged, "battery discharged");
        assertTrue(fe(pos(2, 4001)) > 0, "machine got the battery's FE");
    }

    // Job 13: a charged block that is a generator and a battery, idle, discharges as one source, not as two
    // generators wired together that get one broken off.
    @Test
    void idleGeneratorBatteryDischargesAsOneSource() {
        h.run("setblock 0 64 4010 mekanism:basic_energy_cube", "place 1 64 4010 fe_electrics:copper_cable east");
        cap(pos(0, 4010)).receiveEnergy(100_000, false);
        h.run("tick 4");
        assertFalse(level.getBlockState(pos(0, 4010)).isAir());
        assertTrue(cable(1, 4010).voltage() > 0, "the cube's stored voltage on the cable");
    }

    // Job 7: a simulated transfer asks a storage shown on every face once, so it promises what a real one gives.
    @Test
    void simulatedTransfersCountASharedStorageOnce() {
        h.run("setblock 0 64 6000 stand_in:machine", "setblock 0 64 6010 stand_in:battery");
        for (int i = 0; i < 4; i++) cap(pos(0, 6000)).receiveEnergy(975, false);
        cap(pos(0, 6010)).receiveEnergy(300, false);
        assertEquals(100, EnergyIO.simulateReceive(level, pos(0, 6000), 5000), "room left in the machine");
        assertEquals(300, EnergyIO.simulateExtract(level, pos(0, 6010), 5000), "FE held by the battery");
    }

    // Job 14: living entities at open ends of live native and external cables are hurt.
    @Test
    void liveOpenCableEndsShockLivingEntities() {
        h.run("setblock 0 64 5000 stand_in:generator", "place 1 64 5000 fe_electrics:copper_cable east",
                "setblock 0 64 5010 stand_in:generator", "place 1 64 5010 mekanism:basic_universal_cable east",
                "summon minecraft:zombie 2.3 64 5000.5", "summon minecraft:pig 2.3 64 5010.5");
        float zombie = health(5000), pig = health(5010);
        h.run("tick 2");

        // Damage is shockDamage × min(4, V / 120): copper 2.0 at 120 V, the universal cable 3.0.
        assertEquals(zombie - 2.0f, health(5000), 1e-4);
        assertEquals(pig - 3.0f, health(5010), 1e-4);
    }

    private static void loadGenerator(String json) throws Exception {
        Path dir = Files.createTempDirectory("curve");
        Files.createDirectories(dir.resolve("generators"));
        Files.writeString(dir.resolve("generators/gen.json"), json);
        ElectricsJsonLoader.loadAll(dir);
    }

    private static void line(int fromX, int toX, int z, String cable) {
        for (int x = fromX; x <= toX; x++) h.run("place " + x + " 64 " + z + " fe_electrics:" + cable + "_cable east");
    }

    private static BlockPos pos(int x, int z) { return new BlockPos(x, 64, z); }

    private static ElectricCableBlockEntity cable(int x, int z) { return (ElectricCableBlockEntity) level.getBlockEntity(pos(x, z)); }

    private static IEnergyStorage cap(BlockPos p) {
        return Capabilities.EnergyStorage.BLOCK.getCapability(level, p, level.getBlockState(p), level.getBlockEntity(p), null);
    }

    private static int fe(BlockPos p) { return cap(p).getEnergyStored(); }

    private static float health(int z) {
        return level.getEntitiesOfClass(LivingEntity.class, new AABB(1.5, 63, z, 2.5, 66, z + 1)).get(0).getHealth();
    }
}
