/*
 * Intercepts method_19744 of class_4237 at its start. When DalveVexSpeakerSoundInstance has a
 * prepared external stream for the requested location, that instance's own audio-stream future is
 * returned and the original body is skipped. Any other location runs unchanged.
 */
package com.dalvevex.client.mixin;

import com.dalvevex.client.sound.DalveVexSpeakerSoundInstance;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_4234;
import net.minecraft.class_4237;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_4237.class)
public abstract class DalveVexSoundBufferLibraryMixin {
    @Inject(method = "method_19744", at = @At("HEAD"), cancellable = true)
    private void dalvevex$getExternalStream(class_2960 location, boolean looping, CallbackInfoReturnable<CompletableFuture<class_4234>> callbackInfo) {
        DalveVexSpeakerSoundInstance soundInstance = DalveVexSpeakerSoundInstance.getPreparedExternalStream(location);
        // A null lookup means the location is not a prepared speaker stream, so the callback is
        // left untouched and the original method proceeds.
        if (soundInstance != null) {
            callbackInfo.setReturnValue(soundInstance.createAudioStream());
        }
    }
}
