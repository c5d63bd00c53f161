// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package standin;

import com.Harbinger.Spore.Core.SConfig;
import com.Harbinger.Spore.sEvents.HandlerEvents;
import com.Harbinger.Spore.sEvents.Infection;
import com.simibubi.create.AllContent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.javafmlmod.FMLModContainer;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

/**
 * FML's part of starting the game: finds the @Mod and @Mod.EventBusSubscriber classes on the class
 * path (read with ASM, outside the JDK and the stand-in, without loading other classes), constructs
 * each mod with its mod event bus, registers the subscribers on their bus (both sides: this JVM is
 * client and server), loads the configs (gameDir/config), fires the registrations (the mods' and
 * the host mods' DeferredRegisters) and posts the setup events, in Forge's order.
 */
public final class ModLoader {
    private static final String MOD = Type.getDescriptor(net.minecraftforge.fml.common.Mod.class);
    private static final String SUBSCRIBER =
            Type.getDescriptor(net.minecraftforge.fml.common.Mod.EventBusSubscriber.class);
    private static final String MOD_PACKAGE = "net/minecraftforge/fml/common/Mod";

    /** The class names of each class-path root holding a mod. */
    private static final Map<Path, List<String>> MOD_ROOTS = new LinkedHashMap<>();
    private static final List<FMLModContainer> MODS = new ArrayList<>();
    private static List<Class<?>> modClasses;
    private static boolean loaded;

    private ModLoader() {
    }

    /**
     * Loads the mods once per JVM, as a game does: a later call (another host in the same JVM) keeps
     * the mods, registries and configs of the first one. The mods' mixins apply first.
     */
    public static synchronized void load(Path gameDir) {
        if (loaded) {
            return;
        }
        loaded = true;
        MixinAgent.applyAtStart();
        FMLPaths.loadAbsolutePaths(gameDir);
        ServerLifecycleHooks.init();
        Network.init();
        ClassLoader loader = loader();

        List<Found> mods = new ArrayList<>();
        List<Found> subscribers = new ArrayList<>();
        scan(mods, subscribers);
        if (mods.isEmpty()) {
            System.out.println("no mod class found");
        }

        Map<Path, FMLModContainer> containerByRoot = new LinkedHashMap<>();
        for (Found mod : mods) {
            FMLModContainer container = new FMLModContainer((String) mod.values().get("value"));
            ModList.get().add(container);
            MODS.add(container);
            containerByRoot.putIfAbsent(mod.root(), container);
        }
        for (int i = 0; i < mods.size(); i++) {
            construct(MODS.get(i), mods.get(i).className(), loader);
        }
        for (Found subscriber : subscribers) {
            // Each subscriber is put on its bus whatever Dist its value attribute names, so
            // client-only subscribers also register here; Forge registers a subscriber only when
            // the running side is among its listed Dists.
            registerSubscriber(subscriber, containerByRoot, loader);
        }

        // The Spore mod's part: its server config and its Forge-bus handlers.
        SConfig.register();
        MinecraftForge.EVENT_BUS.register(HandlerEvents.class);
        MinecraftForge.EVENT_BUS.register(Infection.class);

        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
        // Server configs are read once here at load, from the world folder's serverconfig; Forge
        // loads SERVER configs for each world when a server starts and unloads them when it stops.
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, FMLPaths.GAMEDIR.get().resolve("world/serverconfig"));

        IEventBus hostBus = new EventBus("host mods");
        AllContent.register(hostBus);
        com.tacz.guns.init.ModItems.ITEMS.register(hostBus);
        fireRegistries(hostBus);

        postToMods(() -> new EntityAttributeCreationEvent(ForgeHooks.attributeTarget()));
        dispatchSetup(FMLCommonSetupEvent::new);
        Minecraft minecraft = Minecraft.m_91087_();
        postToMods(() -> new RegisterKeyMappingsEvent(minecraft.f_91066_));
        dispatchSetup(FMLClientSetupEvent::new);
        postToMods(() -> new RegisterParticleProvidersEvent(minecraft.f_91061_));
        postToMods(EntityRenderersEvent.RegisterRenderers::new);
    }

    /**
     * Every class of the mod(s) but its mixins, loaded without initialising; classes that cannot link
     * are left out.
     */
    public static synchronized List<Class<?>> modClasses() {
        if (modClasses == null) {
            ClassLoader loader = loader();
            List<Class<?>> classes = new ArrayList<>();
            for (List<String> names : MOD_ROOTS.values()) {
                for (String name : names) {
                    if (MixinAgent.inMixinPackage(name)) {
                        continue;
                    }
                    try {
                        classes.add(Class.forName(name, false, loader));
                    } catch (ClassNotFoundException | LinkageError unavailable) {
                        // Not loadable here; skipped.
                    }
                }
            }
            classes.sort(Comparator.comparing(Class::getName));
            modClasses = List.copyOf(classes);
        }
        return modClasses;
    }

    private static ClassLoader loader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : ModLoader.class.getClassLoader();
    }

    private static void construct(FMLModContainer container, String className, ClassLoader loader) {
        ModLoadingContext.get().runAs(container, () -> {
            try {
                Class<?> modClass = Class.forName(className, true, loader);
                container.setMod(newInstance(modClass));
            } catch (ReflectiveOperationException e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                // The first mod that fails to construct stops the whole load with this exception;
                // FML instead collects the mods' loading errors and reports them together.
                throw new IllegalStateException("Failed to construct mod " + container.getModId(), cause);
            }
        });
    }

    /** Forge's constructor forms: (FMLJavaModLoadingContext), (IEventBus) or no arguments. */
    private static Object newInstance(Class<?> modClass) throws ReflectiveOperationException {
        for (Constructor<?> constructor : modClass.getDeclaredConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            if (parameters.length == 1 && parameters[0] == FMLJavaModLoadingContext.class) {
                constructor.setAccessible(true);
                return constructor.newInstance(FMLJavaModLoadingContext.get());
            }
            if (parameters.length == 1 && parameters[0] == IEventBus.class) {
                constructor.setAccessible(true);
                return constructor.newInstance(FMLJavaModLoadingContext.get().getModEventBus());
            }
        }
        Constructor<?> constructor = modClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static void registerSubscriber(Found subscriber, Map<Path, FMLModContainer> containerByRoot,
            ClassLoader loader) {
        String modId = (String) subscriber.values().getOrDefault("modid", "");
        FMLModContainer container = modId.isEmpty() ? containerByRoot.get(subscriber.root())
                : MODS.stream().filter(mod -> mod.getModId().equals(modId)).findFirst().orElse(null);
        if (container == null) {
            return;
        }
        Object bus = subscriber.values().get("bus");
        boolean modBus = bus instanceof String[] value && value[1].equals("MOD");
        ModLoadingContext.get().runAs(container, () -> {
            Class<?> type;
            try {
                type = Class.forName(subscriber.className(), true, loader);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Failed to load event subscriber " + subscriber.className(), e);
            }
            (modBus ? container.getEventBus() : MinecraftForge.EVENT_BUS).register(type);
        });
    }

    /** One RegisterEvent per registry (blocks, then items, then the rest), on every mod bus. */
    private static void fireRegistries(IEventBus hostBus) {
        List<Map.Entry<ResourceKey<Registry<?>>, Registry<?>>> ordered =
                new ArrayList<>(BuiltInRegistries.REGISTRY.entrySet());
        List<ResourceKey<?>> first = List.of(Registries.f_256747_, Registries.f_256913_);
        ordered.sort(Comparator.comparingInt(entry -> {
            int index = first.indexOf(registryKeyOf(entry.getValue()));
            return index < 0 ? first.size() : index;
        }));
        for (Map.Entry<ResourceKey<Registry<?>>, Registry<?>> entry : ordered) {
            Registry<?> registry = entry.getValue();
            ResourceKey<? extends Registry<?>> key = registryKeyOf(registry);
            hostBus.post(new RegisterEvent(key, registry));
            postToMods(() -> new RegisterEvent(key, registry));
        }
    }

    private static ResourceKey<? extends Registry<?>> registryKeyOf(Registry<?> registry) {
        return registry.key();
    }

    private static void postToMods(java.util.function.Supplier<? extends Event> event) {
        for (FMLModContainer container : MODS) {
            container.acceptEvent(event.get());
        }
    }

    /** Posts the setup event to each mod, then runs the work the listeners enqueued. */
    private static void dispatchSetup(java.util.function.Supplier<? extends ParallelDispatchEvent> factory) {
        // Each mod's setup listeners run here one mod after another on the calling thread, whereas
        // FML dispatches these events to the mods in parallel on worker threads before it runs the
        // enqueued work on the main thread.
        List<ParallelDispatchEvent> events = new ArrayList<>();
        for (FMLModContainer container : MODS) {
            ParallelDispatchEvent event = factory.get();
            container.acceptEvent(event);
            events.add(event);
        }
        for (int i = 0; i < events.size(); i++) {
            ParallelDispatchEvent event = events.get(i);
            ModLoadingContext.get().runAs(MODS.get(i), event::runEnqueuedWork);
        }
    }

    // ---- class path scan ----

    private record Found(Path root, String className, Map<String, Object> values) {
    }

    private static void scan(List<Found> mods, List<Found> subscribers) {
        Path stubs = codeSource(ModLoader.class);
        for (Path root : classPathRoots()) {
            if (root.equals(stubs)) {
                continue;
            }
            List<String> names = new ArrayList<>();
            boolean[] hasMod = {false};
            forEachClass(root, bytes -> {
                if (!new String(bytes, StandardCharsets.ISO_8859_1).contains(MOD_PACKAGE)) {
                    return;
                }
                ClassNode node = new ClassNode();
                new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                String className = Type.getObjectType(node.name).getClassName();
                if (node.visibleAnnotations != null) {
                    for (AnnotationNode annotation : node.visibleAnnotations) {
                        if (annotation.desc.equals(MOD)) {
                            mods.add(new Found(root, className, values(annotation)));
                            hasMod[0] = true;
                        } else if (annotation.desc.equals(SUBSCRIBER)) {
                            subscribers.add(new Found(root, className, values(annotation)));
                        }
                    }
                }
            }, names);
            if (hasMod[0]) {
                MOD_ROOTS.put(root, names);
            }
        }
    }

    private static Map<String, Object> values(AnnotationNode annotation) {
        Map<String, Object> values = new LinkedHashMap<>();
        if (annotation.values != null) {
            for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
                values.put((String) annotation.values.get(i), annotation.values.get(i + 1));
            }
        }
        return values;
    }

    /** Hands each class file of the root to the visitor and collects every class name. */
    private static void forEachClass(Path root, Consumer<byte[]> visit, List<String> names) {
        try {
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : (Iterable<Path>) files.filter(ModLoader::isClassFile)::iterator) {
                        visit.accept(Files.readAllBytes(file));
                        names.add(className(root.relativize(file).toString().replace(File.separatorChar, '/')));
                    }
                }
            } else if (Files.isRegularFile(root)) {
                try (JarFile jar = new JarFile(root.toFile())) {
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        if (isClassEntry(entry.getName())) {
                            try (InputStream in = jar.getInputStream(entry)) {
                                visit.accept(in.readAllBytes());
                            }
                            names.add(className(entry.getName()));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read class path entry " + root, e);
        }
    }

    private static boolean isClassFile(Path file) {
        return Files.isRegularFile(file) && isClassEntry(file.getFileName().toString());
    }

    private static boolean isClassEntry(String name) {
        return name.endsWith(".class") && !name.endsWith("module-info.class") && !name.startsWith("META-INF/");
    }

    private static String className(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }

    /** The java.class.path entries, the URLs of the class loaders, and the Class-Path of their jars. */
    private static Set<Path> classPathRoots() {
        Set<Path> roots = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                addRoot(roots, Path.of(entry));
            }
        }
        for (ClassLoader loader = loader(); loader != null; loader = loader.getParent()) {
            if (loader instanceof URLClassLoader urls) {
                for (URL url : urls.getURLs()) {
                    Path path = toPath(url);
                    if (path != null) {
                        addRoot(roots, path);
                    }
                }
            }
        }
        return roots;
    }

    private static void addRoot(Set<Path> roots, Path path) {
        Path root = path.toAbsolutePath().normalize();
        if (!Files.exists(root) || !roots.add(root) || !Files.isRegularFile(root)) {
            return;
        }
        try (JarFile jar = new JarFile(root.toFile())) {
            Manifest manifest = jar.getManifest();
            String classPath = manifest == null ? null : manifest.getMainAttributes().getValue("Class-Path");
            if (classPath == null) {
                return;
            }
            for (String entry : classPath.trim().split("\\s+")) {
                Path resolved = toPath(new URL(root.toUri().toURL(), entry));
                if (resolved != null) {
                    addRoot(roots, resolved);
                }
            }
        } catch (IOException e) {
            // Not a jar: nothing more to follow.
        }
    }

    private static Path toPath(URL url) {
        try {
            return "file".equals(url.getProtocol()) ? Path.of(url.toURI()) : null;
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
    }

    private static Path codeSource(Class<?> type) {
        try {
            return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toAbsolutePath().normalize();
        } catch (URISyntaxException | NullPointerException e) {
            return null;
        }
    }
}
