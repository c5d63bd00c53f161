// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Manifest;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinConfig;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Forge's applying of mixins, as a Java agent (Premain-Class of the stubs jar): before the game's
 * main class runs it starts the Mixin library with {@link MixinHost}, adds the mixin configs that the
 * mods name in the MixinConfigs attribute of their manifest (a jar's or a class folder's
 * META-INF/MANIFEST.MF), and transforms each class of the game, the mods and the other mods as it
 * loads. {@link #applyAtStart()} loads every target at the start, so that a mixin that does not
 * apply fails the start, as it does in Forge.
 */
public final class MixinAgent {
    private static final List<String> SKIPPED = List.of(
            "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "org.objectweb.asm.", "standin.");
    private static final List<Throwable> FAILURES = Collections.synchronizedList(new ArrayList<>());
    private static final ThreadLocal<Boolean> TRANSFORMING = new ThreadLocal<>();
    private static final List<IMixinConfig> CONFIGS = new ArrayList<>();
    private static IMixinTransformer transformer;

    private MixinAgent() {
    }

    public static void premain(String arguments, Instrumentation instrumentation) {
        // The stand-in, the mods and their mixins are compiled for release 21.
        System.setProperty("mixin.env.compatLevel", "JAVA_21");
        MixinBootstrap.init();
        for (String config : configNames()) {
            Mixins.addConfiguration(config);
        }
        // The game's classes are about to load: Mixin's environment goes on to its default phase.
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot start Mixin's default phase", e);
        }
        for (Config config : Mixins.getConfigs()) {
            CONFIGS.add(config.getConfig());
        }
        transformer = MixinHost.transformerFactory().createTransformer();
        // The configs are selected (plugins loaded, mixins read) with the first class transformed.
        byte[] own = classBytes(MixinAgent.class.getName());
        transformer.transformClassBytes(MixinAgent.class.getName(), MixinAgent.class.getName(), own);
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
                    byte[] bytes) {
                return loader == MixinAgent.class.getClassLoader() && redefined == null && name != null
                        ? MixinAgent.transform(name.replace('/', '.'), bytes) : null;
            }
        });
    }

    /** The same start, for an executable jar that names the agent as its Launcher-Agent-Class. */
    public static void agentmain(String arguments, Instrumentation instrumentation) {
        premain(arguments, instrumentation);
    }

    /** Whether the agent started the Mixin library in this JVM. */
    public static boolean active() {
        return transformer != null;
    }

    private static byte[] transform(String className, byte[] bytes) {
        if (TRANSFORMING.get() != null || SKIPPED.stream().anyMatch(className::startsWith)) {
            return null;
        }
        TRANSFORMING.set(Boolean.TRUE);
        try {
            byte[] transformed = transformer.transformClassBytes(className, className, bytes);
            return transformed == bytes ? null : transformed;
        } catch (Throwable failure) {
            // The JVM would drop the error and load the class as it is; it is kept for the start.
            System.err.println("Mixin failed on " + className + ": " + failure);
            FAILURES.add(failure);
            return null;
        } finally {
            TRANSFORMING.remove();
        }
    }

    /**
     * Loads (without initialising) every target class of the mixin configs, so their mixins apply
     * now, and prints for each the mixins it received.
     *
     * @throws IllegalStateException if the agent did not start, or a mixin failed to apply
     */
    public static void applyAtStart() {
        if (!active()) {
            throw new IllegalStateException("Mixins are not applied: start the JVM with -javaagent:<stubs jar>");
        }
        Set<String> targets = new TreeSet<>();
        for (IMixinConfig config : CONFIGS) {
            targets.addAll(config.getTargets());
        }
        for (String target : targets) {
            try {
                Class.forName(target, false, MixinAgent.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                FAILURES.add(e);
            }
        }
        if (!FAILURES.isEmpty()) {
            IllegalStateException failed = new IllegalStateException("Mixin apply failed", FAILURES.get(0));
            FAILURES.stream().skip(1).forEach(failed::addSuppressed);
            throw failed;
        }
        for (String target : targets) {
            System.out.println("mixins applied to " + target + ": " + String.join(", ", MixinHost.applied(target)));
        }
    }

    /** Whether the class is in the package of a mixin config (a mixin, loaded only by Mixin itself). */
    public static boolean inMixinPackage(String className) {
        for (IMixinConfig config : CONFIGS) {
            if (className.startsWith(config.getMixinPackage())) {
                return true;
            }
        }
        return false;
    }

    /** The MixinConfigs entries of every manifest on the class path. */
    private static Set<String> configNames() {
        Set<String> names = new LinkedHashSet<>();
        try {
            for (URL url : Collections.list(MixinAgent.class.getClassLoader().getResources("META-INF/MANIFEST.MF"))) {
                try (InputStream in = url.openStream()) {
                    String value = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                    if (value != null) {
                        for (String name : value.split(",")) {
                            if (!name.isBlank()) {
                                names.add(name.trim());
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the manifests of the class path", e);
        }
        return names;
    }

    private static byte[] classBytes(String className) {
        try (InputStream in = MixinAgent.class.getClassLoader().getResourceAsStream(className.replace('.', '/') + ".class")) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
