/*
 * Builds an electrical readout for the block a server player looks at or shift-right-clicks with
 * an empty main hand, and shows it as an action-bar line or a chat message. Both event listeners
 * call probe, which picks a branch by block kind and returns a Probe pair of components, or null
 * for any block it does not describe. Values come from the block entity where one exists,
 * otherwise from ExternalCableTracker, EnergyIO and related helpers. Probing also writes state: a
 * running generator spreads its output voltage over the connected cable network, and a machine
 * registers its neighbouring external cables with ExternalCableTracker. Neighbour walks use
 * breadth-first queues with visited sets of packed positions.
 */
package dev.nathan.feelectrics.network;

import dev.nathan.feelectrics.block.BankOutputBlock;
import dev.nathan.feelectrics.block.BankOutputBlockEntity;
import dev.nathan.feelectrics.block.BmsBlock;
import dev.nathan.feelectrics.block.BmsBlockEntity;
import dev.nathan.feelectrics.block.CombinerBlock;
import dev.nathan.feelectrics.block.CombinerBlockEntity;
import dev.nathan.feelectrics.block.ElectricCableBlock;
import dev.nathan.feelectrics.block.ElectricCableBlockEntity;
import dev.nathan.feelectrics.block.TransformerBlock;
import dev.nathan.feelectrics.block.TransformerBlockEntity;
import dev.nathan.feelectrics.config.BankOutputDefinition;
import dev.nathan.feelectrics.config.BankOutputDefinition.WiringMode;
import dev.nathan.feelectrics.config.BatteryDefinition;
import dev.nathan.feelectrics.config.BmsDefinition;
import dev.nathan.feelectrics.config.CableDefinition;
import dev.nathan.feelectrics.config.CombinerDefinition;
import dev.nathan.feelectrics.config.ElectricsRegistry;
import dev.nathan.feelectrics.config.GeneratorDefinition;
import dev.nathan.feelectrics.config.MachineDefinition;
import dev.nathan.feelectrics.config.TransformerDefinition;
import dev.nathan.feelectrics.util.ElectricalFormat;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class ElectricalInfoHandler {
    /**
     * Holds only static members, so there is no instance to create.
     */
    private ElectricalInfoHandler() {
    }

    /**
     * Call once during setup; each call registers the two listeners again, so a second call would
     * show every readout and chat message twice.
     */
    public static void init() {
        NeoForge.EVENT_BUS.addListener(ElectricalInfoHandler::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(ElectricalInfoHandler::onRightClick);
    }

    /**
     * Fires after every player tick; the ServerPlayer pattern skips client-side player copies, so
     * only the server builds and sends readouts.
     */
    private static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // One tick in four, read from the game time, so every player gets the readout.
        if ((player.level().getGameTime() & 3) != 0) {
            return;
        }

        // Ray-casts up to 5 blocks from the eyes with partial tick 0 and fluids ignored, so the
        // target is the solid block the crosshair is on.
        HitResult hit = player.pick(5.0, 0.0F, false);
        // A miss still comes back as a BlockHitResult, so the type check is what keeps empty air
        // from being probed.
        if (!(hit instanceof BlockHitResult result) || hit.getType() != HitResult.Type.BLOCK) {
            return;
        }

        // Probing runs its side effects here too, so looking at a running generator re-pushes its
        // voltage into the cables every fourth tick.
        Probe info = probe(player.level(), result.getBlockPos());
        if (info == null) {
            return;
        }
        // Passing true shows the text above the hotbar, replacing the previous line rather than
        // adding to chat.
        player.displayClientMessage(info.actionBar(), true);
    }

    /**
     * Sends the full multi-line readout to chat when the player sneaks and right-clicks a
     * described block with an empty main hand.
     */
    private static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        // The event also fires on the client; returning there means only the server answers, so
        // the message arrives once.
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The event fires once per hand, so restricting it to the main hand avoids a second
        // message, and requiring an empty stack leaves item use while sneaking untouched.
        if (!player.isShiftKeyDown() || event.getHand() != InteractionHand.MAIN_HAND
                || !event.getItemStack().isEmpty()) {
            return;
        }

        // A null result here leaves the event alone, so sneak-clicking blocks the mod does not
        // describe behaves as it normally would.
        Probe info = probe(event.getLevel(), event.getPos());
        if (info == null) {
            return;
        }

        player.sendSystemMessage(info.chat());
        // Cancelling stops the clicked block's own use action, so a described block opens or
        // triggers nothing on this click.
        event.setCanceled(true);
    }

    /**
     * Tests are ordered: cable, transformer, BMS, bank output, combiner, and finally the registry
     * lookups for machines, generators and batteries. The first four block kinds return
     * immediately. In the last group one block can match several registries, and its readout then
     * holds a battery, a generator and a machine section in that order.
     */
    public static Probe probe(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        Block block = state.getBlock();
        // The cable test comes first, so a registered cable is reported as a wire even if its
        // block class would also match a later branch.
        if (ElectricsRegistry.isAnyCable(block)) {
            CableDefinition rules = ElectricsRegistry.cableRulesFor(block);
            BlockEntity be = level.getBlockEntity(pos);
            double voltage;
            double amperage;
            // Mod cable blocks keep their live voltage and current in their own block entity; any
            // other registered cable has no such entity, and its values come from
            // ExternalCableTracker.
            if (be instanceof ElectricCableBlockEntity cable) {
                voltage = cable.voltage();
                amperage = cable.amperage();
            } else {
                ExternalCableTracker.RuntimeState external = ExternalCableTracker.get(level, pos);
                voltage = external.voltage();
                amperage = external.amperage();
            }
            // The strings use section-sign formatting codes (§e yellow, §a green, §b aqua, §c red,
            // §r reset) and a middle dot between fields.
            String name = block.getName().getString();
            // Without cable rules the limits text is empty, so neither the max-amps nor the
            // ohms-per-block field appears.
            String limits = rules == null ? "" : String.format(" · max %s · %s/block",
                    amps(rules.maxAmps()), ohm(rules.resistancePerBlock()));
            String fe = "";
            // Only mod cables have an FE buffer and transfer flag to show; external cables get no
            // FE field.
            if (be instanceof ElectricCableBlockEntity cable) {
                fe = String.format(" · FE %s/%s%s", cable.energyStored(), cable.energyCapacity(),
                        cable.transferAllowed() ? " · §axfer§r" : "");
            }
            Component bar = Component.literal(String.format("§e%s§r · §a%s§r · §b%s§r%s%s",
                    name, volts(voltage), amps(amperage), limits, fe));
            // In this text block the first line has the least indentation, so it sets the margin,
            // and the second line keeps its two leading spaces as an indent in chat.
            Component chat = Component.literal(String.format("""
                            [FE Electrics] %s @ %s
                              Live on wire: %s · %s%s%s""",
                    name, pos.toShortString(), volts(voltage), amps(amperage), limits, fe));
            return new Probe(bar, chat);
        }

        // Every reading starts at zero, so a transformer with no block entity still gets a readout
        // of 0 V and 0 A on both sides.
        if (block instanceof TransformerBlock transformer) {
            double primaryV = 0.0;
            double secondaryV = 0.0;
            double primaryA = 0.0;
            double secondaryA = 0.0;
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof TransformerBlockEntity transformerBe) {
                primaryV = transformerBe.primaryVoltage();
                secondaryV = transformerBe.secondaryVoltage();
                primaryA = transformerBe.primaryAmps();
                secondaryA = transformerBe.secondaryAmps();
            }
            TransformerDefinition def = transformer.definition();
            // When the entity reports no secondary current but primary current is flowing, the
            // definition derives secondary current from primary current and voltage, so the
            // display does not show zero output under load.
            if (secondaryA <= 0.0 && primaryA > 0.0) {
                secondaryA = def.secondaryAmps(primaryA, primaryV);
            }
            // With no block entity the buffer text is empty, which also drops the Buffer line from
            // the chat message below.
            String buffer = be instanceof TransformerBlockEntity gauge
                    ? String.format(" · FE %s", gauge.energyStored()) : "";
            String label = def.deviceLabel();
            String ruleLine;
            String detail;
            // Regulated units show their input voltage window and the current relation; other
            // units show a fixed ratio and only the primary current limit.
            if (def.isRegulated()) {
                ruleLine = String.format("window %s–%s", volts(def.minInputVoltage()), volts(def.maxInputVoltage()));
                // A max-out clause is added only when the definition's secondary current limit is
                // positive; otherwise the line ends after the primary maximum.
                detail = String.format("  Window %s–%s in → %s out (under-V: dead, over-V: breaks)\n"
                                + "  I_out = I_in × V_in / V_out · max in %s%s",
                        volts(def.minInputVoltage()), volts(def.maxInputVoltage()), volts(def.outputVoltage()),
                        amps(def.maxPrimaryAmps()),
                        def.maxSecondaryAmps() > 0.0 ? String.format(" · max out %s", amps(def.maxSecondaryAmps())) : "");
            } else {
                ruleLine = String.format("ratio %s", plain(def.ratio()));
                detail = String.format("  Ratio %s (I_sec = I_pri / ratio) · max primary %s",
                        plain(def.ratio()), amps(def.maxPrimaryAmps()));
            }
            Component bar = Component.literal(String.format("§e%s§r · §a%s→%s§r · §b%s→%s§r · %s%s",
                    label, volts(primaryV), volts(secondaryV), amps(primaryA), amps(secondaryA), ruleLine, buffer));
            // detail already carries its own two-space indents and an internal newline, so its
            // placeholder sits at the text block margin.
            Component chat = Component.literal(String.format("""
                            [FE Electrics] %s @ %s
                              Primary %s · %s
                              Secondary %s · %s
                            %s%s""",
                    label, pos.toShortString(), volts(primaryV), amps(primaryA),
                    volts(secondaryV), amps(secondaryA), detail,
                    buffer.isEmpty() ? "" : "\n  Buffer:" + buffer));
            return new Probe(bar, chat);
        }

        // healthy starts true, so a BMS without a block entity shows no FAULT marker and reads
        // zero cells.
        if (block instanceof BmsBlock bms) {
            double inputV = 0;
            double outputV = 0;
            double inputA = 0;
            double outputA = 0;
            int cells = 0;
            boolean healthy = true;
            int stored = 0;
            if (level.getBlockEntity(pos) instanceof BmsBlockEntity gauge) {
                inputV = gauge.inputVoltage();
                outputV = gauge.outputVoltage();
                inputA = gauge.inputAmps();
                outputA = gauge.outputAmps();
                cells = gauge.supervisedBatteries();
                healthy = gauge.healthy();
                stored = gauge.energyStored();
            }
            BmsDefinition def = bms.definition();
            // Cell count is shown against the definition's battery limit, for example "cells 3/4";
            // FAULT is appended only when the entity reports unhealthy.
            Component bar = Component.literal(String.format("§eBMS§r · §a%s→%s§r · §b%s→%s§r · cells %s/%s%s",
                    volts(inputV), volts(outputV), amps(inputA), amps(outputA), cells, def.maxBatteries(),
                    healthy ? "" : " · §cFAULT§r"));
            // The definition's maxAmps is printed on both the input and the charge-output lines,
            // so one limit is shown for both sides.
            Component chat = Component.literal(String.format("""
                            [FE Electrics] BMS @ %s
                              Input %s · %s (max %s · %s)
                              Charge out %s · %s (set %s · max %s)
                              Batteries %s / %s · FE buffer %s%s""",
                    pos.toShortString(), volts(inputV), amps(inputA), volts(def.maxInputVoltage()), amps(def.maxAmps()),
                    volts(outputV), amps(outputA), volts(def.chargeVoltage()), amps(def.maxAmps()),
                    cells, def.maxBatteries(), stored,
                    healthy ? "" : "\n  FAULT — overvoltage or too many cells"));
            return new Probe(bar, chat);
        }

        // These defaults show when no bank entity exists; the staging pipe capacity then reads
        // 256.
        if (block instanceof BankOutputBlock bank) {
            double voltage = 0.0;
            double amperage = 0.0;
            int live = 0;
            int bankCells = 0;
            int bankFe = 0;
            int stored = 0;
            int storageCapacity = 256;
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof BankOutputBlockEntity gauge) {
                voltage = gauge.outputVoltage();
                amperage = gauge.outputAmps();
                live = gauge.liveCells();
                bankCells = gauge.bankCells();
                bankFe = gauge.bankFe();
                stored = gauge.energyStored();
                storageCapacity = gauge.pipeCapacity();
            }
            BankOutputDefinition def = bank.definition();
            // A null effective wiring, from a missing entity, prints as a dash in wiringLabel.
            WiringMode effectiveWiring = null;
            int seriesAlongCube = 1;
            int parallelCopies = 1;
            if (be instanceof BankOutputBlockEntity gauge) {
                effectiveWiring = gauge.effectiveWiring();
                seriesAlongCube = gauge.seriesCount();
                parallelCopies = gauge.parallelCount();
            }
            String wiring;
            // A grid counts as series and parallel together, for example 2 parallel copies of 3 in
            // series give "2p 3s"; otherwise the plain mode label is used.
            if (seriesAlongCube > 1 && parallelCopies > 1) {
                wiring = parallelCopies + "p " + seriesAlongCube + "s";
            } else {
                wiring = wiringLabel(effectiveWiring);
                // Series banks with only some live cells show a fraction, so live 3 of 4 cells
                // gives "series 3/4", and no live cells gives "series empty". Neither case applies
                // when the bank has no cells.
                if (effectiveWiring == WiringMode.SERIES && live < bankCells && bankCells > 0 && live > 0) {
                    wiring = "series " + live + "/" + bankCells;
                } else if (effectiveWiring == WiringMode.SERIES && live <= 0 && bankCells > 0) {
                    wiring = "series empty";
                }
            }
            // def.wiring is the configured mode, so AUTO prints "(auto)" next to the mode actually
            // chosen, and any other setting prints "(forced)".
            String wiringDetail = wiring + (def.wiring() == WiringMode.AUTO ? " (auto)" : " (forced)");
            Component bar = Component.literal(String.format(
                    "§eBank Out§r · §a%s§r · §b%s§r · %s · cells %s/%s · cells FE %s",
                    volts(voltage), amps(amperage), wiring, live, bankCells, bankFe));
            Component chat = Component.literal(String.format("""
                            [FE Electrics] Bank Output @ %s
                              Wiring %s · %sp %ss · Out %s · %s (max %s)
                              Live cells %s / %s · FE in cells %s · staging pipe %s/%s
                              Facing = load cables (machines) · cubes must touch opposite/sides
                              Longest filled axis = series · extra copies = parallel""",
                    pos.toShortString(), wiringDetail, parallelCopies, seriesAlongCube,
                    volts(voltage), amps(amperage), amps(def.maxAmps()),
                    live, bankCells, bankFe, stored, storageCapacity));
            return new Probe(bar, chat);
        }

        if (block instanceof CombinerBlock combiner) {
            double voltage = 0.0;
            double amperage = 0.0;
            int sources = 0;
            int stored = 0;
            if (level.getBlockEntity(pos) instanceof CombinerBlockEntity gauge) {
                voltage = gauge.outputVoltage();
                amperage = gauge.outputAmps();
                sources = gauge.sources();
                stored = gauge.energyStored();
            }
            CombinerDefinition def = combiner.definition();
            // The plural follows the count, so 1 gives "1 source" while 0 or 2 give "0 sources" or
            // "2 sources".
            Component bar = Component.literal(String.format("§eCombiner§r · §a%s§r · §b%s§r · %s source%s · max %s",
                    volts(voltage), amps(amperage), sources, sources == 1 ? "" : "s", amps(def.maxAmps())));
            Component chat = Component.literal(String.format("""
                            [FE Electrics] Diode Combiner @ %s
                              Output %s · %s from %s source%s (max %s)
                              Facing = output (load) · other faces = inputs
                              Join gens OR combiner outputs only on input faces — paralleling outputs breaks a combiner
                              Staging FE %s""",
                    pos.toShortString(), volts(voltage), amps(amperage), sources, sources == 1 ? "" : "s",
                    amps(def.maxAmps()), stored));
            return new Probe(bar, chat);
        }

        // The block's registry id keys the three registries, and each lookup runs only when that
        // registry knows the id.
        ResourceLocation id = block.builtInRegistryHolder().key().location();
        MachineDefinition machine = ElectricsRegistry.isKnownMachine(id) ? ElectricsRegistry.machine(id) : null;
        GeneratorDefinition generator = ElectricsRegistry.isKnownGenerator(id) ? ElectricsRegistry.generator(id) : null;
        BatteryDefinition battery = ElectricsRegistry.isKnownBattery(id) ? ElectricsRegistry.battery(id) : null;
        // A null result means no readout: the tick handler shows nothing and the click handler
        // leaves the event uncancelled.
        if (machine == null && generator == null && battery == null) {
            return null;
        }

        // Stored energy is the larger of the energy capability and EnergyIO's count, so a
        // capability reading 0 beside an EnergyIO count of 500 reports 500.
        IEnergyStorage cap = findEnergy(level, pos, state);
        int capStored = cap == null ? 0 : cap.getEnergyStored();
        int trackerStored = EnergyIO.getEnergyStored(level, pos);
        int stored = Math.max(capStored, trackerStored);
        // LIT is read only when the state has the property, because getValue throws for a property
        // the block does not declare.
        boolean litNow = state.hasProperty(BlockStateProperties.LIT)
                && Boolean.TRUE.equals(state.getValue(BlockStateProperties.LIT));
        // warm decides whether generators outside FROM_FE_OUTPUT mode count as running: lit, or
        // holding any energy.
        boolean warm = litNow || stored > 0;

        // Highest voltage among neighbouring cables that connect back to this block; 0 when there
        // are none.
        double cableV = adjacentCableVoltage(level, pos);

        String name = block.getName().getString();
        StringBuilder bar = new StringBuilder("§e").append(name).append("§r");
        StringBuilder chat = new StringBuilder("[FE Electrics] ").append(name).append(" @ ")
                .append(pos.toShortString()).append('\n');

        if (battery != null) {
            // Charging needs a server level and an open MachineEnergyGate at this position; on a
            // client level it is always false.
            boolean charging = level instanceof ServerLevel sl && MachineEnergyGate.isAllowed(sl, pos);
            // The feed voltage is the higher of a connected cable and a healthy BMS reached
            // through touching batteries, so a battery charged only by a BMS still shows an input
            // voltage.
            double feedVolts = Math.max(cableV, adjacentBmsChargeVoltage(level, pos));
            String overPolicy = switch (battery.overvoltageBehavior()) {
                case TOLERATE -> "hardy";
                case REJECT -> "BMS";
                case DESTROY -> "fragile";
            };
            // Cases are checked in order: no feed voltage gives "backup ready" if energy is
            // stored, else "no V"; a feed above the battery's maximum gives the policy's
            // over-voltage text; any other feed gives charging, stored or gate shut.
            String chargeState = feedVolts <= 0.0
                    ? (stored > 0 ? " · §ebackup ready§r" : " · §cno V§r")
                    : feedVolts > battery.maxVoltage()
                    ? switch (battery.overvoltageBehavior()) {
                        case TOLERATE -> charging ? " · §eover-V charging§r" : " · §eover-V§r";
                        case REJECT -> " · §cBMS blocked§r";
                        case DESTROY -> " · §cOVERVOLT§r";
                    }
                    : charging ? " · §acharging§r"
                    : stored > 0 ? " · §estored§r" : " · §cgate shut§r";
            // Current draw scales the rated discharge by the fill ratio, so a 10 A rating at fill
            // 0.5 shows 5 A.
            double fill = EnergyIO.fillRatio(level, pos);
            double draw = battery.dischargeAmps() * fill;
            bar.append(String.format(" · in §a%s§r §b%s§r · out §a%s§r §b%s§r · FE %s · %s%s",
                    volts(feedVolts), amps(battery.chargeAmps()),
                    volts(battery.storedVoltage()), amps(draw),
                    stored, overPolicy, chargeState));
            // The closing delimiter sits on its own line, two spaces left of the content, so every
            // line keeps a two-space indent and ends with a newline, ready for the next section.
            chat.append(String.format("""
                          Charge: %s–%s · %s
                          Discharge: %s · %s now (rated %s × %s full) · overvolt=%s
                          Energy stored: %s FE
                        """,
                    volts(battery.minVoltage()), volts(battery.maxVoltage()), amps(battery.chargeAmps()),
                    volts(battery.storedVoltage()), amps(draw),
                    amps(battery.dischargeAmps()), plain(fill), overPolicy, stored));
        }

        if (generator != null) {
            // Peeks the generator's FE-per-tick throughput from the stored energy, and the result
            // feeds both the running test and the output values.
            int fePerTick = GeneratorThroughput.peekFePerTick(level, pos, generator, stored);
            // FROM_FE_OUTPUT generators run only while throughput is positive; every other mode
            // uses the lit-or-stored test.
            boolean running = generator.mode() == GeneratorDefinition.Mode.FROM_FE_OUTPUT
                    ? fePerTick > 0 : warm;
            double outV = 0.0;
            double outA = 0.0;
            if (running) {
                outV = generator.voltageNow(fePerTick, stored);
                outA = generator.ampsNow(fePerTick, stored);
                // FIXED mode replaces the computed values with the definition's fixed voltage and
                // current, but only while running; idle stays at 0 V and 0 A.
                if (generator.mode() == GeneratorDefinition.Mode.FIXED) {
                    outV = generator.fixedVoltage();
                    outA = generator.fixedAmps();
                }
            }

            bar.append(String.format(" · §aOUT %s§r · §b%s§r", volts(outV), amps(outA)));
            if (generator.mode() == GeneratorDefinition.Mode.FROM_FE_OUTPUT) {
                bar.append(String.format(" · §e%s FE/t§r", fePerTick));
            } else if (generator.mode() == GeneratorDefinition.Mode.FIXED) {
                bar.append(" · FIXED");
            }
            bar.append(running ? " · §alit§r" : " · §coff§r");
            // A generator with no live neighbouring cable shows "cable 0 V" in red.
            if (cableV > 0) {
                bar.append(String.format(" · cable §a%s§r", volts(cableV)));
            } else {
                bar.append(" · cable §c0 V§r");
            }

            chat.append(String.format("""
                              Output: %s · %s (%s)%s
                              FE/t (throughput): %s · stored: %s
                              Adjacent cable voltage: %s
                            """,
                    volts(outV), amps(outA), generator.mode(),
                    running ? " — running" : " — idle",
                    fePerTick, stored,
                    volts(cableV)));
            // The tip is shown only when the generator runs but no connected cable carries
            // voltage.
            if (cableV <= 0 && running) {
                chat.append("  Tip: place a registered cable on a face of this generator.\n");
            }

            // Only a generator that is not also a machine, and is running on a server level,
            // pushes its output into the cables it touches.
            if (machine == null && running && level instanceof ServerLevel sl) {
                pushOutputToAdjacentCables(sl, pos, outV, outA);
            }
        }

        if (machine != null) {
            // A negative result from the Mekanism bridge is ignored, so only a real reading can
            // raise the stored figure.
            int feStored = EnergyIO.getEnergyStored(level, pos);
            int mekStored = MekanismEnergyBridge.storedFe(level, pos);
            if (mekStored >= 0) {
                feStored = Math.max(feStored, mekStored);
            }
            // Both ends of the voltage window are inclusive, so a cable at exactly the minimum or
            // maximum voltage is in range.
            boolean inWindow = cableV >= machine.minVoltage() && cableV <= machine.maxVoltage();
            boolean path = isLivePath(level, pos);
            boolean groupGate = level instanceof ServerLevel sl && MachineEnergyGate.isAllowed(sl, pos);
            // Each neighbouring external cable is registered with ExternalCableTracker whenever
            // this machine is probed on the server.
            if (level instanceof ServerLevel sl) {
                for (Direction dir : Direction.values()) {
                    BlockPos adjacent = pos.relative(dir);
                    BlockState adjacentState = level.getBlockState(adjacent);
                    if (ElectricsRegistry.isExternalCable(adjacentState.getBlock())) {
                        ExternalCableTracker.add(sl, adjacent);
                    }
                }
            }
            // The first matching case wins, so no cable voltage reports "no V" even when FE is
            // stored, and a voltage outside the window hides the stored energy.
            String machineState = cableV <= 0 ? " · §cno V§r"
                    : !inWindow ? " · §cV out of range§r"
                    : feStored > 0 ? " · §apowered§r"
                    : groupGate && path ? " · §egate open, waiting FE§r"
                    : groupGate ? " · §egate open§r"
                    : path ? " · §cwire live, gate shut§r" : " · §cgate shut§r";
            // Machines whose current follows FE demand show "amps FE÷V" instead of a fixed draw.
            bar.append(String.format(" · in §a%s§r · window %s–%s · %s · FE %s%s",
                    volts(cableV), volts(machine.minVoltage()), volts(machine.maxVoltage()),
                    machine.ampsFromFeDemand() ? "amps FE÷V" : amps(machine.drawAmps()),
                    feStored, machineState));

            chat.append(String.format("""
                              Input at terminals: %s
                              Accepts %s–%s, draw %s
                              Energy stored: %s FE
                            """, volts(cableV),
                    volts(machine.minVoltage()), volts(machine.maxVoltage()),
                    machine.ampsFromFeDemand() ? "from FE demand" : amps(machine.drawAmps()),
                    feStored));

            if (cableV <= 0) {
                chat.append("  Tip: machine needs live cable voltage in range before FE is delivered.\n");
            }
        }

        // trim removes the trailing newline left by the last text block, so the chat message does
        // not end with a blank line.
        return new Probe(Component.literal(bar.toString()), Component.literal(chat.toString().trim()));
    }

    /**
     * Pairs the short action-bar line with the longer chat text for one probed block.
     */
    public record Probe(Component actionBar, Component chat) {
    }

    /**
     * Breadth-first spread from a generator over every cable reachable through links that connect
     * on both sides. Each reached cable's voltage is raised to at least the given voltage and
     * never lowered, while its current and transfer flag are left as they are. The visited set of
     * packed positions keeps loops in the network from being walked twice.
     */
    private static void pushOutputToAdjacentCables(ServerLevel level, BlockPos generatorPos, double voltage, double amperage) {
        // Non-positive voltage leaves the network untouched.
        if (voltage <= 0.0) {
            return;
        }

        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<Long> visited = new HashSet<>();
        for (Direction direction : Direction.values()) {
            BlockPos adjacent = generatorPos.relative(direction).immutable();
            BlockState adjacentState = level.getBlockState(adjacent);
            // A seed cable must connect back toward the generator, which is the opposite of the
            // direction used to step out to it.
            if (ElectricsRegistry.isAnyCable(adjacentState.getBlock())
                    && cableConnectsToward(level, adjacent, adjacentState, direction.getOpposite())
                    && visited.add(adjacent.asLong())) {
                queue.add(adjacent);
            }
        }

        while (!queue.isEmpty()) {
            BlockPos cable = queue.poll();
            // Every reached cable goes into ExternalCableTracker, mod cables included, before its
            // voltage is updated.
            ExternalCableTracker.add(level, cable);
            if (level.getBlockEntity(cable) instanceof ElectricCableBlockEntity internal) {
                // Raising to the larger value means a weaker generator never drags a cable below
                // what a stronger one set.
                internal.setElectrical(Math.max(internal.voltage(), voltage), internal.amperage(), internal.transferAllowed());
            } else {
                ExternalCableTracker.RuntimeState external = ExternalCableTracker.get(level, cable);
                ExternalCableTracker.setElectrical(level, cable, Math.max(external.voltage(), voltage),
                        external.amperage(), external.transferAllowed(), external.maxFePerTick());
            }

            BlockState cableState = level.getBlockState(cable);
            for (Direction direction : Direction.values()) {
                // A step is taken only when the current cable connects toward the neighbour and
                // the neighbour connects back.
                if (!cableConnectsToward(level, cable, cableState, direction)) {
                    continue;
                }

                BlockPos next = cable.relative(direction).immutable();
                BlockState nextState = level.getBlockState(next);
                if (!ElectricsRegistry.isAnyCable(nextState.getBlock())
                        || !cableConnectsToward(level, next, nextState, direction.getOpposite())
                        || !visited.add(next.asLong())) {
                    continue;
                }

                queue.add(next);
            }
        }
    }

    /**
     * Mod cables answer from their per-direction blockstate property and external cables from
     * ExternalCableConnectivity; any other block counts as connected, so only the cable end is
     * checked.
     */
    private static boolean cableConnectsToward(Level level, BlockPos pos, BlockState state, Direction direction) {
        if (state.getBlock() instanceof ElectricCableBlock) {
            return state.getValue(ElectricCableBlock.PROPERTY_BY_DIRECTION.get(direction));
        }
        if (ElectricsRegistry.isExternalCable(state.getBlock())) {
            return ExternalCableConnectivity.connects(level, pos, state, direction);
        }
        return true;
    }

    /**
     * Returns the highest voltage among connected neighbouring cables, for example 240 V when one
     * reads 120 V and another 240 V, and 0 when none connect.
     */
    private static double adjacentCableVoltage(Level level, BlockPos pos) {
        double best = 0;
        for (Direction direction : Direction.values()) {
            BlockPos adjacent = pos.relative(direction);
            BlockState adjacentState = level.getBlockState(adjacent);
            if (!ElectricsRegistry.isAnyCable(adjacentState.getBlock())) {
                continue;
            }
            if (!cableConnectsToward(level, adjacent, adjacentState, direction.getOpposite())) {
                continue;
            }
            if (level.getBlockEntity(adjacent) instanceof ElectricCableBlockEntity cable) {
                best = Math.max(best, cable.voltage());
            } else {
                best = Math.max(best, ExternalCableTracker.get(level, adjacent).voltage());
            }
        }
        return best;
    }

    /**
     * Breadth-first walk outward through touching registered batteries, starting from the given
     * block. A BMS counts only if its output face points at the block it touches and its entity
     * reports healthy, and the walk does not continue past a BMS. The start is marked seen
     * whatever its block, so it is never queued again.
     */
    private static double adjacentBmsChargeVoltage(Level level, BlockPos start) {
        double best = 0.0;
        Set<Long> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start.immutable());
        seen.add(start.asLong());
        while (!queue.isEmpty()) {
            BlockPos pos = queue.poll();
            for (Direction dir : Direction.values()) {
                BlockPos next = pos.relative(dir);
                BlockState nextState = level.getBlockState(next);
                Block block = nextState.getBlock();
                if (block instanceof BmsBlock bms) {
                    if (bms.outputFace(nextState) != dir.getOpposite()) {
                        continue;
                    }
                    // A BMS with no block entity or an unhealthy one adds nothing.
                    if (!(level.getBlockEntity(next) instanceof BmsBlockEntity bmsBe) || !bmsBe.healthy()) {
                        continue;
                    }
                    best = Math.max(best, bmsBe.outputVoltage());
                    continue;
                }
                ResourceLocation id = block.builtInRegistryHolder().key().location();
                if (ElectricsRegistry.isKnownBattery(id) && seen.add(next.asLong())) {
                    queue.add(next.immutable());
                }
            }
        }
        return best;
    }

    /**
     * True as soon as one connected neighbouring cable allows transfer: the entity's flag for mod
     * cables, the tracker's canTransfer for the rest.
     */
    private static boolean isLivePath(Level level, BlockPos pos) {
        for (Direction direction : Direction.values()) {
            BlockPos adjacent = pos.relative(direction);
            BlockState adjacentState = level.getBlockState(adjacent);
            if (!ElectricsRegistry.isAnyCable(adjacentState.getBlock())) {
                continue;
            }
            if (ElectricsRegistry.isExternalCable(adjacentState.getBlock())
                    && !ExternalCableConnectivity.connects(level, adjacent, adjacentState, direction.getOpposite())) {
                continue;
            }
            if (adjacentState.getBlock() instanceof ElectricCableBlock
                    && !adjacentState.getValue(ElectricCableBlock.PROPERTY_BY_DIRECTION.get(direction.getOpposite()))) {
                continue;
            }
            boolean allowed = level.getBlockEntity(adjacent) instanceof ElectricCableBlockEntity c
                    ? c.transferAllowed()
                    : ExternalCableTracker.get(level, adjacent).canTransfer();
            if (allowed) return true;
        }
        return false;
    }

    /**
     * Asks for the energy capability with no side first, then each of the six faces, and returns
     * the first non-null result; null means no face exposes energy.
     */
    private static IEnergyStorage findEnergy(Level level, BlockPos pos, BlockState state) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        IEnergyStorage found = Capabilities.EnergyStorage.BLOCK.getCapability(level, pos, state, blockEntity, null);
        if (found != null) {
            return found;
        }
        for (Direction direction : Direction.values()) {
            found = Capabilities.EnergyStorage.BLOCK.getCapability(level, pos, state, blockEntity, direction);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Any mode other than SERIES or PARALLEL, AUTO or null included, prints a dash.
     */
    private static String wiringLabel(WiringMode wiring) {
        if (wiring == WiringMode.SERIES) {
            return "series";
        }
        if (wiring == WiringMode.PARALLEL) {
            return "parallel";
        }
        return "—";
    }

    private static String fmt(double value) {
        return ElectricalFormat.si(value);
    }

    /**
     * volts, amps and ohm pass a unit symbol to ElectricalFormat.si, while plain formats a bare
     * number such as a ratio or fill fraction.
     */
    private static String volts(double value) {
        return ElectricalFormat.si(value, "V");
    }

    private static String amps(double value) {
        return ElectricalFormat.si(value, "A");
    }

    private static String ohm(double value) {
        return ElectricalFormat.si(value, "Ω");
    }

    private static String plain(double value) {
        return ElectricalFormat.plain(value);
    }
}
