/*
 * Client-side container screen for a speaker block. It scans a local music library and shows a
 * scrollable playlist column and a song column that can be filtered, sorted or shuffled. Play,
 * select, stop, volume and seek requests go to the server as SpeakerActionPacket messages. Each
 * tick it pulls selection, playing song, volume, auto-pause and position from the block entity at
 * the menu's position, and between changed syncs it advances its own displayed position by one
 * tick. Filter, sort, browsed playlist and scroll changes end in rebuildSongList and/or
 * updateButtonState, which relabel the fixed row buttons.
 */
package com.dalvevex.client.screen;

import com.dalvevex.block.entity.DalveVexSpeakerBlockEntity;
import com.dalvevex.client.sound.DalveVexOggAudioCache;
import com.dalvevex.client.sound.DalveVexSpeakerSoundManager;
import com.dalvevex.menu.DalveVexSpeakerMenu;
import com.dalvevex.network.SpeakerActionPacket;
import com.dalvevex.speaker.DalveVexMusicLibrary;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1661;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_465;
import net.minecraft.class_5819;

@Environment(EnvType.CLIENT)
public class DalveVexSpeakerScreen extends class_465<DalveVexSpeakerMenu> {
    /**
     * Counts of fixed row buttons. Scroll offsets are clamped so the last page stays full. For
     * example, 8 playlists allow playlistScroll 0..3 (8 - 5).
     */
    private static final int PLAYLIST_ROWS = 5;
    private static final int SONG_ROWS = 6;
    private static final int COLOR_PANEL = -300869854;
    private static final int COLOR_PANEL_DARK = -268039923;
    private static final int COLOR_PANEL_SOFT = -300408787;
    private static final int COLOR_NEON_CYAN = -13437185;
    private static final int COLOR_NEON_PINK = -45149;
    private static final int COLOR_NEON_GREEN = -10289254;
    private static final int COLOR_TEXT_MUTED = -6443585;
    /**
     * Row buttons are created once per init and relabelled in place. A button's list index is its
     * row, and the row plus the matching scroll offset gives the index into the library or
     * visibleSongs.
     */
    private final List<class_4185> playlistButtons = new ArrayList<>();
    private final List<class_4185> songButtons = new ArrayList<>();
    private final class_5819 random = class_5819.method_43047();

    /**
     * Starts as an empty snapshot, so render and lookup code has a value before init runs
     * reloadLibrary.
     */
    private DalveVexMusicLibrary.MusicLibrarySnapshot musicLibrary = DalveVexMusicLibrary.MusicLibrarySnapshot.empty();
    /**
     * Immutable result of rebuildSongList: the browsed playlist after filter, sort and optional
     * shuffle. Song rows, next and random all index into this list, not into the library.
     */
    private List<DalveVexMusicLibrary.MusicSong> visibleSongs = List.of();
    private class_342 searchBox;
    private class_4185 playButton;
    private class_4185 stopButton;
    private class_4185 nextButton;
    private class_4185 randomButton;
    private class_4185 sortAzButton;
    private class_4185 shuffleButton;
    private VolumeSlider volumeSlider;
    private ProgressSlider progressSlider;
    /**
     * browsePlaylistName is only the playlist shown in the song column. selectedPlaylistName and
     * selectedSongPath mirror the block entity's selection, and the playing pair names what the
     * block entity reports as playing. An empty string means none.
     */
    private String browsePlaylistName = "";
    private String selectedPlaylistName = "";
    private String selectedSongPath = "";
    private String playingPlaylistName = "";
    private String playingSongPath = "";
    private int playlistScroll;
    private int songScroll;
    private int volumePercent = 100;
    /**
     * displayPlaybackTicks is the locally advanced position that is shown. lastSyncedPlaybackTicks
     * remembers the last block entity value, so an unchanged sync does not pull the display back.
     * -1 makes the next synced value count as new.
     */
    private int displayPlaybackTicks;
    private int durationTicks;
    private int lastSyncedPlaybackTicks = -1;
    /**
     * wantsPlayback and autoPaused are copied from the block entity. shuffleSongs is set only by
     * the two sort buttons and is never sent.
     */
    private boolean wantsPlayback;
    private boolean autoPaused;
    private boolean shuffleSongs;

    /**
     * The 420 by 236 size set here is the frame that every field_2776/field_2800 offset in layout
     * and drawing assumes.
     */
    public DalveVexSpeakerScreen(DalveVexSpeakerMenu handler, class_1661 inventory, class_2561 title) {
        super(handler, inventory, title);
        this.field_2792 = 420;
        this.field_2779 = 236;
        this.field_25270 = 1000;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Cleared so a repeated init does not keep row buttons from an earlier call alongside the
        // new ones.
        this.playlistButtons.clear();
        this.songButtons.clear();

        // Order matters. ensureBrowsePlaylist reads both the scanned library and the
        // selectedPlaylistName that sync fills in, so it must run after both.
        this.reloadLibrary();
        this.syncStateFromBlockEntity();
        this.ensureBrowsePlaylist();

        // Column origins relative to the screen's left and top. Playlists start at +12, songs at
        // +136 and the control column at +314, matching the panels drawn in method_2389.
        int playlistX = this.field_2776 + 12;
        int songsX = this.field_2776 + 136;
        int controlsX = this.field_2776 + 314;
        int playlistY = this.field_2800 + 42;
        int songsY = this.field_2800 + 66;

        this.searchBox = new class_342(
                this.field_22793,
                songsX,
                this.field_2800 + 40,
                154,
                18,
                class_2561.method_43471("gui.dalvevex.search")
        );
        this.searchBox.method_1880(60);
        // Any text change resets the song scroll to the top before refiltering. Otherwise an old
        // offset could point past a shorter filtered list until the clamp in rebuildSongList.
        this.searchBox.method_1863(value -> {
            this.songScroll = 0;
            this.rebuildSongList();
            this.updateButtonState();
        });
        this.method_37063(this.searchBox);

        for (int i = 0; i < PLAYLIST_ROWS; i++) {
            // Each lambda captures its own copy of the row, because the loop variable i is not
            // effectively final.
            final int row = i;
            class_4185 button = this.addDalveVexButton(
                    class_2561.method_43473(),
                    playlistX,
                    playlistY + i * 22,
                    96,
                    20,
                    btn -> this.selectVisiblePlaylist(row),
                    ButtonStyle.LIST
            );
            this.playlistButtons.add(button);
        }

        for (int i = 0; i < SONG_ROWS; i++) {
            final int row = i;
            class_4185 button = this.addDalveVexButton(
                    class_2561.method_43473(),
                    songsX,
                    songsY + i * 22,
                    154,
                    20,
                    btn -> this.selectVisibleSong(row),
                    ButtonStyle.LIST
            );
            this.songButtons.add(button);
        }

        // Arrow buttons step one row at a time. Clamping happens in scrollPlaylists and
        // scrollSongs, so pressing past either end has no effect.
        this.addDalveVexButton(class_2561.method_43470("^"), playlistX + 98, playlistY, 20, 20, btn -> this.scrollPlaylists(-1), ButtonStyle.SMALL);
        this.addDalveVexButton(class_2561.method_43470("v"), playlistX + 98, playlistY + 22, 20, 20, btn -> this.scrollPlaylists(1), ButtonStyle.SMALL);
        this.addDalveVexButton(class_2561.method_43470("^"), songsX + 156, songsY, 20, 20, btn -> this.scrollSongs(-1), ButtonStyle.SMALL);
        this.addDalveVexButton(class_2561.method_43470("v"), songsX + 156, songsY + 22, 20, 20, btn -> this.scrollSongs(1), ButtonStyle.SMALL);

        // Sort A-Z clears shuffle. The shuffle button sets it and rebuilds, so each press draws a
        // new random order from the sorted list.
        this.sortAzButton = this.addDalveVexButton(class_2561.method_43471("gui.dalvevex.sort_az"), songsX, this.field_2800 + 204, 74, 20, btn -> {
            this.shuffleSongs = false;
            this.rebuildSongList();
            this.updateButtonState();
        }, ButtonStyle.SECONDARY);
        this.shuffleButton = this.addDalveVexButton(class_2561.method_43471("gui.dalvevex.sort_random"), songsX + 80, this.field_2800 + 204, 96, 20, btn -> {
            this.shuffleSongs = true;
            this.rebuildSongList();
            this.updateButtonState();
        }, ButtonStyle.SECONDARY);

        this.playButton = this.addDalveVexButton(class_2561.method_43471("gui.dalvevex.play"), controlsX, this.field_2800 + 42, 92, 20, btn -> this.playSelectedSong(), ButtonStyle.PRIMARY);
        this.stopButton = this.addDalveVexButton(class_2561.method_43471("gui.dalvevex.stop"), controlsX, this.field_2800 + 66, 92, 20, btn -> this.stopPlaying(), ButtonStyle.DANGER);
        this.nextButton = this.addDalveVexButton(class_2561.method_43471("gui.dalvevex.next"), controlsX, this.field_2800 + 90, 92, 20, btn -> this.playNextSong(), ButtonStyle.SECONDARY);
        this.randomButton = this.addDalveVexButton(class_2561.method_43471("gui.dalvevex.random"), controlsX, this.field_2800 + 114, 92, 20, btn -> this.playRandomSong(), ButtonStyle.SECONDARY);
        // The volume slider starts from the volume just synced. The progress slider starts at 0
        // and is positioned by later syncs and ticks.
        this.volumeSlider = this.method_37063(new VolumeSlider(controlsX, this.field_2800 + 140, 92, 20, this.volumePercent));
        this.progressSlider = this.method_37063(new ProgressSlider(controlsX, this.field_2800 + 164, 92, 20));

        // Run only after searchBox exists, so the filter text is read, then the rows are labelled
        // for the first time.
        this.rebuildSongList();
        this.updateButtonState();
        this.method_48265(this.searchBox);
    }

    @Override
    protected void method_2389(class_332 guiGraphics, float partialTick, int mouseX, int mouseY) {
        // Everything here uses absolute coordinates from field_2776/field_2800. The frame border
        // follows the menu's isActive flag, and four panels back the playlist column, the song
        // column, the control column and the sort bar under the songs.
        int x = this.field_2776;
        int y = this.field_2800;
        // World game time plus partialTick makes the animations move smoothly between ticks.
        // Without a world only partialTick is used, so the animations barely move.
        float time = this.getVisualTime(partialTick);

        guiGraphics.method_25294(x, y, x + this.field_2792, y + this.field_2779, -268171766);
        guiGraphics.method_25294(x + 1, y + 1, x + this.field_2792 - 1, y + this.field_2779 - 1, -267710440);
        this.drawNeonBorder(guiGraphics, x + 3, y + 3, this.field_2792 - 6, this.field_2779 - 6, this.field_2797.isActive() ? COLOR_NEON_GREEN : -14142394);

        guiGraphics.method_25294(x + 5, y + 5, x + this.field_2792 - 5, y + 27, -267117526);
        guiGraphics.method_25294(x + 5, y + 27, x + this.field_2792 - 5, y + this.field_2779 - 5, -368440044);

        this.drawPanel(guiGraphics, x + 8, y + 28, 122, 168, COLOR_PANEL_DARK, -14405308);
        this.drawPanel(guiGraphics, x + 132, y + 28, 174, 168, COLOR_PANEL, -14339514);
        this.drawPanel(guiGraphics, x + 308, y + 28, this.field_2792 - 316, 196, COLOR_PANEL_SOFT, -13548968);
        this.drawPanel(guiGraphics, x + 132, y + 200, 174, 28, -300869856, -14339514);

        this.drawHeaderLights(guiGraphics, x, y, time);
        this.drawVinyl(guiGraphics, x + 360, y + 72, 29, time);
        this.drawEqualizer(guiGraphics, x + 320, y + 108, 80, 28, time);
        this.drawPlaybackAura(guiGraphics, x + 312, y + 188, 100, 32, time);
    }

    @Override
    protected void method_2388(class_332 guiGraphics, int mouseX, int mouseY) {
        // Coordinates here are relative to the screen's origin, unlike method_2389. For example,
        // 314 lines up with controlsX, which init built as field_2776 + 314.
        guiGraphics.method_51439(this.field_22793, this.field_22785, 12, 10, -1, false);
        guiGraphics.method_51439(
                this.field_22793,
                this.field_2797.isActive() ? class_2561.method_43471("gui.dalvevex.state_on") : class_2561.method_43471("gui.dalvevex.state_off"),
                326,
                10,
                this.field_2797.isActive() ? COLOR_NEON_GREEN : COLOR_TEXT_MUTED,
                false
        );

        guiGraphics.method_51439(this.field_22793, class_2561.method_43471("gui.dalvevex.playlists"), 12, 22, COLOR_NEON_CYAN, false);
        guiGraphics.method_51439(this.field_22793, class_2561.method_43471("gui.dalvevex.songs"), 132, 22, COLOR_NEON_PINK, false);
        guiGraphics.method_51439(this.field_22793, class_2561.method_43471("gui.dalvevex.search"), 132, 31, COLOR_TEXT_MUTED, false);
        guiGraphics.method_51439(this.field_22793, class_2561.method_43471("gui.dalvevex.selected_song"), 314, 190, COLOR_TEXT_MUTED, false);
        guiGraphics.method_51433(this.field_22793, this.getSelectedSongLabel(), 314, 202, -1, false);
        guiGraphics.method_51433(this.field_22793, this.getPlayingSongLabel(), 314, 216, this.getPlayingTextColor(), false);

        // When the scanned library has no songs, a wrapped notice 146 pixels wide fills the empty
        // song column.
        if (!this.musicLibrary.hasSongs()) {
            guiGraphics.method_51440(this.field_22793, class_2561.method_43471("gui.dalvevex.music_empty"), 140, 72, 146, 16756912);
        }
    }

    @Override
    public void method_37432() {
        // Sync runs before tickDisplayProgress, so the one-tick advance starts from the freshest
        // block entity value. Buttons are then refreshed for the new state.
        super.method_37432();
        this.syncStateFromBlockEntity();
        this.tickDisplayProgress();
        this.updateButtonState();
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        this.method_2380(guiGraphics, mouseX, mouseY);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // A text field that takes input keeps every key but Escape (256), so a letter bound to the
        // inventory key is typed into it instead of closing the screen.
        if (keyCode != 256 && this.method_25399() instanceof class_342 textField && textField.method_20315()) {
            textField.method_25404(keyCode, scanCode, modifiers);
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // The hit rectangles match the playlist and song panels drawn in method_2389. Only the
        // sign of verticalAmount counts: a positive amount moves up one row, anything else moves
        // down one row, whatever its size.
        if (isInside(mouseX, mouseY, this.field_2776 + 8, this.field_2800 + 28, 122, 168)) {
            this.scrollPlaylists(verticalAmount > 0 ? -1 : 1);
            return true;
        }

        if (isInside(mouseX, mouseY, this.field_2776 + 132, this.field_2800 + 28, 174, 168)) {
            this.scrollSongs(verticalAmount > 0 ? -1 : 1);
            return true;
        }

        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private void reloadLibrary() {
        this.musicLibrary = DalveVexMusicLibrary.scanLibrary();
    }

    private void syncStateFromBlockEntity() {
        // Volume is first taken from the menu, so it has a value even when the block entity branch
        // below is skipped.
        this.volumePercent = this.field_2797.getVolumePercent();
        if (this.volumeSlider != null && !this.volumeSlider.method_25370()) {
            this.volumeSlider.setVolumePercent(this.volumePercent);
        }

        // Playlist, song, playback and pause state are only refreshed when a world exists and the
        // block entity at field_2797's position is a DalveVexSpeakerBlockEntity. Otherwise they
        // keep their last values.
        if (this.field_22787 != null && this.field_22787.field_1687 != null
                && this.field_22787.field_1687.method_8321(this.field_2797.getBlockPos()) instanceof DalveVexSpeakerBlockEntity blockEntity) {
            this.selectedPlaylistName = blockEntity.getSelectedPlaylistName();
            this.selectedSongPath = blockEntity.getSelectedSongPath();
            this.playingPlaylistName = blockEntity.getPlayingPlaylistName();
            this.playingSongPath = blockEntity.getPlayingSongPath();
            this.volumePercent = blockEntity.getVolumePercent();
            this.wantsPlayback = blockEntity.wantsPlayback();
            this.autoPaused = blockEntity.isAutoPaused();
            // A positive synced duration is used as is. Otherwise the duration comes from the
            // local audio cache for the playing path.
            this.durationTicks = resolveDurationTicks(blockEntity.getPlayingDurationTicks(), this.playingSongPath);

            // Only a change in the synced value resets the display. For example, if the block
            // entity reports 200 on two syncs while the screen has advanced to 203, the second
            // sync leaves 203.
            int syncedPlaybackTicks = blockEntity.getPlaybackTicks();
            if (syncedPlaybackTicks != this.lastSyncedPlaybackTicks) {
                this.displayPlaybackTicks = clampPlaybackTicks(syncedPlaybackTicks);
                this.lastSyncedPlaybackTicks = syncedPlaybackTicks;
            }

            if (this.volumeSlider != null && !this.volumeSlider.method_25370()) {
                this.volumeSlider.setVolumePercent(this.volumePercent);
            }

            if (this.progressSlider != null && !this.progressSlider.isSeeking()) {
                this.progressSlider.setProgressTicks(this.displayPlaybackTicks, this.durationTicks);
            }
        }
    }

    private void tickDisplayProgress() {
        // The local clock stops when the menu is inactive, when auto-paused, or when the duration
        // is unknown (0 or less).
        if (!this.field_2797.isActive() || this.autoPaused || this.durationTicks <= 0) {
            return;
        }

        if (this.progressSlider == null || !this.progressSlider.isSeeking()) {
            // Clamped below durationTicks. With a duration of 2400, a display at 2399 stays at
            // 2399 instead of wrapping or overshooting.
            this.displayPlaybackTicks = clampPlaybackTicks(this.displayPlaybackTicks + 1);
            if (this.progressSlider != null) {
                this.progressSlider.setProgressTicks(this.displayPlaybackTicks, this.durationTicks);
            }
        }
    }

    /**
     * Keeps the current browse playlist while it still exists. Otherwise it falls back to the
     * selected playlist, then to the first playlist, and finally to "" when the library has none.
     */
    private void ensureBrowsePlaylist() {
        if (!this.browsePlaylistName.isBlank() && this.musicLibrary.findPlaylist(this.browsePlaylistName) != null) {
            return;
        }

        if (!this.selectedPlaylistName.isBlank() && this.musicLibrary.findPlaylist(this.selectedPlaylistName) != null) {
            this.browsePlaylistName = this.selectedPlaylistName;
            return;
        }

        this.browsePlaylistName = this.musicLibrary.playlists().isEmpty() ? "" : this.musicLibrary.playlists().get(0).name();
    }

    private void rebuildSongList() {
        this.ensureBrowsePlaylist();

        // Copied into a mutable list because removeIf, sort and set are applied to it next.
        List<DalveVexMusicLibrary.MusicSong> rebuiltSongs = new ArrayList<>(this.musicLibrary.songsForPlaylist(this.browsePlaylistName));
        // Before searchBox is created there is no filter. The text is trimmed and lower-cased with
        // Locale.ROOT, so "  Rock " and "rock" filter alike.
        String filter = this.searchBox == null ? "" : this.searchBox.method_1882().trim().toLowerCase(Locale.ROOT);

        if (!filter.isEmpty()) {
            // Case-insensitive substring match on the display name. For example, "rock" keeps
            // "Bedrock Blues".
            rebuiltSongs.removeIf(song -> !song.displayName().toLowerCase(Locale.ROOT).contains(filter));
        }

        // Always sorted first, so a shuffle starts from the same order each time. Locale.ROOT
        // avoids locale-specific case rules.
        rebuiltSongs.sort(Comparator.comparing(song -> song.displayName().toLowerCase(Locale.ROOT)));

        if (this.shuffleSongs) {
            // Fisher-Yates shuffle of the sorted list
            for (int i = rebuiltSongs.size() - 1; i > 0; i--) {
                // The swap index is drawn from 0..i. With 3 songs, i=2 picks from positions 0..2
                // and i=1 from 0..1, giving each order an equal chance.
                int swapIndex = this.random.method_43048(i + 1);
                DalveVexMusicLibrary.MusicSong current = rebuiltSongs.get(i);
                rebuiltSongs.set(i, rebuiltSongs.get(swapIndex));
                rebuiltSongs.set(swapIndex, current);
            }
        }

        // The scroll is re-clamped to the new length. For example, 10 songs give a maximum of 4;
        // if a filter leaves 3 songs, the scroll becomes 0.
        this.visibleSongs = List.copyOf(rebuiltSongs);
        this.songScroll = class_3532.method_15340(this.songScroll, 0, Math.max(0, this.visibleSongs.size() - SONG_ROWS));
    }

    private void updateButtonState() {
        List<DalveVexMusicLibrary.MusicPlaylist> playlists = this.musicLibrary.playlists();
        // Clamped here as well, because a rescanned library can have fewer playlists than the
        // current offset expects.
        this.playlistScroll = class_3532.method_15340(this.playlistScroll, 0, Math.max(0, playlists.size() - PLAYLIST_ROWS));

        for (int i = 0; i < this.playlistButtons.size(); i++) {
            int index = this.playlistScroll + i;
            class_4185 button = this.playlistButtons.get(i);
            if (index < playlists.size()) {
                DalveVexMusicLibrary.MusicPlaylist playlist = playlists.get(index);
                // Playlist rows match the browsed playlist case-insensitively, and song rows match
                // the selected path case-insensitively. The matching row gets the "> " prefix and
                // field_22763 false, so DalveVexButton draws it in its dimmed style.
                boolean highlighted = playlist.name().equalsIgnoreCase(this.browsePlaylistName);
                // Rows past the end of the list get field_22764 false and keep their old label
                // until reused.
                button.field_22764 = true;
                button.field_22763 = !highlighted;
                // Names longer than 12 characters are cut to 9 plus "...". For example, "Summer
                // Hits Mix" becomes "Summer Hi...".
                button.method_25355(class_2561.method_43470((highlighted ? "> " : "  ") + trimText(playlist.name(), 12)));
            } else {
                button.field_22764 = false;
            }
        }

        for (int i = 0; i < this.songButtons.size(); i++) {
            int index = this.songScroll + i;
            class_4185 button = this.songButtons.get(i);
            if (index < this.visibleSongs.size()) {
                DalveVexMusicLibrary.MusicSong song = this.visibleSongs.get(index);
                boolean highlighted = song.relativePath().equalsIgnoreCase(this.selectedSongPath);
                button.field_22764 = true;
                button.field_22763 = !highlighted;
                button.method_25355(class_2561.method_43470((highlighted ? "> " : "  ") + trimText(song.displayName(), 20)));
            } else {
                button.field_22764 = false;
            }
        }

        // Play needs library songs and a selected path. Stop needs the menu active. Next needs
        // visible songs plus playback or a selection. Random needs any songs. Sorting needs
        // library songs.
        boolean hasSongs = this.musicLibrary.hasSongs();
        boolean hasVisibleSongs = !this.visibleSongs.isEmpty();
        boolean hasSelectedSong = !this.selectedSongPath.isBlank();

        // The null checks let this run before init has built the control buttons.
        if (this.playButton != null) {
            this.playButton.field_22763 = hasSongs && hasSelectedSong;
        }
        if (this.stopButton != null) {
            this.stopButton.field_22763 = this.field_2797.isActive();
        }
        if (this.nextButton != null) {
            this.nextButton.field_22763 = hasVisibleSongs && (this.field_2797.isActive() || !this.selectedSongPath.isBlank());
        }
        if (this.randomButton != null) {
            this.randomButton.field_22763 = hasVisibleSongs || hasSongs;
        }
        if (this.sortAzButton != null) {
            this.sortAzButton.field_22763 = hasSongs;
        }
        if (this.shuffleButton != null) {
            this.shuffleButton.field_22763 = hasSongs;
        }
    }

    /**
     * Changes only which playlist is browsed. The block entity's selection and playback are
     * untouched, and no packet is sent.
     */
    private void selectVisiblePlaylist(int row) {
        int index = this.playlistScroll + row;
        if (index < 0 || index >= this.musicLibrary.playlists().size()) {
            return;
        }

        this.browsePlaylistName = this.musicLibrary.playlists().get(index).name();
        this.songScroll = 0;
        this.rebuildSongList();
        this.updateButtonState();
    }

    /**
     * While playing, or while the block entity wants playback, clicking a song starts it.
     * Otherwise the song is only selected locally and sent as SELECT with position 0.
     */
    private void selectVisibleSong(int row) {
        int index = this.songScroll + row;
        if (index < 0 || index >= this.visibleSongs.size()) {
            return;
        }

        DalveVexMusicLibrary.MusicSong song = this.visibleSongs.get(index);
        if (this.field_2797.isActive() || this.wantsPlayback) {
            this.playSong(song);
            return;
        }

        this.applyLocalSongSelection(song);
        this.sendSpeakerAction(SpeakerActionPacket.Action.SELECT, song, this.volumePercent);
    }

    private void playSelectedSong() {
        // If the selection is not found, getSelectedSong and this check fall back to the first
        // visible song. With no visible songs, song stays null and playSong returns without
        // sending.
        DalveVexMusicLibrary.MusicSong song = this.getSelectedSong();
        if (song == null && !this.visibleSongs.isEmpty()) {
            song = this.visibleSongs.get(0);
        }

        this.playSong(song);
    }

    private void playNextSong() {
        if (this.visibleSongs.isEmpty()) {
            return;
        }

        // The anchor is the playing song while active, otherwise the selection. For example, index
        // 4 of a 5-song list wraps to 0, and an anchor missing from the filtered list (-1) starts
        // at 0.
        String anchorPath = this.field_2797.isActive() && !this.playingSongPath.isBlank() ? this.playingSongPath : this.selectedSongPath;
        int currentIndex = findSongIndex(this.visibleSongs, anchorPath);
        int nextIndex = currentIndex < 0 ? 0 : (currentIndex + 1) % this.visibleSongs.size();
        this.playSong(this.visibleSongs.get(nextIndex));
    }

    private void playRandomSong() {
        // Prefers the filtered, browsed list. It falls back to the whole library only when that
        // list is empty.
        List<DalveVexMusicLibrary.MusicSong> candidates = !this.visibleSongs.isEmpty() ? this.visibleSongs : this.musicLibrary.allSongs();
        if (candidates.isEmpty()) {
            return;
        }

        this.playSong(candidates.get(this.random.method_43048(candidates.size())));
    }

    private void playSong(DalveVexMusicLibrary.MusicSong song) {
        if (song == null) {
            return;
        }

        // Browsing switches to the song's playlist and is rebuilt first, so the played song
        // becomes visible in the song column.
        this.browsePlaylistName = song.playlistName();
        this.rebuildSongList();
        this.applyLocalSongSelection(song);
        // The local sound at this block is stopped right away instead of waiting for the server's
        // reply.
        DalveVexSpeakerSoundManager.stopSpeaker(this.field_2797.getBlockPos());
        this.playingPlaylistName = song.playlistName();
        this.playingSongPath = song.relativePath();
        this.displayPlaybackTicks = 0;
        this.durationTicks = resolveDurationTicks(0, song.relativePath());
        // Set to -1 so the next block entity value is taken even if it equals the one seen before
        // this play.
        this.lastSyncedPlaybackTicks = -1;
        if (this.progressSlider != null) {
            this.progressSlider.setProgressTicks(this.displayPlaybackTicks, this.durationTicks);
        }
        // PLAY is sent from position 0 with the duration from the local audio cache.
        this.sendSpeakerAction(SpeakerActionPacket.Action.PLAY, song, this.volumePercent, this.displayPlaybackTicks, this.durationTicks);
    }

    private void stopPlaying() {
        // Position resets locally, but durationTicks is kept, so the slider still reads "0 /
        // total".
        this.displayPlaybackTicks = 0;
        this.lastSyncedPlaybackTicks = -1;
        if (this.progressSlider != null) {
            this.progressSlider.setProgressTicks(0, this.durationTicks);
        }
        DalveVexSpeakerSoundManager.stopSpeaker(this.field_2797.getBlockPos());
        this.sendSpeakerAction(new SpeakerActionPacket(this.field_2797.getBlockPos(), SpeakerActionPacket.Action.STOP, "", "", this.volumePercent, 0, this.durationTicks));
    }

    private void sendVolumeUpdate(int volumePercent) {
        // Clamped to 0..100 before storing. VOLUME carries empty playlist and path plus the
        // current position and duration.
        this.volumePercent = class_3532.method_15340(volumePercent, 0, 100);
        this.sendSpeakerAction(new SpeakerActionPacket(this.field_2797.getBlockPos(), SpeakerActionPacket.Action.VOLUME, "", "", this.volumePercent, this.displayPlaybackTicks, this.durationTicks));
    }

    private void sendSeekUpdate(int playbackTicks) {
        // Seeking is ignored when no song is playing, because the packet must name the playing
        // song.
        if (this.playingSongPath.isBlank()) {
            return;
        }

        // Clamped to the duration. For example, with a duration of 1200, a request of 1500 becomes
        // 1199.
        this.displayPlaybackTicks = clampPlaybackTicks(playbackTicks);
        this.sendSpeakerAction(new SpeakerActionPacket(
                this.field_2797.getBlockPos(),
                SpeakerActionPacket.Action.SEEK,
                this.playingPlaylistName,
                this.playingSongPath,
                this.volumePercent,
                this.displayPlaybackTicks,
                this.durationTicks
        ));
    }

    /**
     * Used for SELECT. The position is 0 and the duration comes from the local cache, since
     * nothing has been synced for that song yet.
     */
    private void sendSpeakerAction(SpeakerActionPacket.Action action, DalveVexMusicLibrary.MusicSong song, int volumePercent) {
        this.sendSpeakerAction(action, song, volumePercent, 0, resolveDurationTicks(0, song.relativePath()));
    }

    private void sendSpeakerAction(SpeakerActionPacket.Action action, DalveVexMusicLibrary.MusicSong song, int volumePercent, int playbackTicks, int durationTicks) {
        this.sendSpeakerAction(new SpeakerActionPacket(
                this.field_2797.getBlockPos(),
                action,
                song.playlistName(),
                song.relativePath(),
                volumePercent,
                playbackTicks,
                durationTicks
        ));
    }

    /**
     * Every request goes to the server through Fabric's client networking.
     */
    private static void sendSpeakerAction(SpeakerActionPacket packet) {
        ClientPlayNetworking.send(packet);
    }

    private void applyLocalSongSelection(DalveVexMusicLibrary.MusicSong song) {
        this.selectedPlaylistName = song.playlistName();
        this.selectedSongPath = song.relativePath();
    }

    private DalveVexMusicLibrary.MusicSong getSelectedSong() {
        // The song is looked up in the whole library by path, not only in visibleSongs. The first
        // visible song is the fallback.
        DalveVexMusicLibrary.MusicSong currentSong = this.musicLibrary.findSong(this.selectedSongPath);
        if (currentSong != null) {
            return currentSong;
        }

        return this.visibleSongs.isEmpty() ? null : this.visibleSongs.get(0);
    }

    private static int findSongIndex(List<DalveVexMusicLibrary.MusicSong> songs, String songPath) {
        // Paths match case-insensitively, like the row highlighting. Returns -1 when no song
        // matches.
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).relativePath().equalsIgnoreCase(songPath)) {
                return i;
            }
        }

        return -1;
    }

    private void scrollPlaylists(int delta) {
        // For example, with 7 playlists the maximum offset is 2, so scrolling down from 2 stays at
        // 2.
        this.playlistScroll = class_3532.method_15340(this.playlistScroll + delta, 0, Math.max(0, this.musicLibrary.playlists().size() - PLAYLIST_ROWS));
        this.updateButtonState();
    }

    private void scrollSongs(int delta) {
        this.songScroll = class_3532.method_15340(this.songScroll + delta, 0, Math.max(0, this.visibleSongs.size() - SONG_ROWS));
        this.updateButtonState();
    }

    private String getSelectedSongLabel() {
        // Uses the library's display name for the path, cut at 15 characters. "-" means nothing is
        // selected.
        return this.selectedSongPath.isBlank() ? "-" : trimText(DalveVexMusicLibrary.getSongDisplayName(this.selectedSongPath), 15);
    }

    private String getPlayingSongLabel() {
        if (this.playingSongPath.isBlank()) {
            return "-";
        }

        // "|| " marks auto-pause and "> " marks playing. Names are cut at 12 characters to leave
        // room for the prefix.
        String prefix = this.autoPaused ? "|| " : "> ";
        return prefix + trimText(DalveVexMusicLibrary.getSongDisplayName(this.playingSongPath), 12);
    }

    private int getPlayingTextColor() {
        // Auto-pause has its own color, checked before the active and idle colors.
        if (this.autoPaused) {
            return 16767334;
        }

        return this.field_2797.isActive() ? 5898127 : 12303291;
    }

    /**
     * A positive synced duration wins. Zero or less falls back to DalveVexOggAudioCache, looked up
     * by the song's relative path.
     */
    private int resolveDurationTicks(int syncedDurationTicks, String songPath) {
        if (syncedDurationTicks > 0) {
            return syncedDurationTicks;
        }

        return DalveVexOggAudioCache.getDurationTicks(songPath);
    }

    /**
     * With a known duration the range is 0..duration-1. With an unknown duration only negatives
     * are raised to 0, so large values pass through.
     */
    private int clampPlaybackTicks(int playbackTicks) {
        if (this.durationTicks > 0) {
            return class_3532.method_15340(playbackTicks, 0, Math.max(0, this.durationTicks - 1));
        }

        return Math.max(0, playbackTicks);
    }

    private static String trimText(String text, int maxLength) {
        // Text at exactly maxLength is kept. A maxLength below 3 would leave only "...".
        return text.length() > maxLength ? text.substring(0, Math.max(0, maxLength - 3)) + "..." : text;
    }

    private static boolean isInside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Half-open rectangle: the left and top edges count, the right and bottom edges do not.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private class_4185 addDalveVexButton(class_2561 message, int x, int y, int width, int height, class_4185.class_4241 onPress, ButtonStyle style) {
        // Wraps the styled button and registers it through method_37063, whose return value is
        // handed back so callers can keep a reference.
        return this.method_37063(new DalveVexButton(x, y, width, height, message, onPress, style));
    }

    private float getVisualTime(float partialTick) {
        return this.field_22787 != null && this.field_22787.field_1687 != null
                ? this.field_22787.field_1687.method_8510() + partialTick
                : partialTick;
    }

    private void drawPanel(class_332 guiGraphics, int x, int y, int width, int height, int fillColor, int borderColor) {
        // Border rectangle, a fill inset by 1, then a one-pixel highlight line inset by 2 along
        // the top edge.
        guiGraphics.method_25294(x, y, x + width, y + height, borderColor);
        guiGraphics.method_25294(x + 1, y + 1, x + width - 1, y + height - 1, fillColor);
        guiGraphics.method_25294(x + 2, y + 2, x + width - 2, y + 3, 0x28FFFFFF);
    }

    private void drawNeonBorder(class_332 guiGraphics, int x, int y, int width, int height, int color) {
        // Four one-pixel edges with the interior left untouched, so the fill drawn before stays
        // visible.
        guiGraphics.method_25294(x, y, x + width, y + 1, color);
        guiGraphics.method_25294(x, y + height - 1, x + width, y + height, color);
        guiGraphics.method_25294(x, y, x + 1, y + height, color);
        guiGraphics.method_25294(x + width - 1, y, x + width, y + height, color);
    }

    private void drawHeaderLights(class_332 guiGraphics, int x, int y, float time) {
        // 18 lights, each 3 by 3 pixels and spaced 6 pixels apart, starting 180 pixels from the
        // left. Each light's sine phase is offset by 0.65, so the colors travel along the row as
        // time grows.
        int startX = x + 180;
        for (int i = 0; i < 18; i++) {
            float wave = (float) Math.sin(time * 0.18F + i * 0.65F);
            int color = wave > 0.35F ? COLOR_NEON_CYAN : wave < -0.35F ? COLOR_NEON_PINK : -13286828;
            guiGraphics.method_25294(startX + i * 6, y + 13, startX + i * 6 + 3, y + 16, color);
        }
    }

    private void drawVinyl(class_332 guiGraphics, int centerX, int centerY, int radius, float time) {
        // Filled discs are drawn from largest to smallest, so each one covers the middle of the
        // one before, leaving rings.
        this.drawCircle(guiGraphics, centerX, centerY, radius + 4, this.field_2797.isActive() ? 573765375 : 405419076);
        this.drawCircle(guiGraphics, centerX, centerY, radius, -16447734);
        this.drawCircle(guiGraphics, centerX, centerY, radius - 5, -15656924);
        this.drawCircle(guiGraphics, centerX, centerY, 8, this.field_2797.isActive() ? -13962497 : -11444111);
        this.drawCircle(guiGraphics, centerX, centerY, 3, -16250354);

        // When active the spokes turn with time at 0.18 radians per tick. When inactive they rest
        // at a fixed angle of 0.8.
        float spin = this.field_2797.isActive() ? time * 0.18F : 0.8F;
        for (int i = 0; i < 3; i++) {
            // 2.094 radians spaces the three spokes about a third of a turn apart. Each spoke runs
            // from radius 12 to radius 23.
            double angle = spin + i * 2.094D;
            int x1 = centerX + (int) Math.round(Math.cos(angle) * 12.0D);
            int y1 = centerY + (int) Math.round(Math.sin(angle) * 12.0D);
            int x2 = centerX + (int) Math.round(Math.cos(angle) * 23.0D);
            int y2 = centerY + (int) Math.round(Math.sin(angle) * 23.0D);
            this.drawLine(guiGraphics, x1, y1, x2, y2, -13351850);
        }
    }

    private void drawEqualizer(class_332 guiGraphics, int x, int y, int width, int height, float time) {
        int bars = 12;
        int gap = 2;
        // With a width of 80 and 11 gaps of 2, each bar is (80 - 22) / 12 = 4 pixels wide, with a
        // floor of 2.
        int barWidth = Math.max(2, (width - gap * (bars - 1)) / bars);

        for (int i = 0; i < bars; i++) {
            float wave = this.field_2797.isActive() ? (float) Math.sin(time * 0.32F + i * 0.9F) : -0.55F;
            // The wave maps from -1..1 to a height of 5..height-1. With a height of 28, the idle
            // wave of -0.55 gives 5 + (int)(0.225 * 22) = 9.
            int barHeight = 5 + (int) ((wave + 1.0F) * 0.5F * (height - 6));
            int barX = x + i * (barWidth + gap);
            int color = i % 3 == 0 ? COLOR_NEON_CYAN : i % 3 == 1 ? COLOR_NEON_PINK : COLOR_NEON_GREEN;
            guiGraphics.method_25294(barX, y + height - barHeight, barX + barWidth, y + height, color);
            // A one-pixel light cap sits on top of each bottom-aligned bar.
            guiGraphics.method_25294(barX, y + height - barHeight - 1, barX + barWidth, y + height - barHeight, 0x66FFFFFF);
        }
    }

    private void drawPlaybackAura(class_332 guiGraphics, int x, int y, int width, int height, float time) {
        if (!this.field_2797.isActive()) {
            return;
        }

        // Alpha swings between 0x22 and 0x42 with the sine and is placed in the top byte over a
        // fixed RGB. Only the top and bottom edges are drawn.
        int alpha = 0x22 + (int) ((Math.sin(time * 0.22F) + 1.0D) * 0x10);
        int color = (alpha << 24) | 0x32F6FF;
        guiGraphics.method_25294(x, y, x + width, y + 1, color);
        guiGraphics.method_25294(x, y + height - 1, x + width, y + height, color);
    }

    private void drawCircle(class_332 guiGraphics, int centerX, int centerY, int radius, int color) {
        for (int dy = -radius; dy <= radius; dy++) {
            // One row per dy, with a half width of sqrt(r² - dy²) truncated. For example, radius 3
            // at dy = ±3 gives a single pixel.
            int halfWidth = (int) Math.sqrt(radius * radius - dy * dy);
            guiGraphics.method_25294(centerX - halfWidth, centerY + dy, centerX + halfWidth + 1, centerY + dy + 1, color);
        }
    }

    private void drawLine(class_332 guiGraphics, int x1, int y1, int x2, int y2, int color) {
        // The step count is the larger axis distance, so each step moves at most one pixel on both
        // axes. A zero-length line draws one pixel.
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        if (steps == 0) {
            guiGraphics.method_25294(x1, y1, x1 + 1, y1 + 1, color);
            return;
        }

        for (int i = 0; i <= steps; i++) {
            int x = x1 + Math.round((x2 - x1) * (i / (float) steps));
            int y = y1 + Math.round((y2 - y1) * (i / (float) steps));
            guiGraphics.method_25294(x, y, x + 1, y + 1, color);
        }
    }

    /**
     * The slider value field_22753 runs over 0..1 and maps to a whole percent. For example, 0.456
     * rounds to 46. method_25344 sends that percent through sendVolumeUpdate.
     */
    @Environment(EnvType.CLIENT)
    private class VolumeSlider extends class_357 {
        VolumeSlider(int x, int y, int width, int height, int volumePercent) {
            super(x, y, width, height, class_2561.method_43473(), class_3532.method_15340(volumePercent, 0, 100) / 100.0D);
            this.method_25346();
        }

        void setVolumePercent(int volumePercent) {
            // The value is set directly and only the label is refreshed, so a sync from the block
            // entity sends no volume packet.
            this.field_22753 = class_3532.method_15340(volumePercent, 0, 100) / 100.0D;
            this.method_25346();
        }

        @Override
        protected void method_25346() {
            int percent = class_3532.method_15340((int) Math.round(this.field_22753 * 100.0D), 0, 100);
            this.method_25355(class_2561.method_43469("gui.dalvevex.volume", percent));
        }

        @Override
        protected void method_25344() {
            int percent = class_3532.method_15340((int) Math.round(this.field_22753 * 100.0D), 0, 100);
            DalveVexSpeakerScreen.this.sendVolumeUpdate(percent);
        }

        @Override
        public void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
            DalveVexSpeakerScreen.this.renderDalveVexSlider(guiGraphics, this, this.field_22753, COLOR_NEON_CYAN);
        }
    }

    /**
     * The value is playback divided by duration. ticksFromValue reverses this, clamped below the
     * duration. For example, with 2400 ticks, 0.5 gives 1200 and 1.0 gives 2399. The time label
     * reads durationTicks from the enclosing screen.
     */
    @Environment(EnvType.CLIENT)
    private class ProgressSlider extends class_357 {
        ProgressSlider(int x, int y, int width, int height) {
            super(x, y, width, height, class_2561.method_43473(), 0.0D);
            this.method_25346();
        }

        boolean isSeeking() {
            return false;
        }

        void setProgressTicks(int playbackTicks, int durationTicks) {
            if (durationTicks > 0) {
                // The ratio is clamped to 0..1. An unknown duration puts the knob at the start.
                this.field_22753 = class_3532.method_15350((double) playbackTicks / durationTicks, 0.0D, 1.0D);
            } else {
                this.field_22753 = 0.0D;
            }
            this.method_25346();
        }

        @Override
        public void method_25348(double mouseX, double mouseY) {
            // super runs first so the value reflects the click position before it is turned into
            // ticks and sent as a seek.
            super.method_25348(mouseX, mouseY);
            DalveVexSpeakerScreen.this.sendSeekUpdate(this.ticksFromValue());
        }

        // Dragging and releasing do not seek; only a click does
        @Override
        protected void method_25349(double mouseX, double mouseY, double dragX, double dragY) {
        }

        @Override
        public void method_25357(double mouseX, double mouseY) {
        }

        @Override
        protected void method_25346() {
            // The label is "elapsed / total", with both formatted by the audio cache.
            this.method_25355(class_2561.method_43470(DalveVexOggAudioCache.formatTicks(this.ticksFromValue()) + " / " + DalveVexOggAudioCache.formatTicks(DalveVexSpeakerScreen.this.durationTicks)));
        }

        @Override
        protected void method_25344() {
            // Only the local display follows the value here. The network seek is sent from the
            // click handler.
            DalveVexSpeakerScreen.this.displayPlaybackTicks = this.ticksFromValue();
            this.method_25346();
        }

        private int ticksFromValue() {
            if (DalveVexSpeakerScreen.this.durationTicks <= 0) {
                return 0;
            }

            return class_3532.method_15340(
                    (int) Math.round(this.field_22753 * DalveVexSpeakerScreen.this.durationTicks),
                    0,
                    Math.max(0, DalveVexSpeakerScreen.this.durationTicks - 1)
            );
        }

        @Override
        public void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
            DalveVexSpeakerScreen.this.renderDalveVexSlider(guiGraphics, this, this.field_22753, COLOR_NEON_PINK);
        }
    }

    private void renderDalveVexSlider(class_332 guiGraphics, class_357 slider, double value, int accentColor) {
        // The layout comes from the slider's own position and size, so both sliders share this
        // drawing and differ only in accent color.
        int x = slider.method_46426();
        int y = slider.method_46427();
        int width = slider.method_25368();
        int height = slider.method_25364();

        this.drawPanel(guiGraphics, x, y, width, height, COLOR_PANEL, slider.field_22763 ? -13548968 : -15064528);
        int trackX = x + 6;
        int trackY = y + height - 6;
        // A 3-pixel track, inset 6 pixels from each side and 6 from the bottom, with the accent
        // fill up to the value.
        int trackWidth = width - 12;
        guiGraphics.method_25294(trackX, trackY, trackX + trackWidth, trackY + 3, -14339514);
        int filled = (int) Math.round(trackWidth * class_3532.method_15350(value, 0.0D, 1.0D));
        guiGraphics.method_25294(trackX, trackY, trackX + filled, trackY + 3, accentColor);
        int knobX = trackX + filled;
        // A 5 by 7 white knob centred on the end of the fill.
        guiGraphics.method_25294(knobX - 2, trackY - 2, knobX + 3, trackY + 5, 0xFFFFFFFF);
        guiGraphics.method_27534(this.field_22793, slider.method_25369(), x + width / 2, y + 4, slider.field_22763 ? 0xFFFFFFFF : -9997436);
    }

    @Environment(EnvType.CLIENT)
    private class DalveVexButton extends class_4185 {
        private final ButtonStyle style;

        DalveVexButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress, ButtonStyle style) {
            super(x, y, width, height, message, onPress, field_40754);
            this.style = style;
        }

        @Override
        protected void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
            int accent = switch (this.style) {
                case PRIMARY -> COLOR_NEON_GREEN;
                case SECONDARY -> COLOR_NEON_PINK;
                case DANGER -> -42406;
                case LIST -> COLOR_NEON_CYAN;
                case SMALL -> -8745819;
            };

            int fill = this.field_22763 ? -300474322 : -1442116077;
            // The one-pixel-larger rectangle is drawn before the panel, so the panel covers its
            // middle and leaves a one-pixel glow rim.
            if (this.method_25367() && this.field_22763) {
                fill = -266261443;
                guiGraphics.method_25294(this.method_46426() - 1, this.method_46427() - 1, this.method_46426() + this.method_25368() + 1, this.method_46427() + this.method_25364() + 1, 1429403391);
            }

            DalveVexSpeakerScreen.this.drawPanel(guiGraphics, this.method_46426(), this.method_46427(), this.method_25368(), this.method_25364(), fill, this.field_22763 ? -13548968 : -15064528);
            // A one-pixel accent stripe, 3 pixels above the bottom edge and inset 2 on each side.
            guiGraphics.method_25294(this.method_46426() + 2, this.method_46427() + this.method_25364() - 3, this.method_46426() + this.method_25368() - 2, this.method_46427() + this.method_25364() - 2, this.field_22763 ? accent : -13814206);

            int textColor = this.field_22763 ? 0xFFFFFFFF : -9997436;
            // The label is centred on an 8-pixel text height. For a 20-pixel button the offset is
            // (20 - 8) / 2 = 6.
            guiGraphics.method_27534(
                    DalveVexSpeakerScreen.this.field_22793,
                    this.method_25369(),
                    this.method_46426() + this.method_25368() / 2,
                    this.method_46427() + (this.method_25364() - 8) / 2,
                    textColor
            );
        }
    }

    @Environment(EnvType.CLIENT)
    private enum ButtonStyle {
        PRIMARY,
        SECONDARY,
        DANGER,
        LIST,
        SMALL
    }
}
