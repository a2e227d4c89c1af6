/*
 * Runs after each call to method_31414 on class_3898. When the given status is
 * class_3194.field_44855, it hands the chunk position and the world held in field_17214 to
 * StageFloodlightLighting.queueChunkAccessibility.
 */
package com.dalvevex.mixin;

import com.dalvevex.floodlight.StageFloodlightLighting;

import net.minecraft.class_1923;
import net.minecraft.class_3194;
import net.minecraft.class_3218;
import net.minecraft.class_3898;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3898.class)
public abstract class DalveVexChunkAccessibilityMixin {
	@Shadow
	@Final
	private class_3218 field_17214;

	@Inject(
		method = "method_31414(Lnet/minecraft/class_1923;Lnet/minecraft/class_3194;)V",
		at = @At("TAIL")
	)
	private void dalvevex$queueAccessibleChunk(class_1923 pos, class_3194 status, CallbackInfo callback) {
		// Any other status falls through and queues nothing.
		if (status == class_3194.field_44855) {
			// The queue receives the result of method_8324, not the position object itself.
			StageFloodlightLighting.queueChunkAccessibility(this.field_17214, pos.method_8324());
		}
	}
}
