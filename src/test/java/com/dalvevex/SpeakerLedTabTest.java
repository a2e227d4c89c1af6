/*
 * Tests the speaker screen's LED tab. It checks which walls a speaker finds through its wire
 * network, and that settings and control packets reach only a wired wall, by its root. It also
 * checks that a wall synced with the speaker switches on with playback and off with Stop, and that
 * the tab falls back to music when no wall is left.
 */
package com.dalvevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.dalvevex.block.entity.DalveVexSpeakerBlockEntity;
import com.dalvevex.block.entity.StageLedScreenBlockEntity;
import com.dalvevex.client.ClientPacketSender;
import com.dalvevex.network.SpeakerLedScreenControlPacket;
import com.dalvevex.speaker.DalveVexSpeakerWireNetwork;

import org.junit.jupiter.api.Test;

import net.minecraft.class_2338;
import standin.Game;

/** The speaker faces south from 20 64 0; the wire behind it at 20 64 -1 has north-facing walls in front. */
class SpeakerLedTabTest {
    private static final class_2338 SPEAKER = new class_2338(20, 64, 0);

    @Test
    void ledTabEditsAWiredWallAndASyncedWallFollowsTheSpeaker() {
        TestHost.freshGame();
        // The player stands just south of the speaker before using it.
        String out = TestHost.run("stand 20.5 64 1.5",
                "place dalvevex_speaker 20 64 0 north", "place red_speaker_wire 20 64 -1 north",
                "place stage_led_screen 20 64 -2 south", "place stage_led_screen 21 64 -2 south",
                "use 20 64 0", "press LED", "screen");
        // The two modules form one wall, so the tab lists a single connected screen.
        assertTrue(out.contains("Connected: 1") && out.contains("button \"> Screen 1\" visible"), out);

        // The sync button shows its current state, so pressing "Sync: off" turns sync on.
        TestHost.run("type Party", "press Colour: White", "press Sync: off", "press Apply");
        for (StageLedScreenBlockEntity module : List.of(TestHost.screen(20, 64, -2), TestHost.screen(21, 64, -2))) {
            // The synced wall stays off after Apply because nothing is playing yet.
            assertEquals(List.of("Party", 0xFF4141, true, false),
                    List.of(module.getDisplayText(), module.getColorRgb(), module.isSyncWithSpeaker(), module.isScreenOn()));
        }

        // Starting playback turns the synced wall on, and its root at 20 64 -2 draws the text.
        out = TestHost.run("press Music", "press first", "tick", "press Play", "render");
        assertTrue(TestHost.screen(21, 64, -2).isScreenOn());
        assertTrue(out.contains("dalvevex:stage_led_screen at 20 64 -2\n  text \"Party\" #FF4141"), out);
        out = TestHost.run("tick", "press Stop");
        // Stop turns every module of the synced wall off again.
        assertFalse(TestHost.screen(20, 64, -2).isScreenOn() || TestHost.screen(21, 64, -2).isScreenOn(), out);
    }

    @Test
    void speakerListsEachWallWiredFromBehindOnceByItsRoot() {
        TestHost.freshGame();
        // A wall facing north counts when a wire lies directly behind it, which means south of it.
        TestHost.run("stand 20.5 64 1.5", "place dalvevex_speaker 20 64 0 north", "place red_speaker_wire 20 64 -1 north",
                "place blue_speaker_wire 21 64 -1 north", "place blue_speaker_wire 22 64 -1 north",
                "place stage_led_screen 21 64 -2 south",  // one wall in front of two wires, root 20 64 -2
                "place stage_led_screen 20 64 -2 south",
                "place stage_led_screen 23 64 -1 west",   // faces east, the wire 22 64 -1 behind it
                "place stage_led_screen 22 64 -2 north",  // faces south: the wire is in front of it
                "place stage_led_screen 21 63 -1 south"); // under a wire
        var speaker = (DalveVexSpeakerBlockEntity) Game.get().serverWorld().method_8321(SPEAKER);
        // The wall in front of two wires appears once, by its root 20 64 -2. The south-facing
        // module and the one under a wire are not listed.
        assertEquals(List.of(new class_2338(20, 64, -2), new class_2338(23, 64, -1)),
                DalveVexSpeakerWireNetwork.findConnectedLedScreenRoots(speaker));
    }

    @Test
    void ledTabFallsBackToMusicWhenARefreshFindsNoWiredWall() {
        TestHost.freshGame();
        TestHost.run("stand 20.5 64 1.5", "place dalvevex_speaker 20 64 0 north", "place red_speaker_wire 20 64 -1 north",
                "place stage_led_screen 20 64 -2 south", "use 20 64 0", "press LED", "break 20 64 -1");
        // Breaking the only wire leaves no wired wall, so Refresh hides the LED tab and shows the
        // music view.
        String out = TestHost.run("press Refresh", "screen");
        assertTrue(out.contains("button \"LED\" hidden") && out.contains("Playlists"), out);
    }

    @Test
    void controlReachesOnlyAWiredWallByItsRoot() {
        TestHost.freshGame();
        TestHost.run("stand 20.5 64 1.5", "place dalvevex_speaker 20 64 0 north", "place red_speaker_wire 20 64 -1 north",
                "place blue_speaker_wire 21 64 -1 north",
                "place stage_led_screen 20 64 -2 south", "place stage_led_screen 21 64 -2 south",
                "place stage_led_screen 25 64 -2 south", "use 20 64 0");
        // One packet is sent per target, each with the text "at" followed by that target's x.
        for (class_2338 target : List.of(new class_2338(20, 64, -2), new class_2338(21, 64, -2), new class_2338(25, 64, -2))) {
            ClientPacketSender.sendToServer(new SpeakerLedScreenControlPacket(SPEAKER, target, "at " + target.method_10263(),
                    0xFFFFFF, 2, 45, 100, 100, true, false));
        }
        TestHost.run("tick");
        // The wall at 25 64 -2 has no wire and stays empty. The packet naming 21 is ignored
        // because 21 is not the root. The packet naming the root 20 writes "at 20" to both
        // modules.
        assertEquals(List.of("", "at 20", "at 20"),
                List.of(TestHost.screen(25, 64, -2).getDisplayText(), TestHost.screen(21, 64, -2).getDisplayText(), TestHost.screen(20, 64, -2).getDisplayText()));
    }
}
