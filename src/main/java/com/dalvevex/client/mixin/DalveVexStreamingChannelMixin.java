package com.dalvevex.client.mixin;

import com.mojang.blaze3d.audio.Channel;
import com.dalvevex.client.sound.DalveVexOggAudioStream;

import net.minecraft.client.sounds.AudioStream;

import org.lwjgl.openal.AL10;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Recovers a DalveVex streaming source that OpenAL stopped while buffers were still queued.
 */
@Mixin(Channel.class)
public abstract class DalveVexStreamingChannelMixin {
    @Shadow
    private int source;

    @Shadow
    private AudioStream stream;

    @Shadow
    public abstract boolean stopped();

    @Shadow
    public abstract void play();

    /**
     * Starts false, is set by stop() and cleared by play(), so only streams that stopped on their
     * own are resumed.
     */
    @Unique
    private boolean dalvevex$explicitlyStopped;

    /**
     * Records that this channel was asked to stop and should therefore not be resumed here.
     *
     * @param callback Mixin injection callback info
     */
    @Inject(method = "stop", at = @At("HEAD"))
    private void dalvevex$markExplicitStop(CallbackInfo callback) {
        dalvevex$explicitlyStopped = true;
    }

    /**
     * Marks the channel eligible for automatic buffer-underrun recovery once it is started.
     *
     * @param callback Mixin injection callback info
     */
    @Inject(method = "play", at = @At("HEAD"))
    private void dalvevex$markPlaying(CallbackInfo callback) {
        dalvevex$explicitlyStopped = false;
    }

    /**
     * Restarts playback of a recoverable DalveVex stream that stopped on its own while buffers are still queued.
     *
     * @param callback Mixin injection callback info
     */
    @Inject(method = "updateStream", at = @At("RETURN"))
    private void dalvevex$resumeStreamAfterUnderrun(CallbackInfo callback) {
        // A stopped source with buffers still queued means the data ran out before new buffers
        // arrived, not that the stream ended. The cheap field checks run before the OpenAL query.
        // Running at RETURN means updateStream has already queued any new buffers.
        if (stream instanceof DalveVexOggAudioStream oggStream && oggStream.isRecoverable() && !dalvevex$explicitlyStopped && stopped() && AL10.alGetSourcei(source, AL10.AL_BUFFERS_QUEUED) > 0) {
            play();
        }
    }
}
