/*
 * Checks what the block entity renderers draw, read from the text printed by the host's render
 * command. A stage light draws its housing layer always and its beam layer only while on. A
 * speaker always draws 96 vertices in the block atlas layer and adds the second layer only while
 * playing. An LED screen in the beam's path shortens the beam's reach.
 */
package com.dalvevex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class RendererTest {
    /** What the render command drew for the block entity at this position. */
    private static String drawn(String position) {
        String out = TestHost.run("render");
        // The slice starts at this block entity's header and ends at the next block entity's
        // header, or at the end of the output.
        int start = out.indexOf(" at " + position + "\n");
        assertTrue(start >= 0, out);
        int end = out.indexOf("\ndalvevex:", start);
        return out.substring(start, end < 0 ? out.length() : end);
    }

    /** How far the farthest beam vertex lies from the light's block. */
    private static double beamReach(String drawn) {
        // Only the first line of the beam layer that reports a reach is read.
        Matcher matcher = Pattern.compile("method_23580 .*, reach ([\\d.]+)").matcher(drawn);
        assertTrue(matcher.find(), drawn);
        return Double.parseDouble(matcher.group(1));
    }

    /** A speaker at 0 64 0 with a laser at 1 64 -1 beside the wire behind it, facing south. */
    private static void speakerWithLaser() {
        TestHost.freshGame();
        // The speaker faces south, so the wire at 0 64 -1 is behind it and the laser at 1 64 -1
        // touches that wire. The final use opens the speaker menu, so later presses go to its
        // screen.
        TestHost.run("place dalvevex_speaker 0 64 0 north", "place red_speaker_wire 0 64 -1 north",
                "place stage_laser_light 1 64 -1 north", "use 0 64 0");
    }

    @Test
    void lightRendererDrawsTheHousingAlwaysAndTheBeamsOnlyWhileTheLightIsOn() {
        speakerWithLaser();
        String off = drawn("1 64 -1");
        assertTrue(off.contains("method_23578"), off);
        assertFalse(off.contains("method_23580"), off);

        // The light is switched on from the speaker screen's Lights tab, not at the light itself.
        TestHost.run("press Lights", "press Turn on");
        String on = drawn("1 64 -1");
        assertTrue(on.contains("method_23578"), on);
        assertTrue(on.contains("method_23580"), on);
    }

    @Test
    void speakerRendererDrawsTheMembranesAlwaysAndTheLedStripAndRingsWhilePlaying() {
        TestHost.freshGame();
        TestHost.run("place dalvevex_speaker 0 64 0 north");
        String idle = drawn("0 64 0");
        assertTrue(idle.contains("method_23578 minecraft:textures/atlas/blocks.png: 96 vertices"), idle);
        assertFalse(idle.contains("method_23580"), idle);

        // A song is selected, a tick passes, and then Play is pressed and ticked once before
        // rendering.
        TestHost.run("use 0 64 0", "press first", "tick", "press Play", "tick");
        String playing = drawn("0 64 0");
        assertTrue(playing.contains("method_23578 minecraft:textures/atlas/blocks.png: 96 vertices"), playing);
        assertTrue(playing.contains("method_23580"), playing);
    }

    @Test
    void anLedScreenInItsWayStopsALaserBeam() {
        speakerWithLaser();
        TestHost.run("press Lights", "press Turn on", "close");
        double open = beamReach(drawn("1 64 -1"));
        // With nothing in the way, the farthest beam vertex is more than 100 blocks out.
        assertTrue(open > 100, "reach " + open);

        // The screen at 1 64 1 stands two blocks south of the laser, and the test expects the beam
        // to end within 5 blocks.
        TestHost.run("place stage_led_screen 1 64 1 north");
        double stopped = beamReach(drawn("1 64 -1"));
        assertTrue(stopped < 5, "reach " + stopped);
    }
}
