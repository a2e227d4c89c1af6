/*
 * Registers a render pipeline with the game and, when the Iris mod is loaded, also passes it with
 * its vanilla counterpart to Iris's copyPipeline. The same pipeline object is returned, so a call
 * can sit inline in a field initializer.
 */
package com.dalvevex.client.renderer;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.pipeline.IrisPipelines;
import net.minecraft.client.renderer.RenderPipelines;

final class DalveVexRenderPipelines {
    private DalveVexRenderPipelines() {
    }

    static RenderPipeline register(RenderPipeline pipeline, RenderPipeline vanilla) {
        RenderPipelines.register(pipeline);
        if (FabricLoader.getInstance().isModLoaded("iris")) {
            IrisPipelines.copyPipeline(vanilla, pipeline);
        }
        return pipeline;
    }
}
