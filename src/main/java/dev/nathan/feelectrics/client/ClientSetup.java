/*
 * Adds electrical specifications to the tooltips of block items on the client. `register`
 * subscribes `onTooltip` to the NeoForge game bus. `onTooltip` first tests the block against the
 * mod's cable, transformer, BMS, bank output and combiner classes in that order, and returns after
 * the first match. After that it tries an external-cable lookup, and finally checks registries
 * keyed by block id. The machine, generator and battery sections at the end do not return, so one
 * block can show several of them. Number formatting goes through small helpers that delegate to
 * `ElectricalFormat`.
 */
package dev.nathan.feelectrics.client;

import dev.nathan.feelectrics.block.BankOutputBlock;
import dev.nathan.feelectrics.block.BmsBlock;
import dev.nathan.feelectrics.block.CombinerBlock;
import dev.nathan.feelectrics.block.ElectricCableBlock;
import dev.nathan.feelectrics.block.TransformerBlock;
import dev.nathan.feelectrics.config.BatteryDefinition;
import dev.nathan.feelectrics.config.ElectricsRegistry;
import dev.nathan.feelectrics.config.ExternalCableDefinition;
import dev.nathan.feelectrics.config.GeneratorDefinition;
import dev.nathan.feelectrics.config.TransformerDefinition;
import dev.nathan.feelectrics.util.ElectricalFormat;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/** Client-only hooks; tooltips are registered on the game event bus. */
public final class ClientSetup {

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private ClientSetup() {}

    /**
     * `ItemTooltipEvent` is a game-bus event, so the listener is added to `NeoForge.EVENT_BUS`
     * rather than to the `modBus` argument.
     */
    public static void register(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener(ClientSetup::onTooltip);
    }

    private static void onTooltip(ItemTooltipEvent event) {
        // Only block items get lines here; any other item leaves the tooltip untouched.
        if (!(event.getItemStack().getItem() instanceof BlockItem blockItem)) {
            return;
        }
        Block block = blockItem.getBlock();
        List<Component> tip = event.getToolTip();
        // Each class-based branch appends its own header and returns, so a block matched here
        // never also gets the external or registry sections below.
        if (block instanceof ElectricCableBlock cableBlock) {
            var def = cableBlock.definition();
            tip.add(Component.literal("FE Electrics").withStyle(ChatFormatting.GOLD));
            // Max current, per-block resistance and shock damage go through the SI helpers with
            // units A, Ω and none, in that order, to match the format placeholders.
            tip.add(Component.literal(String.format(
                            "Max %s · %s/block · shock %s",
                            amps(def.maxAmps()),
                            ohm(def.resistancePerBlock()),
                            format(def.shockDamage())))
                    .withStyle(ChatFormatting.GRAY));
            tip.add(Component.literal("Look at placed cable for live V/A")
                    .withStyle(ChatFormatting.DARK_GRAY));
            tip.add(Component.literal("Sneak + empty hand: detailed readout")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        if (block instanceof TransformerBlock transformerBlock) {
            TransformerDefinition def = transformerBlock.definition();
            tip.add(Component.literal("FE Electrics").withStyle(ChatFormatting.GOLD));
            // Regulated transformers accept an input window and emit one fixed voltage. The other
            // kind scales by a ratio, so the two branches describe different parameters.
            if (def.isRegulated()) {
                tip.add(Component.literal(String.format(
                                "%s: %s–%s in → %s out · max in %s",
                                def.deviceLabel(),
                                volts(def.minInputVoltage()),
                                volts(def.maxInputVoltage()),
                                volts(def.outputVoltage()),
                                amps(def.maxPrimaryAmps())))
                        .withStyle(ChatFormatting.GRAY));
                // The secondary current limit is shown only when it is positive; zero or a
                // negative value adds no line.
                if (def.maxSecondaryAmps() > 0) {
                    tip.add(Component.literal(String.format("Max out %s", amps(def.maxSecondaryAmps())))
                            .withStyle(ChatFormatting.GRAY));
                }
                tip.add(Component.literal("Under-V: no output · over-V / over-A: breaks · P ≈ V·I")
                        .withStyle(ChatFormatting.DARK_GRAY));
            } else {
                // The same ratio fills three placeholders because voltage is multiplied and
                // current divided by it. For example, ratio 4 with 100 V at 8 A on the primary
                // reads as 400 V at 2 A out, 800 W on both sides.
                tip.add(Component.literal(String.format(
                                "Ratio %sx · V×%s / A÷%s · max primary %s",
                                plain(def.ratio()),
                                plain(def.ratio()),
                                plain(def.ratio()),
                                amps(def.maxPrimaryAmps())))
                        .withStyle(ChatFormatting.GRAY));
                tip.add(Component.literal("Facing = primary (input) · power conserved")
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
            return;
        }
        if (block instanceof BmsBlock bmsBlock) {
            var def = bmsBlock.definition();
            tip.add(Component.literal("FE Electrics BMS").withStyle(ChatFormatting.GOLD));
            tip.add(Component.literal(String.format(
                            "Max in %s · charge %s · %s cells · %s",
                            volts(def.maxInputVoltage()),
                            volts(def.chargeVoltage()),
                            def.maxBatteries(),
                            amps(def.maxAmps())))
                    .withStyle(ChatFormatting.GRAY));
            tip.add(Component.literal("Facing = input · opposite = battery bank")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        if (block instanceof BankOutputBlock bankBlock) {
            var def = bankBlock.definition();
            // This switch expression has no default, so it must cover every wiring constant;
            // adding a constant without a case here will not compile.
            String wiring = switch (def.wiring()) {
                case SERIES -> "Forced series";
                case PARALLEL -> "Forced parallel";
                case AUTO -> "Auto (longest axis=series, extra copies=parallel)";
            };
            tip.add(Component.literal("FE Electrics bank output").withStyle(ChatFormatting.GOLD));
            tip.add(Component.literal(String.format(
                            "%s · %s cells · max %s",
                            wiring,
                            def.maxBatteries(),
                            amps(def.maxAmps())))
                    .withStyle(ChatFormatting.GRAY));
            tip.add(Component.literal("Tiny staging pipe — storage stays in the cells")
                    .withStyle(ChatFormatting.DARK_GRAY));
            tip.add(Component.literal("Facing = load · bank = opposite/sides (cubes or cables)")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        if (block instanceof CombinerBlock combinerBlock) {
            var def = combinerBlock.definition();
            tip.add(Component.literal("FE Electrics diode combiner").withStyle(ChatFormatting.GOLD));
            tip.add(Component.literal("Required to join multiple generators").withStyle(ChatFormatting.GRAY));
            tip.add(Component.literal(String.format("Sums V and A · max %s", amps(def.maxAmps())))
                    .withStyle(ChatFormatting.GRAY));
            tip.add(Component.literal("Facing = output · other faces = inputs")
                    .withStyle(ChatFormatting.DARK_GRAY));
            tip.add(Component.literal("Wiring gens or combiner outputs together without one breaks a source")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // Blocks that are not one of the mod's own classes may still be registered as external
        // cables; a null result means the block is not, and the id-based checks follow.
        ExternalCableDefinition ext = ElectricsRegistry.externalCable(block);
        if (ext != null) {
            tip.add(Component.literal("FE Electrics (external)").withStyle(ChatFormatting.GOLD));
            tip.add(Component.literal(String.format(
                            "Max %s · %s/block · shock %s",
                            amps(ext.maxAmps()),
                            ohm(ext.resistancePerBlock()),
                            format(ext.shockDamage())))
                    .withStyle(ChatFormatting.GRAY));
            tip.add(Component.literal("Mekanism transfer disabled — V/A rules apply")
                    .withStyle(ChatFormatting.DARK_GRAY));
            tip.add(Component.literal("Look at placed cable for live V/A")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return;
        }

        // The registry key of the block supplies the id used by the machine, generator and battery
        // lookups. These three checks are independent, so a block registered in several gets each
        // section in this order.
        ResourceLocation id = block.builtInRegistryHolder().key().location();
        if (ElectricsRegistry.isKnownMachine(id)) {
            var machine = ElectricsRegistry.machine(id);
            tip.add(Component.literal("FE Electrics machine").withStyle(ChatFormatting.GOLD));
            tip.add(Component.literal(String.format(
                            "Voltage %s–%s · %s",
                            volts(machine.minVoltage()),
                            volts(machine.maxVoltage()),
                            machine.ampsFromFeDemand()
                                    ? "amps from FE÷V"
                                    : "draw " + amps(machine.drawAmps())))
                    .withStyle(ChatFormatting.GRAY));
            tip.add(Component.literal("Over-voltage destroys this block")
                    .withStyle(ChatFormatting.RED));
        }
        if (ElectricsRegistry.isKnownGenerator(id)) {
            var gen = ElectricsRegistry.generator(id);
            tip.add(Component.literal("FE Electrics generator").withStyle(ChatFormatting.GOLD));
            // Only `FIXED` generators have a constant voltage and current to display; every other
            // mode prints just its enum name.
            if (gen.mode() == GeneratorDefinition.Mode.FIXED) {
                tip.add(Component.literal(String.format(
                                "Outputs %s · %s",
                                volts(gen.fixedVoltage()),
                                amps(gen.fixedAmps())))
                        .withStyle(ChatFormatting.GRAY));
            } else {
                tip.add(Component.literal("Mode: " + gen.mode()).withStyle(ChatFormatting.GRAY));
            }
        }
        if (ElectricsRegistry.isKnownBattery(id)) {
            var bat = ElectricsRegistry.battery(id);
            tip.add(Component.literal("FE Electrics battery").withStyle(ChatFormatting.GOLD));
            tip.add(Component.literal(String.format(
                            "Charge %s–%s · %s",
                            volts(bat.minVoltage()),
                            volts(bat.maxVoltage()),
                            amps(bat.chargeAmps())))
                    .withStyle(ChatFormatting.GRAY));
            tip.add(Component.literal(String.format("Discharge %s · %s", volts(bat.storedVoltage()), amps(bat.dischargeAmps())))
                    .withStyle(ChatFormatting.GRAY));
            // The behaviour enum is printed by its constant name. It is coloured green only for
            // `TOLERATE` and red for every other behaviour.
            tip.add(Component.literal("Overvolt: " + bat.overvoltageBehavior())
                    .withStyle(bat.overvoltageBehavior() == BatteryDefinition.OvervoltageBehavior.TOLERATE
                            ? ChatFormatting.GREEN : ChatFormatting.RED));
        }
    }

    /**
     * Unit-less SI formatting, used for shock damage.
     */
    private static String format(double value) {
        return ElectricalFormat.si(value);
    }

    private static String volts(double value) {
        return ElectricalFormat.si(value, "V");
    }

    private static String amps(double value) {
        return ElectricalFormat.si(value, "A");
    }

    private static String ohm(double value) {
        return ElectricalFormat.si(value, "Ω");
    }

    /**
     * Formats without a unit or SI helper; used for the transformer ratio.
     */
    private static String plain(double value) {
        return ElectricalFormat.plain(value);
    }
}
