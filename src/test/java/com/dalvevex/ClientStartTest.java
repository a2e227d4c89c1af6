/*
 * Checks the client side of the mod in the test host. Start-up must register exactly the three
 * block entity renderers, the two menu screens and the LED list packet receiver. The vanilla sound
 * loader must also hand out a speaker's prepared stream. The order that works is: prepare the
 * stream, request it from the loader, clear it, and only then run the worker tasks that decode it.
 */
package com.dalvevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvevex.client.sound.DalveVexSpeakerSoundInstance;
import com.dalvevex.network.SpeakerLedScreenListPacket;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.minecraft.class_156;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3929;
import net.minecraft.class_4234;
import net.minecraft.class_4237;

import org.junit.jupiter.api.Test;

class ClientStartTest {
    @Test
    void clientEntrypointRegistersRenderersScreensAndTheLedListReceiver() {
        TestHost.start();
        // Compares whole sets, so an extra registered renderer fails the test just like a missing
        // one.
        assertEquals(Set.of(DalveVex.DALVEVEX_SPEAKER_BLOCK_ENTITY, DalveVex.STAGE_LIGHT_BLOCK_ENTITY, DalveVex.STAGE_LED_SCREEN_BLOCK_ENTITY),
                BlockEntityRendererRegistry.renderers().keySet());
        assertEquals(Set.of(DalveVex.DALVEVEX_SPEAKER_MENU, DalveVex.STAGE_LED_SCREEN_MENU), class_3929.factories().keySet());
        assertTrue(ClientPlayNetworking.receivers().containsKey(SpeakerLedScreenListPacket.TYPE.id()));
    }

    @Test
    void soundLoaderGivesThePreparedSpeakerStreamThroughTheMixin() throws Exception {
        TestHost.freshGame();
        class_4237 loader = new class_4237();
        class_2960 location = DalveVex.id("sounds/external_stream.ogg");
        // Without a prepared stream, the loader's future for this location completes
        // exceptionally.
        assertTrue(loader.method_19744(location, false).isCompletedExceptionally(), "nothing prepared: the plain loader has no such sound");

        class_2338 pos = new class_2338(0, 64, 0);
        // The packed block position serves as the sound's id, and the song is the 40-tick
        // Alpha/first.ogg.
        DalveVexSpeakerSoundInstance sound = new DalveVexSpeakerSoundInstance(pos.method_10063(), pos, "Alpha/first.ogg", 0, 40, 1, 0L, true, 0L,
                List.of(pos), List.of(pos), 1.0F);
        DalveVexSpeakerSoundInstance.prepareExternalStream(sound);
        CompletableFuture<class_4234> future;
        try {
            future = loader.method_19744(location, false);
        } finally {
            // Clearing happens in finally, so a failed request cannot leave a prepared stream for
            // later tests. The future obtained before the clearing must still deliver the stream.
            DalveVexSpeakerSoundInstance.clearPreparedExternalStream(sound);
        }
        class_156.runWorkerTasks();
        try (class_4234 stream = future.join()) {
            // A sample rate of 22050 and a non-empty first read show that the song itself was
            // decoded, not an empty stream.
            assertEquals(22050.0F, stream.method_19719().getSampleRate());
            assertTrue(stream.method_19720(4096).remaining() > 0);
        }
    }
}
