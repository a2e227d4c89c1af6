// Stand-in for Fabric Loader's entrypoint handling: reads fabric.mod.json from the classpath and
// runs the entrypoints it lists.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

public final class Loader {
    private Loader() {
    }

    /** Runs the "main" entrypoints, then the "client" ones, and returns the class names run. */
    public static List<String> runEntrypoints() {
        List<String> run = new ArrayList<>();
        for (String name : entrypoints("main")) {
            ((ModInitializer) instantiate(name)).onInitialize();
            run.add("main " + name);
        }
        for (String name : entrypoints("client")) {
            ((ClientModInitializer) instantiate(name)).onInitializeClient();
            run.add("client " + name);
        }
        return run;
    }

    private static List<String> entrypoints(String key) {
        List<String> names = new ArrayList<>();
        JsonObject entrypoints = modJson().getAsJsonObject("entrypoints");
        if (entrypoints != null && entrypoints.has(key)) {
            for (JsonElement entry : entrypoints.getAsJsonArray(key)) {
                // An object entry's adapter is ignored, and each value must name a class with a
                // no-argument constructor, unlike Fabric Loader, which also accepts a
                // Class::member reference.
                names.add(entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString());
            }
        }
        return names;
    }

    private static JsonObject modJson() {
        // Only the first fabric.mod.json on the system classpath is read, whereas Fabric Loader
        // gathers the entrypoints of every loaded mod.
        try (InputStream in = ClassLoader.getSystemResourceAsStream("fabric.mod.json")) {
            if (in == null) {
                throw new IllegalStateException("No fabric.mod.json on the classpath");
            }
            return new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read fabric.mod.json", exception);
        }
    }

    private static Object instantiate(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not create entrypoint " + className, exception);
        }
    }
}
