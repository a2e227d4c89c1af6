// Stand-in host part that renders a frame: every block entity in the client world whose type has a
// registered renderer is drawn into a recording provider, and what was drawn is described.
package standin;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5614;
import net.minecraft.class_7923;
import net.minecraft.class_827;

public final class RenderDriver {
    public static final int FULL_LIGHT = 15728880;
    public static final int NO_OVERLAY = 655360;
    /** Renderers made so far, by the factory that made them, kept across frames as the game keeps them. */
    private static final Map<class_5614<?>, class_827<?>> RENDERERS = new HashMap<>();

    private RenderDriver() {
    }

    public static String renderAll() {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || client.field_1719 == null) {
            return "nothing to render (no client world or camera)";
        }
        class_243 cameraPos = client.field_1719.method_19538();
        StringBuilder out = new StringBuilder();
        for (class_2586 blockEntity : client.field_1687.blockEntities()) {
            class_5614<?> factory = BlockEntityRendererRegistry.renderers().get(blockEntity.getType());
            if (factory == null) {
                continue;
            }
            @SuppressWarnings("unchecked")
            class_827<class_2586> renderer = (class_827<class_2586>) RENDERERS.computeIfAbsent(factory,
                    key -> key.create(new class_5614.class_5615(client.textRenderer())));
            if (!renderer.method_33892(blockEntity, cameraPos)) {
                continue;
            }
            class_4597 provider = new class_4597();
            class_4587 matrices = new class_4587();
            // Every block entity gets partial tick 0 and full light, where the game passes the
            // frame's partial tick and the light at the block's position.
            renderer.method_3569(blockEntity, 0.0F, matrices, provider, FULL_LIGHT, NO_OVERLAY);
            out.append(class_7923.field_41181.getId(blockEntity.getType())).append(" at ")
                    .append(blockEntity.method_11016()).append('\n');
            describe(provider, out);
            if (!matrices.isEmpty()) {
                out.append("  matrix stack left pushed\n");
            }
        }
        return out.isEmpty() ? "nothing to render" : out.toString().stripTrailing();
    }

    private static void describe(class_4597 provider, StringBuilder out) {
        if (provider.buffers().values().stream().allMatch(buffer -> buffer.vertices() == 0) && provider.texts().isEmpty()) {
            out.append("  nothing drawn\n");
            return;
        }
        for (Map.Entry<class_1921, class_4588> entry : provider.buffers().entrySet()) {
            out.append("  ").append(entry.getKey()).append(": ").append(entry.getValue().vertices())
                    .append(" vertices, colours ").append(String.join(" ", entry.getValue().colours()))
                    .append(String.format(java.util.Locale.ROOT, ", reach %.1f", entry.getValue().reach())).append('\n');
        }
        // Characters drawn one after another, each starting where the last ended, are one run.
        List<class_4597.DrawnText> texts = provider.texts();
        for (int start = 0; start < texts.size(); ) {
            StringBuilder run = new StringBuilder();
            Set<String> colours = new LinkedHashSet<>();
            int end = start;
            do {
                run.append(texts.get(end).text());
                colours.add(texts.get(end).colour());
                end++;
            } while (end < texts.size()
                    && Math.abs(texts.get(end).x() - (texts.get(end - 1).x() + texts.get(end - 1).width())) < 0.01F);
            out.append("  text \"").append(run).append("\" ").append(String.join(" ", colours)).append('\n');
            start = end;
        }
    }
}
