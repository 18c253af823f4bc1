// Stand-in for the NeoForge loader and the game's start: finds a part's mods, constructs them, posts the loader's
// events in order, starts an integrated server and client with one player, and runs typed commands as that player.
package net.neoforged.fml.loading;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.DataGenerator;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec2;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RecipesUpdatedEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.data.ExistingFileHelper;
import net.neoforged.neoforge.data.event.GatherDataEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.neoforged.neoforgespi.language.ModFileScanData;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public final class StandInLoader {
    public static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static StandInLoader running;

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final List<String> mixinConfigs = new ArrayList<>();
    private final List<String> report = new ArrayList<>();
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    private Path gameDir;
    private MinecraftServer server;
    private ServerPlayer player;

    private StandInLoader() {
    }

    /** Starts the part on the classpath (by folder or mod id) once per JVM, with its game folder in a new temp dir. */
    public static synchronized StandInLoader start(String part) {
        if (running == null) {
            try {
                running = start(part, Files.createTempDirectory("game-"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return running;
    }

    private static StandInLoader start(String part, Path gameDir) {
        StandInLoader loader = new StandInLoader();
        running = loader;
        loader.load(part, gameDir);
        return loader;
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    public ServerLevel level() {
        return server.overworld();
    }

    public ModContainer mod(String modId) {
        return mods.get(modId);
    }

    public List<String> report() {
        return report;
    }

    public List<String> mixinConfigs() {
        return mixinConfigs;
    }

    /** Runs n server ticks (levels, block entities, random ticks, players) and n client ticks (the level, the open screen). */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer(() -> true);
            Minecraft.getInstance().level.tick();
            if (Minecraft.getInstance().screen != null) {
                Minecraft.getInstance().screen.tick();
            }
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
    }

    /** Reads every mod config again from its file, as the game does when a config file is edited. */
    public void reloadConfigs() {
        for (ModContainer container : mods.values()) {
            for (ModConfig config : container.getConfigs()) {
                config.getSpec().load(gameDir.resolve("config").resolve(config.getFileName()));
            }
        }
    }

    /** Runs a typed line as the player: a server command if the server knows it, else a client command. Returns the chat lines it produced. */
    public List<String> command(String line) {
        List<Component> chat = Minecraft.getInstance().gui.getChat().getMessages();
        int before = chat.size();
        String command = line.startsWith("/") ? line.substring(1) : line;
        CommandSourceStack source = player.createCommandSourceStack();
        if (!server.getCommands().getDispatcher().knows(command, source) && clientCommands.knows(command, clientSource())) {
            Commands.performCommand(clientCommands, clientSource(), command);
        } else {
            server.getCommands().performPrefixedCommand(source, command);
        }
        return chat.subList(before, chat.size()).stream().map(Component::getString).toList();
    }

    /** Runs a line from the server console. Returns the lines it printed. */
    public List<String> consoleCommand(String line) {
        List<Component> log = server.getConsoleLog();
        int before = log.size();
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
        return log.subList(before, log.size()).stream().map(Component::getString).toList();
    }

    private CommandSourceStack clientSource() {
        LocalPlayer local = Minecraft.getInstance().player;
        return new CommandSourceStack(local, local.position(), new Vec2(local.getXRot(), local.getYRot()), null, 0,
                local.getGameProfile().getName(), local.getName(), null, local);
    }

    private void load(String part, Path gameDir) {
        this.gameDir = gameDir;
        // the game's own content first, as its bootstrap does
        Fluids.EMPTY.getClass();
        Blocks.AIR.getClass();
        Items.AIR.getClass();
        NeoForgeRegistries.ATTACHMENT_TYPES.getClass();

        Map<Path, Config> roots = findModRoots(part);
        List<String> modClasses = new ArrayList<>();
        List<String> subscriberClasses = new ArrayList<>();
        for (Map.Entry<Path, Config> root : roots.entrySet()) {
            List<Config> modList = root.getValue().get("mods");
            for (Config mod : modList) {
                String modId = mod.get("modId");
                IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
                ModContainer container = new ModContainer(modId, bus);
                mods.put(modId, container);
                ModList.get().add(container);
            }
            List<Config> mixins = root.getValue().getOrElse("mixins", List.of());
            for (Config mixin : mixins) {
                mixinConfigs.add(mixin.get("config"));
            }
            ModFileScanData scanData = new ModFileScanData();
            ModList.get().getAllScanData().add(scanData);
            scanClasses(root.getKey(), modClasses, subscriberClasses, scanData);
        }
        addStandInMods(roots.values(), modClasses);
        report.add("mods: " + String.join(", ", mods.keySet()));
        if (!mixinConfigs.isEmpty()) {
            report.add("mixin configs: " + String.join(", ", mixinConfigs));
        }

        String firstMod = mods.keySet().iterator().next();
        for (String name : modClasses) {
            Class<?> clazz = load(name);
            Mod mod = clazz.getAnnotation(Mod.class);
            if (!List.of(mod.dist()).contains(FMLEnvironment.dist)) {
                continue;
            }
            ModContainer container = mods.get(mod.value());
            if (container == null) {
                throw new IllegalStateException("@Mod(\"" + mod.value() + "\") on " + name + " is not in " + MODS_TOML);
            }
            ModLoadingContext.get().setActiveContainer(container);
            construct(clazz, container);
            ModLoadingContext.get().setActiveContainer(null);
        }
        for (String name : subscriberClasses) {
            Class<?> clazz = load(name);
            EventBusSubscriber sub = clazz.getAnnotation(EventBusSubscriber.class);
            if (!List.of(sub.value()).contains(FMLEnvironment.dist)) {
                continue;
            }
            ModContainer container = mods.get(sub.modid().isEmpty() ? firstMod : sub.modid());
            registerSubscriber(clazz, container.getEventBus());
        }

        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            int before = registry.keySet().size();
            postModBus(new RegisterEvent(registry.key(), registry));
            List<String> added = registry.keySet().stream().skip(before).map(ResourceLocation::toString).toList();
            if (!added.isEmpty()) {
                report.add(registry.key().location().getPath() + ": " + String.join(", ", added));
            }
        }
        for (ModContainer container : mods.values()) {
            for (ModConfig config : container.getConfigs()) {
                config.getSpec().load(gameDir.resolve("config").resolve(config.getFileName()));
                report.add("config: config/" + config.getFileName());
            }
        }
        List<String> namespaces = new ArrayList<>(mods.keySet());
        namespaces.add(0, "minecraft");
        Language.load(namespaces);
        postSetup(new FMLCommonSetupEvent());
        postModBus(new RegisterCapabilitiesEvent());
        postModBus(new RegisterPayloadHandlersEvent());
        if (!PayloadRegistrar.PAYLOADS.isEmpty()) {
            report.add("payloads: " + PayloadRegistrar.PAYLOADS.entrySet().stream().map(e -> e.getKey()
                    + (e.getValue().serverHandler() != null ? " (to server)" : "") + (e.getValue().clientHandler() != null ? " (to client)" : ""))
                    .collect(java.util.stream.Collectors.joining(", ")));
        }
        postModBus(new RegisterMenuScreensEvent());
        postModBus(new EntityRenderersEvent.RegisterRenderers());
        postModBus(new RegisterKeyMappingsEvent(Minecraft.getInstance().options));
        postModBus(new RegisterColorHandlersEvent.Item(Minecraft.getInstance().getItemColors()));
        postModBus(new ModelEvent.RegisterGeometryLoaders());
        Set<ModelResourceLocation> models = new LinkedHashSet<>();
        postModBus(new ModelEvent.RegisterAdditional(models));
        if (!models.isEmpty()) {
            report.add("additional models: " + models.stream().map(ModelResourceLocation::toString).collect(java.util.stream.Collectors.joining(", ")));
        }
        // the textures the mods' models name, as the game stitches them: one that is not there shows as the missing texture
        Set<String> missingTextures = new java.util.TreeSet<>();
        for (var model : ResourceManager.ASSETS.listResources("models", id -> mods.containsKey(id.getNamespace())).values()) {
            try (Reader in = model.openAsReader()) {
                JsonObject textures = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("textures");
                for (JsonElement texture : textures == null ? List.<JsonElement>of() : textures.asMap().values()) {
                    ResourceLocation id = texture.getAsString().startsWith("#") ? null : ResourceLocation.parse(texture.getAsString());
                    if (id != null && ResourceManager.ASSETS.getResource(id.withPath("textures/" + id.getPath() + ".png")).isEmpty()) {
                        missingTextures.add(id.toString());
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        if (!missingTextures.isEmpty()) {
            report.add("missing textures: " + String.join(", ", missingTextures));
        }
        postSetup(new FMLClientSetupEvent());
        loadMixinTargets();

        startGame();
        List<String> commands = new ArrayList<>();
        server.getCommands().getDispatcher().getRoot().getChildren().forEach(c -> commands.add("/" + c.getName()));
        clientCommands.getRoot().getChildren().forEach(c -> commands.add("/" + c.getName() + " (client)"));
        if (!commands.isEmpty()) {
            report.add("commands: " + String.join(", ", commands));
        }
    }

    /** The stand-ins of the other mods (standin-mods.properties), as their jars would be loaded: each that a mods.toml names as a
     *  required dependency, and each that a mods.toml names as a mod (an optional one installed, as by a test fixture). */
    @SuppressWarnings("unchecked")
    private void addStandInMods(Iterable<Config> tomls, List<String> modClasses) {
        java.util.Properties standIns = new java.util.Properties();
        try (InputStream in = StandInLoader.class.getClassLoader().getResourceAsStream("standin-mods.properties")) {
            standIns.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (Config toml : tomls) {
            Config dependencies = toml.getOrElse("dependencies", Config.inMemory());
            for (Object list : dependencies.valueMap().values()) {
                for (Config dependency : (List<Config>) list) {
                    String modId = dependency.get("modId");
                    if (standIns.containsKey(modId) && !mods.containsKey(modId) && "required".equals(dependency.get("type"))) {
                        ModContainer container = new ModContainer(modId, BusBuilder.builder().markerType(IModBusEvent.class).build());
                        mods.put(modId, container);
                        ModList.get().add(container);
                        modClasses.add(standIns.getProperty(modId));
                    }
                }
            }
        }
        for (String modId : mods.keySet()) {
            if (standIns.containsKey(modId) && !modClasses.contains(standIns.getProperty(modId))) {
                modClasses.add(standIns.getProperty(modId));
            }
        }
    }

    /** Loads each mixin target as the game would on first use, so its mixins apply; an optional config's absent target is skipped. */
    private void loadMixinTargets() {
        for (org.spongepowered.asm.mixin.transformer.Config config : MixinAgent.CONFIGS) {
            for (String target : config.getConfig().getTargets()) {
                String name = target.replace('/', '.');
                try {
                    // NeoForge's mixin system applies a mixin when its target class is first
                    // loaded and does not load targets by itself. This loads each target at
                    // startup without initializing it, so MixinAgent.TRANSFORMED can be checked
                    // before the game starts.
                    Class.forName(name, false, StandInLoader.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    if (config.getConfig().isRequired()) {
                        throw new IllegalStateException("Mixin target " + name + " of " + config.getName() + " is missing", e);
                    }
                    report.add("mixin target absent (optional): " + name);
                }
            }
        }
        List<String> applied = new ArrayList<>();
        for (String configName : mixinConfigs) {
            for (Map.Entry<String, List<String>> mixin : mixinTargets(configName).entrySet()) {
                for (String target : mixin.getValue()) {
                    if (MixinAgent.TRANSFORMED.contains(target.replace('.', '/'))) {
                        applied.add(mixin.getKey() + " -> " + target.replace('/', '.'));
                    }
                }
            }
        }
        if (!applied.isEmpty()) {
            report.add("mixins applied: " + String.join(", ", applied));
        }
    }

    /** The common and client mixins of a mixin config, each with the classes its @Mixin names. */
    private static Map<String, List<String>> mixinTargets(String configName) {
        Map<String, List<String>> targets = new LinkedHashMap<>();
        ClassLoader loader = StandInLoader.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(configName)) {
            JsonObject config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            String pkg = config.get("package").getAsString();
            for (String list : List.of("mixins", "client")) {
                if (!config.has(list)) {
                    continue;
                }
                for (JsonElement mixin : config.getAsJsonArray(list)) {
                    String name = pkg + "." + mixin.getAsString();
                    List<String> named = new ArrayList<>();
                    try (InputStream bytes = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
                        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
                            @Override
                            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                                if (!descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;")) {
                                    return null;
                                }
                                return new AnnotationVisitor(Opcodes.ASM9) {
                                    @Override
                                    public AnnotationVisitor visitArray(String attribute) {
                                        return new AnnotationVisitor(Opcodes.ASM9) {
                                            @Override
                                            public void visit(String n, Object value) {
                                                named.add(value instanceof org.objectweb.asm.Type t ? t.getClassName() : value.toString());
                                            }
                                        };
                                    }
                                };
                            }
                        }, ClassReader.SKIP_CODE);
                    }
                    targets.put(name.substring(name.lastIndexOf('.') + 1), named);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return targets;
    }

    private void startGame() {
        server = new MinecraftServer(gameDir);
        ServerLifecycleHooks.setCurrentServer(server);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        ClientLevel clientLevel = new ClientLevel(Level.OVERWORLD);
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        Minecraft client = Minecraft.getInstance();
        client.level = clientLevel;
        client.player = new LocalPlayer(clientLevel, profile);
        clientLevel.addFreshEntity(client.player);
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands, new CommandBuildContext() {
        }));
        player = new ServerPlayer(server, server.overworld(), profile);
        client.player.setId(player.getId());
        player.setPos(0.5, 64, 0.5);
        client.player.setPos(0.5, 64, 0.5);
        server.getPlayerList().op(profile);
        server.getPlayerList().placeNewPlayer(player);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        // the client has joined and received the server's recipes
        NeoForge.EVENT_BUS.post(new RecipesUpdatedEvent(server.getRecipeManager()));
    }

    /** A data run: posts GatherDataEvent on each mod bus, then runs the providers the mods added, writing under out. */
    public void runData(Path out) {
        DataGenerator generator = new DataGenerator(out);
        postModBus(new GatherDataEvent(generator, new ExistingFileHelper(), CompletableFuture.completedFuture(HolderLookup.Provider.BUILT_IN)));
        generator.run();
    }

    private void postModBus(Event event) {
        for (ModContainer container : mods.values()) {
            container.getEventBus().post(event);
        }
    }

    private void postSetup(ParallelDispatchEvent event) {
        postModBus(event);
        event.runEnqueuedWork();
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name, false, StandInLoader.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void construct(Class<?> clazz, ModContainer container) {
        try {
            Field instance = kotlinInstance(clazz);
            if (instance != null) {
                instance.get(null);
                return;
            }
            Constructor<?> ctor = clazz.getDeclaredConstructors()[0];
            Object[] args = new Object[ctor.getParameterCount()];
            Class<?>[] types = ctor.getParameterTypes();
            for (int i = 0; i < args.length; i++) {
                if (types[i] == IEventBus.class) {
                    args[i] = container.getEventBus();
                } else if (types[i] == ModContainer.class) {
                    args[i] = container;
                } else if (types[i] == Dist.class) {
                    args[i] = FMLEnvironment.dist;
                } else {
                    throw new IllegalStateException("Mod constructor of " + clazz + " asks for " + types[i]);
                }
            }
            ctor.setAccessible(true);
            ctor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Constructing " + clazz.getName() + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field kotlinInstance(Class<?> clazz) {
        try {
            Field f = clazz.getDeclaredField("INSTANCE");
            return Modifier.isStatic(f.getModifiers()) && f.getType() == clazz ? f : null;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    /** Each @SubscribeEvent method goes to the mod bus when its event is a mod-bus event, else to the game bus. */
    @SuppressWarnings("unchecked")
    private static void registerSubscriber(Class<?> clazz, IEventBus modBus) {
        Object target;
        try {
            Field instance = kotlinInstance(clazz);
            target = instance == null ? null : instance.get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        for (Method m : clazz.getDeclaredMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                continue;
            }
            Class<Event> type = (Class<Event>) m.getParameterTypes()[0];
            Object receiver = Modifier.isStatic(m.getModifiers()) ? null : target;
            IEventBus bus = IModBusEvent.class.isAssignableFrom(type) ? modBus : NeoForge.EVENT_BUS;
            m.setAccessible(true);
            bus.addListener(sub.priority(), sub.receiveCanceled(), type, event -> {
                try {
                    m.invoke(receiver, event);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    /** The folders or jars on the classpath that hold a mods.toml, with the parsed file; the part must be among them. */
    private static Map<Path, Config> findModRoots(String part) {
        Map<Path, Config> roots = new LinkedHashMap<>();
        try {
            Enumeration<URL> urls = StandInLoader.class.getClassLoader().getResources(MODS_TOML);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                Config toml;
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    toml = new TomlParser().parse(reader);
                }
                roots.put(rootOf(url), toml);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        boolean found = roots.entrySet().stream().anyMatch(e -> e.getKey().toUri().toString().contains("/" + part + "/")
                || e.getValue().<List<Config>>get("mods").stream().anyMatch(m -> part.equals(m.get("modId"))));
        if (!found) {
            throw new IllegalStateException("Part " + part + " has no " + MODS_TOML + " on the classpath");
        }
        return roots;
    }

    private static Path rootOf(URL url) throws IOException {
        String s = url.toString();
        String base = s.substring(0, s.length() - MODS_TOML.length());
        if (s.startsWith("jar:")) {
            URI jar = URI.create(base.substring(0, base.length() - 2));
            FileSystem fs;
            try {
                fs = FileSystems.getFileSystem(jar);
            } catch (java.nio.file.FileSystemNotFoundException e) {
                fs = FileSystems.newFileSystem(jar, Map.of());
            }
            return fs.getPath("/");
        }
        return Path.of(URI.create(base));
    }

    /** Finds the @Mod and @EventBusSubscriber classes under root, and records every class annotation in the scan data. */
    private static void scanClasses(Path root, List<String> modClasses, List<String> subscriberClasses, ModFileScanData scanData) {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                try (InputStream in = Files.newInputStream(file)) {
                    new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                        private String name;

                        @Override
                        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                            this.name = name.replace('/', '.');
                        }

                        @Override
                        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                            if (descriptor.equals("Lnet/neoforged/fml/common/Mod;")) {
                                modClasses.add(name);
                            } else if (descriptor.equals("Lnet/neoforged/fml/common/EventBusSubscriber;")) {
                                subscriberClasses.add(name);
                            }
                            Map<String, Object> values = new LinkedHashMap<>();
                            scanData.getAnnotations().add(new ModFileScanData.AnnotationData(org.objectweb.asm.Type.getType(descriptor),
                                    java.lang.annotation.ElementType.TYPE, org.objectweb.asm.Type.getObjectType(name.replace('.', '/')), name, values));
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String attribute, Object value) {
                                    values.put(attribute, value);
                                }
                            };
                        }
                    }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts a part (folder name or mod id), prints what it registered, then runs typed "/" lines as the player;
     *  with --data, runs the part's data providers into the folder given instead. */
    public static void main(String[] args) throws IOException {
        boolean data = args.length == 3 && args[1].equals("--data");
        if (args.length != 1 && !data) {
            System.err.println("usage: StandInLoader <part folder or mod id> [--data <output folder>]");
            System.exit(2);
        }
        Path gameDir = Path.of("run");
        Files.createDirectories(gameDir);
        StandInLoader game = start(args[0], gameDir);
        game.report.forEach(System.out::println);
        if (data) {
            game.runData(Path.of(args[2]));
            System.out.println("data written to " + args[2]);
            System.exit(0);
        }
        System.out.println("Type /commands as the player (the server ticks once per line); end with Ctrl-D.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.startsWith("/")) {
                game.tick(1);
                game.command(line).forEach(System.out::println);
            }
        }
    }
}
