// Stand-in host: the part of Forge's loader the mod relies on. It finds mods through META-INF/mods.toml,
// constructs each @Mod class, registers @Mod.EventBusSubscriber classes on the MOD or FORGE bus, loads the
// registered configs from config/<fileName>, re-reads a config that changed on disk, and posts the events.
package standin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class Host {
    private final Path gameDir;
    private final Map<Mod.EventBusSubscriber.Bus, List<Method>> buses = new HashMap<>();
    private final Map<String, FMLJavaModLoadingContext> contexts = new LinkedHashMap<>();
    private final Map<ModConfig, String> configTimes = new LinkedHashMap<>();
    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Host(Path gameDir) {
        this.gameDir = gameDir;
        for (Mod.EventBusSubscriber.Bus bus : Mod.EventBusSubscriber.Bus.values()) buses.put(bus, new ArrayList<>());
    }

    public Path configFile(ModConfig config) { return gameDir.resolve("config").resolve(config.getFileName()); }

    public Map<String, FMLJavaModLoadingContext> mods() { return Collections.unmodifiableMap(contexts); }

    /** Loads every mod on the class path, then its configs (Loading), then the client commands. */
    public void load() throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Map<String, String> translations = new HashMap<>();
        for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
            Config toml;
            try (InputStream in = url.openStream()) {
                toml = new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            List<String> classes = classNames(url);
            List<Config> mods = toml.get("mods");
            for (Config mod : mods) {
                String modId = mod.get("modId");
                loadMod(loader, modId, classes);
                URL lang = loader.getResource("assets/" + modId + "/lang/en_us.json");
                if (lang != null) {
                    try (InputStream in = lang.openStream()) {
                        Map<String, String> entries = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), new TypeToken<Map<String, String>>() {}.getType());
                        translations.putAll(entries);
                    }
                }
            }
        }
        // Only en_us.json files are read, whereas the game loads the selected language over en_us.
        I18n.setTranslations(translations);
        for (FMLJavaModLoadingContext context : contexts.values()) {
            for (ModConfig config : context.getConfigs()) {
                loadConfig(config);
                System.out.println("Loaded config " + configFile(config));
                post(Mod.EventBusSubscriber.Bus.MOD, new ModConfigEvent.Loading(config));
            }
        }
        // Posted once at load; Forge posts it whenever the client's command tree is rebuilt, such
        // as on joining a world.
        post(Mod.EventBusSubscriber.Bus.FORGE, new RegisterClientCommandsEvent(dispatcher));
    }

    private void loadMod(ClassLoader loader, String modId, List<String> classNames) throws Exception {
        Class<?> modClass = null;
        for (String name : classNames) {
            Class<?> type = Class.forName(name, false, loader);
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) modClass = type;
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null && (subscriber.modid().isEmpty() || subscriber.modid().equals(modId))
                    && Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) {
                for (Method method : type.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 1) {
                        method.setAccessible(true);
                        buses.get(subscriber.bus()).add(method);
                    }
                }
            }
        }
        if (modClass == null) throw new IllegalStateException("No @Mod class for " + modId);
        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext();
        contexts.put(modId, context);
        // Only a public constructor taking the context is tried; Forge's loader also constructs a
        // mod through a no-argument constructor.
        modClass.getConstructor(FMLJavaModLoadingContext.class).newInstance(context);
        System.out.println("Loaded mod " + modId + " (" + modClass.getName() + ")");
    }

    /** The classes that sit beside a mods.toml, in its directory tree. */
    private static List<String> classNames(URL modsToml) throws IOException, URISyntaxException {
        List<String> names = new ArrayList<>();
        Path root = Paths.get(modsToml.toURI()).getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
            files.filter(p -> p.toString().endsWith(".class")).forEach(p -> names.add(root.relativize(p).toString().replace('\\', '/')));
        }
        names.replaceAll(n -> n.substring(0, n.length() - ".class".length()).replace('/', '.'));
        names.removeIf(n -> n.endsWith("module-info") || n.endsWith("package-info"));
        Collections.sort(names);
        return names;
    }

    private void loadConfig(ModConfig config) {
        Path file = configFile(config);
        ((ForgeConfigSpec) config.getSpec()).load(file);
        configTimes.put(config, lastModified(file));
    }

    /** The file's modification time and size, compared to notice a change. */
    private static String lastModified(Path file) {
        try {
            return Files.getLastModifiedTime(file) + "/" + Files.size(file);
        } catch (IOException e) {
            return "";
        }
    }

    /** Forge's file watcher: a config file changed on disk is read again and Reloading is posted. */
    public void checkConfigs() {
        // Forge watches config files on its own thread; here a change is noticed only when this
        // runs, which StandinClient does before each script line and each frame.
        for (Map.Entry<ModConfig, String> entry : configTimes.entrySet()) {
            Path file = configFile(entry.getKey());
            if (!lastModified(file).equals(entry.getValue())) {
                try {
                    loadConfig(entry.getKey());
                } catch (ParsingException e) {
                    // As Forge: the error is logged, the values stay, and the file is read again once it changes.
                    entry.setValue(lastModified(file));
                    System.out.println("Config " + file + " not reloaded, keeping its values: " + e.getMessage().lines().findFirst().orElse(""));
                    continue;
                }
                System.out.println("Reloaded config " + file);
                post(Mod.EventBusSubscriber.Bus.MOD, new ModConfigEvent.Reloading(entry.getKey()));
            }
        }
    }

    /** Calls every subscriber on the bus whose parameter accepts the event. */
    public void post(Mod.EventBusSubscriber.Bus bus, Object event) {
        // Subscribers run in the order they were found, with none of the priorities or
        // cancellation handling of Forge's event bus.
        for (Method method : buses.get(bus)) {
            if (!method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                method.invoke(null, event);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException runtime) throw runtime;
                if (e.getCause() instanceof Error error) throw error;
                throw new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void post(Object event) { post(Mod.EventBusSubscriber.Bus.FORGE, event); }

}
