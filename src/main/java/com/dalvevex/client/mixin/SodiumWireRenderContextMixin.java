package com.dalvevex.client.mixin;

import com.dalvevex.client.model.SpeakerWireBakedModel;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1087;
import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks Sodium's {@code BlockRenderContext.update()}. After it returns, the receiver's {@code model}
 * field is replaced with the model resolved by {@link SpeakerWireBakedModel#forVanillaRender}
 * for the original model, world, state and position.
 *
 * <p>The swap is skipped entirely when Indium is loaded.
 */
@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "me/jellysquid/mods/sodium/client/render/chunk/compile/pipeline/BlockRenderContext", remap = false)
public abstract class SodiumWireRenderContextMixin {

    /**
     * Looked up once when the class loads, so every update call reuses the same answer.
     */
    @Unique private static final boolean dalvevex$hasIndium = FabricLoader.getInstance().isModLoaded("indium");

    /** Captured from the constructor argument. */
    @Unique private class_1920 dalvevex$world;

    @Shadow private class_1087 model;

    /**
     * RETURN lets the constructor finish before the world is stored; forVanillaRender later
     * receives this field.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void dalvevex$captureWorld(@Coerce class_1920 world, CallbackInfo ci) {
        this.dalvevex$world = world;
    }

    /**
     * Running at RETURN means update has already set its own model, so the assignment below
     * replaces it rather than being overwritten.
     */
    @Inject(method = "update", at = @At("RETURN"))
    private void dalvevex$wireEndpoints(class_2338 pos, class_2338 origin, class_2680 state, class_1087 original, long seed, CallbackInfo ci) {
        // With Indium loaded, the model set by update stays untouched.
        if (dalvevex$hasIndium) {
            return;
        }
        // Resolves from the argument, not the field, so each call starts from the model update was
        // given.
        this.model = SpeakerWireBakedModel.forVanillaRender(original, this.dalvevex$world, state, pos);
    }
}
