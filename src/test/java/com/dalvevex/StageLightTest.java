/*
 * Checks that stage lasers and disco balls placed next to a speaker's wire are driven from the
 * speaker menu's Lights tab. Each test starts a fresh game and types host commands through
 * TestHost.run. It then checks both the printed output and the server-side block entities that
 * light() reads. Controls marked #1 act on the lasers and those marked #2 act on the disco ball,
 * as the assertions below bear out.
 */
package com.dalvevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvevex.block.entity.StageLightBlockEntity;
import com.dalvevex.client.ClientPacketSender;
import com.dalvevex.light.StageLightType;
import com.dalvevex.menu.DalveVexSpeakerMenu;
import com.dalvevex.network.StageLightControlPacket;

import net.minecraft.class_2338;
import org.junit.jupiter.api.Test;
import standin.Game;

class StageLightTest {
    private static final class_2338 LASER = new class_2338(1, 64, -1);
    private static final class_2338 LASER_2 = new class_2338(0, 65, -1);
    private static final class_2338 DISCO = new class_2338(0, 63, -1);

    private static StageLightBlockEntity light(class_2338 pos) {
        // Reads the server world, so each check sees what the server applied rather than what the
        // client shows.
        return (StageLightBlockEntity) Game.get().serverWorld().method_8321(pos);
    }

    /** A speaker at 0 64 0 with a wire behind it, two lasers beside and above the wire, a disco ball under it. */
    private static String speakerWithLights() {
        TestHost.freshGame();
        return TestHost.run("place dalvevex_speaker 0 64 0 north", "place red_speaker_wire 0 64 -1 north",
                "place stage_laser_light 1 64 -1 north", "place stage_laser_light 0 65 -1 east",
                "place disco_ball_light 0 63 -1 north down");
    }

    @Test
    void lightsPlacedOnTheNetworkShowTheLightsTabWhosePowerSwitchesEveryLightOfItsType() {
        TestHost.freshGame();
        String out = TestHost.run("place dalvevex_speaker 0 64 0 north", "place red_speaker_wire 0 64 -1 north",
                "use 0 64 0", "screen");
        // With only the wire present, the Lights tab exists but stays hidden. It turns visible and
        // active once lights join the network and a tick has run.
        assertTrue(out.contains("button \"Lights\" hidden"), out);

        out = TestHost.run("place stage_laser_light 1 64 -1 north", "place stage_laser_light 0 65 -1 east",
                "place disco_ball_light 0 63 -1 north down", "tick", "screen");
        // The reported facing is the opposite of the direction typed in the place command (north
        // gives south, east gives west). The trailing down of the disco placement gives
        // attachment=down.
        assertTrue(out.contains("block 1 64 -1 is now dalvevex:stage_laser_light{facing=south, attachment=up, active=false}"), out);
        assertTrue(out.contains("block 0 65 -1 is now dalvevex:stage_laser_light{facing=west, attachment=up, active=false}"), out);
        assertTrue(out.contains("block 0 63 -1 is now dalvevex:disco_ball_light{facing=south, attachment=down, active=false}"), out);
        assertTrue(out.contains("button \"Lights\" visible active"), out);

        // Turn on #1 switches both lasers and leaves the disco ball off. The second laser is
        // checked on its block entity rather than in the output.
        out = TestHost.run("press Lights", "press Turn on #1");
        assertTrue(out.contains("block 1 64 -1 is now dalvevex:stage_laser_light{facing=south, attachment=up, active=true}"), out);
        assertTrue(light(LASER_2).isActive());
        assertFalse(light(DISCO).isActive());
    }

    @Test
    void everyLightsTabControlReachesTheLightsOfItsType() {
        speakerWithLights();
        // Buttons are labelled with the current setting, so pressing Sync: off turns sync on and
        // Colour: White moves the disco ball on to red. The labels checked at the end show the new
        // values.
        String out = TestHost.run("use 0 64 0", "press Lights", "press Sync: off #1", "slider Speed #1 0.8",
                "slider Brightness #2 0.3", "slider Beam size #1 1", "slider Range #2 0", "press Colour: White",
                "press Effect: Sweep", "press Spread: Directional", "tick", "screen");

        for (class_2338 laser : new class_2338[] {LASER, LASER_2}) {
            StageLightBlockEntity light = light(laser);
            assertTrue(light.isSyncWithSpeaker());
            // Speed and beam size were set through #1, so they reach the lasers. Laser brightness
            // stays at 100 because the brightness slider used #2.
            assertEquals(80, light.getSpeedPercent());
            assertEquals(100, light.getBeamSizePercent());
            // Pressing Effect: Sweep leaves the lasers in effect mode 1.
            assertEquals(1, light.getEffectMode());
            assertEquals(100, light.getBrightnessPercent());
            assertEquals(StageLightBlockEntity.DEFAULT_LASER_COLOR, light.getColorRgb());
        }
        StageLightBlockEntity disco = light(DISCO);
        assertFalse(disco.isSyncWithSpeaker());
        assertEquals(30, disco.getBrightnessPercent());
        // Sliding Range #2 to 0 gives the minimum constant.
        assertEquals(StageLightBlockEntity.MIN_BEAM_RANGE_BLOCKS, disco.getBeamRangeBlocks());
        assertEquals(0xFF4141, disco.getColorRgb());
        assertTrue(disco.isDiscoWideSpread());
        // Only the lasers' speed slider moved, so the disco ball keeps 50.
        assertEquals(50, disco.getSpeedPercent());
        // The colour crosses to the client menu in two 16-bit halves.
        assertEquals(0xFF4141, ((DalveVexSpeakerMenu) Game.get().clientPlayer().field_7512).getDiscoBallColorRgb());
        assertTrue(out.contains("button \"Colour: Red\""), out);
        assertTrue(out.contains("button \"Spread: 360\""), out);
    }

    @Test
    void syncedLightsFollowTheSpeakerAndIgnoreThePowerButton() {
        speakerWithLights();
        String out = TestHost.run("use 0 64 0", "press Lights", "press Sync: off #1", "tick", "screen");
        // Once the lasers follow the speaker, their Turn on button is shown but disabled.
        assertTrue(out.contains("button \"Turn on\" visible inactive"), out);
        // The packet is sent directly, past the disabled button, so the test shows that the server
        // itself refuses manual power for synced lights.
        ClientPacketSender.sendToServer(new StageLightControlPacket(new class_2338(0, 64, 0), StageLightType.LASER, StageLightControlPacket.Action.ACTIVE, 1));
        Game.get().pump();
        assertFalse(light(LASER).isActive());

        // Playback switches on only the synced lasers. The disco ball is neither synced nor turned
        // on, so it stays off. Stop then turns the lasers off again.
        TestHost.run("press Music", "press first", "tick", "press Play", "tick");
        assertTrue(light(LASER).isActive() && light(LASER_2).isActive());
        assertFalse(light(DISCO).isActive());

        TestHost.run("press Stop", "tick");
        assertFalse(light(LASER).isActive() || light(LASER_2).isActive());
    }

    @Test
    void losingTheWireLinkTurnsSyncedLightsOffAndLeavesManualOnesOn() {
        TestHost.freshGame();
        // Both lights touch only the wire 0 64 -2.
        class_2338 laser = new class_2338(0, 64, -3);
        // Neither light touches 0 64 -1, so breaking 0 64 -2 cuts both off from the speaker.
        class_2338 disco = new class_2338(1, 64, -2);
        // Sync: off #1 syncs the laser, while Turn on #2 powers the disco ball by hand before
        // playback starts.
        TestHost.run("place dalvevex_speaker 0 64 0 north", "place red_speaker_wire 0 64 -1 north",
                "place red_speaker_wire 0 64 -2 north", "place stage_laser_light 0 64 -3 north",
                "place disco_ball_light 1 64 -2 north", "use 0 64 0", "press Lights", "press Sync: off #1",
                "press Turn on #2", "press Music", "press first", "tick", "press Play", "tick");
        assertTrue(light(laser).isActive() && light(disco).isActive());

        // The cut-off synced laser drops to active=false at once, while the manually switched
        // disco ball keeps its power.
        String out = TestHost.run("break 0 64 -2");
        assertTrue(out.contains("block 0 64 -3 is now dalvevex:stage_laser_light{facing=south, attachment=up, active=false}"), out);
        assertTrue(light(disco).isActive());
    }

    @Test
    void lightControlFromAPlayerWithoutThatSpeakersMenuIsIgnored() {
        speakerWithLights();
        // After close the player has no open menu for this speaker, so the server ignores the
        // packet and the laser stays off.
        TestHost.run("use 0 64 0", "close");
        ClientPacketSender.sendToServer(new StageLightControlPacket(new class_2338(0, 64, 0), StageLightType.LASER, StageLightControlPacket.Action.ACTIVE, 1));
        Game.get().pump();
        assertFalse(light(LASER).isActive());
    }
}
