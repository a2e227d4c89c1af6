/*
 * Scans a fixed music folder under the loader's config directory. Each direct subfolder is a
 * playlist and each .ogg file inside it is a song, and the result is an immutable snapshot. A song
 * is identified by a relative path "<playlist>/<song>.ogg". normalizeSongPath checks that path for
 * the scan, the lookups and resolveSongFile alike, so a string accepted by one is accepted by all.
 * Every public method that touches the disk calls ensureMusicDirectory first, so callers need no
 * setup step.
 */
package com.dalvevex.speaker;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

import org.jetbrains.annotations.Nullable;

public final class DalveVexMusicLibrary {
    public static final String MUSIC_FOLDER_HINT = "config/dalvevex/music/";
    private static final String OGG_EXTENSION = ".ogg";
    private static final Path MUSIC_ROOT = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("dalvevex")
            .resolve("music");

    private DalveVexMusicLibrary() {
    }

    /**
     * Creating directories that already exist does nothing, so this runs before every disk access;
     * a failure becomes an unchecked IllegalStateException rather than an empty result.
     */
    public static void ensureMusicDirectory() {
        try {
            Files.createDirectories(MUSIC_ROOT);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not create DalveVex music directory at " + MUSIC_ROOT, exception);
        }
    }

    public static Path getMusicRoot() {
        ensureMusicDirectory();
        return MUSIC_ROOT;
    }

    /**
     * Only direct subfolders of the root become playlists, sorted by lower-cased name; .ogg files
     * lying loose in the root are not listed.
     */
    public static MusicLibrarySnapshot scanLibrary() {
        ensureMusicDirectory();

        List<MusicPlaylist> playlists = new ArrayList<>();
        try (Stream<Path> playlistStream = Files.list(MUSIC_ROOT)) {
            List<Path> playlistDirectories = playlistStream.filter(Files::isDirectory)
                    .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .toList();

            for (Path playlistDirectory : playlistDirectories) {
                List<MusicSong> songs = scanPlaylist(playlistDirectory);
                // Folders with no usable songs, including ones whose own listing failed, are
                // dropped, so every returned playlist has at least one song.
                if (!songs.isEmpty()) {
                    playlists.add(new MusicPlaylist(playlistDirectory.getFileName().toString(), songs));
                }
            }
        } catch (IOException ignored) {
            return MusicLibrarySnapshot.empty();
        }

        return new MusicLibrarySnapshot(playlists);
    }

    /**
     * Returns the canonical form, or "" for anything unusable; case is kept and only the extension
     * test ignores it. Examples: "Rock\\Song.OGG " becomes "Rock/Song.OGG"; "a/../b.ogg" collapses
     * to one segment and is rejected; "../x/y.ogg" keeps its ".." after normalize() and the
     * segment loop rejects it; "Rock/notes.txt" fails the extension test.
     */
    public static String normalizeSongPath(String rawSongPath) {
        if (rawSongPath == null) {
            return "";
        }

        // Backslashes become '/' first, so Windows-style input splits the same way on every
        // platform.
        String candidate = rawSongPath.replace('\\', '/').trim();
        if (candidate.isEmpty()) {
            return "";
        }

        Path normalizedPath;
        try {
            normalizedPath = Path.of(candidate).normalize();
        } catch (InvalidPathException ignored) {
            return "";
        }
        // Songs must live inside a playlist folder: "<playlist>/<song>.ogg"
        if (normalizedPath.isAbsolute() || normalizedPath.getNameCount() < 2) {
            return "";
        }

        List<String> segments = new ArrayList<>();
        // The string is rebuilt from the path segments so the separator is always '/', which
        // matches how scanPlaylist stores relativePath; deeper nesting such as "a/b/c.ogg" also
        // passes.
        for (Path segment : normalizedPath) {
            String name = segment.toString().trim();
            if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
                return "";
            }

            segments.add(name);
        }

        String normalized = String.join("/", segments);
        return normalized.toLowerCase(Locale.ROOT).endsWith(OGG_EXTENSION) ? normalized : "";
    }

    /**
     * The playlist is the first segment of the normalized path, e.g. "Rock/Song.ogg" gives "Rock";
     * invalid input gives "".
     */
    public static String extractPlaylistName(String songPath) {
        String normalized = normalizeSongPath(songPath);
        if (normalized.isEmpty()) {
            return "";
        }

        int slashIndex = normalized.indexOf('/');
        return slashIndex >= 0 ? normalized.substring(0, slashIndex) : "";
    }

    /**
     * Takes the last segment without ".ogg", e.g. "Rock/My Song.ogg" gives "My Song".
     */
    public static String getSongDisplayName(String songPath) {
        String normalized = normalizeSongPath(songPath);
        if (normalized.isEmpty()) {
            return "";
        }

        return stripExtension(Path.of(normalized).getFileName().toString());
    }

    /**
     * Returns the location on disk without checking that the file exists; null when the path is
     * invalid or the rebuilt path would leave MUSIC_ROOT.
     */
    @Nullable
    public static Path resolveSongFile(String songPath) {
        String normalized = normalizeSongPath(songPath);
        if (normalized.isEmpty()) {
            return null;
        }

        Path resolved = MUSIC_ROOT;
        for (String segment : normalized.split("/")) {
            resolved = resolved.resolve(segment);
        }

        resolved = resolved.normalize();
        return resolved.startsWith(MUSIC_ROOT) ? resolved : null;
    }

    /**
     * Songs are regular .ogg files directly inside the folder, sorted by lower-cased file name.
     * relativePath is taken relative to MUSIC_ROOT and normalized again, and a file whose path
     * normalizes to "" is dropped. An I/O error yields an empty list, which scanLibrary then
     * skips.
     */
    private static List<MusicSong> scanPlaylist(Path playlistDirectory) {
        String playlistName = playlistDirectory.getFileName().toString();
        try (Stream<Path> songStream = Files.list(playlistDirectory)) {
            return songStream.filter(Files::isRegularFile)
                    .filter(DalveVexMusicLibrary::isOggFile)
                    .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .map(songPath -> {
                        String relativePath = normalizeSongPath(MUSIC_ROOT.relativize(songPath).toString());
                        return new MusicSong(playlistName, relativePath, stripExtension(songPath.getFileName().toString()));
                    })
                    .filter(song -> !song.relativePath().isEmpty())
                    .collect(Collectors.toList());
        } catch (IOException ignored) {
            return List.of();
        }
    }

    private static boolean isOggFile(Path path) {
        return path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(OGG_EXTENSION);
    }

    /**
     * Cuts at the last ".ogg" in any case, e.g. "Intro.ogg.Song.OGG" gives "Intro.ogg.Song"; a
     * name without it comes back unchanged.
     */
    private static String stripExtension(String fileName) {
        int extensionIndex = fileName.toLowerCase(Locale.ROOT).lastIndexOf(OGG_EXTENSION);
        return extensionIndex >= 0 ? fileName.substring(0, extensionIndex) : fileName;
    }

    /**
     * Both the playlist list and each song list go through List.copyOf, so a snapshot cannot be
     * modified and later scans do not affect it.
     */
    public record MusicLibrarySnapshot(List<MusicPlaylist> playlists) {
        public MusicLibrarySnapshot {
            playlists = List.copyOf(playlists);
        }

        public static MusicLibrarySnapshot empty() {
            return new MusicLibrarySnapshot(List.of());
        }

        public boolean hasSongs() {
            return playlists.stream().anyMatch(playlist -> !playlist.songs().isEmpty());
        }

        /**
         * Songs come out grouped by playlist in playlist order, then in song order within each
         * playlist.
         */
        public List<MusicSong> allSongs() {
            return playlists.stream()
                    .flatMap(playlist -> playlist.songs().stream())
                    .toList();
        }

        /**
         * Matching ignores case and returns the first hit in sorted order; a null or blank name
         * gives null.
         */
        @Nullable
        public MusicPlaylist findPlaylist(String playlistName) {
            if (playlistName == null || playlistName.isBlank()) {
                return null;
            }

            for (MusicPlaylist playlist : playlists) {
                if (playlist.name().equalsIgnoreCase(playlistName)) {
                    return playlist;
                }
            }
            return null;
        }

        /**
         * The argument is normalized first, so "rock\\song.ogg" finds "Rock/Song.ogg"; every song
         * is checked in turn.
         */
        @Nullable
        public MusicSong findSong(String relativePath) {
            String normalized = normalizeSongPath(relativePath);
            if (normalized.isEmpty()) {
                return null;
            }

            for (MusicSong song : allSongs()) {
                if (song.relativePath().equalsIgnoreCase(normalized)) {
                    return song;
                }
            }
            return null;
        }

        public List<MusicSong> songsForPlaylist(String playlistName) {
            MusicPlaylist playlist = findPlaylist(playlistName);
            return playlist == null ? List.of() : playlist.songs();
        }
    }

    public record MusicPlaylist(String name, List<MusicSong> songs) {
        public MusicPlaylist {
            songs = List.copyOf(songs);
        }
    }

    public record MusicSong(String playlistName, String relativePath, String displayName) {
    }
}
