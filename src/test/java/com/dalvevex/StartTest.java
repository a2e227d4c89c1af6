/*
 * Checks the report the host prints when it starts: the two entrypoints, counts of blocks, items,
 * block entity types and menu types, the creative tab contents, the network payloads and the music
 * folder. TestHost.start caches its first output, so this test reads the same report whichever
 * test ran first.
 */
package com.dalvevex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void startRegistersTheModAndCreatesTheMusicFolder() {
        String out = TestHost.start();
        assertTrue(out.contains("entrypoint main com.dalvevex.DalveVex\nentrypoint client com.dalvevex.client.DalveVexClient"), out);
        assertTrue(out.contains("22 blocks: [dalvevex:dalvevex_speaker, dalvevex:dalvevex_speaker_part,"), out);
        assertTrue(out.contains("20 items:"), out);
        assertTrue(out.contains("3 block entity types: [dalvevex:dalvevex_speaker, dalvevex:stage_light, dalvevex:stage_led_screen]"), out);
        assertTrue(out.contains("2 menu types: [dalvevex:dalvevex_speaker, dalvevex:stage_led_screen]"), out);
        assertTrue(out.contains("tab dalvevex:dalvevex_tab \"DalveVex\" icon dalvevex:dalvevex_speaker: [dalvevex:dalvevex_speaker, dalvevex:stage_laser_light, dalvevex:disco_ball_light, dalvevex:stage_led_screen, dalvevex:black_speaker_wire,"), out);
        assertTrue(out.contains("tab minecraft:building_blocks gains: [dalvevex:dalvevex_speaker,"), out);
        assertTrue(out.contains("payload server->client dalvevex:speaker_led_screen_list with client receiver"), out);
        // Exactly six client-to-server payloads must be listed, each ending with a server
        // receiver.
        assertTrue(out.lines().filter(line -> line.startsWith("payload client->server") && line.endsWith("with server receiver")).count() == 6, out);
        assertTrue(Files.isDirectory(TestHost.MUSIC), TestHost.MUSIC.toString());
    }
}
