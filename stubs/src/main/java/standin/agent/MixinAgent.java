// Stand-in for Fabric Loader's mixin bootstrap: a Java agent that applies the mod's mixin configs.
package standin.agent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinAgent {
    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation inst) throws Exception {
        ClassLoader system = ClassLoader.getSystemClassLoader();
        MixinBootstrap.init();
        addConfigs(system);

        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        StandInMixinService service = (StandInMixinService) MixinService.getService();
        IMixinTransformer transformer = service.transformerFactory().createTransformer();
        // Mixins are applied through a java.lang.instrument transformer, whereas Fabric Loader's
        // Knot class loader applies them itself as it defines each class.
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined,
                                    ProtectionDomain domain, byte[] bytes) {
                if (loader != system || name == null || redefined != null
                        || name.startsWith("org/spongepowered/") || name.startsWith("org/objectweb/asm/")) {
                    return null;
                }
                String dotted = name.replace('/', '.');
                try {
                    byte[] out = transformer.transformClassBytes(dotted, dotted, bytes);
                    return out == bytes ? null : out;
                } catch (Throwable t) {
                    System.err.println("[standin mixin] failed to transform " + dotted);
                    t.printStackTrace();
                    return null;
                }
            }
        });
    }

    /** Adds every config named under "mixins" in fabric.mod.json. */
    private static void addConfigs(ClassLoader system) throws Exception {
        // Only the first fabric.mod.json found by the system class loader is read, whereas Fabric
        // Loader collects mixin configs from every loaded mod.
        try (InputStream in = system.getResourceAsStream("fabric.mod.json")) {
            if (in == null) {
                System.err.println("[standin mixin] no fabric.mod.json on the class path");
                return;
            }
            JsonObject mod = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!mod.has("mixins")) {
                return;
            }
            for (JsonElement entry : mod.getAsJsonArray("mixins")) {
                // The "environment" field of an object entry is ignored, so every config loads on
                // any side, whereas Fabric Loader skips configs meant for the other side.
                String config = entry.isJsonObject()
                        ? entry.getAsJsonObject().get("config").getAsString()
                        : entry.getAsString();
                Mixins.addConfiguration(config);
            }
        }
    }
}
