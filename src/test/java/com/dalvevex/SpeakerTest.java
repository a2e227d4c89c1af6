/*
 * Drives the two-block speaker end to end through the test host. It covers placing and breaking
 * both halves, turning them, opening the menu from either half, listing and filtering the music
 * library, and playback on one speaker or on a wired network. Helpers join scripted command runs,
 * read the visible rows from the screen dump, and make temporary playlists from copies of
 * Beta/solo.ogg, which each test removes in a finally block. Playback timings rely on 40, 30 and
 * 60 ticks for the Alpha songs and 20 for solo.
 */
package com.dalvevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvevex.block.DalveVexSpeakerBlock;
import com.dalvevex.block.entity.DalveVexSpeakerBlockEntity;
import com.dalvevex.client.sound.DalveVexSpeakerSoundInstance;
import com.dalvevex.menu.DalveVexSpeakerMenu;
import com.dalvevex.network.SpeakerActionPacket;
import com.dalvevex.network.SpeakerPlaybackErrorPacket;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2415;
import net.minecraft.class_2470;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import org.junit.jupiter.api.Test;
import standin.Game;

class SpeakerTest {
    private static final class_2338 A = new class_2338(0, 64, 0);
    /**
     * B's part lands at 1 64 0, next to the wire at 1 64 -1.
     */
    private static final class_2338 B = new class_2338(2, 64, 0);
    /**
     * Button labels that are screen controls rather than playlist or song rows.
     */
    private static final Set<String> CONTROLS = Set.of("^", "v", "Sort A-Z", "Shuffle", "Play", "Stop", "Next", "Random");
    /**
     * Play is pressed only after a tick, since the selection test shows Play becoming active once
     * the selection has been through a tick.
     */
    private static final String[] PLAY_FIRST = {"place dalvevex_speaker 0 64 0 north", "use 0 64 0", "press first", "tick", "press Play"};
    /** Speakers A and B (part at 1 64 0) joined by two wires behind them. */
    private static final String[] TWO_WIRED = {"place dalvevex_speaker 0 64 0 north", "place dalvevex_speaker 2 64 0 north",
            "place red_speaker_wire 0 64 -1 north", "place blue_speaker_wire 1 64 -1 north"};

    private static DalveVexSpeakerBlockEntity speaker(class_2338 pos) {
        return (DalveVexSpeakerBlockEntity) Game.get().serverWorld().method_8321(pos);
    }

    /**
     * Runs the two scripts one after the other and joins their outputs.
     */
    private static String run(String[] first, String... then) {
        return TestHost.run(first) + TestHost.run(then);
    }

    /** The labels of the visible playlist and song rows, in screen order. */
    private static List<String> rows(String screen) {
        // Character 10 is just past the "  button \"" prefix. The "> " marker of a selected row is
        // removed, so selected and plain rows compare alike.
        return screen.lines().filter(line -> line.startsWith("  button \"") && line.contains("\" visible"))
                .map(line -> line.substring(10, line.indexOf('"', 10)).replace("> ", "").trim())
                .filter(label -> !CONTROLS.contains(label)).toList();
    }

    private static Path playlist(String name, String... songs) throws IOException {
        Path folder = Files.createDirectories(TestHost.MUSIC.resolve(name));
        for (String song : songs) {
            // Every song is a copy of solo, so each lasts 20 ticks.
            Files.copy(TestHost.MUSIC.resolve("Beta/solo.ogg"), folder.resolve(song));
        }
        return folder;
    }

    private static void delete(Path folder) throws IOException {
        try (Stream<Path> files = Files.walk(folder)) {
            // Reverse order puts every file before its folder, so each folder is empty when it is
            // deleted.
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(file);
            }
        }
    }

    // Job 2: placement.

    @Test
    void theSpeakerItemPlacesBothHalvesAndBreakingEitherHalfRemovesBoth() {
        Game game = TestHost.freshGame();
        // Placed with "north", the main block faces south and its part goes to the west, at -1 64
        // 0. Placed with "east", it faces west and the part goes north, at 5 64 -1.
        String out = TestHost.run("place dalvevex_speaker 0 64 0 north", "place dalvevex_speaker 5 64 0 east");
        assertTrue(out.contains("block 0 64 0 is now dalvevex:dalvevex_speaker{facing=south, active=false}\n"
                + "block -1 64 0 is now dalvevex:dalvevex_speaker_part{facing=south}\n"), out);
        assertTrue(out.contains("block 5 64 0 is now dalvevex:dalvevex_speaker{facing=west, active=false}\n"
                + "block 5 64 -1 is now dalvevex:dalvevex_speaker_part{facing=west}\n"), out);

        // One pair is broken at the part and the other at the main block, and all four positions
        // must be air in both worlds.
        TestHost.run("break -1 64 0", "break 5 64 0");
        for (class_2338 pos : List.of(A, new class_2338(-1, 64, 0), new class_2338(5, 64, 0), new class_2338(5, 64, -1))) {
            assertTrue(game.serverWorld().method_8320(pos).method_26215(), pos.toString());
            assertTrue(game.clientWorld().method_8320(pos).method_26215(), pos.toString());
        }
    }

    @Test
    void placementIsRefusedWhereThePartWouldGo() {
        Game game = TestHost.freshGame();
        // The wire already sits where the part would go, so the whole placement fails and the wire
        // stays.
        String out = TestHost.run("place red_speaker_wire -1 64 0 north", "place dalvevex_speaker 0 64 0 north");
        assertTrue(out.contains("> place dalvevex_speaker 0 64 0 north\nFAIL\n"), out);
        assertTrue(game.serverWorld().method_8320(A).method_26215());
        assertEquals("dalvevex:red_speaker_wire", game.serverWorld().method_8320(new class_2338(-1, 64, 0)).toString());
    }

    @Test
    void rotatingOrMirroringEitherHalfTurnsItsFacing() {
        TestHost.start();
        for (class_2248 block : List.of(DalveVex.DALVEVEX_SPEAKER, DalveVex.DALVEVEX_SPEAKER_PART)) {
            class_2680 east = block.method_9564().method_11657(DalveVexSpeakerBlock.FACING, class_2350.field_11034);
            // Clockwise turns east into south, front-back mirroring turns east into west, and
            // left-right mirroring leaves east as it is. Both halves must agree.
            assertEquals(class_2350.field_11035, east.method_26186(class_2470.CLOCKWISE_90).method_11654(DalveVexSpeakerBlock.FACING), block.toString());
            assertEquals(class_2350.field_11039, block.method_9569(east, class_2415.FRONT_BACK).method_11654(DalveVexSpeakerBlock.FACING), block.toString());
            assertEquals(class_2350.field_11034, block.method_9569(east, class_2415.LEFT_RIGHT).method_11654(DalveVexSpeakerBlock.FACING), block.toString());
        }
    }

    // Job 3: the menu and screen.

    @Test
    void rightClickOnEitherHalfOpensTheScreenOfThatSpeaker() {
        Game game = TestHost.freshGame();
        class_2338 c = new class_2338(4, 64, 0);
        // 3 64 0 is the part of the speaker at 4 64 0, so the menu must belong to 4 64 0 and not
        // to A.
        String out = TestHost.run("place dalvevex_speaker 0 64 0 north", "place dalvevex_speaker 4 64 0 north", "use 3 64 0", "screen");
        assertTrue(out.contains("DalveVexSpeakerScreen \"DalveVex Speaker\""), out);
        assertEquals(c, ((DalveVexSpeakerMenu) game.clientPlayer().field_7512).getBlockPos());
        assertEquals(1, TestHost.darkenings());

        TestHost.run("press second");
        // The selection reaches only the speaker whose menu is open, not the unwired A.
        assertEquals("Alpha/second.ogg", speaker(c).getSelectedSongPath());
        assertEquals("", speaker(A).getSelectedSongPath());
        // A request naming another speaker than the one open is dropped.
        ClientPlayNetworking.send(new SpeakerActionPacket(A, SpeakerActionPacket.Action.SELECT, "Alpha", "Alpha/first.ogg", 100, 0, 40));
        TestHost.run("tick");
        assertEquals("", speaker(A).getSelectedSongPath());

        TestHost.run("close", "use 0 64 0");
        assertEquals(A, ((DalveVexSpeakerMenu) game.clientPlayer().field_7512).getBlockPos());
    }

    // Job 4: the music library in the screen.

    @Test
    void theScreenListsPlaylistFoldersAndTheirSongsAndSearchFiltersBoth() {
        TestHost.freshGame();
        // Rows list the playlists first, then the songs of the first playlist, which is Alpha.
        assertEquals(List.of("Alpha", "Beta", "first", "second", "third"),
                rows(TestHost.run("place dalvevex_speaker 0 64 0 north", "use 0 64 0", "screen")));
        assertEquals(List.of("Alpha", "Beta", "solo"), rows(TestHost.run("press Beta", "screen")));
        // After reopening, "SEC" matches "second" regardless of case. Beta has no match and drops
        // out, while Alpha stays as the playlist holding the match.
        assertEquals(List.of("Alpha", "second"), rows(TestHost.run("close", "use 0 64 0", "type SEC", "screen")));
    }

    @Test
    void shuffleReordersTheSongsAndSortAzRestoresTheOrder() {
        TestHost.freshGame();
        List<String> sorted = List.of("Alpha", "Beta", "first", "second", "third");
        TestHost.run("place dalvevex_speaker 0 64 0 north", "use 0 64 0");
        boolean reordered = false;
        // Up to twenty shuffles are tried. Each must keep the same rows, and the loop ends at the
        // first order that differs.
        for (int i = 0; i < 20 && !reordered; i++) {
            List<String> rows = rows(TestHost.run("press Shuffle", "screen"));
            assertEquals(Set.copyOf(sorted), Set.copyOf(rows));
            reordered = !rows.equals(sorted);
        }
        assertTrue(reordered, "twenty shuffles of three songs kept the A-Z order");
        assertEquals(sorted, rows(TestHost.run("press Sort A-Z", "screen")));
    }

    @Test
    void theWheelAndTheArrowsScrollTheSongRows() throws IOException {
        Path many = playlist("Many", "s1.ogg", "s2.ogg", "s3.ogg", "s4.ogg", "s5.ogg", "s6.ogg", "s7.ogg");
        try {
            TestHost.freshGame();
            // Six song rows fit, so the seventh song of Many starts hidden.
            List<String> top = List.of("Alpha", "Beta", "Many", "s1", "s2", "s3", "s4", "s5", "s6");
            List<String> down = List.of("Alpha", "Beta", "Many", "s2", "s3", "s4", "s5", "s6", "s7");
            assertEquals(top, rows(TestHost.run("place dalvevex_speaker 0 64 0 north", "use 0 64 0", "press Many", "screen")));
            // Two wheel steps move only one row, since one step already reaches the last of seven
            // songs.
            assertEquals(down, rows(TestHost.run("scroll -1 250 100", "scroll -1 250 100", "screen")));
            assertEquals(top, rows(TestHost.run("scroll 1 250 100", "screen")));
            // "#2" picks the second "v" button, which scrolls the song list down one row like the
            // wheel.
            assertEquals(down, rows(TestHost.run("press v #2", "screen")));
        } finally {
            delete(many);
        }
    }

    @Test
    void clickingASongSelectsItForTheWholeNetworkAndEnablesPlay() {
        TestHost.freshGame();
        // The song is picked at B, and A must take the same selection through the wire without
        // starting playback.
        String out = run(TWO_WIRED, "use 2 64 0", "press second", "tick", "screen");
        for (class_2338 pos : List.of(A, B)) {
            assertEquals("Alpha/second.ogg", speaker(pos).getSelectedSongPath(), pos.toString());
            assertFalse(speaker(pos).wantsPlayback(), pos.toString());
        }
        // The selected row turns inactive and Play becomes active.
        assertTrue(out.contains("button \"> second\" visible inactive") && out.contains("button \"Play\" visible active"), out);
    }

    // Job 5: playback.

    @Test
    void playStreamsTheSongThroughTheMixinAndTheNextSongFollowsAtItsDuration() {
        TestHost.freshGame();
        String out = run(PLAY_FIRST, "tick 5", "sounds", "screen");
        // Five ticks in, the sound's position must lie between 0.1 and 0.9 seconds, and the slider
        // shows the 40-tick length as 0:02.
        assertTrue(out.matches("(?s).*\ndalvevex:sounds/external_stream\\.ogg 0\\.[1-9]s volume 1\\.00 .*"), out);
        assertFalse(out.contains("failed to start"), out);
        assertTrue(out.contains("slider \"0:00 / 0:02\""), out);
        DalveVexSpeakerBlockEntity speaker = speaker(A);
        assertEquals(40, speaker.getPlayingDurationTicks());
        assertEquals(5, speaker.getPlaybackTicks());

        // Five ticks plus 34 make 39, one short of the 40-tick length.
        TestHost.run("tick 34");
        assertEquals("Alpha/first.ogg", speaker.getPlayingSongPath());
        TestHost.run("tick");
        // At tick 40 the speaker moves on to the next song in the playlist.
        assertEquals("Alpha/second.ogg", speaker.getPlayingSongPath());
        assertTrue(speaker.wantsPlayback() && speaker.isActive());
    }

    @Test
    void aSoundEndsAtItsDurationEvenWithMoreOfTheStreamLeft() {
        Game game = TestHost.freshGame();
        // Third is 3 s (60 ticks) long; a sound told it lasts 10 ticks ends at the 10th.
        DalveVexSpeakerSoundInstance sound = new DalveVexSpeakerSoundInstance(1L, A, "Alpha/third.ogg", 0, 10, 1, 0L, false,
                game.clientWorld().method_8510(), List.of(A), List.of(A), 1.0F);
        DalveVexSpeakerSoundInstance.prepareExternalStream(sound);
        class_310.method_1551().method_1483().method_4873(sound);
        DalveVexSpeakerSoundInstance.clearPreparedExternalStream(sound);
        // At nine ticks the sound still plays, and the tenth tick ends it.
        assertTrue(TestHost.run("tick 9", "sounds").contains("external_stream.ogg"));
        assertTrue(TestHost.run("tick", "sounds").endsWith("> sounds\nno sounds\n"));
    }

    @Test
    void nextVolumeSeekStopAndRandomActOnTheServerAndTheSound() {
        TestHost.freshGame();
        run(PLAY_FIRST, "tick 3", "press Next");
        DalveVexSpeakerBlockEntity speaker = speaker(A);
        // Next, three ticks into first, moves to second, whose length is 30 ticks.
        assertEquals("Alpha/second.ogg", speaker.getPlayingSongPath());
        assertEquals(30, speaker.getPlayingDurationTicks());

        String out = TestHost.run("slider Volume 0.5", "tick", "sounds");
        assertEquals(50, speaker.getVolumePercent());
        assertTrue(out.contains("external_stream.ogg") && out.contains("volume 0.50"), out);

        // Halfway along a 30-tick song seeks to tick 15.
        TestHost.run("slider 0:00 0.5");
        assertEquals(15, speaker.getPlaybackTicks());

        out = TestHost.run("press Stop", "tick", "sounds");
        assertFalse(speaker.wantsPlayback() || speaker.isActive());
        assertTrue(out.contains("no sounds"), out);

        // With nothing playing, Random starts a song from the selected playlist.
        TestHost.run("press Random", "tick");
        assertTrue(speaker.wantsPlayback() && speaker.getPlayingSongPath().startsWith("Alpha/"), speaker.getPlayingSongPath());
    }

    @Test
    void theEndOfAPlaylistWrapsAcrossTheNetworkAndAOneSongPlaylistStops() {
        TestHost.freshGame();
        // Third lasts 60 ticks, so after 60 ticks both wired speakers have wrapped to first and
        // keep playing.
        run(TWO_WIRED, "use 2 64 0", "press third", "tick", "press Play", "tick 60");
        for (class_2338 pos : List.of(A, B)) {
            assertEquals("Alpha/first.ogg", speaker(pos).getPlayingSongPath(), pos.toString());
            assertTrue(speaker(pos).wantsPlayback(), pos.toString());
        }

        TestHost.freshGame();
        // Solo lasts 20 ticks, so playback still wants to run at tick 19.
        TestHost.run("place dalvevex_speaker 0 64 0 north", "use 0 64 0", "press Beta", "press solo", "tick", "press Play", "tick 19");
        assertTrue(speaker(A).wantsPlayback());
        TestHost.run("tick");
        // With only one song, the end of the playlist stops the speaker instead of repeating.
        assertFalse(speaker(A).wantsPlayback() || speaker(A).isActive());
    }

    @Test
    void withNoPlayerWithin128BlocksTheSpeakerPausesAndResumesWhenOneReturns() {
        TestHost.freshGame();
        // The speaker's centre is at 0 65 0.5.
        String out = run(PLAY_FIRST, "stand 128.5 64 0.5", "tick", "sounds");
        DalveVexSpeakerBlockEntity speaker = speaker(A);
        assertTrue(speaker.isAutoPaused() && !speaker.isActive() && speaker.wantsPlayback());
        assertTrue(out.endsWith("> sounds\nno sounds\n"), out);

        // At 127.5 the distance is about 127.004, inside the limit, so the same song resumes.
        out = TestHost.run("stand 127.5 64 0.5", "tick", "sounds");
        assertTrue(!speaker.isAutoPaused() && speaker.isActive());
        assertTrue(out.contains("external_stream.ogg"), out);
    }

    @Test
    void disconnectStopsTheClientsSpeakerSounds() {
        TestHost.freshGame();
        assertTrue(run(PLAY_FIRST, "tick 2", "sounds").contains("external_stream.ogg"));
        // Disconnecting alone must stop the client's speaker sound.
        assertTrue(TestHost.run("disconnect", "sounds").endsWith("> sounds\nno sounds\n"));
    }

    // Job 6: playback errors.

    @Test
    void aSongThatIsNotOggVorbisStopsTheWholeNetworkAndThePlayerIsTold() throws IOException {
        Path broken = Files.createDirectories(TestHost.MUSIC.resolve("Broken"));
        Files.writeString(broken.resolve("bad.ogg"), "not a song");
        try {
            TestHost.freshGame();
            // Play is started at A with an undecodable song, and the wired B must stop as well.
            String out = run(TWO_WIRED, "use 0 64 0", "press Broken", "press bad", "tick", "press Play", "tick 2", "sounds");
            // The player receives the speaker's error message naming the song.
            assertTrue(out.contains("message: DalveVex: Khong phat duoc \"bad\". Da dung loa.\n"), out);
            assertTrue(out.endsWith("no sounds\n"), out);
            for (class_2338 pos : List.of(A, B)) {
                assertFalse(speaker(pos).wantsPlayback() || speaker(pos).isActive(), pos.toString());
            }
        } finally {
            delete(broken);
        }
    }

    @Test
    void aSongGoneWhenPlayStartsIsReportedAndStopped() throws IOException {
        Path gone = playlist("Gone", "gone.ogg");
        try {
            TestHost.freshGame();
            TestHost.run("place dalvevex_speaker 0 64 0 north", "use 0 64 0", "press Gone", "press gone", "tick");
            // The song is deleted after it was selected but before Play, so the failure appears
            // only when playback starts.
            Files.delete(gone.resolve("gone.ogg"));
            String out = TestHost.run("press Play", "tick 2");
            assertTrue(out.contains("message: DalveVex: Khong phat duoc \"gone\". Da dung loa.\n"), out);
            assertFalse(speaker(A).wantsPlayback());
        } finally {
            delete(gone);
        }
    }

    @Test
    void onlyAReportForTheCurrentPlaybackStopsIt() {
        TestHost.freshGame();
        TestHost.run(PLAY_FIRST);
        DalveVexSpeakerBlockEntity speaker = speaker(A);
        int revision = speaker.getPlaybackRevision();
        // A report for an earlier revision is ignored, so playback continues.
        ClientPlayNetworking.send(new SpeakerPlaybackErrorPacket(A, "Alpha/first.ogg", revision - 1));
        TestHost.run("tick");
        assertTrue(speaker.wantsPlayback());
        // The report for the current revision stops playback even though its path uses a
        // backslash.
        ClientPlayNetworking.send(new SpeakerPlaybackErrorPacket(A, "Alpha\\first.ogg", revision));
        TestHost.run("tick");
        assertFalse(speaker.wantsPlayback());
    }
}
