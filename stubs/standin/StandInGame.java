// Stand-in for the game and NeoForge's mod loader: starts KubeJS, constructs each @Mod class found
// through META-INF/neoforge.mods.toml with a mod bus of its own, posts the start-up events, makes
// the overworld and one player, then runs typed commands, one a line, from standard input.
package standin;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import dev.latvian.mods.kubejs.KubeJS;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;
import mekanism.common.registries.MekanismBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootParams;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class StandInGame {
    public final ServerLevel level;
    public final ServerPlayer player;
    private final List<IEventBus> modBuses = new ArrayList<>();

    private StandInGame(Path gameDir) throws Exception {
        FMLPaths.setGameDir(gameDir);
        for (String id : List.of("minecraft", "neoforge", "mekanism", "kubejs")) ModList.get().add(id);
        StandInBlocks.register();
        MekanismBlocks.register();
        // KubeJS starts before any mod is constructed, as it does in the game.
        KubeJS.startup(FMLPaths.GAMEDIR.get());
        loadMods();
        // RegisterEvent is posted here for just these four registries; NeoForge posts it once for
        // every registry.
        for (ResourceKey<? extends Registry<?>> key : List.of(Registries.BLOCK, Registries.ITEM, Registries.BLOCK_ENTITY_TYPE, Registries.CREATIVE_MODE_TAB)) {
            postToMods(new RegisterEvent(key, BuiltInRegistries.byKey(key)));
        }
        RegisterCapabilitiesEvent capabilities = new RegisterCapabilitiesEvent();
        StandInBlocks.registerCapabilities(capabilities);
        MekanismBlocks.registerCapabilities(capabilities);
        postToMods(capabilities);
        // Only client-resource pack finders are asked for; NeoForge posts AddPackFindersEvent for
        // server data packs as well.
        AddPackFindersEvent packFinders = new AddPackFindersEvent(PackType.CLIENT_RESOURCES);
        postToMods(packFinders);
        loadModLang();
        packFinders.getSources().forEach(source -> source.loadPacks(StandInGame::loadLang));
        MinecraftServer server = new MinecraftServer(FMLPaths.GAMEDIR.get(), this::run);
        level = new ServerLevel(server, Level.OVERWORLD);
        player = new ServerPlayer(level);
        player.moveTo(0.5, 64, 0.5);
    }

    /** Loads the mods and starts the game in the given directory: the start of main and of tests. */
    public static StandInGame boot(Path gameDir) throws Exception {
        return new StandInGame(gameDir);
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of("run");
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--gameDir")) gameDir = Path.of(args[i + 1]);
        StandInGame game = boot(gameDir);
        System.out.println("Ready. Type commands, one a line; stop ends the game.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.strip().equals("stop")) game.run(line);
        game.stop();
    }

    /** Finds each mod's @Mod class beside its META-INF/neoforge.mods.toml and constructs it with a mod bus. */
    private void loadMods() throws Exception {
        ClassLoader loader = StandInGame.class.getClassLoader();
        for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            List<String> modIds = new ArrayList<>();
            String section = "";
            for (String raw : new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String line = raw.strip();
                // Only modId lines under [[mods]] headers are read, taking the text between the
                // first and last quote on the line; FML parses the whole file as TOML.
                if (line.startsWith("[")) section = line;
                else if (section.equals("[[mods]]") && line.startsWith("modId")) modIds.add(line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')));
            }
            modIds.forEach(ModList.get()::add);
            String text = url.toString();
            URI root = URI.create(text.substring(0, text.length() - "META-INF/neoforge.mods.toml".length()));
            FileSystem jar = root.getScheme().equals("jar") ? FileSystems.newFileSystem(root, Map.of()) : null;
            Path base = jar != null ? jar.getPath("/") : Path.of(root);
            List<String> classNames;
            try (Stream<Path> files = Files.walk(base)) {
                classNames = files.map(p -> base.relativize(p).toString()).filter(n -> n.endsWith(".class"))
                        .map(n -> n.substring(0, n.length() - 6).replace('/', '.').replace('\\', '.')).sorted().toList();
            }
            for (String name : classNames) {
                Class<?> type;
                try {
                    type = Class.forName(name, false, loader);
                } catch (LinkageError | ClassNotFoundException e) {
                    continue;
                }
                Mod mod = type.getAnnotation(Mod.class);
                if (mod == null || !modIds.contains(mod.value())) continue;
                IEventBus modBus = BusBuilder.builder().build();
                modBuses.add(modBus);
                // Only a public constructor taking exactly one IEventBus is looked up, and the
                // @Mod dist setting is not consulted; NeoForge also accepts constructors taking
                // ModContainer and Dist and skips classes meant for the other side.
                type.getConstructor(IEventBus.class).newInstance(modBus);
            }
            if (jar != null) jar.close();
        }
    }

    private void postToMods(Event event) {
        for (IEventBus bus : modBuses) bus.post(event);
    }

    /** Loads the lang files the mods carry on the class path, as the game does with mod jars. */
    private static void loadModLang() throws IOException {
        Set<String> namespaces = new TreeSet<>();
        // Only en_us lang files are read, and only for namespaces that have a registered block;
        // the game loads lang files of every namespace through its resource manager for the chosen
        // language.
        BuiltInRegistries.BLOCK.keySet().forEach(id -> namespaces.add(id.getNamespace()));
        for (String namespace : namespaces) {
            for (URL url : Collections.list(StandInGame.class.getClassLoader().getResources("assets/" + namespace + "/lang/en_us.json"))) {
                putLang(new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    private static void putLang(String json) {
        Map<String, String> entries = new Gson().fromJson(json, new TypeToken<Map<String, String>>() {}.getType());
        Language.putAll(entries);
    }

    /** Loads the lang files of a client pack the mods offered. */
    private static void loadLang(Pack pack) {
        Path assets = pack.open().getRoot().resolve("assets");
        try (Stream<Path> namespaces = Files.isDirectory(assets) ? Files.list(assets) : Stream.empty()) {
            for (Path lang : namespaces.map(ns -> ns.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList()) {
                putLang(Files.readString(lang));
            }
            System.out.println("Loaded resource pack " + pack.getId());
        } catch (IOException e) {
            System.out.println("Couldn't load resource pack " + pack.getId() + ": " + e);
        }
    }

    /** Runs one command; a bad command prints an error and the game goes on. */
    public void run(String line) {
        String[] a = line.strip().split("\\s+");
        if (a[0].isEmpty() || a[0].startsWith("#")) return;
        try {
            switch (a[0]) {
                case "setblock" -> level.setBlock(pos(a, 1), parseState(a[4]), 3);
                case "place" -> place(pos(a, 1), item(a[4]), Direction.byName(a[5]));
                case "break" -> breakBlock(pos(a, 1));
                case "tick" -> tick(Integer.parseInt(a[1]));
                case "look" -> player.lookAt(pos(a, 1));
                case "use" -> use(pos(a, 1), a.length > 4 ? new ItemStack(item(a[4])) : ItemStack.EMPTY);
                case "tooltip" -> tooltip(item(a[1]));
                case "summon" -> summon(ResourceLocation.parse(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
                case "data" -> dataGetBlock(a);
                case "chunk" -> chunk(a);
                case "creative" -> creative();
                case "say" -> System.out.println("[say] " + line.strip().substring(3).strip());
                default -> throw new IllegalArgumentException("Unknown command " + a[0]);
            }
        } catch (Exception e) {
            System.out.println("Error: " + (e instanceof ArrayIndexOutOfBoundsException ? "missing argument in '" + line.strip() + "'" : e.getMessage()));
        }
    }

    public void stop() {
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        System.out.println("Stopped.");
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Only Post events are posted here; NeoForge also posts LevelTickEvent.Pre and
            // PlayerTickEvent.Pre.
            level.tickBlockEntities();
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
    }

    private static BlockPos pos(String[] a, int from) {
        return new BlockPos(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private static Block block(String id) {
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
        if (block == null) throw new IllegalArgumentException("Unknown block " + id);
        return block;
    }

    private static Item item(String id) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
        if (item == null) throw new IllegalArgumentException("Unknown item " + id);
        return item;
    }

    /** Reads id[prop=value,...]. */
    private static BlockState parseState(String text) {
        int open = text.indexOf('[');
        Block block = block(open < 0 ? text : text.substring(0, open));
        BlockState state = block.defaultBlockState();
        if (open < 0) return state;
        for (String pair : text.substring(open + 1, text.length() - 1).split(",")) {
            String[] kv = pair.split("=");
            Property<?> property = block.getStateDefinition().getProperty(kv[0]);
            if (property == null) throw new IllegalArgumentException("Unknown property " + kv[0] + " of " + block.builtInRegistryHolder().key().location());
            state = with(state, property, kv[1]);
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        return state.setValue(property, property.getValue(value).orElseThrow(() -> new IllegalArgumentException("Bad value " + value + " for " + property.getName())));
    }

    private void place(BlockPos pos, Item item, Direction facing) {
        if (!(item instanceof BlockItem blockItem)) throw new IllegalArgumentException(item + " is not a block item");
        if (facing == null) throw new IllegalArgumentException("facing must be one of down, up, north, south, west, east");
        BlockState old = level.getBlockState(pos);
        // Unlike the game's BlockItem placement, no survival or collision check is made before the
        // state is set.
        BlockState state = blockItem.getBlock().getStateForPlacement(new BlockPlaceContext(level, player, pos, facing));
        if (state == null) throw new IllegalArgumentException("Can't place " + item + " there");
        level.setBlock(pos, state, 3);
        BlockEvent.EntityPlaceEvent event = NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, state, player));
        if (event.isCanceled()) level.setBlock(pos, old, 3);
    }

    private void breakBlock(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) throw new IllegalArgumentException("Nothing to break at " + pos.toShortString());
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) {
            System.out.println("Breaking was cancelled");
            return;
        }
        // Drops are printed here instead of being spawned as item entities in the level as the
        // game does.
        System.out.println("Drops: " + state.getBlock().dropsOf(state, new LootParams.Builder(level)));
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    private void use(BlockPos pos, ItemStack stack) {
        // Only the events are posted: the block's and item's own use handling, which the game runs
        // when the event is not cancelled, is skipped, and every click counts as sneaking.
        player.setShiftKeyDown(true);
        // As in the game, the off hand (empty here) is tried when the main-hand click was not cancelled.
        if (!NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, pos, InteractionHand.MAIN_HAND, stack)).isCanceled()) {
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, pos, InteractionHand.OFF_HAND, ItemStack.EMPTY));
        }
        player.setShiftKeyDown(false);
    }

    private void tooltip(Item item) {
        List<Component> lines = new ArrayList<>();
        // The game starts a tooltip with the stack's hover name and adds the item's own lines
        // before the event; here the first line is the block's name or the item's text, and
        // nothing more is added.
        lines.add(item instanceof BlockItem blockItem ? blockItem.getBlock().getName() : Component.literal(item.toString()));
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(new ItemStack(item), lines));
        lines.forEach(l -> System.out.println(l.getString()));
    }

    private void summon(ResourceLocation id, double x, double y, double z) {
        EntityType<?> type = EntityType.byId(id);
        Entity entity = type == null ? null : type.create(level);
        if (entity == null) throw new IllegalArgumentException("Unknown entity " + id);
        entity.moveTo(x, y, z);
        level.addFreshEntity(entity);
        System.out.println("Summoned " + entity.describe());
    }

    private void dataGetBlock(String[] a) {
        if (!a[1].equals("get") || !a[2].equals("block")) throw new IllegalArgumentException("Usage: data get block x y z");
        BlockPos pos = pos(a, 3);
        BlockEntity be = level.getBlockEntity(pos);
        System.out.println(level.getBlockState(pos) + (be == null ? "" : " " + be.saveWithoutMetadata(HolderLookup.Provider.EMPTY)));
    }

    private void chunk(String[] a) {
        ChunkPos pos = new ChunkPos(Integer.parseInt(a[2]), Integer.parseInt(a[3]));
        switch (a[1]) {
            case "unload" -> level.unloadChunk(pos);
            case "load" -> level.loadChunk(pos);
            default -> throw new IllegalArgumentException("Usage: chunk load|unload cx cz");
        }
        System.out.println("Chunk " + pos.x() + " " + pos.z() + " " + a[1] + "ed");
    }

    private void creative() {
        for (ResourceLocation id : BuiltInRegistries.CREATIVE_MODE_TAB.keySet()) {
            CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(id);
            System.out.println(id + " \"" + tab.getDisplayName().getString() + "\" icon " + tab.getIconItem().getItem() + ": "
                    + tab.getDisplayItems().stream().map(s -> s.getItem().toString()).toList());
        }
    }
}
