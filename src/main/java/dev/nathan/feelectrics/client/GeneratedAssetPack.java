/*
 * Generates a client resource pack on disk from the electrics definitions and then exposes it to
 * the game as a built-in pack. generateAndRegister sets the shared static packRoot, writes every
 * file through writePack, and only then adds addPackFinder to the mod bus. addPackFinder later
 * reads that same packRoot, so it must not run before the path is set. writePack walks the five
 * definition lists, calls a per-kind writer that emits blockstate JSON, block and item models and
 * flat-colour PNG textures, and gathers display names into one en_us language file written last.
 */
package dev.nathan.feelectrics.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.nathan.feelectrics.FeElectricsMod;
import dev.nathan.feelectrics.config.BankOutputDefinition;
import dev.nathan.feelectrics.config.BmsDefinition;
import dev.nathan.feelectrics.config.CableDefinition;
import dev.nathan.feelectrics.config.CombinerDefinition;
import dev.nathan.feelectrics.config.ElectricsRegistry;
import dev.nathan.feelectrics.config.TransformerDefinition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.AddPackFindersEvent;

public final class GeneratedAssetPack {
    /**
     * Pretty printing only affects layout of the written JSON; the game reads compact and indented
     * files the same way.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Shared between generateAndRegister and addPackFinder; it stays null if the game directory
     * lookup throws, which makes addPackFinder register nothing.
     */
    private static Path packRoot;

    private GeneratedAssetPack() {
    }

    /**
     * Any failure while writing is logged and swallowed, so mod loading carries on without
     * generated assets instead of crashing.
     */
    public static void generateAndRegister(IEventBus modBus) {
        try {
            // The pack lives directly under the game directory, and its files are rewritten on
            // every launch. Nothing is deleted, so files for definitions that were removed stay on
            // disk.
            packRoot = FMLPaths.GAMEDIR.get().resolve("fe_electrics_generated");
            writePack();
            // The listener is added only after writePack returns normally; if writing throws, no
            // pack finder is registered at all.
            modBus.addListener(GeneratedAssetPack::addPackFinder);
        } catch (Exception exception) {
            FeElectricsMod.LOGGER.error("Failed generating FE Electrics assets", exception);
        }
    }

    /**
     * Invoked once per pack type; data packs and the case where generation failed before packRoot
     * was set are both skipped.
     */
    private static void addPackFinder(AddPackFindersEvent event) {
        if (event.getPackType() != PackType.CLIENT_RESOURCES || packRoot == null) {
            return;
        }
        PathPackResources.PathResourcesSupplier supplier = new PathPackResources.PathResourcesSupplier(packRoot);
        // readMetaAndCreate reads the pack.mcmeta written by writePack, and the null check below
        // covers the case where that metadata cannot be read. The selection config marks the pack
        // as required and places it at the top, so its assets take priority over packs below it.
        Pack pack = Pack.readMetaAndCreate(
                new PackLocationInfo("fe_electrics_generated", Component.literal("FE Electrics Generated"), PackSource.BUILT_IN, Optional.empty()),
                supplier,
                PackType.CLIENT_RESOURCES,
                new PackSelectionConfig(true, Pack.Position.TOP, false));
        if (pack != null) {
            event.addRepositorySource(consumer -> consumer.accept(pack));
        }
    }

    private static void writePack() throws IOException {
        // Files.writeString and the writers below replace existing files, so regenerating over an
        // earlier run is fine.
        Files.createDirectories(packRoot);
        // The pack_format value must match what the running game expects, or the pack may be
        // flagged as incompatible.
        Files.writeString(packRoot.resolve("pack.mcmeta"), """
                {
                  "pack": {
                    "pack_format": 34,
                    "description": "FE Electrics generated assets"
                  }
                }
                """, StandardCharsets.UTF_8);

        // Every resource path written below sits under this namespace, matching the
        // fe_electrics:block/... references inside the JSON.
        Path assetsDir = packRoot.resolve("assets/fe_electrics");
        Files.createDirectories(assetsDir.resolve("blockstates"));
        Files.createDirectories(assetsDir.resolve("models/block"));
        Files.createDirectories(assetsDir.resolve("models/item"));
        Files.createDirectories(assetsDir.resolve("textures/block"));
        Files.createDirectories(assetsDir.resolve("lang"));

        // Collects keys from every definition kind and is written once at the end. If any
        // per-block writer throws, the language file for this run is never written.
        JsonObject lang = new JsonObject();
        lang.addProperty("itemGroup.fe_electrics", "FE Electrics");

        // Each of the five loops has the same shape: skip definitions whose registerBlock() is
        // false, build the block name from the id plus a fixed suffix, write assets, then add
        // identical block and item keys. A definition with id "copper" produces the name
        // "copper_cable" and the keys block.fe_electrics.copper_cable and
        // item.fe_electrics.copper_cable.
        for (CableDefinition cable : ElectricsRegistry.cables()) {
            if (!cable.registerBlock()) {
                continue;
            }
            String blockName = cable.id() + "_cable";
            writeCableAssets(assetsDir, blockName, cable.color());
            lang.addProperty("block.fe_electrics." + blockName, cable.displayName());
            lang.addProperty("item.fe_electrics." + blockName, cable.displayName());
        }

        for (TransformerDefinition transformer : ElectricsRegistry.transformers()) {
            if (!transformer.registerBlock()) {
                continue;
            }
            // Unlike the other kinds, the suffix comes from the definition itself. If two
            // definitions yield the same name, the later one overwrites both its files and its
            // language entries.
            String blockName = transformer.id() + transformer.blockSuffix();
            writeTransformerAssets(assetsDir, blockName, transformer.kind());
            lang.addProperty("block.fe_electrics." + blockName, transformer.displayName());
            lang.addProperty("item.fe_electrics." + blockName, transformer.displayName());
        }

        for (BmsDefinition bms : ElectricsRegistry.bmsUnits()) {
            if (!bms.registerBlock()) {
                continue;
            }
            String blockName = bms.id() + "_bms";
            writeBmsAssets(assetsDir, blockName);
            lang.addProperty("block.fe_electrics." + blockName, bms.displayName());
            lang.addProperty("item.fe_electrics." + blockName, bms.displayName());
        }

        for (BankOutputDefinition output : ElectricsRegistry.bankOutputs()) {
            if (!output.registerBlock()) {
                continue;
            }
            String blockName = output.id() + "_bank_output";
            writeBankOutputAssets(assetsDir, blockName);
            lang.addProperty("block.fe_electrics." + blockName, output.displayName());
            lang.addProperty("item.fe_electrics." + blockName, output.displayName());
        }

        for (CombinerDefinition combiner : ElectricsRegistry.combiners()) {
            if (!combiner.registerBlock()) {
                continue;
            }
            String blockName = combiner.id() + "_combiner";
            writeCombinerAssets(assetsDir, blockName);
            lang.addProperty("block.fe_electrics." + blockName, combiner.displayName());
            lang.addProperty("item.fe_electrics." + blockName, combiner.displayName());
        }

        // Language keys are flat dotted strings, so one JsonObject with addProperty calls gives
        // the exact file layout.
        Files.writeString(assetsDir.resolve("lang/en_us.json"), GSON.toJson(lang), StandardCharsets.UTF_8);
    }

    /**
     * Builds a multipart blockstate: the core model applies in every state, and one arm model is
     * added for each side whose connection property is "true". All files share a single texture
     * built from the definition's colour.
     */
    private static void writeCableAssets(Path assetsDir, String blockName, String color) throws IOException {
        JsonObject blockstate = new JsonObject();
        JsonArray multipart = new JsonArray();

        // The core part has no "when" clause, so it renders even when nothing is connected.
        JsonObject core = new JsonObject();
        JsonObject coreApply = new JsonObject();
        coreApply.addProperty("model", "fe_electrics:block/" + blockName + "_core");
        core.add("apply", coreApply);
        multipart.add(core);

        // The side model points north, and each arm is that same model rotated. For example east
        // uses y=90, up uses x=270 and down uses x=90, so only one arm model is needed.
        addCableArm(multipart, blockName, "north", null, null);
        addCableArm(multipart, blockName, "east", null, 90);
        addCableArm(multipart, blockName, "south", null, 180);
        addCableArm(multipart, blockName, "west", null, 270);
        addCableArm(multipart, blockName, "up", 270, null);
        addCableArm(multipart, blockName, "down", 90, null);

        blockstate.add("multipart", multipart);
        Files.writeString(assetsDir.resolve("blockstates/" + blockName + ".json"), GSON.toJson(blockstate), StandardCharsets.UTF_8);

        String texture = "fe_electrics:block/" + blockName;
        writeCableCoreModel(assetsDir.resolve("models/block/" + blockName + "_core.json"), texture);
        writeCableSideModel(assetsDir.resolve("models/block/" + blockName + "_side.json"), texture);

        // Inline elements rather than a parent reference: the core plus the north arm (z 0 to 5)
        // and an opposite arm (z 11 to 16) make a straight piece spanning the full block along z.
        JsonObject item = new JsonObject();
        item.addProperty("parent", "minecraft:block/block");
        JsonObject textures = new JsonObject();
        textures.addProperty("particle", texture);
        textures.addProperty("cable", texture);
        item.add("textures", textures);
        JsonArray elements = new JsonArray();
        elements.add(cubeElement(5, 5, 5, 11, 11, 11, "cable"));
        elements.add(cubeElement(5, 5, 0, 11, 11, 5, "cable"));
        elements.add(cubeElement(5, 5, 11, 11, 11, 16, "cable"));
        item.add("elements", elements);
        Files.writeString(assetsDir.resolve("models/item/" + blockName + ".json"), GSON.toJson(item), StandardCharsets.UTF_8);

        // The cable texture is a single file named after the block; the side and front textures
        // used by the orientable blocks come from separate writers.
        writeColorTexture(assetsDir.resolve("textures/block/" + blockName + ".png"), color);
    }

    /**
     * Pass null for an axis to leave that rotation out of the JSON; a rotation of 0 is never
     * written. uvlock keeps the texture from turning with the model, so a rotated arm shows the
     * same texture orientation as the north one.
     */
    private static void addCableArm(JsonArray multipart, String blockName, String direction, Integer x, Integer y) {
        JsonObject part = new JsonObject();
        JsonObject when = new JsonObject();
        // The value is the string "true" because blockstate conditions compare against the
        // property's text form.
        when.addProperty(direction, "true");
        part.add("when", when);
        JsonObject apply = new JsonObject();
        apply.addProperty("model", "fe_electrics:block/" + blockName + "_side");
        if (x != null) {
            apply.addProperty("x", x);
        }
        if (y != null) {
            apply.addProperty("y", y);
        }
        apply.addProperty("uvlock", true);
        part.add("apply", apply);
        multipart.add(part);
    }

    /**
     * A 6x6x6 cube centred in the 0 to 16 model space, from 5 to 11 on every axis.
     */
    private static void writeCableCoreModel(Path path, String texture) throws IOException {
        JsonObject model = new JsonObject();
        model.addProperty("parent", "minecraft:block/block");
        JsonObject textures = new JsonObject();
        textures.addProperty("particle", texture);
        textures.addProperty("cable", texture);
        model.add("textures", textures);
        JsonArray elements = new JsonArray();
        elements.add(cubeElement(5, 5, 5, 11, 11, 11, "cable"));
        model.add("elements", elements);
        Files.writeString(path, GSON.toJson(model), StandardCharsets.UTF_8);
    }

    /**
     * The north arm reaches from the block edge at z=0 to the core face at z=5 and keeps the
     * core's 6x6 cross-section, so rotated copies meet the core flush on every side.
     */
    private static void writeCableSideModel(Path path, String texture) throws IOException {
        JsonObject model = new JsonObject();
        model.addProperty("parent", "minecraft:block/block");
        JsonObject textures = new JsonObject();
        textures.addProperty("particle", texture);
        textures.addProperty("cable", texture);
        model.add("textures", textures);
        JsonArray elements = new JsonArray();
        elements.add(cubeElement(5, 5, 0, 11, 11, 5, "cable"));
        model.add("elements", elements);
        Files.writeString(path, GSON.toJson(model), StandardCharsets.UTF_8);
    }

    /**
     * Coordinates are in model units where 16 is one block. Every face points at the same texture
     * variable through a "#" reference, and no uv is given, so the game works out face UVs from
     * the element bounds.
     */
    private static JsonObject cubeElement(int fromX, int fromY, int fromZ, int toX, int toY, int toZ, String textureKey) {
        JsonObject element = new JsonObject();
        JsonArray from = new JsonArray();
        from.add(fromX);
        from.add(fromY);
        from.add(fromZ);
        JsonArray to = new JsonArray();
        to.add(toX);
        to.add(toY);
        to.add(toZ);
        element.add("from", from);
        element.add("to", to);
        JsonObject faces = new JsonObject();
        for (String face : new String[]{"north", "east", "south", "west", "up", "down"}) {
            JsonObject faceObject = new JsonObject();
            faceObject.addProperty("texture", "#" + textureKey);
            faces.add(face, faceObject);
        }
        element.add("faces", faces);
        return element;
    }

    /**
     * Writes a six-way facing blockstate, an orientable block model, an item model inheriting the
     * block model, and two solid-colour textures chosen by kind.
     */
    private static void writeTransformerAssets(Path assetsDir, String blockName, TransformerDefinition.Kind kind) throws IOException {
        JsonObject blockstate = new JsonObject();
        JsonObject variants = new JsonObject();
        // The three arrays are parallel and indexed together. North is the model's natural front;
        // south turns it 180 degrees around y, west 270, east 90, and up and down tilt it around x
        // by 270 and 90.
        String[] facings = {"north", "south", "west", "east", "up", "down"};
        int[] yRotations = {0, 180, 270, 90, 0, 0};
        int[] xRotations = {0, 0, 0, 0, 270, 90};
        for (int i = 0; i < facings.length; i++) {
            JsonObject variant = new JsonObject();
            variant.addProperty("model", "fe_electrics:block/" + blockName);
            // Zero rotations are left out of the variant, since the game treats a missing rotation
            // as 0.
            if (xRotations[i] != 0) {
                variant.addProperty("x", xRotations[i]);
            }
            if (yRotations[i] != 0) {
                variant.addProperty("y", yRotations[i]);
            }
            variants.add("facing=" + facings[i], variant);
        }
        blockstate.add("variants", variants);
        Files.writeString(assetsDir.resolve("blockstates/" + blockName + ".json"), GSON.toJson(blockstate), StandardCharsets.UTF_8);

        JsonObject model = new JsonObject();
        model.addProperty("parent", "minecraft:block/orientable");
        JsonObject textures = new JsonObject();
        // The top face reuses the side texture, so each block needs only two PNG files.
        textures.addProperty("top", "fe_electrics:block/" + blockName + "_side");
        textures.addProperty("front", "fe_electrics:block/" + blockName + "_front");
        textures.addProperty("side", "fe_electrics:block/" + blockName + "_side");
        model.add("textures", textures);
        Files.writeString(assetsDir.resolve("models/block/" + blockName + ".json"), GSON.toJson(model), StandardCharsets.UTF_8);

        JsonObject item = new JsonObject();
        // The item model has only a parent, so it shows exactly the block model with whatever
        // display transforms that model inherits.
        item.addProperty("parent", "fe_electrics:block/" + blockName);
        Files.writeString(assetsDir.resolve("models/item/" + blockName + ".json"), GSON.toJson(item), StandardCharsets.UTF_8);

        // Both switches cover every kind with no default, so a new kind added to the enum will
        // fail to compile until it is given colours here.
        String sideColor = switch (kind) {
            case RATIO -> "#5A5A5A";
            case BOOST -> "#30403A";
            case BUCK -> "#4A4030";
        };
        String frontColor = switch (kind) {
            case RATIO -> "#3D7EA6";
            case BOOST -> "#1A9A6A";
            case BUCK -> "#C47A1A";
        };
        writeColorTexture(assetsDir.resolve("textures/block/" + blockName + "_side.png"), sideColor);
        writeColorTexture(assetsDir.resolve("textures/block/" + blockName + "_front.png"), frontColor);
    }

    /**
     * Same facing variants, model layout and item model as the transformer writer, but with a
     * fixed colour pair instead of one chosen by kind.
     */
    private static void writeBmsAssets(Path assetsDir, String blockName) throws IOException {
        JsonObject blockstate = new JsonObject();
        JsonObject variants = new JsonObject();
        String[] facings = {"north", "south", "west", "east", "up", "down"};
        int[] yRotations = {0, 180, 270, 90, 0, 0};
        int[] xRotations = {0, 0, 0, 0, 270, 90};
        for (int i = 0; i < facings.length; i++) {
            JsonObject variant = new JsonObject();
            variant.addProperty("model", "fe_electrics:block/" + blockName);
            if (xRotations[i] != 0) {
                variant.addProperty("x", xRotations[i]);
            }
            if (yRotations[i] != 0) {
                variant.addProperty("y", yRotations[i]);
            }
            variants.add("facing=" + facings[i], variant);
        }
        blockstate.add("variants", variants);
        Files.writeString(assetsDir.resolve("blockstates/" + blockName + ".json"), GSON.toJson(blockstate), StandardCharsets.UTF_8);

        JsonObject model = new JsonObject();
        model.addProperty("parent", "minecraft:block/orientable");
        JsonObject textures = new JsonObject();
        textures.addProperty("top", "fe_electrics:block/" + blockName + "_side");
        textures.addProperty("front", "fe_electrics:block/" + blockName + "_front");
        textures.addProperty("side", "fe_electrics:block/" + blockName + "_side");
        model.add("textures", textures);
        Files.writeString(assetsDir.resolve("models/block/" + blockName + ".json"), GSON.toJson(model), StandardCharsets.UTF_8);

        JsonObject item = new JsonObject();
        item.addProperty("parent", "fe_electrics:block/" + blockName);
        Files.writeString(assetsDir.resolve("models/item/" + blockName + ".json"), GSON.toJson(item), StandardCharsets.UTF_8);

        // Written last; if a texture write fails, the blockstate and models for this block are
        // already on disk without them.
        writeColorTexture(assetsDir.resolve("textures/block/" + blockName + "_side.png"), "#1A1A1A");
        writeColorTexture(assetsDir.resolve("textures/block/" + blockName + "_front.png"), "#2E8B57");
    }

    /**
     * Same structure as the BMS writer; only the two texture colours differ.
     */
    private static void writeBankOutputAssets(Path assetsDir, String blockName) throws IOException {
        JsonObject blockstate = new JsonObject();
        JsonObject variants = new JsonObject();
        String[] facings = {"north", "south", "west", "east", "up", "down"};
        int[] yRotations = {0, 180, 270, 90, 0, 0};
        int[] xRotations = {0, 0, 0, 0, 270, 90};
        for (int i = 0; i < facings.length; i++) {
            JsonObject variant = new JsonObject();
            variant.addProperty("model", "fe_electrics:block/" + blockName);
            if (xRotations[i] != 0) {
                variant.addProperty("x", xRotations[i]);
            }
            if (yRotations[i] != 0) {
                variant.addProperty("y", yRotations[i]);
            }
            variants.add("facing=" + facings[i], variant);
        }
        blockstate.add("variants", variants);
        Files.writeString(assetsDir.resolve("blockstates/" + blockName + ".json"), GSON.toJson(blockstate), StandardCharsets.UTF_8);

        JsonObject model = new JsonObject();
        model.addProperty("parent", "minecraft:block/orientable");
        JsonObject textures = new JsonObject();
        textures.addProperty("top", "fe_electrics:block/" + blockName + "_side");
        textures.addProperty("front", "fe_electrics:block/" + blockName + "_front");
        textures.addProperty("side", "fe_electrics:block/" + blockName + "_side");
        model.add("textures", textures);
        Files.writeString(assetsDir.resolve("models/block/" + blockName + ".json"), GSON.toJson(model), StandardCharsets.UTF_8);

        JsonObject item = new JsonObject();
        item.addProperty("parent", "fe_electrics:block/" + blockName);
        Files.writeString(assetsDir.resolve("models/item/" + blockName + ".json"), GSON.toJson(item), StandardCharsets.UTF_8);

        writeColorTexture(assetsDir.resolve("textures/block/" + blockName + "_side.png"), "#1E3A5F");
        writeColorTexture(assetsDir.resolve("textures/block/" + blockName + "_front.png"), "#4FC3F7");
    }

    /**
     * Same structure again with its own colour pair. A change to the facing table or model layout
     * has to be made in all four of these writers to keep the blocks consistent.
     */
    private static void writeCombinerAssets(Path assetsDir, String blockName) throws IOException {
        JsonObject blockstate = new JsonObject();
        JsonObject variants = new JsonObject();
        String[] facings = {"north", "south", "west", "east", "up", "down"};
        int[] yRotations = {0, 180, 270, 90, 0, 0};
        int[] xRotations = {0, 0, 0, 0, 270, 90};
        for (int i = 0; i < facings.length; i++) {
            JsonObject variant = new JsonObject();
            variant.addProperty("model", "fe_electrics:block/" + blockName);
            if (xRotations[i] != 0) {
                variant.addProperty("x", xRotations[i]);
            }
            if (yRotations[i] != 0) {
                variant.addProperty("y", yRotations[i]);
            }
            variants.add("facing=" + facings[i], variant);
        }
        blockstate.add("variants", variants);
        Files.writeString(assetsDir.resolve("blockstates/" + blockName + ".json"), GSON.toJson(blockstate), StandardCharsets.UTF_8);

        JsonObject model = new JsonObject();
        model.addProperty("parent", "minecraft:block/orientable");
        JsonObject textures = new JsonObject();
        textures.addProperty("top", "fe_electrics:block/" + blockName + "_side");
        textures.addProperty("front", "fe_electrics:block/" + blockName + "_front");
        textures.addProperty("side", "fe_electrics:block/" + blockName + "_side");
        model.add("textures", textures);
        Files.writeString(assetsDir.resolve("models/block/" + blockName + ".json"), GSON.toJson(model), StandardCharsets.UTF_8);

        JsonObject item = new JsonObject();
        item.addProperty("parent", "fe_electrics:block/" + blockName);
        Files.writeString(assetsDir.resolve("models/item/" + blockName + ".json"), GSON.toJson(item), StandardCharsets.UTF_8);

        writeColorTexture(assetsDir.resolve("textures/block/" + blockName + "_side.png"), "#0E4D4D");
        writeColorTexture(assetsDir.resolve("textures/block/" + blockName + "_front.png"), "#00E5A0");
    }

    /**
     * Draws a 16x16 tile: a solid fill of the base colour, a one-pixel darker outline around the
     * edge, and a brighter 4x4 square in the upper left that breaks up the flat colour.
     */
    private static void writeColorTexture(Path path, String hexColor) throws IOException {
        Color base = parseColor(hexColor);
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(base);
        graphics.fillRect(0, 0, 16, 16);
        graphics.setColor(base.darker());
        // drawRect covers width plus one pixel, so 15 by 15 outlines pixels 0 to 15, the full
        // outer ring of the 16-pixel image.
        graphics.drawRect(0, 0, 15, 15);
        graphics.setColor(base.brighter());
        // Fills pixels 2 through 5 on both axes.
        graphics.fillRect(2, 2, 4, 4);
        // Releasing the graphics context before encoding makes sure all drawing is done before the
        // image is written.
        graphics.dispose();

        // Creates the parent directory again so the method works for any target path, not only the
        // texture folder prepared in writePack.
        Files.createDirectories(path.getParent());
        ImageIO.write(image, "PNG", path.toFile());
    }

    /**
     * Turns "#RRGGBB" or "RRGGBB" into an opaque colour and returns a fixed fallback for anything
     * else. For "#3D7EA6" the prefix is stripped, the six digits parse as 0x3D7EA6, and Color(int)
     * gives full alpha. "#FFF" has only three digits and falls through to the fallback, as does
     * "GG0000", whose NumberFormatException is caught.
     */
    private static Color parseColor(String hexColor) {
        try {
            // A null input throws here, and the catch below sends it to the fallback as well.
            String hex = hexColor.startsWith("#") ? hexColor.substring(1) : hexColor;
            if (hex.length() == 6) {
                return new Color(Integer.parseInt(hex, 16));
            }
        } catch (Exception ignored) {
        }
        // Reached both for wrong-length input and after any parsing exception, so callers always
        // get a usable colour.
        return new Color(0xB87333);
    }
}
