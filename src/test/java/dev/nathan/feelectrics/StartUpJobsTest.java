/*
 * Boots one shared game after seeding its directory with definition files in two folder trees, a
 * malformed file, a defaults file and a KubeJS start-up script. It then checks what start-up
 * produced through the registry, command output, the generated resource pack and block data. Every
 * test runs against that single booted world, so blocks placed by one test remain for the others,
 * and each test builds at its own coordinates (x near 2000, 3000, 4000 and 6000). The energies
 * helper reduces data-get output to stored FE values, so saved state can be compared across a
 * chunk reload.
 */
package dev.nathan.feelectrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.nathan.feelectrics.config.BatteryDefinition;
import dev.nathan.feelectrics.config.ElectricsRegistry;
import dev.nathan.feelectrics.config.TransformerDefinition;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.GameHarness;

/** Jobs 1-6, 16, 17 and 20: start-up, definitions, blocks, the generated pack, cables, readouts, tooltips, saving. */
class StartUpJobsTest {
    /**
     * One harness instance for the whole class: boot fills it once, and every test afterwards
     * reads and changes the same world.
     */
    static final GameHarness H = new GameHarness();
    /**
     * Path prefixes, relative to the game directory, for the mod's config definition folders and
     * its KubeJS definition folders; the failed-load check resolves C against H.gameDir the same
     * way.
     */
    static final String C = "config/fe_electrics/", K = "kubejs/fe_electrics/";

    @BeforeAll
    static void boot() throws Exception {
        // Each file feeds one loader path: broken.json stops mid-object, so it must be reported
        // and skipped. uni.json sets bufferFe, so the amps-based default is overridden. ghost and
        // shade opt out of blocks. The script registers through both the define event and the
        // define binding.
        H.file(C + "cables/silver.json", "{\"displayName\":\"Silver Cable\",\"color\":\"#C0C0C0\",\"maxAmps\":48,\"resistance\":0.02}")
         .file(C + "cables/broken.json", "{\"maxAmps\": ")
         .file(C + "external_cables/uni.json", "{\"block\":\"mekanism:basic_universal_cable\",\"maxAmps\":20,\"resistance\":0.1,\"bufferFe\":500}")
         .file(C + "transformers/step3.json", "{\"ratio\":3,\"maxAmps\":40}")
         .file(C + "converters/buck12.json", "{\"mode\":\"buck\",\"outputVoltage\":12,\"minInputVoltage\":20,\"maxInputVoltage\":240}")
         // No combiner registers a block, so the family falls back to basic_combiner.
         .file(C + "combiners/ghost.json", "{\"registerBlock\":false}")
         .file(C + "diodes/shade.json", "{\"registerBlock\":false,\"maxAmps\":100}")
         .file(C + "machines/machine.json", "{\"block\":\"stand_in:machine\",\"minVoltage\":100,\"maxVoltage\":240,\"amps\":4}")
         .file(C + "generators/gen.json", "{\"block\":\"stand_in:generator\",\"voltage\":120,\"amps\":8}")
         .file(K + "batteries/bat.json", "{\"block\":\"stand_in:battery\",\"minVoltage\":100,\"maxVoltage\":130,\"storedVoltage\":120,"
                 + "\"chargeAmps\":5,\"dischargeAmps\":6,\"chemistry\":\"lead\"}")
         .file(K + "defaults.json", "{\"defaultShockDamage\":3.5,\"cables\":[{\"id\":\"tin\",\"displayName\":\"Tin Cable\",\"maxAmps\":24}]}")
         .file("kubejs/startup_scripts/defs.js", """
                 FeElectricsEvents.define(event => {
                   event.cable('mithril').displayName('Mithril Cable').maxAmps(96).color('#3050F0')
                   event.boostConverter('up48').inputVoltage(12, 24).outputVoltage(48)
                 })
                 FeElectrics.define(e => e.machine('mekanism:energized_smelter').voltage(200, 260).amps(2))
                 FeElectrics.requireSpecs(true)
                 """);
        // Runs only after every file above is in place, since the definitions are read during
        // start-up.
        H.boot();
    }

    static ResourceLocation rl(String id) { return ResourceLocation.parse(id); }

    /**
     * Collects the integer after each "{Energy:" in command output, in order of appearance. For "x
     * {Energy:0,Voltage:0.0d}" it yields [0], so there is one entry per data-get on a block that
     * reports Energy.
     */
    static List<Integer> energies(String out) {
        List<Integer> list = new ArrayList<>();
        Matcher m = Pattern.compile("\\{Energy:(\\d+)").matcher(out);
        while (m.find()) list.add(Integer.parseInt(m.group(1)));
        return list;
    }

    @Test
    void startUpLoadsEverySourceThenRegistersAndLogsCounts() {
        // The counts follow from the seeded files plus the built-ins seen in the creative tab. The
        // 6 cables are copper, gold, aluminum, silver, tin and mithril, with broken dropped. The 5
        // transformers are step_up_2, step_down_2, step3, buck12 and up48. The 3 combiners are
        // basic_combiner, ghost and shade. The 2 machines come one from JSON and one from the
        // script.
        assertTrue(H.output().contains("FE Electrics loaded (6 cable(s), 1 external cable(s), 5 transformer(s), 2 bms, 1 bank-out, "
                + "3 combiner(s), 2 machine(s), 1 generator(s), 1 battery(s))"), H.output());
        // Every block entity type has its FE capability.
        String[] ids = {"copper_cable", "step_up_2_transformer", "basic_bms", "basic_bank_output", "basic_combiner"};
        // Blocks sit 4 apart along x, so entry i lands at x 6000 + 4i (6008 for basic_bms), and
        // the capability is requested with a null side.
        for (int i = 0; i < ids.length; i++) {
            H.run("setblock " + (6000 + 4 * i) + " 64 6000 fe_electrics:" + ids[i]);
            assertNotNull(H.game().level.getCapability(Capabilities.EnergyStorage.BLOCK, new BlockPos(6000 + 4 * i, 64, 6000), null), ids[i]);
        }
    }

    @Test
    void jsonDefinitionsLoadFromEveryFolderAndDefaults() {
        assertEquals(48, ElectricsRegistry.cable("silver").maxAmps());
        assertEquals(0.02, ElectricsRegistry.cable("silver").resistancePerBlock());
        // The log names the full resolved path of the file that failed to parse.
        assertTrue(H.output().contains("Failed loading " + H.gameDir.resolve(C + "cables/broken.json")), H.output());
        assertNull(ElectricsRegistry.cable("broken"));
        // 500 comes straight from the JSON bufferFe rather than from the amps-based default.
        assertEquals(500, ElectricsRegistry.externalCable(rl("mekanism:basic_universal_cable")).maxBufferFe());
        assertEquals(3, ElectricsRegistry.transformer("step3").ratio());
        assertEquals(40, ElectricsRegistry.transformer("step3").maxPrimaryAmps());
        // buck12 comes from the converters folder; its mode "buck" selects the BUCK kind.
        TransformerDefinition buck = ElectricsRegistry.transformer("buck12");
        assertEquals(TransformerDefinition.Kind.BUCK, buck.kind());
        assertEquals(12, buck.outputVoltage());
        // ghost is registered as a definition even though it asks for no block.
        assertNotNull(ElectricsRegistry.combiner("ghost"));
        assertEquals(100, ElectricsRegistry.combiner("shade").maxAmps());
        assertEquals(4, ElectricsRegistry.machine(rl("stand_in:machine")).drawAmps());
        assertEquals(120, ElectricsRegistry.generator(rl("stand_in:generator")).fixedVoltage());
        BatteryDefinition battery = ElectricsRegistry.battery(rl("stand_in:battery"));
        assertEquals(6, battery.dischargeAmps());
        // Chemistry "lead" in bat.json is what yields TOLERATE.
        assertEquals(BatteryDefinition.OvervoltageBehavior.TOLERATE, battery.overvoltageBehavior());
        // Both values come from defaults.json in the KubeJS folder: a top-level shock default and
        // an inline cables list.
        assertEquals(3.5, ElectricsRegistry.defaultShockDamage());
        assertEquals(24, ElectricsRegistry.cable("tin").maxAmps());
    }

    @Test
    void kubeJsDefineEventAndBindingRegisterDefinitions() {
        assertEquals("Mithril Cable", ElectricsRegistry.cable("mithril").displayName());
        assertEquals(96, ElectricsRegistry.cable("mithril").maxAmps());
        TransformerDefinition boost = ElectricsRegistry.transformer("up48");
        assertEquals(TransformerDefinition.Kind.BOOST, boost.kind());
        assertEquals(48, boost.outputVoltage());
        // The second argument of inputVoltage(12, 24) becomes the maximum input voltage.
        assertEquals(24, boost.maxInputVoltage());
        assertTrue(ElectricsRegistry.isKnownMachine(rl("mekanism:energized_smelter")));
        assertEquals(260, ElectricsRegistry.machine(rl("mekanism:energized_smelter")).maxVoltage());
        // Set by FeElectrics.requireSpecs(true) at the end of the start-up script.
        assertTrue(ElectricsRegistry.requireSpecs());
    }

    @Test
    void creativeTabListsOneItemPerBlockDefinitionAndFallbacks() {
        // The order is built-in cables, then silver, tin and mithril, then transformers and
        // converters, BMS, bank output and combiner. ghost and shade set registerBlock false, so
        // basic_combiner is the only combiner item.
        assertTrue(H.run("creative").contains("fe_electrics:main \"FE Electrics\" icon fe_electrics:copper_cable: [fe_electrics:copper_cable, "
                + "fe_electrics:gold_cable, fe_electrics:aluminum_cable, fe_electrics:silver_cable, fe_electrics:tin_cable, "
                + "fe_electrics:mithril_cable, fe_electrics:step_up_2_transformer, fe_electrics:step_down_2_transformer, "
                + "fe_electrics:step3_transformer, fe_electrics:buck12_buck, fe_electrics:up48_boost, fe_electrics:basic_bms, "
                + "fe_electrics:industrial_bms, fe_electrics:basic_bank_output, fe_electrics:basic_combiner]"));
        // A definition without a block gets no item either.
        assertTrue(H.run("tooltip fe_electrics:ghost_combiner").contains("Unknown item fe_electrics:ghost_combiner"));
    }

    @Test
    void generatedPackIsWrittenAndOfferedToTheClient() throws Exception {
        Path assets = H.gameDir.resolve("fe_electrics_generated/assets/fe_electrics");
        assertTrue(Files.isRegularFile(H.gameDir.resolve("fe_electrics_generated/pack.mcmeta")));
        assertTrue(Files.readString(assets.resolve("blockstates/silver_cable.json")).contains("fe_electrics:block/silver_cable_side"));
        JsonObject variants = JsonParser.parseString(Files.readString(assets.resolve("blockstates/up48_boost.json")))
                .getAsJsonObject().getAsJsonObject("variants");
        // The east-facing variant is the base model turned 90 degrees about y.
        assertEquals(90, variants.getAsJsonObject("facing=east").get("y").getAsInt());
        assertTrue(Files.isRegularFile(assets.resolve("models/block/silver_cable_core.json")));
        assertTrue(Files.readString(assets.resolve("models/item/up48_boost.json")).contains("fe_electrics:block/up48_boost"));
        // The pixel at (8, 8) of the generated texture carries the JSON colour #C0C0C0; the mask
        // drops the alpha byte before comparing.
        assertEquals(0xC0C0C0, ImageIO.read(assets.resolve("textures/block/silver_cable.png").toFile()).getRGB(8, 8) & 0xFFFFFF);
        assertTrue(Files.readString(assets.resolve("lang/en_us.json")).contains("\"block.fe_electrics.mithril_cable\": \"Mithril Cable\""));
        assertTrue(H.output().contains("Loaded resource pack fe_electrics_generated"), H.output());
        // The client resolves the block name through the pack's lang file.
        assertTrue(H.run("tooltip fe_electrics:up48_boost").startsWith("Up48 Boost Converter"));
    }

    @Test
    void cablesConnectToCablesNetworkBlocksAndEnergyBlocks() {
        // An energy cube, two cables and a combiner form a row along x. Stone set on top of the
        // second cable shows that a plain block does not open the up face. The combiner is then
        // broken to see the east face close.
        String out = H.run("setblock 2000 64 0 mekanism:basic_energy_cube", "place 2001 64 0 fe_electrics:copper_cable east",
                "place 2002 64 0 fe_electrics:copper_cable east", "setblock 2003 64 0 fe_electrics:basic_combiner",
                "setblock 2002 65 0 minecraft:stone", "data get block 2001 64 0", "data get block 2002 64 0",
                "break 2003 64 0", "data get block 2002 64 0");
        String both = "fe_electrics:copper_cable[north=false,east=true,south=false,west=true,up=false,down=false]";
        // Cable 2001 links west to the cube and east to cable 2002, and 2002 links west to 2001
        // and east to the combiner, so both print the same state. Nothing generates here, so the
        // first cable reads 0 FE at 0 V.
        assertTrue(out.contains(both + " {Energy:0,Voltage:0.0d}\n" + both), out);
        // With the combiner gone the east face is an open end again.
        assertTrue(out.contains("fe_electrics:copper_cable[north=false,east=false,south=false,west=true,up=false,down=false]"), out);
    }

    @Test
    void lookingShowsActionBarAndSneakClickShowsChat() {
        // Generator, two cables and machine stand in a row; 20 ticks let the network come up
        // before any readout.
        H.run("setblock 3000 64 0 stand_in:generator", "place 3001 64 0 fe_electrics:copper_cable east",
                "place 3002 64 0 fe_electrics:copper_cable east", "setblock 3003 64 0 stand_in:machine", "tick 20");
        // Looking alone brings the action bar after a few ticks; use then prints the chat readout
        // for the same block.
        String cable = H.run("look 3002 64 0", "tick 4", "use 3002 64 0");
        // The captured group accepts 100 to 119 V with at most one decimal, below the generator's
        // 120 V. 8 A is the generator's output and 32 A the copper cable's limit.
        Matcher bar = Pattern.compile("\\[action bar] §e[^§]+§r · §a(1[01]\\d(\\.\\d)?) V§r · §b8 A§r · max 32 A").matcher(cable);
        assertTrue(bar.find(), cable);
        // The chat line must quote the exact voltage captured from the action bar, so both
        // readouts come from the same value.
        assertTrue(Pattern.compile("\\[chat] \\[FE Electrics] [^\n]+ @ 3002, 64, 0\n  Live on wire: " + bar.group(1) + " V · 8 A")
                .matcher(cable).find(), cable);
        String machine = H.run("look 3003 64 0", "tick 4", "use 3003 64 0", "look 3000 0 0");
        // The window and draw are the machine JSON's 100–240 V and 4 A.
        assertTrue(machine.contains("window 100 V–240 V · 4 A"), machine);
        // Only the leading digit of the terminal voltage is matched, leaving the rest of the value
        // open.
        assertTrue(machine.contains("[chat] [FE Electrics] Stand-in Machine @ 3003, 64, 0\n  Input at terminals: 1"), machine);
    }

    // Job 16: players ticked in turn each get the action-bar readout, not only the one whose turn lands on it.
    @Test
    void everyPlayerGetsTheActionBarReadout() {
        // A generator and one cable are ticked twice so the cable is live before the players look
        // at it.
        H.run("setblock 3000 64 10 stand_in:generator", "place 3001 64 10 fe_electrics:copper_cable east", "tick 2");
        int[] bars = new int[3];
        List<ServerPlayer> players = new ArrayList<>();
        for (int i = 0; i < bars.length; i++) {
            // A copy of i for the anonymous class, which can capture only effectively final
            // locals.
            int n = i;
            ServerPlayer player = new ServerPlayer(H.game().level) {
                // Counts every message sent to this player instead of delivering it.
                @Override public void displayClientMessage(Component message, boolean actionBar) { bars[n]++; }
            };
            player.lookAt(new BlockPos(3001, 64, 10));
            players.add(player);
        }
        // Each of eight ticks is followed by a post-tick event for all three players in turn.
        // Every player must end with exactly 2 readouts, so one player's turn does not use up the
        // readout for the others.
        for (int t = 0; t < 8; t++) {
            H.game().tick(1);
            players.forEach(p -> NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p)));
        }
        assertEquals("[2, 2, 2]", Arrays.toString(bars));
    }

    @Test
    void tooltipsShowElectricalLines() {
        // Each tooltip is checked for the line built from its definition's values, including the
        // external cable's marker line above its limits.
        String out = H.run("tooltip fe_electrics:silver_cable", "tooltip mekanism:basic_universal_cable",
                "tooltip stand_in:machine", "tooltip stand_in:generator", "tooltip stand_in:battery");
        // The battery lines come from bat.json: a charge window of 100–130 V at 5 A, discharge at
        // the 120 V stored voltage and 6 A, and TOLERATE from chemistry lead.
        for (String line : List.of("Max 48 A · 0.02 Ω/block · shock 2", "FE Electrics (external)\nMax 20 A · 0.1 Ω/block · shock 2",
                "Voltage 100 V–240 V · draw 4 A", "Outputs 120 V · 8 A", "Charge 100 V–130 V · 5 A\nDischarge 120 V · 6 A\nOvervolt: TOLERATE")) {
            assertTrue(out.contains(line), line + " in\n" + out);
        }
    }

    @Test
    void blockEntitiesKeepStoredFeAcrossChunkUnloadAndLoad() {
        String[] get = {"data get block 4001 64 4000", "data get block 4002 64 4000", "data get block 4003 64 4000"};
        // Generator at 120 V, a cable, a 2:1 step-up transformer and a second cable; 200 ticks let
        // the buffers fill before the snapshot.
        H.run("setblock 4000 64 4000 stand_in:generator", "place 4001 64 4000 fe_electrics:copper_cable east",
                "place 4002 64 4000 fe_electrics:step_up_2_transformer east", "place 4003 64 4000 fe_electrics:copper_cable east", "tick 200");
        List<Integer> before = energies(H.run(get));
        // Block 4000 lies in chunk 4000 / 16 = 250 on both axes, so this cycle unloads and reloads
        // all three blocks.
        H.run("chunk unload 250 250", "chunk load 250 250");
        assertEquals(3, before.size());
        // The 240 V secondary cable holds more than a cable at 0 V has room for.
        assertTrue(before.get(2) > 3840, before.toString());
        // Each block must load back exactly the FE it held before the unload.
        assertEquals(before, energies(H.run(get)));
    }
}
