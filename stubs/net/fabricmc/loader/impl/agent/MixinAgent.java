// Stand-in for Fabric Loader's mixin bootstrap: a java agent that applies the mods' mixins.
package net.fabricmc.loader.impl.agent;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinAgent {
    public static final List<Throwable> ERRORS = Collections.synchronizedList(new ArrayList<>());
    private static final String[] SKIP = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
        "org/objectweb/", "com/google/", "org/slf4j/", "org/junit/", "org/opentest4j/", "org/apiguardian/",
        "org/apache/maven/", "net/fabricmc/loader/impl/agent/"};
    private static final Pattern MIXINS = Pattern.compile("\"mixins\"\\s*:\\s*\\[([^\\]]*)\\]");
    private static final Pattern STRING = Pattern.compile("\"([^\"]+)\"");

    private MixinAgent() {}

    public static void premain(String args, Instrumentation inst) {
        try {
            MixinBootstrap.init();
            for (String config : configs()) {
                Mixins.addConfiguration(config);
            }
            // The side is always client here, whereas Fabric Loader sets the side it was launched
            // on.
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            AgentMixinService service = (AgentMixinService) MixinService.getService();
            service.gotoDefaultPhase();
            IMixinTransformer transformer = service.createTransformer();
            inst.addTransformer(new ClassFileTransformer() {
                @Override
                public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                    if (loader == null || name == null || redefined != null || skipped(name)) {
                        return null;
                    }
                    try {
                        synchronized (MixinAgent.class) {
                            byte[] out = transformer.transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), bytes);
                            return out == bytes ? null : out;
                        }
                    } catch (Throwable t) {
                        ERRORS.add(t);
                        System.err.println("[mixin agent] failed to transform " + name);
                        t.printStackTrace();
                        return null;
                    }
                }
            });
        } catch (Throwable t) {
            ERRORS.add(t);
            System.err.println("[mixin agent] failed to start Mixin");
            t.printStackTrace();
        }
    }

    private static boolean skipped(String name) {
        for (String prefix : SKIP) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Config names here are all quoted strings in the first "mixins" array of each
     * fabric.mod.json, whereas Fabric Loader parses the JSON, reads object entries with a config
     * and an environment, and drops configs meant for the other side.
     */
    static List<String> configs() throws Exception {
        List<String> out = new ArrayList<>();
        Enumeration<URL> files = ClassLoader.getSystemClassLoader().getResources("fabric.mod.json");
        while (files.hasMoreElements()) {
            String json;
            try (InputStream in = files.nextElement().openStream()) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Matcher list = MIXINS.matcher(json);
            if (list.find()) {
                Matcher s = STRING.matcher(list.group(1));
                while (s.find()) {
                    out.add(s.group(1));
                }
            }
        }
        return out;
    }
}
