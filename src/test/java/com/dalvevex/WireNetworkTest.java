/*
 * Checks how speakers join over wires. A wire joins a speaker only at the block behind it, and
 * joined speakers share one playback state. On the client each speaker reports the master's key as
 * its network id. Each test builds a layout with host commands, then reads speakers from the
 * server world, and from the client world for the network id.
 */
package com.dalvevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvevex.block.entity.DalveVexSpeakerBlockEntity;
import com.dalvevex.speaker.DalveVexSpeakerWireNetwork;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1767;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import org.junit.jupiter.api.Test;
import standin.Game;

class WireNetworkTest {
    private static final class_2338 A = new class_2338(0, 64, 0);

    private static DalveVexSpeakerBlockEntity speaker(class_1937 world, class_2338 pos) {
        return (DalveVexSpeakerBlockEntity) world.method_8321(pos);
    }

    @Test
    void wiredSpeakersShareOnePlaybackStateAndTheLowestSpeakersNetworkId() {
        Game game = TestHost.freshGame();
        class_2338 b = new class_2338(2, 64, 0);
        // The red wire lies behind A, the blue one behind B's part at 1 64 0.
        TestHost.run("place dalvevex_speaker 0 64 0 north", "place dalvevex_speaker 2 64 0 north",
                "place red_speaker_wire 0 64 -1 north", "place blue_speaker_wire 1 64 -1 north",
                "use 2 64 0", "press first", "tick", "press Play", "tick 2");

        // Both speakers play first.ogg though only B's menu pressed Play. Both report A's key as
        // their network id on the client.
        for (class_2338 pos : List.of(A, b)) {
            DalveVexSpeakerBlockEntity server = speaker(game.serverWorld(), pos);
            assertTrue(server.wantsPlayback() && server.isActive(), pos.toString());
            assertEquals("Alpha/first.ogg", server.getPlayingSongPath());
            assertEquals(A.method_10063(), speaker(game.clientWorld(), pos).getAudioNetworkId(), pos.toString());
        }
        // A single external_stream sound for two speakers means the network plays one stream, not
        // one per speaker.
        assertEquals(1, TestHost.run("sounds").lines().filter(line -> line.contains("external_stream")).count());

        // Breaking the blue wire splits the network, so after a tick B reports its own key again.
        TestHost.run("break 1 64 -1", "tick");
        assertEquals(b.method_10063(), speaker(game.clientWorld(), b).getAudioNetworkId());
    }

    @Test
    void everyColouredWireItemPlacesItsWireTintedInItsColourOverCopper() {
        TestHost.freshGame();
        Set<String> colours = new HashSet<>();
        // Group 1 is the block tint and group 2 the item tint; each is followed by copper #B87333
        // as a second tint.
        Pattern tints = Pattern.compile("tints block (#\\w{6}) #B87333, item (#\\w{6}) #B87333");
        for (class_1767 colour : class_1767.values()) {
            // Each colour goes at x equal to its ordinal on row z 5, which the later check on x 14
            // relies on.
            int x = colour.ordinal();
            String out = TestHost.run("place " + colour.method_7792() + "_speaker_wire " + x + " 64 5 north", "block " + x + " 64 5");
            assertTrue(out.contains("block " + x + " 64 5 is now dalvevex:" + colour.method_7792() + "_speaker_wire"), out);
            Matcher matcher = tints.matcher(out);
            assertTrue(matcher.find(), out);
            assertEquals(matcher.group(1), matcher.group(2), out);
            colours.add(matcher.group(1));
        }
        // Sixteen distinct tints means no two colours share one.
        assertEquals(16, colours.size(), colours.toString());
        // Column 14 holds the wire of ordinal 14, which the message names red.
        assertTrue(TestHost.run("block 14 64 5").contains("tints block #B02E26 #B87333"), "red");
    }

    @Test
    void aWireJoinsASpeakerOnlyFromBehind() {
        Game game = TestHost.freshGame();
        // C (1 64 -2, part 0 64 -2) has both wires in front of it; D (2 64 -1, facing north) has 1 64 -1 at its side.
        String out = TestHost.run("place dalvevex_speaker 0 64 0 north", "place dalvevex_speaker 1 64 -2 north",
                "place dalvevex_speaker 2 64 -1 south",
                "place red_speaker_wire 0 64 -1 north", "place red_speaker_wire 1 64 -1 north");
        // D was placed with south and reports facing=north, which leaves 1 64 -1 at its side.
        assertTrue(out.contains("block 2 64 -1 is now dalvevex:dalvevex_speaker{facing=north"), out);

        // Only A itself is found, because the wires reach C from the front and D from the side.
        assertEquals(List.of(speaker(game.serverWorld(), A)),
                DalveVexSpeakerWireNetwork.findConnectedSpeakers(speaker(game.serverWorld(), A)));
    }

    @Test
    void aSpeakerWiredIntoAPlayingNetworkTakesItsStateFromTheNewMaster() {
        Game game = TestHost.freshGame();
        class_2338 b = new class_2338(-3, 64, 0);
        TestHost.run("place dalvevex_speaker 0 64 0 north", "place dalvevex_speaker -3 64 0 north",
                "place red_speaker_wire -1 64 -1 north", "place red_speaker_wire -2 64 -1 north",
                "use 0 64 0", "press first", "tick", "press Play", "close", "tick 5");
        // The wires at -1 and -2 do not reach behind B, so it stays out of A's network and never
        // starts.
        assertFalse(speaker(game.serverWorld(), b).wantsPlayback());

        // The last wire reaches behind B, whose key (negative x) makes it the master though it is stopped.
        TestHost.run("place red_speaker_wire -3 64 -1 north", "tick");
        DalveVexSpeakerBlockEntity joined = speaker(game.serverWorld(), b);
        assertTrue(joined.wantsPlayback() && joined.isActive());
        assertEquals("Alpha/first.ogg", joined.getPlayingSongPath());
        // B becomes master while stopped, yet it takes over A's song and start time, and A's
        // client now shows B's key.
        assertEquals(speaker(game.serverWorld(), A).getPlayStartGameTime(), joined.getPlayStartGameTime());
        assertEquals(b.method_10063(), speaker(game.clientWorld(), A).getAudioNetworkId());
    }
}
