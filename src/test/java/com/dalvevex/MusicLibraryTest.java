/*
 * Tests the music library against the test host's music folder. That folder holds the playlists
 * Alpha (first, second, third) and Beta (solo). The tests cover path normalisation and resolution,
 * the playlist scan, song lengths found by decoding, and their m:ss formatting.
 */
package com.dalvevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dalvevex.client.sound.DalveVexOggAudioCache;
import com.dalvevex.speaker.DalveVexMusicLibrary;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class MusicLibraryTest {
    @Test
    void aSongPathMustNameAnOggFileInsideAPlaylistFolder() {
        TestHost.start();
        // Surrounding spaces are trimmed and the backslash becomes a slash, while the extension's
        // case is kept.
        assertEquals("Rock/intro.OGG", DalveVexMusicLibrary.normalizeSongPath(" Rock\\intro.OGG "));
        // A "." segment is dropped when the path is resolved against the music folder.
        assertEquals(TestHost.MUSIC.resolve("Alpha").resolve("first.ogg"), DalveVexMusicLibrary.resolveSongFile("Alpha/./first.ogg"));
        // Each refused case covers one rule: null or blank, no playlist folder, ".." anywhere, a
        // leading slash, a blank segment, or a non-ogg extension. Each gives "" and no file.
        for (String refused : Arrays.asList(null, " ", "first.ogg", "Alpha/../first.ogg", "../Alpha/first.ogg", "/Alpha/first.ogg",
                "Alpha/ /first.ogg", "Alpha/first.mp3")) {
            assertEquals("", DalveVexMusicLibrary.normalizeSongPath(refused), refused);
            assertNull(DalveVexMusicLibrary.resolveSongFile(refused), refused);
        }
    }

    @Test
    void playlistsAreTheFoldersHoldingOggFilesAndSongsOnlyThoseFiles() throws IOException {
        TestHost.start();
        Path notes = Files.createDirectories(TestHost.MUSIC.resolve("Notes"));
        Files.writeString(notes.resolve("readme.txt"), "no songs here");
        Path cover = Files.writeString(TestHost.MUSIC.resolve("Alpha").resolve("cover.txt"), "not a song");
        try {
            // The Notes folder holds only a text file and must not count as a playlist. The
            // cover.txt in Alpha must not count as a song.
            DalveVexMusicLibrary.MusicLibrarySnapshot library = DalveVexMusicLibrary.scanLibrary();
            assertEquals(List.of("Alpha", "Beta"), library.playlists().stream().map(DalveVexMusicLibrary.MusicPlaylist::name).toList());
            // Asking for "alpha" in lower case still finds Alpha's songs.
            assertEquals(List.of(new DalveVexMusicLibrary.MusicSong("Alpha", "Alpha/first.ogg", "first"),
                    new DalveVexMusicLibrary.MusicSong("Alpha", "Alpha/second.ogg", "second"),
                    new DalveVexMusicLibrary.MusicSong("Alpha", "Alpha/third.ogg", "third")), library.songsForPlaylist("alpha"));
        } finally {
            // Files go before the Notes folder, since a folder must be empty to be deleted.
            Files.delete(cover);
            Files.delete(notes.resolve("readme.txt"));
            Files.delete(notes);
        }
    }

    @Test
    void aSongsDurationComesFromDecodingItAndIsZeroWhenItCannot() throws IOException {
        TestHost.start();
        // At 20 ticks per second, 40 ticks is a two-second song. The test expects 30, 60 and 20
        // for the others.
        assertEquals(40, DalveVexOggAudioCache.getDurationTicks("Alpha/first.ogg"));
        assertEquals(30, DalveVexOggAudioCache.getDurationTicks("Alpha/second.ogg"));
        assertEquals(60, DalveVexOggAudioCache.getDurationTicks("Alpha/third.ogg"));
        // The backslash path is normalised before lookup, like the forward-slash ones.
        assertEquals(20, DalveVexOggAudioCache.getDurationTicks("Beta\\solo.ogg"));
        Path bad = Files.writeString(TestHost.MUSIC.resolve("Beta").resolve("bad.ogg"), "not a song");
        try {
            // A file that exists but does not decode gives 0.
            assertEquals(0, DalveVexOggAudioCache.getDurationTicks("Beta/bad.ogg"));
        } finally {
            Files.delete(bad);
        }
        assertEquals(0, DalveVexOggAudioCache.getDurationTicks("Beta/missing.ogg"));
        // A path climbing out of the music folder is refused before any file is touched.
        assertEquals(0, DalveVexOggAudioCache.getDurationTicks("../Beta/solo.ogg"));
    }

    @Test
    void formatTicksShowsMinutesAndSeconds() {
        // Negative ticks clamp to zero, and 19 ticks floor to zero seconds.
        assertEquals("0:00", DalveVexOggAudioCache.formatTicks(-20));
        assertEquals("0:00", DalveVexOggAudioCache.formatTicks(19));
        assertEquals("0:01", DalveVexOggAudioCache.formatTicks(20));
        assertEquals("1:05", DalveVexOggAudioCache.formatTicks(1300));
        // 12000 ticks are 600 seconds, which the minutes field shows as 10.
        assertEquals("10:00", DalveVexOggAudioCache.formatTicks(12000));
    }
}
