/*
 * Exposes the electrics registry to KubeJS scripts through two entry points that both hand out a
 * DefineEvent: a startup event named define in the FeElectricsEvents group, and a global
 * FeElectrics binding. Scripts call the event's factory methods to get fluent builders for cables,
 * external cables, transformers, buck and boost converters, BMS blocks, bank outputs, combiners,
 * machines, generators and batteries, then tune them with chained setters. Each factory queues the
 * builder's register method, and nothing reaches ElectricsRegistry until the event is flushed, so
 * setters called any time before the flush still count. The event path flushes after every handler
 * has run, while the binding path flushes as soon as its callback returns. Global switches such as
 * requireSpecs skip the queue and apply at once.
 */
package dev.nathan.feelectrics.kubejs;

import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.event.EventGroupRegistry;
import dev.latvian.mods.kubejs.event.EventHandler;
import dev.latvian.mods.kubejs.event.EventResult;
import dev.latvian.mods.kubejs.event.KubeEvent;
import dev.latvian.mods.kubejs.plugin.KubeJSPlugin;
import dev.latvian.mods.kubejs.script.BindingRegistry;
import dev.nathan.feelectrics.config.BankOutputDefinition;
import dev.nathan.feelectrics.config.BatteryDefinition;
import dev.nathan.feelectrics.config.BmsDefinition;
import dev.nathan.feelectrics.config.CableDefinition;
import dev.nathan.feelectrics.config.CombinerDefinition;
import dev.nathan.feelectrics.config.ElectricsRegistry;
import dev.nathan.feelectrics.config.ExternalCableDefinition;
import dev.nathan.feelectrics.config.GeneratorDefinition;
import dev.nathan.feelectrics.config.HazardType;
import dev.nathan.feelectrics.config.MachineDefinition;
import dev.nathan.feelectrics.config.TransformerDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;

public class FeElectricsKubeJSPlugin implements KubeJSPlugin {
    /**
     * Scripts reach the events of this group under the name given here.
     */
    public static final EventGroup GROUP = EventGroup.of("FeElectricsEvents");
    /**
     * Startup-phase event; the supplier only names the event class for KubeJS, and the instances
     * that handlers receive come from postDefineEvent.
     */
    public static final EventHandler DEFINE = GROUP.startup("define", () -> DefineEvent.class);

    @Override
    public void registerEvents(EventGroupRegistry registry) {
        // The define handler belongs to this group, so without this registration scripts could not
        // subscribe to it.
        registry.register(GROUP);
    }

    @Override
    public void registerBindings(BindingRegistry registry) {
        // Binds the Binding class under the name FeElectrics, so scripts can call its static
        // methods, e.g. FeElectrics.define(e => ...), without subscribing to the event.
        registry.add("FeElectrics", Binding.class);
    }

    /**
     * Posts a fresh DefineEvent to the script handlers of define; afterPosted then flushes the
     * builders those handlers created. Each call starts with an empty queue, so builders from an
     * earlier post are not registered again by this path.
     */
    public static void postDefineEvent() {
        DEFINE.post(new DefineEvent());
    }

    /**
     * Holds only static entry points for scripts; the private constructor keeps it from being
     * instantiated.
     */
    public static final class Binding {
        private Binding() {}

        /**
         * Runs the callback on a private DefineEvent that is never posted to define handlers, then
         * flushes it at once, so its definitions are registered before define returns. If the
         * callback throws, the flush line is not reached and none of its builders register.
         */
        public static void define(Consumer<DefineEvent> callback) {
            DefineEvent event = new DefineEvent();
            callback.accept(event);
            // An explicit flush is required here because afterPosted is only invoked for events
            // that are posted.
            event.flush();
        }

        /**
         * Same switch as DefineEvent.requireSpecs, but usable outside an event; it takes effect
         * immediately.
         */
        public static void requireSpecs(boolean value) {
            ElectricsRegistry.setRequireSpecs(value);
        }
    }

    public static class DefineEvent implements KubeEvent {
        /**
         * Pending register calls in the order their builders were created; flush drains it.
         */
        private final List<Runnable> flushers = new ArrayList<>();

        /**
         * Every factory follows the same pattern: create the builder, queue a reference to its
         * register method, and return the builder for chaining. The builder's fields are read only
         * when that reference runs at flush, so setters called after the factory returns still
         * apply.
         */
        public CableBuilder cable(String id) {
            CableBuilder builder = new CableBuilder(id);
            flushers.add(builder::register);
            return builder;
        }

        /**
         * Takes the id of an existing block rather than a new one; ResourceLocation.parse runs
         * only at flush, so a malformed id fails there and not here.
         */
        public ExternalCableBuilder externalCable(String blockId) {
            ExternalCableBuilder builder = new ExternalCableBuilder(blockId);
            flushers.add(builder::register);
            return builder;
        }

        public TransformerBuilder transformer(String id) {
            TransformerBuilder builder = new TransformerBuilder(id);
            flushers.add(builder::register);
            return builder;
        }

        public ConverterBuilder buckConverter(String id) {
            ConverterBuilder builder = new ConverterBuilder(id, TransformerDefinition.Kind.BUCK);
            flushers.add(builder::register);
            return builder;
        }

        public ConverterBuilder boostConverter(String id) {
            ConverterBuilder builder = new ConverterBuilder(id, TransformerDefinition.Kind.BOOST);
            flushers.add(builder::register);
            return builder;
        }

        public BmsBuilder bms(String id) {
            BmsBuilder builder = new BmsBuilder(id);
            flushers.add(builder::register);
            return builder;
        }

        public BankOutputBuilder bankOutput(String id) {
            BankOutputBuilder builder = new BankOutputBuilder(id);
            flushers.add(builder::register);
            return builder;
        }

        public CombinerBuilder combiner(String id) {
            CombinerBuilder builder = new CombinerBuilder(id);
            flushers.add(builder::register);
            return builder;
        }

        /**
         * Alias of combiner: the builder is queued the same way, and its default display name
         * still ends in " Combiner".
         */
        public CombinerBuilder diode(String id) {
            return combiner(id);
        }

        public MachineBuilder machine(String blockId) {
            MachineBuilder builder = new MachineBuilder(blockId);
            flushers.add(builder::register);
            return builder;
        }

        public GeneratorBuilder generator(String blockId) {
            GeneratorBuilder builder = new GeneratorBuilder(blockId);
            flushers.add(builder::register);
            return builder;
        }

        public BatteryBuilder battery(String blockId) {
            BatteryBuilder builder = new BatteryBuilder(blockId);
            flushers.add(builder::register);
            return builder;
        }

        /**
         * Applied immediately rather than queued, so the value is already set when the queued
         * builders register at flush.
         */
        public void requireSpecs(boolean value) {
            ElectricsRegistry.setRequireSpecs(value);
        }

        /**
         * Also immediate; the value goes straight to ElectricsRegistry and is not tied to any
         * builder.
         */
        public void defaultShockDamage(double value) {
            ElectricsRegistry.setDefaultShockDamage(value);
        }

        @Override
        public void afterPosted(EventResult result) {
            // Runs once posting is done, whatever result the handlers produced, so all builders
            // queued across every handler register in a single pass.
            flush();
        }

        /**
         * Runs the queued register calls in creation order, then empties the queue, so a second
         * flush on the same event registers nothing twice. If one register call throws, the loop
         * stops there and the builders after it are not registered.
         */
        void flush() {
            for (Runnable flusher : flushers) {
                flusher.run();
            }
            flushers.clear();
        }
    }

    /**
     * Defaults: 16 A limit, 0.05 resistance, shock damage 2.0, an explosion of strength 1.5 on
     * overload, and its own block.
     */
    public static final class CableBuilder {
        private final String id;
        private String displayName;
        private String color = "#B87333";
        private double maxAmps = 16.0;
        private double resistance = 0.05;
        private HazardType overload = HazardType.explosion(1.5F);
        private double shock = 2.0;
        private boolean registerBlock = true;

        CableBuilder(String id) {
            this.id = id;
            // The default name comes from title, e.g. id "copper_wire" gives "Copper wire Cable";
            // only the first letter is capitalised.
            this.displayName = title(id) + " Cable";
        }

        public CableBuilder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public CableBuilder color(String color) {
            this.color = color;
            return this;
        }

        public CableBuilder maxAmps(double maxAmps) {
            this.maxAmps = maxAmps;
            return this;
        }

        public CableBuilder resistance(double resistance) {
            this.resistance = resistance;
            return this;
        }

        public CableBuilder shock(double shockDamage) {
            this.shock = shockDamage;
            return this;
        }

        /**
         * The one-argument form keeps strength 1.5. The hazard string is parsed by
         * HazardType.parse, and the strength is narrowed to float.
         */
        public CableBuilder overload(String hazard) {
            return overload(hazard, 1.5);
        }

        public CableBuilder overload(String hazard, double strength) {
            this.overload = HazardType.parse(hazard, (float) strength);
            return this;
        }

        public CableBuilder registerBlock(boolean registerBlock) {
            this.registerBlock = registerBlock;
            return this;
        }

        /**
         * Fields are read here at flush time, so the last value set for each one wins.
         */
        void register() {
            ElectricsRegistry.registerCable(CableDefinition.create(
                    id,
                    displayName,
                    color,
                    maxAmps,
                    resistance,
                    overload,
                    shock,
                    registerBlock
            ));
        }
    }

    /**
     * Has no display name or block flag; it attaches electrical limits and an FE buffer to an
     * existing block id.
     */
    public static final class ExternalCableBuilder {
        private final String blockId;
        private double maxAmps = 16.0;
        private double resistance = 0.05;
        private HazardType overload = HazardType.explosion(1.5F);
        private double shock = 2.0;
        private int maxBufferFe = 0;

        ExternalCableBuilder(String blockId) {
            this.blockId = blockId;
        }

        public ExternalCableBuilder maxAmps(double maxAmps) {
            this.maxAmps = maxAmps;
            return this;
        }

        public ExternalCableBuilder resistance(double resistance) {
            this.resistance = resistance;
            return this;
        }

        public ExternalCableBuilder shock(double shockDamage) {
            this.shock = shockDamage;
            return this;
        }

        public ExternalCableBuilder bufferFe(int maxBufferFe) {
            // Negative sizes clamp to 0, e.g. bufferFe(-50) stores 0 while bufferFe(200) stores
            // 200.
            this.maxBufferFe = Math.max(0, maxBufferFe);
            return this;
        }

        public ExternalCableBuilder overload(String hazard) {
            return overload(hazard, 1.5);
        }

        public ExternalCableBuilder overload(String hazard, double strength) {
            this.overload = HazardType.parse(hazard, (float) strength);
            return this;
        }

        void register() {
            ElectricsRegistry.registerExternalCable(ExternalCableDefinition.create(
                    net.minecraft.resources.ResourceLocation.parse(blockId),
                    maxAmps,
                    resistance,
                    overload,
                    shock,
                    maxBufferFe
            ));
        }
    }

    /**
     * Defaults: ratio 2.0, 32 A primary limit and an explosion of strength 2.0; only the
     * two-argument overload form is offered.
     */
    public static final class TransformerBuilder {
        private final String id;
        private String displayName;
        private double ratio = 2.0;
        private double maxPrimaryAmps = 32.0;
        private HazardType overload = HazardType.explosion(2.0F);
        private boolean registerBlock = true;

        TransformerBuilder(String id) {
            this.id = id;
            this.displayName = title(id) + " Transformer";
        }

        public TransformerBuilder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public TransformerBuilder ratio(double ratio) {
            this.ratio = ratio;
            return this;
        }

        public TransformerBuilder maxPrimaryAmps(double maxPrimaryAmps) {
            this.maxPrimaryAmps = maxPrimaryAmps;
            return this;
        }

        public TransformerBuilder overload(String hazard, double strength) {
            this.overload = HazardType.parse(hazard, (float) strength);
            return this;
        }

        public TransformerBuilder registerBlock(boolean registerBlock) {
            this.registerBlock = registerBlock;
            return this;
        }

        void register() {
            ElectricsRegistry.registerTransformer(TransformerDefinition.create(
                    id,
                    displayName,
                    ratio,
                    maxPrimaryAmps,
                    overload,
                    registerBlock
            ));
        }
    }

    /**
     * Shared by buck and boost converters. The kind is fixed at construction and picks both the
     * default name suffix and the TransformerDefinition factory that register calls.
     */
    public static final class ConverterBuilder {
        private final String id;
        private final TransformerDefinition.Kind kind;
        private String displayName;
        /**
         * The input range, output voltage and output current limit stay 0 until set; only the
         * primary limit has a default of 32 A.
         */
        private double minInput;
        private double maxInput;
        private double outputVoltage;
        private double maxPrimaryAmps = 32.0;
        private double maxSecondaryAmps;
        private HazardType overload = HazardType.explosion(2.0F);
        private boolean registerBlock = true;

        ConverterBuilder(String id, TransformerDefinition.Kind kind) {
            this.id = id;
            this.kind = kind;
            // E.g. id "small_step" with BUCK gives "Small step Buck Converter"; any other kind
            // gets the Boost suffix.
            this.displayName = title(id) + (kind == TransformerDefinition.Kind.BUCK ? " Buck Converter" : " Boost Converter");
        }

        public ConverterBuilder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public ConverterBuilder inputVoltage(double min, double max) {
            this.minInput = min;
            this.maxInput = max;
            return this;
        }

        public ConverterBuilder outputVoltage(double voltage) {
            this.outputVoltage = voltage;
            return this;
        }

        /**
         * maxAmps and maxPrimaryAmps write the same primary-side field; the output-side limit is
         * set only through maxOutputAmps.
         */
        public ConverterBuilder maxAmps(double maxAmps) {
            this.maxPrimaryAmps = maxAmps;
            return this;
        }

        public ConverterBuilder maxPrimaryAmps(double maxPrimaryAmps) {
            return maxAmps(maxPrimaryAmps);
        }

        public ConverterBuilder maxOutputAmps(double maxOutputAmps) {
            this.maxSecondaryAmps = maxOutputAmps;
            return this;
        }

        public ConverterBuilder overload(String hazard, double strength) {
            this.overload = HazardType.parse(hazard, (float) strength);
            return this;
        }

        public ConverterBuilder registerBlock(boolean registerBlock) {
            this.registerBlock = registerBlock;
            return this;
        }

        void register() {
            // Both branches pass the same arguments in the same order; only the factory differs.
            if (kind == TransformerDefinition.Kind.BUCK) {
                ElectricsRegistry.registerTransformer(TransformerDefinition.buck(
                        id,
                        displayName,
                        minInput,
                        maxInput,
                        outputVoltage,
                        maxPrimaryAmps,
                        maxSecondaryAmps,
                        overload,
                        registerBlock
                ));
            } else {
                ElectricsRegistry.registerTransformer(TransformerDefinition.boost(
                        id,
                        displayName,
                        minInput,
                        maxInput,
                        outputVoltage,
                        maxPrimaryAmps,
                        maxSecondaryAmps,
                        overload,
                        registerBlock
                ));
            }
        }
    }

    /**
     * Defaults: 240 V maximum input, 120 V charge voltage, up to 4 batteries, 32 A, and an
     * explosion of strength 2.0; values pass to BmsDefinition.create unchanged.
     */
    public static final class BmsBuilder {
        private final String id;
        private String displayName;
        private double maxInputVoltage = 240.0;
        private double chargeVoltage = 120.0;
        private int maxBatteries = 4;
        private double maxAmps = 32.0;
        private HazardType overload = HazardType.explosion(2.0F);
        private boolean registerBlock = true;

        BmsBuilder(String id) {
            this.id = id;
            this.displayName = title(id) + " BMS";
        }

        public BmsBuilder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public BmsBuilder maxInputVoltage(double maxInputVoltage) {
            this.maxInputVoltage = maxInputVoltage;
            return this;
        }

        public BmsBuilder chargeVoltage(double chargeVoltage) {
            this.chargeVoltage = chargeVoltage;
            return this;
        }

        public BmsBuilder maxBatteries(int maxBatteries) {
            this.maxBatteries = maxBatteries;
            return this;
        }

        public BmsBuilder maxAmps(double maxAmps) {
            this.maxAmps = maxAmps;
            return this;
        }

        public BmsBuilder overload(String hazard, double strength) {
            this.overload = HazardType.parse(hazard, (float) strength);
            return this;
        }

        public BmsBuilder registerBlock(boolean registerBlock) {
            this.registerBlock = registerBlock;
            return this;
        }

        void register() {
            ElectricsRegistry.registerBms(BmsDefinition.create(
                    id,
                    displayName,
                    maxInputVoltage,
                    chargeVoltage,
                    maxBatteries,
                    maxAmps,
                    overload,
                    registerBlock
            ));
        }
    }

    /**
     * Unlike the other builders with a new id, the constructor derives no display name, so it
     * stays null unless displayName is called.
     */
    public static final class BankOutputBuilder {
        private final String id;
        private String displayName;
        /**
         * Wiring defaults to AUTO. wiring(String) goes through BankOutputDefinition.parseWiring,
         * while auto, parallel and series set the mode directly; the last call wins.
         */
        private BankOutputDefinition.WiringMode wiring = BankOutputDefinition.WiringMode.AUTO;
        private int maxBatteries = 8;
        private double maxAmps = 64.0;
        private HazardType overload = HazardType.explosion(2.0F);
        private boolean registerBlock = true;

        BankOutputBuilder(String id) {
            this.id = id;
        }

        public BankOutputBuilder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public BankOutputBuilder wiring(String wiring) {
            this.wiring = BankOutputDefinition.parseWiring(wiring);
            return this;
        }

        public BankOutputBuilder auto() {
            this.wiring = BankOutputDefinition.WiringMode.AUTO;
            return this;
        }

        public BankOutputBuilder parallel() {
            this.wiring = BankOutputDefinition.WiringMode.PARALLEL;
            return this;
        }

        public BankOutputBuilder series() {
            this.wiring = BankOutputDefinition.WiringMode.SERIES;
            return this;
        }

        public BankOutputBuilder maxBatteries(int maxBatteries) {
            this.maxBatteries = maxBatteries;
            return this;
        }

        public BankOutputBuilder maxAmps(double maxAmps) {
            this.maxAmps = maxAmps;
            return this;
        }

        public BankOutputBuilder overload(String hazard, double strength) {
            this.overload = HazardType.parse(hazard, (float) strength);
            return this;
        }

        public BankOutputBuilder registerBlock(boolean registerBlock) {
            this.registerBlock = registerBlock;
            return this;
        }

        void register() {
            ElectricsRegistry.registerBankOutput(BankOutputDefinition.create(
                    id,
                    displayName,
                    wiring,
                    maxBatteries,
                    maxAmps,
                    overload,
                    registerBlock
            ));
        }
    }

    /**
     * Defaults: a 256 A limit and an explosion of strength 2.0 on overload.
     */
    public static final class CombinerBuilder {
        private final String id;
        private String displayName;
        private double maxAmps = 256.0;
        private HazardType overload = HazardType.explosion(2.0F);
        private boolean registerBlock = true;

        CombinerBuilder(String id) {
            this.id = id;
            this.displayName = title(id) + " Combiner";
        }

        public CombinerBuilder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public CombinerBuilder maxAmps(double maxAmps) {
            this.maxAmps = maxAmps;
            return this;
        }

        public CombinerBuilder overload(String hazard, double strength) {
            this.overload = HazardType.parse(hazard, (float) strength);
            return this;
        }

        public CombinerBuilder registerBlock(boolean registerBlock) {
            this.registerBlock = registerBlock;
            return this;
        }

        void register() {
            ElectricsRegistry.registerCombiner(CombinerDefinition.create(
                    id,
                    displayName,
                    maxAmps,
                    overload,
                    registerBlock
            ));
        }
    }

    /**
     * Adds a voltage window and current draw to an existing block. Defaults: 100 to 240 V, 8 A,
     * and an explosion of strength 2.0 on overvoltage.
     */
    public static final class MachineBuilder {
        private final String blockId;
        private double minV = 100.0;
        private double maxV = 240.0;
        private double amps = 8.0;
        private boolean ampsFromFe;
        private HazardType overvoltage = HazardType.explosion(2.0F);

        MachineBuilder(String blockId) {
            this.blockId = blockId;
        }

        public MachineBuilder voltage(double min, double max) {
            this.minV = min;
            this.maxV = max;
            return this;
        }

        public MachineBuilder minVoltage(double minV) {
            this.minV = minV;
            return this;
        }

        public MachineBuilder maxVoltage(double maxV) {
            this.maxV = maxV;
            return this;
        }

        /**
         * Setting a fixed current clears ampsFromFe, so call order matters:
         * ampsFromFe(true).amps(4) ends with the flag false, while amps(4).ampsFromFe(true) ends
         * with it true and amps still 4.
         */
        public MachineBuilder amps(double amps) {
            this.amps = amps;
            this.ampsFromFe = false;
            return this;
        }

        public MachineBuilder ampsFromFe(boolean ampsFromFe) {
            this.ampsFromFe = ampsFromFe;
            return this;
        }

        public MachineBuilder overvoltage(String hazard) {
            return overvoltage(hazard, 2.0);
        }

        public MachineBuilder overvoltage(String hazard, double strength) {
            this.overvoltage = HazardType.parse(hazard, (float) strength);
            return this;
        }

        void register() {
            ElectricsRegistry.registerMachine(MachineDefinition.create(
                    net.minecraft.resources.ResourceLocation.parse(blockId),
                    minV,
                    maxV,
                    amps,
                    ampsFromFe,
                    overvoltage
            ));
        }
    }

    /**
     * Holds the fields of every mode at once. Each mode method sets the mode and its own fields
     * but leaves the other modes' fields as they were, and register passes all of them to
     * GeneratorDefinition.
     */
    public static final class GeneratorBuilder {
        private final String blockId;
        private GeneratorDefinition.Mode mode = GeneratorDefinition.Mode.FIXED;
        private double voltage = 120.0;
        private double amps = 8.0;
        /**
         * Coefficients for the FE-output and stored-energy modes; each stays 0 until a mode method
         * sets it.
         */
        private double voltagePerFe;
        private double baseVoltage;
        private double ampsPerFe;
        private double baseAmps;
        private double voltageFromStored;
        private double ampsFromStored;
        private double maxVoltage;
        private double maxAmps;

        GeneratorBuilder(String blockId) {
            this.blockId = blockId;
        }

        /**
         * FIXED is also the starting mode, with 120 V and 8 A.
         */
        public GeneratorBuilder fixed(double voltage, double amps) {
            this.mode = GeneratorDefinition.Mode.FIXED;
            this.voltage = voltage;
            this.amps = amps;
            return this;
        }

        /**
         * Each value is read through num, with a per-key default; e.g. {voltagePerFe: 0.2} gives
         * voltagePerFe 0.2, ampsPerFe 0.01, and 0 for the base and max values.
         */
        public GeneratorBuilder fromFeOutput(Map<String, Object> spec) {
            this.mode = GeneratorDefinition.Mode.FROM_FE_OUTPUT;
            this.baseVoltage = num(spec, "baseVoltage", "base_voltage", 0.0);
            this.voltagePerFe = num(spec, "voltagePerFe", "voltage_per_fe", 0.1);
            this.baseAmps = num(spec, "baseAmps", "base_amps", 0.0);
            this.ampsPerFe = num(spec, "ampsPerFe", "amps_per_fe", 0.01);
            this.maxVoltage = num(spec, "maxVoltage", "max_voltage", 0.0);
            this.maxAmps = num(spec, "maxAmps", "max_amps", 0.0);
            return this;
        }

        /**
         * Uses the same lookup, with defaults 0.001 and 0.0001 for the stored coefficients;
         * voltagePerFe and ampsPerFe keep whatever they already held.
         */
        public GeneratorBuilder fromStored(Map<String, Object> spec) {
            this.mode = GeneratorDefinition.Mode.FROM_STORED;
            this.baseVoltage = num(spec, "baseVoltage", "base_voltage", 0.0);
            this.voltageFromStored = num(spec, "voltageFromStored", "voltage_from_stored", 0.001);
            this.baseAmps = num(spec, "baseAmps", "base_amps", 0.0);
            this.ampsFromStored = num(spec, "ampsFromStored", "amps_from_stored", 0.0001);
            this.maxVoltage = num(spec, "maxVoltage", "max_voltage", 0.0);
            this.maxAmps = num(spec, "maxAmps", "max_amps", 0.0);
            return this;
        }

        /**
         * Reuses fromFeOutput for the base, FE and max fields, then replaces its mode. The stored
         * coefficients fall back to the current field values, not to fromStored's defaults: on a
         * fresh builder, a spec without them leaves both at 0.0, while after an earlier default
         * fromStored they stay 0.001 and 0.0001.
         */
        public GeneratorBuilder fromBoth(Map<String, Object> spec) {
            fromFeOutput(spec);
            // Must come after fromFeOutput, which has just set the mode to FROM_FE_OUTPUT.
            this.mode = GeneratorDefinition.Mode.FROM_BOTH;
            this.voltageFromStored = num(spec, "voltageFromStored", "voltage_from_stored", voltageFromStored);
            this.ampsFromStored = num(spec, "ampsFromStored", "amps_from_stored", ampsFromStored);
            return this;
        }

        void register() {
            ElectricsRegistry.registerGenerator(new GeneratorDefinition(
                    net.minecraft.resources.ResourceLocation.parse(blockId),
                    mode,
                    voltage,
                    amps,
                    voltagePerFe,
                    baseVoltage,
                    ampsPerFe,
                    baseAmps,
                    voltageFromStored,
                    ampsFromStored,
                    maxVoltage,
                    maxAmps
            ));
        }

        /**
         * Looks up key first, then legacyKey, then the fallback. A present key wins even if its
         * value is null or not a Number, and the legacy key is then ignored: {voltagePerFe: "0.5",
         * voltage_per_fe: 0.3} returns the fallback, because a String is not a Number. Integer
         * values widen, so 5 becomes 5.0. A null spec throws NullPointerException.
         */
        private static double num(Map<String, Object> spec, String key, String legacyKey, double fallback) {
            Object value = spec.containsKey(key) ? spec.get(key) : spec.get(legacyKey);
            return value instanceof Number numberValue ? numberValue.doubleValue() : fallback;
        }
    }

    /**
     * Defaults: a 0 to 240 V window, 120 V stored voltage, 16 A for both charge and discharge, and
     * REJECT on overvoltage with an explosion of strength 2.0 held in reserve.
     */
    public static final class BatteryBuilder {
        private final String blockId;
        private double minV;
        private double maxV = 240.0;
        private double storedV = 120.0;
        private double chargeAmps = 16.0;
        private double dischargeAmps = 16.0;
        /**
         * The behavior comes from whichever of chemistry, hardy, protect or overvoltage was called
         * last. Only overvoltage changes the hazard, so overvoltage(h, 3).hardy() ends with
         * TOLERATE but keeps the parsed hazard.
         */
        private BatteryDefinition.OvervoltageBehavior behavior = BatteryDefinition.OvervoltageBehavior.REJECT;
        private HazardType overvoltage = HazardType.explosion(2.0F);

        BatteryBuilder(String blockId) {
            this.blockId = blockId;
        }

        public BatteryBuilder voltage(double min, double max) {
            this.minV = min;
            this.maxV = max;
            return this;
        }

        public BatteryBuilder minVoltage(double minV) {
            this.minV = minV;
            return this;
        }

        public BatteryBuilder maxVoltage(double maxV) {
            this.maxV = maxV;
            return this;
        }

        public BatteryBuilder storedVoltage(double storedV) {
            this.storedV = storedV;
            return this;
        }

        public BatteryBuilder chargeAmps(double chargeAmps) {
            this.chargeAmps = chargeAmps;
            return this;
        }

        public BatteryBuilder dischargeAmps(double dischargeAmps) {
            this.dischargeAmps = dischargeAmps;
            return this;
        }

        public BatteryBuilder amps(double chargeAmps, double dischargeAmps) {
            this.chargeAmps = chargeAmps;
            this.dischargeAmps = dischargeAmps;
            return this;
        }

        public BatteryBuilder chemistry(String chemistry) {
            this.behavior = BatteryDefinition.chemistry(chemistry);
            return this;
        }

        public BatteryBuilder hardy() {
            this.behavior = BatteryDefinition.OvervoltageBehavior.TOLERATE;
            return this;
        }

        public BatteryBuilder protect() {
            this.behavior = BatteryDefinition.OvervoltageBehavior.REJECT;
            return this;
        }

        public BatteryBuilder overvoltage(String hazard) {
            return overvoltage(hazard, 2.0);
        }

        /**
         * Picking a hazard also switches the behavior to DESTROY; the one-argument form uses
         * strength 2.0.
         */
        public BatteryBuilder overvoltage(String hazard, double strength) {
            this.behavior = BatteryDefinition.OvervoltageBehavior.DESTROY;
            this.overvoltage = HazardType.parse(hazard, (float) strength);
            return this;
        }

        void register() {
            // The hazard is passed even when the behavior is REJECT or TOLERATE; the builder never
            // clears it.
            ElectricsRegistry.registerBattery(BatteryDefinition.create(
                    net.minecraft.resources.ResourceLocation.parse(blockId),
                    minV,
                    maxV,
                    storedV,
                    chargeAmps,
                    dischargeAmps,
                    behavior,
                    overvoltage
            ));
        }
    }

    /**
     * Builds a display stem: the first character is upper-cased, and underscores after it become
     * spaces. E.g. "big_iron_cable" gives "Big iron cable", while "_x" stays "_x" because the
     * first character is not part of the replace. Null or empty input returns "", so the builder
     * names reduce to the suffix alone, such as " Cable".
     */
    private static String title(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        return Character.toUpperCase(value.charAt(0)) + value.substring(1).replace('_', ' ');
    }
}
