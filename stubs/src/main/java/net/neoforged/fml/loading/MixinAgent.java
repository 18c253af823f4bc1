// Stand-in for the loader's class transformation: a java agent that starts the real Mixin library with the mixin
// configs named in every mods.toml on the classpath and applies them as each class is defined, defining beside a
// changed class the classes Mixin made for it (a mixin's own inner classes, renamed).
package net.neoforged.fml.loading;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.objectweb.asm.ClassReader;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MixinAgent {
    private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
            "com/llamalad7/", "org/objectweb/", "org/junit/", "org/apache/", "com/google/", "kotlin/"};
    private static final ThreadLocal<Boolean> TRANSFORMING = ThreadLocal.withInitial(() -> false);
    /** The mixin configs named by the parts, as Mixin took them. */
    static final List<org.spongepowered.asm.mixin.transformer.Config> CONFIGS = new ArrayList<>();
    /** Internal names of the classes that a mixin changed. */
    static final List<String> TRANSFORMED = new ArrayList<>();

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) throws IOException, ReflectiveOperationException {
        System.setProperty("mixin.service", StandInMixinService.class.getName());
        MixinBootstrap.init();
        // The side is always client here, where NeoForge's loader sets it from the physical side
        // it runs on.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (String config : mixinConfigs()) {
            Mixins.addConfiguration(config);
        }
        CONFIGS.addAll(Mixins.getConfigs());
        StandInMixinService.phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = StandInMixinService.transformerFactory.createTransformer();
        MixinExtrasBootstrap.init();
        instrumentation.redefineModule(ClassLoader.class.getModule(), Set.of(), Map.of(),
                Map.of("java.lang", Set.of(MixinAgent.class.getModule())), Set.of(), Map.of());
        Method define = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class,
                ProtectionDomain.class);
        define.setAccessible(true);
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (name == null || redefined != null || TRANSFORMING.get() || skipped(name)) {
                    return null;
                }
                TRANSFORMING.set(true);
                try {
                    byte[] out = transformer.transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), bytes);
                    if (out == null || out == bytes) {
                        return null;
                    }
                    synchronized (TRANSFORMED) {
                        TRANSFORMED.add(name);
                    }
                    ClassReader reader = new ClassReader(out);
                    char[] buffer = new char[reader.getMaxStringLength()];
                    for (int item = 1; item < reader.getItemCount(); item++) {
                        int offset = reader.getItem(item);
                        String used = offset > 0 && reader.readByte(offset - 1) == 7 ? reader.readUTF8(offset, buffer) : null;
                        if (used != null && used.startsWith(name + "$") && loader.getResource(used + ".class") == null) {
                            byte[] made = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), used.replace('/', '.'));
                            try {
                                if (made != null) define.invoke(loader, used.replace('/', '.'), made, 0, made.length, domain);
                            } catch (ReflectiveOperationException e) {
                                throw new IllegalStateException(e);
                            }
                        }
                    }
                    return out;
                } catch (Throwable t) {
                    System.err.println("Mixin transformation of " + name + " failed: " + t);
                    t.printStackTrace();
                    throw t;
                } finally {
                    TRANSFORMING.set(false);
                }
            }
        });
    }

    private static boolean skipped(String name) {
        for (String prefix : SKIPPED) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** The mixin configs named by the [[mixins]] entries of every mods.toml on the classpath. */
    static List<String> mixinConfigs() throws IOException {
        List<String> configs = new ArrayList<>();
        Enumeration<URL> urls = ClassLoader.getSystemClassLoader().getResources(StandInLoader.MODS_TOML);
        while (urls.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                Config toml = new TomlParser().parse(reader);
                for (Config mixin : toml.<List<Config>>getOrElse("mixins", List.of())) {
                    configs.add(mixin.get("config"));
                }
            }
        }
        return configs;
    }
}
