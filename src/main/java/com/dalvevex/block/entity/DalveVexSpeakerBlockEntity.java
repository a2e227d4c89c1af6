/*
 * Stores the playback state of one speaker block: the selected song, the playing song, the volume
 * and the position in the track. It also keeps every speaker wired into the same
 * DalveVexSpeakerWireNetwork on one shared track. Position is not counted up tick by tick; it is
 * derived from a game-time anchor, playStartGameTime, so any speaker can compute where the track
 * is at any moment. serverTick moves to the next track when one ends, sets the block inactive when
 * no player is in range, and runs a resync shortly after load. Network actions build a single
 * NetworkPlaybackState, and the speaker with the lowest packed position is the master whose
 * position becomes the shared audio network id. A static weak set of loaded speakers and a
 * per-level debounce map are shared by all instances.
 */
package com.dalvevex.block.entity;

import com.dalvevex.DalveVex;
import com.dalvevex.block.DalveVexSpeakerBlock;
import com.dalvevex.light.StageLightType;
import com.dalvevex.menu.DalveVexSpeakerMenu;
import com.dalvevex.speaker.DalveVexMusicLibrary;
import com.dalvevex.speaker.DalveVexSpeakerWireNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2622;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_3908;
import net.minecraft.class_3913;
import net.minecraft.class_7225;

import org.jetbrains.annotations.Nullable;

/**
 * Besides playback, the class serves the speaker menu: it creates it, passes its position as
 * opening data, and exposes 26 int slots through dataAccess.
 */
public class DalveVexSpeakerBlockEntity extends class_2586 implements class_3908, ExtendedScreenHandlerFactory<DalveVexSpeakerMenu.OpeningData> {
    /**
     * Radius used by hasNearbyPlayers. It is compared squared, so 128 becomes 16384 against the
     * squared distance to the speaker center.
     */
    public static final int SPEAKER_RANGE_BLOCKS = 128;
    /**
     * Number of slots the menu reads from dataAccess. It must equal the highest case index plus
     * one (cases 0 to 25); if it is smaller, the last slots are never exposed.
     */
    public static final int DATA_SLOT_COUNT = 26;
    /**
     * Every constructed speaker adds itself here and method_11012 removes it. Weak keys let
     * collected entities drop out. The synchronized wrapper does not lock iteration, so readers
     * must hold its lock while looping, as getLoadedSpeakers does.
     */
    private static final Set<DalveVexSpeakerBlockEntity> LOADED_SPEAKERS = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<>())
    );
    /**
     * While a track plays, a full state sync is sent whenever playbackTicks is a multiple of 20.
     * This is on top of the syncs that any state change already triggers.
     */
    private static final int SERVER_SYNC_INTERVAL_TICKS = 20;
    /**
     * Serves two purposes: the delay between the first server tick and the load resync, and the
     * smallest gap allowed between two resyncs claimed for the same network key.
     */
    private static final int LOAD_RESYNC_DEBOUNCE_TICKS = 4;
    /**
     * Sentinel meaning no start time is anchored. While it is set, getElapsedPlaybackTicks falls
     * back to the stored playbackTicks.
     */
    private static final long PLAY_START_UNSET = Long.MIN_VALUE;
    /**
     * Sentinel meaning no network id has been assigned. getAudioNetworkId then falls back to this
     * speaker's own packed position.
     */
    private static final long AUDIO_NETWORK_UNSET = Long.MIN_VALUE;
    /**
     * Per level, maps the master's packed position to the game time of its last load resync. When
     * several speakers of one network load together, the network is resynced only once within the
     * debounce window.
     */
    private static final Map<class_1937, Map<Long, Long>> LAST_LOAD_RESYNC_TICKS = Collections.synchronizedMap(new WeakHashMap<>());

    private String selectedPlaylistName = "";
    private String selectedSongPath = "";
    private String playingPlaylistName = "";
    private String playingSongPath = "";
    /**
     * Kept in 0..100 by clampVolume; the default is full volume.
     */
    private int volumePercent = 100;
    /**
     * Current position in the track, in ticks. While playing it is recomputed from
     * playStartGameTime, and it stays below playingDurationTicks whenever that duration is
     * positive.
     */
    private int playbackTicks;
    /**
     * Zero means the duration is unknown. That turns off both the end-of-track check in serverTick
     * and the upper bound in clampPlaybackTicks.
     */
    private int playingDurationTicks;
    /**
     * Increased on each play, stop or seek. isNewerPlaybackState prefers the higher revision, and
     * speakers with equal revision and song count as one session in resolveNetworkPlaybackState.
     */
    private int playbackRevision;
    /**
     * Game time at which the track would have been at tick zero, i.e. current time minus position.
     * Example: starting at tick 200 at game time 1000 stores 800, and at game time 1050 the
     * position reads 250.
     */
    private long playStartGameTime = PLAY_START_UNSET;
    /**
     * Packed position of the network master, written to every live speaker of a wired network by
     * assignAudioNetworkIds.
     */
    private long audioNetworkId = AUDIO_NETWORK_UNSET;
    /**
     * What was requested. The ACTIVE block state is separate: it also turns off while autoPaused
     * is true.
     */
    private boolean wantsPlayback;
    /**
     * True when playback is wanted but no player is in range. The block is set inactive, but the
     * game-time clock keeps running, so the position keeps moving.
     */
    private boolean autoPaused;
    /**
     * Set together with loadNetworkResyncGameTime by scheduleLoadNetworkResync and cleared once
     * the resync runs.
     */
    private boolean queuedLoadNetworkResync;
    /**
     * Long.MAX_VALUE means the load resync has never been scheduled. After scheduling, the value
     * stays finite, so each instance schedules at most once.
     */
    private long loadNetworkResyncGameTime = Long.MAX_VALUE;
    /**
     * Wire-network revision this speaker last took part in. When it differs from
     * DalveVexSpeakerWireNetwork's revision, refreshSpeakerNetworkStateIfNeeded redoes network ids
     * and shared state.
     */
    private long cachedSpeakerNetworkRevision = Long.MIN_VALUE;
    /**
     * Only getStageLightSnapshot replaces this, and only on the server. On a client copy it stays
     * the empty snapshot.
     */
    private DalveVexSpeakerWireNetwork.StageLightNetworkSnapshot cachedStageLightSnapshot =
            DalveVexSpeakerWireNetwork.StageLightNetworkSnapshot.empty();
    /**
     * Revision the cached snapshot was built at. Long.MIN_VALUE is the starting sentinel, and
     * invalidateStageLightSnapshot resets the field to it.
     */
    private long cachedStageLightNetworkRevision = Long.MIN_VALUE;

    /**
     * Int view read by the menu. Slots 0 to 6 hold playback, 7 holds light availability, 8 to 14
     * with 22 and 24 hold laser settings, and 15 to 21 with 23 and 25 hold disco-ball settings.
     * Each light slot calls getStageLightSnapshot, which on the server rebuilds only after a
     * revision change.
     */
    private final class_3913 dataAccess = new class_3913() {
        @Override
        public int method_17390(int index) {
            return switch (index) {
                case 0 -> isActive() ? 1 : 0;
                case 1 -> volumePercent;
                case 2 -> playbackTicks;
                case 3 -> playingDurationTicks;
                case 4 -> wantsPlayback ? 1 : 0;
                case 5 -> autoPaused ? 1 : 0;
                case 6 -> playbackRevision;
                // Bit 0 means a laser is connected and bit 1 means a disco ball is; packing is
                // done by packStageLightAvailability.
                case 7 -> packStageLightAvailability(getStageLightSnapshot());
                // Bit 0 is active, bit 1 is sync with speaker, bit 2 is disco wide spread, as
                // packed by packStageLightFlags.
                case 8 -> packStageLightFlags(getStageLightSnapshot().laserState());
                case 9 -> getStageLightSnapshot().laserState().speedPercent();
                case 10 -> getStageLightSnapshot().laserState().colorRgb();
                case 11 -> getStageLightSnapshot().laserState().effectMode();
                case 12 -> getStageLightSnapshot().laserState().brightnessPercent();
                case 13 -> getStageLightSnapshot().laserState().beamSizePercent();
                case 14 -> getStageLightSnapshot().laserCount();
                case 15 -> packStageLightFlags(getStageLightSnapshot().discoBallState());
                case 16 -> getStageLightSnapshot().discoBallState().speedPercent();
                case 17 -> getStageLightSnapshot().discoBallState().colorRgb();
                case 18 -> getStageLightSnapshot().discoBallState().effectMode();
                case 19 -> getStageLightSnapshot().discoBallState().brightnessPercent();
                case 20 -> getStageLightSnapshot().discoBallState().beamSizePercent();
                case 21 -> getStageLightSnapshot().discoBallCount();
                case 22 -> getStageLightSnapshot().laserState().beamRangeBlocks();
                case 23 -> getStageLightSnapshot().discoBallState().beamRangeBlocks();
                // Bits 16 to 31 of the laser color, shifted down to the low end. Example:
                // 0x00FF8040 gives 0x00FF. Together with the low 16 bits of slot 10 this rebuilds
                // the whole value.
                case 24 -> (getStageLightSnapshot().laserState().colorRgb() >> 16) & 0xFFFF;
                // Same split as slot 24, applied to the disco-ball color from slot 17.
                case 25 -> (getStageLightSnapshot().discoBallState().colorRgb() >> 16) & 0xFFFF;
                default -> 0;
            };
        }

        // Only volume and the two tick slots accept writes; any other index is ignored. Values are
        // clamped the same way the setters clamp them, but no sync or save is triggered from here.
        @Override
        public void method_17391(int index, int value) {
            if (index == 1) {
                volumePercent = clampVolume(value);
            } else if (index == 2) {
                playbackTicks = Math.max(0, value);
            } else if (index == 3) {
                playingDurationTicks = Math.max(0, value);
            }
        }

        @Override
        public int method_17389() {
            return DATA_SLOT_COUNT;
        }
    };

    /**
     * Registering in the constructor means every speaker, whether placed or loaded, is visible to
     * getLoadedSpeakers until method_11012 runs.
     */
    public DalveVexSpeakerBlockEntity(class_2338 pos, class_2680 state) {
        super(DalveVex.DALVEVEX_SPEAKER_BLOCK_ENTITY, pos, state);
        LOADED_SPEAKERS.add(this);
    }

    /**
     * Box around the speaker's own block, widened by 1.5 on the x and z arguments and 1.0 on the y
     * argument, so rendering reaches a little beyond the single block.
     */
    public class_238 getRenderBoundingBox() {
        return new class_238(field_11867).method_1009(1.5D, 1.0D, 1.5D);
    }

    /**
     * Unregisters before the super call so getLoadedSpeakers stops returning this speaker once it
     * is being removed.
     */
    @Override
    public void method_11012() {
        LOADED_SPEAKERS.remove(this);
        super.method_11012();
    }

    /**
     * Saves every playback field, including the start anchor and the network id. Cached revisions
     * and resync flags are not saved, so a loaded speaker starts with fresh caches and runs a
     * network refresh and a load resync again.
     */
    @Override
    protected void method_11007(class_2487 tag, class_7225.class_7874 registries) {
        super.method_11007(tag, registries);
        tag.method_10582("SelectedPlaylist", selectedPlaylistName);
        tag.method_10582("SelectedSongPath", selectedSongPath);
        tag.method_10582("PlayingPlaylist", playingPlaylistName);
        tag.method_10582("PlayingSongPath", playingSongPath);
        tag.method_10569("VolumePercent", volumePercent);
        tag.method_10569("PlaybackTicks", playbackTicks);
        tag.method_10569("PlayingDurationTicks", playingDurationTicks);
        tag.method_10569("PlaybackRevision", playbackRevision);
        tag.method_10544("PlayStartGameTime", playStartGameTime);
        tag.method_10544("AudioNetworkId", audioNetworkId);
        tag.method_10556("WantsPlayback", wantsPlayback);
        tag.method_10556("AutoPaused", autoPaused);
    }

    /**
     * Song paths go through normalizeSongPath, so saved paths compare equal to ones set later. A
     * missing volume defaults to 100 rather than 0, and missing long keys restore the unset
     * sentinels.
     */
    @Override
    protected void method_11014(class_2487 tag, class_7225.class_7874 registries) {
        super.method_11014(tag, registries);
        selectedPlaylistName = tag.method_10558("SelectedPlaylist");
        selectedSongPath = DalveVexMusicLibrary.normalizeSongPath(tag.method_10558("SelectedSongPath"));
        playingPlaylistName = tag.method_10558("PlayingPlaylist");
        playingSongPath = DalveVexMusicLibrary.normalizeSongPath(tag.method_10558("PlayingSongPath"));
        volumePercent = tag.method_10545("VolumePercent") ? clampVolume(tag.method_10550("VolumePercent")) : 100;
        playbackTicks = Math.max(0, tag.method_10550("PlaybackTicks"));
        playingDurationTicks = Math.max(0, tag.method_10550("PlayingDurationTicks"));
        playbackRevision = Math.max(0, tag.method_10550("PlaybackRevision"));
        playStartGameTime = tag.method_10545("PlayStartGameTime") ? tag.method_10537("PlayStartGameTime") : PLAY_START_UNSET;
        audioNetworkId = tag.method_10545("AudioNetworkId") ? tag.method_10537("AudioNetworkId") : AUDIO_NETWORK_UNSET;
        wantsPlayback = tag.method_10577("WantsPlayback");
        autoPaused = tag.method_10577("AutoPaused");
        // An empty or blank playlist name is recovered from its song path, so data saved with only
        // a path still shows a playlist.
        if (selectedPlaylistName.isBlank()) {
            selectedPlaylistName = DalveVexMusicLibrary.extractPlaylistName(selectedSongPath);
        }
        if (playingPlaylistName.isBlank()) {
            playingPlaylistName = DalveVexMusicLibrary.extractPlaylistName(playingSongPath);
        }
    }

    /**
     * The client update tag is the full saved data from method_38244, so client copies get the
     * same fields that are saved.
     */
    public class_2487 method_16887(class_7225.class_7874 registries) {
        return method_38244(registries);
    }

    @Nullable
    public class_2596<class_2602> method_38235() {
        return class_2622.method_38585(this);
    }

    public class_2561 method_5476() {
        return class_2561.method_43471("screen.dalvevex.dalvevex_speaker");
    }

    @Nullable
    @Override
    public DalveVexSpeakerMenu createMenu(int containerId, class_1661 inventory, class_1657 player) {
        return new DalveVexSpeakerMenu(containerId, inventory, this, dataAccess);
    }

    @Override
    public DalveVexSpeakerMenu.OpeningData getScreenOpeningData(class_3222 player) {
        return new DalveVexSpeakerMenu.OpeningData(field_11867);
    }

    /**
     * Builds a new list each call, keeping only speakers that are not removed and whose level is
     * the given one by identity. A null level therefore matches speakers that have no level. The
     * set's own lock is held while iterating.
     */
    public static List<DalveVexSpeakerBlockEntity> getLoadedSpeakers(@Nullable class_1937 level) {
        List<DalveVexSpeakerBlockEntity> speakers = new ArrayList<>();
        synchronized (LOADED_SPEAKERS) {
            for (DalveVexSpeakerBlockEntity speaker : LOADED_SPEAKERS) {
                if (speaker == null || speaker.method_11015() || speaker.method_10997() != level) {
                    continue;
                }
                speakers.add(speaker);
            }
        }
        return speakers;
    }

    public String getSelectedPlaylistName() {
        return selectedPlaylistName;
    }

    public String getSelectedSongPath() {
        return selectedSongPath;
    }

    public String getPlayingPlaylistName() {
        return playingPlaylistName;
    }

    public String getPlayingSongPath() {
        return playingSongPath;
    }

    public int getVolumePercent() {
        return volumePercent;
    }

    /**
     * Maps 0..100 to 0.0..1.0; for example 75 gives 0.75.
     */
    public float getVolumeScale() {
        return volumePercent / 100.0F;
    }

    public int getPlaybackTicks() {
        return playbackTicks;
    }

    /**
     * While playing with a known level, the position is computed from game time, so any holder of
     * the start anchor gets the same answer without syncing every tick. In every other case the
     * stored position is returned.
     */
    public int getSynchronizedPlaybackTicks() {
        if (field_11863 == null || !wantsPlayback || playingSongPath.isEmpty()) {
            return playbackTicks;
        }
        return getPlaybackTicksAt(field_11863.method_8510());
    }

    public long getPlayStartGameTime() {
        return playStartGameTime;
    }

    public boolean hasPlayStartGameTime() {
        return playStartGameTime != PLAY_START_UNSET;
    }

    public boolean hasAudioNetworkId() {
        return audioNetworkId != AUDIO_NETWORK_UNSET;
    }

    /**
     * Falls back to this speaker's packed position, so a speaker with no assigned network still
     * has an id of its own.
     */
    public long getAudioNetworkId() {
        return hasAudioNetworkId() ? audioNetworkId : field_11867.method_10063();
    }

    public int getPlayingDurationTicks() {
        return playingDurationTicks;
    }

    public int getPlaybackRevision() {
        return playbackRevision;
    }

    public boolean wantsPlayback() {
        return wantsPlayback;
    }

    public boolean isAutoPaused() {
        return autoPaused;
    }

    /**
     * Returns false when the block state has no ACTIVE property.
     */
    public boolean isActive() {
        return method_11010().method_28498(DalveVexSpeakerBlock.ACTIVE) && method_11010().method_11654(DalveVexSpeakerBlock.ACTIVE);
    }

    /**
     * A non-empty normalized path decides the playlist name and overrides the argument. The
     * argument is used, trimmed, only when the path is empty, and a null argument gives an empty
     * name. Only the selection changes; the playing song stays as it was.
     */
    public void setSelectedSong(String playlistName, String songPath) {
        String normalizedSongPath = DalveVexMusicLibrary.normalizeSongPath(songPath);
        selectedSongPath = normalizedSongPath;
        if (!normalizedSongPath.isEmpty()) {
            selectedPlaylistName = DalveVexMusicLibrary.extractPlaylistName(normalizedSongPath);
        } else {
            selectedPlaylistName = playlistName == null ? "" : playlistName.trim();
        }
        syncState();
    }

    public void playSelection(String playlistName, String songPath, int durationTicks, int startTicks) {
        setSelectedSong(playlistName, songPath);
        playSelectedTrack(durationTicks, startTicks);
    }

    /**
     * Runs only on the server. An empty selection acts as a stop that also clears the playing
     * song. Otherwise the start is clamped and the anchor is set that many ticks back. If no
     * player is near, playback starts already auto-paused with the block inactive.
     */
    public void playSelectedTrack(int durationTicks, int startTicks) {
        if (field_11863 == null || field_11863.field_9236) {
            return;
        }
        if (selectedSongPath.isEmpty()) {
            playingSongPath = "";
            playingPlaylistName = "";
            wantsPlayback = false;
            autoPaused = false;
            playStartGameTime = PLAY_START_UNSET;
            playbackRevision++;
            setActiveState(false);
            syncState();
            return;
        }

        playingSongPath = selectedSongPath;
        playingPlaylistName = selectedPlaylistName.isBlank() ? DalveVexMusicLibrary.extractPlaylistName(playingSongPath) : selectedPlaylistName;
        playingDurationTicks = Math.max(0, durationTicks);
        // With a duration of 100, a start of 150 clamps to 99. With duration 0, only negative
        // starts are raised to 0.
        playbackTicks = clampPlaybackTicks(startTicks, playingDurationTicks);
        playStartGameTime = field_11863.method_8510() - playbackTicks;
        wantsPlayback = true;
        autoPaused = !hasNearbyPlayers();
        playbackRevision++;
        setActiveState(!autoPaused);
        syncState();
    }

    /**
     * Unlike playSelectedTrack with an empty selection, this keeps the playing song and playlist,
     * so the last track is still known for network resolution. It has no server-side guard.
     */
    public void stopPlayback() {
        wantsPlayback = false;
        autoPaused = false;
        playbackTicks = 0;
        playStartGameTime = PLAY_START_UNSET;
        playbackRevision++;
        setActiveState(false);
        syncState();
    }

    /**
     * Does nothing unless a song is loaded. While playing, it re-anchors the start and bumps the
     * revision so network peers see a new session. While stopped, it only stores the position and
     * duration, and the revision stays unchanged.
     */
    public void seekPlayback(int playbackTicks, int durationTicks) {
        if (field_11863 == null || field_11863.field_9236 || playingSongPath.isEmpty()) {
            return;
        }

        boolean shouldKeepPlaying = wantsPlayback;
        playingDurationTicks = Math.max(0, durationTicks);
        this.playbackTicks = clampPlaybackTicks(playbackTicks, playingDurationTicks);
        if (shouldKeepPlaying) {
            playStartGameTime = field_11863.method_8510() - this.playbackTicks;
            autoPaused = !hasNearbyPlayers();
            playbackRevision++;
            setActiveState(!autoPaused);
        } else {
            playStartGameTime = PLAY_START_UNSET;
            autoPaused = false;
            setActiveState(false);
        }
        syncState();
    }

    /**
     * Syncs only when the clamped value really changes, so repeated equal requests send no block
     * update.
     */
    public void setVolumePercent(int volumePercent) {
        int clampedVolume = clampVolume(volumePercent);
        if (this.volumePercent != clampedVolume) {
            this.volumePercent = clampedVolume;
            syncState();
        }
    }

    /**
     * Network ids are assigned before the selection is copied to each connected speaker. Every
     * setSelectedSong call then syncs its own speaker. There is no server-side guard here.
     */
    public void setSelectedSongForConnectedNetwork(String playlistName, String songPath) {
        List<DalveVexSpeakerBlockEntity> speakers = DalveVexSpeakerWireNetwork.findConnectedSpeakers(this);
        assignAudioNetworkIds(speakers, DalveVexSpeakerWireNetwork.getNetworkRevision(), false);
        for (DalveVexSpeakerBlockEntity connectedSpeaker : speakers) {
            connectedSpeaker.setSelectedSong(playlistName, songPath);
        }
    }

    /**
     * Builds one shared state and applies it to every connected speaker with forced sync. An empty
     * normalized path gives a stopped state with empty playing fields. The revision is one above
     * the network's highest, so this state outranks each speaker's existing one in
     * isNewerPlaybackState.
     */
    public void playSelectionForConnectedNetwork(String playlistName, String songPath, int durationTicks, int startTicks, int volumePercent) {
        if (field_11863 == null || field_11863.field_9236) {
            return;
        }
        List<DalveVexSpeakerBlockEntity> speakers = DalveVexSpeakerWireNetwork.findConnectedSpeakers(this);
        int clampedVolume = clampVolume(volumePercent);
        int clampedDuration = Math.max(0, durationTicks);
        int clampedStart = clampPlaybackTicks(startTicks, clampedDuration);
        String normalizedSongPath = DalveVexMusicLibrary.normalizeSongPath(songPath);
        String selectedPlaylist = normalizedSongPath.isEmpty()
                ? (playlistName == null ? "" : playlistName.trim())
                : DalveVexMusicLibrary.extractPlaylistName(normalizedSongPath);
        int nextRevision = nextNetworkPlaybackRevision(speakers);
        long currentGameTime = field_11863.method_8510();
        NetworkPlaybackState networkState = new NetworkPlaybackState(
                selectedPlaylist,
                normalizedSongPath,
                normalizedSongPath.isEmpty() ? "" : selectedPlaylist,
                normalizedSongPath,
                !normalizedSongPath.isEmpty(),
                nextRevision,
                normalizedSongPath.isEmpty() ? 0 : clampedStart,
                clampedDuration,
                clampedVolume,
                normalizedSongPath.isEmpty() ? PLAY_START_UNSET : currentGameTime - clampedStart
        );
        applyNetworkPlaybackStateToSpeakers(speakers, networkState);
    }

    /**
     * Takes the newest network state, or this speaker's own fields when none resolves, and pushes
     * it stopped: position 0, unset anchor and a fresh revision. Selected and playing songs are
     * kept, so the network can later seek or resume knowing the track.
     */
    public void stopPlaybackForConnectedNetwork() {
        if (field_11863 == null || field_11863.field_9236) {
            return;
        }
        List<DalveVexSpeakerBlockEntity> speakers = DalveVexSpeakerWireNetwork.findConnectedSpeakers(this);
        NetworkPlaybackState currentState = resolveNetworkPlaybackState(speakers, field_11863.method_8510());
        if (currentState == null) {
            currentState = new NetworkPlaybackState(
                    selectedPlaylistName,
                    selectedSongPath,
                    playingPlaylistName,
                    playingSongPath,
                    false,
                    playbackRevision,
                    0,
                    playingDurationTicks,
                    volumePercent,
                    PLAY_START_UNSET
            );
        }
        NetworkPlaybackState stoppedState = new NetworkPlaybackState(
                currentState.selectedPlaylistName(),
                currentState.selectedSongPath(),
                currentState.playingPlaylistName(),
                currentState.playingSongPath(),
                false,
                nextNetworkPlaybackRevision(speakers),
                0,
                currentState.durationTicks(),
                currentState.volumePercent(),
                PLAY_START_UNSET
        );
        applyNetworkPlaybackStateToSpeakers(speakers, stoppedState);
    }

    /**
     * Returns when the network has no playing song. A playing network is re-anchored at the new
     * position with a new revision. A stopped one keeps its revision and position 0, and only its
     * duration is updated.
     */
    public void seekPlaybackForConnectedNetwork(int playbackTicks, int durationTicks) {
        if (field_11863 == null || field_11863.field_9236) {
            return;
        }
        List<DalveVexSpeakerBlockEntity> speakers = DalveVexSpeakerWireNetwork.findConnectedSpeakers(this);
        NetworkPlaybackState currentState = resolveNetworkPlaybackState(speakers, field_11863.method_8510());
        if (currentState == null || currentState.playingSongPath().isEmpty()) {
            return;
        }

        int clampedDuration = Math.max(0, durationTicks);
        int clampedPlaybackTicks = clampPlaybackTicks(playbackTicks, clampedDuration);
        NetworkPlaybackState seekState = new NetworkPlaybackState(
                currentState.selectedPlaylistName(),
                currentState.selectedSongPath(),
                currentState.playingPlaylistName(),
                currentState.playingSongPath(),
                currentState.wantsPlayback(),
                currentState.wantsPlayback() ? nextNetworkPlaybackRevision(speakers) : currentState.playbackRevision(),
                currentState.wantsPlayback() ? clampedPlaybackTicks : 0,
                clampedDuration,
                currentState.volumePercent(),
                currentState.wantsPlayback() ? field_11863.method_8510() - clampedPlaybackTicks : PLAY_START_UNSET
        );
        applyNetworkPlaybackStateToSpeakers(speakers, seekState);
    }

    /**
     * No server-side guard. Each connected speaker syncs only if its clamped volume actually
     * differs.
     */
    public void setVolumePercentForConnectedNetwork(int volumePercent) {
        List<DalveVexSpeakerBlockEntity> speakers = DalveVexSpeakerWireNetwork.findConnectedSpeakers(this);
        assignAudioNetworkIds(speakers, DalveVexSpeakerWireNetwork.getNetworkRevision(), false);
        for (DalveVexSpeakerBlockEntity connectedSpeaker : speakers) {
            connectedSpeaker.setVolumePercent(volumePercent);
        }
    }

    /**
     * Only lights of the given type that are not synced to the speaker take the manual state;
     * synced lights are left to follow the speaker. The snapshot is invalidated so the next menu
     * read shows the change.
     */
    public void setStageLightsActiveForConnectedNetwork(StageLightType lightType, boolean active) {
        if (field_11863 == null || field_11863.field_9236) {
            return;
        }
        for (StageLightBlockEntity light : DalveVexSpeakerWireNetwork.findConnectedStageLights(this)) {
            if (light.getLightType() == lightType && !light.isSyncWithSpeaker()) {
                light.setManualActive(active, field_11867);
            }
        }
        invalidateStageLightSnapshot();
    }

    /**
     * Every light of the given type receives the new sync flag together with this speaker's
     * position and its current ACTIVE value.
     */
    public void setStageLightsSyncForConnectedNetwork(StageLightType lightType, boolean syncWithSpeaker) {
        if (field_11863 == null || field_11863.field_9236) {
            return;
        }
        for (StageLightBlockEntity light : DalveVexSpeakerWireNetwork.findConnectedStageLights(this)) {
            if (light.getLightType() == lightType) {
                light.setSyncWithSpeaker(syncWithSpeaker, field_11867, isActive());
            }
        }
        invalidateStageLightSnapshot();
    }

    /**
     * Same pattern as the other light setters: apply to each connected light of that type, pass
     * this speaker's position, then invalidate the cached snapshot so slots 7 to 25 are rebuilt.
     */
    public void setStageLightsSpeedForConnectedNetwork(StageLightType lightType, int speedPercent) {
        if (field_11863 == null || field_11863.field_9236) {
            return;
        }
        for (StageLightBlockEntity light : DalveVexSpeakerWireNetwork.findConnectedStageLights(this)) {
            if (light.getLightType() == lightType) {
                light.setSpeedPercent(speedPercent, field_11867);
            }
        }
        invalidateStageLightSnapshot();
    }

    public void setStageLightsBrightnessForConnectedNetwork(StageLightType lightType, int brightnessPercent) {
        if (field_11863 == null || field_11863.field_9236) {
            return;
        }
        for (StageLightBlockEntity light : DalveVexSpeakerWireNetwork.findConnectedStageLights(this)) {
            if (light.getLightType() == lightType) {
                light.setBrightnessPercent(brightnessPercent, field_11867);
            }
        }
        invalidateStageLightSnapshot();
    }

    public void setStageLightsBeamSizeForConnectedNetwork(StageLightType lightType, int beamSizePercent) {
        if (field_11863 == null || field_11863.field_9236) {
            return;
        }
        for (StageLightBlockEntity light : DalveVexSpeakerWireNetwork.findConnectedStageLights(this)) {
            if (light.getLightType() == lightType) {
                light.setBeamSizePercent(beamSizePercent, field_11867);
            }
        }
        invalidateStageLightSnapshot();
    }

    /**
     * Beam range is read back through menu slots 22 and 23 once the snapshot is rebuilt.
     */
    public void setStageLightsBeamRangeForConnectedNetwork(StageLightType lightType, int beamRangeBlocks) {
        if (field_11863 == null || field_11863.field_9236) {
            return;
        }
        for (StageLightBlockEntity light : DalveVexSpeakerWireNetwork.findConnectedStageLights(this)) {
            if (light.getLightType() == lightType) {
                light.setBeamRangeBlocks(beamRangeBlocks, field_11867);
            }
        }
        invalidateStageLightSnapshot();
    }

    /**
     * The full color int goes to each light. The menu later reads it split across slot 10 or 17
     * and slot 24 or 25.
     */
    public void setStageLightsColorForConnectedNetwork(StageLightType lightType, int colorRgb) {
        if (field_11863 == null || field_11863.field_9236) {
            return;
        }
        for (StageLightBlockEntity light : DalveVexSpeakerWireNetwork.findConnectedStageLights(this)) {
            if (light.getLightType() == lightType) {
                light.setColorRgb(colorRgb, field_11867);
            }
        }
        invalidateStageLightSnapshot();
    }

    public void setStageLightsEffectForConnectedNetwork(StageLightType lightType, int effectMode) {
        if (field_11863 == null || field_11863.field_9236) {
            return;
        }
        for (StageLightBlockEntity light : DalveVexSpeakerWireNetwork.findConnectedStageLights(this)) {
            if (light.getLightType() == lightType) {
                light.setEffectMode(effectMode, field_11867);
            }
        }
        invalidateStageLightSnapshot();
    }

    /**
     * Affects only disco balls, so it takes no light type; the flag shows up as bit 2 of slot 15.
     */
    public void setDiscoBallWideSpreadForConnectedNetwork(boolean wideSpread) {
        if (field_11863 == null || field_11863.field_9236) {
            return;
        }
        for (StageLightBlockEntity light : DalveVexSpeakerWireNetwork.findConnectedStageLights(this)) {
            if (light.getLightType() == StageLightType.DISCO_BALL) {
                light.setDiscoWideSpread(wideSpread, field_11867);
            }
        }
        invalidateStageLightSnapshot();
    }

    /**
     * Order of steps matters. The network refresh runs first so ids and shared state are current.
     * The end-of-track check comes before the resync and the proximity check, and it returns so a
     * freshly advanced track is not paused or resynced in the same tick.
     */
    public void serverTick() {
        if (field_11863 == null || field_11863.field_9236) {
            return;
        }

    long currentGameTime = field_11863.method_8510();
        refreshSpeakerNetworkStateIfNeeded(currentGameTime);
        // First server tick after construction or load: the resync is queued 4 ticks ahead. Later
        // ticks skip this because the flag is set or the time is no longer Long.MAX_VALUE.
        if (!queuedLoadNetworkResync && loadNetworkResyncGameTime == Long.MAX_VALUE) {
            scheduleLoadNetworkResync();
        }
        if (wantsPlayback && !playingSongPath.isEmpty()) {
            // Restores an anchor that is missing, for example when stored data had none, using the
            // stored position.
            ensurePlayStartGameTime(currentGameTime);
            playbackTicks = getPlaybackTicksAt(currentGameTime);
            // Uses unclamped elapsed time because the clamped position never reaches the duration.
            // Example: duration 100, anchor 800, time 900 gives elapsed 100, which ends the track.
            if (playingDurationTicks > 0 && getElapsedPlaybackTicks(currentGameTime) >= playingDurationTicks) {
                advancePlaybackAtEnd();
                return;
            }
        }
        processQueuedLoadNetworkResync(currentGameTime);
        if (wantsPlayback && !playingSongPath.isEmpty()) {
            boolean hasNearbyPlayers = hasNearbyPlayers();
            // With no player in range, the speaker is marked auto-paused and deactivated once;
            // later ticks skip the sync while it stays paused and inactive. The anchor is
            // untouched, so the track time keeps advancing while no one listens.
            if (!hasNearbyPlayers) {
                if (!autoPaused || isActive()) {
                    autoPaused = true;
                    setActiveState(false);
                    syncState();
                }
                return;
            }

            // A player is back in range, so playback resumes. It continues from where game time
            // says the track is now, not from where it paused.
            if (autoPaused || !isActive()) {
                autoPaused = false;
                setActiveState(true);
                syncState();
            }

            // Saves every tick while audible, but sends a block update only on positions divisible
            // by 20, such as 0, 20 and 40.
            if (isActive()) {
                playbackTicks = getPlaybackTicksAt(currentGameTime);
                method_5431();
                if (playbackTicks % SERVER_SYNC_INTERVAL_TICKS == 0) {
                    syncState();
                }
            }
            return;
        }

        // Not playing, so the block must not stay active, for instance after loading with ACTIVE
        // set but no playback wanted.
        if (isActive()) {
            setActiveState(false);
            syncState();
        }
    }

    /**
     * Writes ACTIVE only when the property exists and differs. Only then does it push the new
     * state to connected stage lights and LED screens. Returns whether the block state was
     * changed.
     */
    private boolean setActiveState(boolean active) {
        if (field_11863 == null) {
            return false;
        }
        class_2680 state = method_11010();
        if (state.method_28498(DalveVexSpeakerBlock.ACTIVE) && state.method_11654(DalveVexSpeakerBlock.ACTIVE) != active) {
            field_11863.method_8652(field_11867, state.method_11657(DalveVexSpeakerBlock.ACTIVE, active), 3);
            syncControlledStageLights(active);
            syncControlledLedScreens(active);
            return true;
        }
        return false;
    }

    /**
     * Marks the entity for saving and sends a block update with the unchanged state, so clients
     * receive new data through method_38235.
     */
    private void syncState() {
        method_5431();
        if (field_11863 != null) {
            field_11863.method_8413(field_11867, method_11010(), method_11010(), 3);
        }
    }

    /**
     * On the server, the snapshot is rebuilt only when the wire revision differs from the cached
     * one. On the client it always returns the cached snapshot, which stays the empty one.
     */
    private DalveVexSpeakerWireNetwork.StageLightNetworkSnapshot getStageLightSnapshot() {
        if (field_11863 == null || field_11863.field_9236) {
            return cachedStageLightSnapshot;
        }
        long revision = DalveVexSpeakerWireNetwork.getNetworkRevision();
        if (cachedStageLightNetworkRevision != revision) {
            cachedStageLightSnapshot = DalveVexSpeakerWireNetwork.findConnectedStageLightSnapshot(this);
            cachedStageLightNetworkRevision = revision;
        }
        return cachedStageLightSnapshot;
    }

    /**
     * Puts back the starting sentinel, so the next server read compares the network revision
     * against it and rebuilds the snapshot.
     */
    private void invalidateStageLightSnapshot() {
        cachedStageLightNetworkRevision = Long.MIN_VALUE;
    }

    /**
     * Every connected light gets this speaker's position and active flag through applySpeakerSync,
     * whatever its own sync setting is; the light decides what to do with it.
     */
    private void syncControlledStageLights(boolean active) {
        if (field_11863 == null || field_11863.field_9236) {
            return;
        }
        for (StageLightBlockEntity light : DalveVexSpeakerWireNetwork.findConnectedStageLights(this)) {
            light.applySpeakerSync(field_11867, active);
        }
        invalidateStageLightSnapshot();
    }

    /**
     * Screens are found by group root position. A root whose entity is not a
     * StageLedScreenBlockEntity is skipped.
     */
    private void syncControlledLedScreens(boolean active) {
        if (field_11863 == null || field_11863.field_9236) {
            return;
        }
        for (class_2338 root : DalveVexSpeakerWireNetwork.findConnectedLedScreenRoots(this)) {
            if (field_11863.method_8321(root) instanceof StageLedScreenBlockEntity screen) {
                StageLedScreenBlockEntity.applySpeakerSyncForGroup(screen, field_11867, active);
            }
        }
    }

    /**
     * Example: laser and disco ball both connected give 3; a disco ball alone gives 2.
     */
    private static int packStageLightAvailability(DalveVexSpeakerWireNetwork.StageLightNetworkSnapshot snapshot) {
        int flags = 0;
        if (snapshot.hasLaser()) {
            flags |= 1;
        }
        if (snapshot.hasDiscoBall()) {
            flags |= 1 << 1;
        }
        return flags;
    }

    /**
     * Example: active with wide spread but not synced gives 1 | 4 = 5.
     */
    private static int packStageLightFlags(DalveVexSpeakerWireNetwork.StageLightControlState state) {
        int flags = 0;
        if (state.active()) {
            flags |= 1;
        }
        if (state.syncWithSpeaker()) {
            flags |= 1 << 1;
        }
        if (state.discoWideSpread()) {
            flags |= 1 << 2;
        }
        return flags;
    }

    private void scheduleLoadNetworkResync() {
        if (field_11863 == null || field_11863.field_9236) {
            return;
        }
        queuedLoadNetworkResync = true;
        loadNetworkResyncGameTime = field_11863.method_8510() + LOAD_RESYNC_DEBOUNCE_TICKS;
    }

    /**
     * Runs once per queue. A lone speaker, or a network with nothing playing, does nothing. Only
     * the first speaker whose claim on the master's key succeeds applies the state; the others
     * return. The shared revision is kept and the anchor moved to now minus the clamped position.
     */
    private void processQueuedLoadNetworkResync(long currentGameTime) {
        if (!queuedLoadNetworkResync || currentGameTime < loadNetworkResyncGameTime) {
            return;
        }

        queuedLoadNetworkResync = false;
        List<DalveVexSpeakerBlockEntity> speakers = DalveVexSpeakerWireNetwork.findConnectedSpeakers(this);
        if (speakers.size() <= 1) {
            return;
        }

        NetworkPlaybackState networkState = resolveNetworkPlaybackState(speakers, currentGameTime);
        if (networkState == null || !networkState.wantsPlayback() || networkState.playingSongPath().isEmpty()) {
            return;
        }

        DalveVexSpeakerBlockEntity master = resolveNetworkMaster(speakers);
        if (master == null || !claimLoadResync(field_11863, master.method_11016().method_10063(), currentGameTime)) {
            return;
        }

        int playbackTicks = clampPlaybackTicks(networkState.playbackTicks(), networkState.durationTicks());
        NetworkPlaybackState syncedState = new NetworkPlaybackState(
                networkState.selectedPlaylistName(),
                networkState.selectedSongPath(),
                networkState.playingPlaylistName(),
                networkState.playingSongPath(),
                true,
                networkState.playbackRevision(),
                playbackTicks,
                networkState.durationTicks(),
                networkState.volumePercent(),
                currentGameTime - playbackTicks
        );
        applyNetworkPlaybackStateToSpeakers(speakers, syncedState);
    }

    /**
     * For each level and network key, a claim is granted when none is recorded or at least 4 ticks
     * have passed, and a granted claim records the time. Example: a claim at 1000 refuses one at
     * 1003 and allows one at 1004. Holding the lock keeps the lookup and the update as one step.
     */
    private static boolean claimLoadResync(class_1937 level, long networkKey, long currentGameTime) {
        synchronized (LAST_LOAD_RESYNC_TICKS) {
            Map<Long, Long> levelResyncs = LAST_LOAD_RESYNC_TICKS.computeIfAbsent(level, ignored -> new HashMap<>());
            Long lastResync = levelResyncs.get(networkKey);
            if (lastResync != null && currentGameTime - lastResync < LOAD_RESYNC_DEBOUNCE_TICKS) {
                return false;
            }
            levelResyncs.put(networkKey, currentGameTime);
            return true;
        }
    }

    /**
     * Returns while the cached revision matches. Only the master does the work. Other speakers
     * check again each tick until the master's assignAudioNetworkIds stores the new revision in
     * them, which then stops their checks.
     */
    private void refreshSpeakerNetworkStateIfNeeded(long currentGameTime) {
        if (field_11863 == null || field_11863.field_9236) {
            return;
        }

        long networkRevision = DalveVexSpeakerWireNetwork.getNetworkRevision();
        if (cachedSpeakerNetworkRevision == networkRevision) {
            return;
        }

        List<DalveVexSpeakerBlockEntity> speakers = DalveVexSpeakerWireNetwork.findConnectedSpeakers(this);
        DalveVexSpeakerBlockEntity master = resolveNetworkMaster(speakers);
        if (master != this) {
            return;
        }

        boolean networkIdChanged = assignAudioNetworkIds(speakers, networkRevision, false);
        // A multi-speaker network gets its newest state reapplied to every speaker. A single
        // speaker only syncs, and only when its id or revision changed.
        NetworkPlaybackState networkState = speakers.size() > 1 ? resolveNetworkPlaybackState(speakers, currentGameTime) : null;
        if (networkState != null) {
            applyNetworkPlaybackStateToSpeakers(speakers, networkState);
        } else if (networkIdChanged) {
            for (DalveVexSpeakerBlockEntity speaker : speakers) {
                speaker.syncState();
            }
        }
    }

    /**
     * Pulls the resolved network state into this speaker alone, without forcing a sync when
     * nothing differs.
     */
    private void syncPlaybackStateFromNetwork() {
        if (field_11863 == null || field_11863.field_9236) {
            return;
        }
        List<DalveVexSpeakerBlockEntity> speakers = DalveVexSpeakerWireNetwork.findConnectedSpeakers(this);
        if (speakers.size() <= 1) {
            return;
        }

        NetworkPlaybackState networkState = resolveNetworkPlaybackState(speakers, field_11863.method_8510());
        if (networkState != null) {
            applyNetworkPlaybackState(networkState);
        }
    }

    /**
     * A standalone speaker advances itself. In a network, the master advances every speaker, so
     * whichever speaker reaches the end first triggers the change for all of them.
     */
    private void advancePlaybackAtEnd() {
        if (field_11863 == null || field_11863.field_9236) {
            return;
        }
        List<DalveVexSpeakerBlockEntity> speakers = DalveVexSpeakerWireNetwork.findConnectedSpeakers(this);
        if (speakers.size() <= 1) {
            playNextFromServerLibraryOrStop();
            return;
        }

        DalveVexSpeakerBlockEntity master = resolveNetworkMaster(speakers);
        if (master != null) {
            master.playNextForConnectedNetworkOrStop(speakers);
        }
    }

    /**
     * The canonical speaker is the one isNewerPlaybackState ranks highest; the earliest wins a
     * full tie. Within its session the furthest position and longest duration win, so lagging
     * speakers catch up. Example: positions 300 and 305 at time 2000 give 305 and anchor 1695.
     * Returns null only for an empty list.
     */
    private static NetworkPlaybackState resolveNetworkPlaybackState(List<DalveVexSpeakerBlockEntity> speakers, long currentGameTime) {
        DalveVexSpeakerBlockEntity canonical = null;
        for (DalveVexSpeakerBlockEntity speaker : speakers) {
            if (canonical == null || isNewerPlaybackState(speaker, canonical)) {
                canonical = speaker;
            }
        }
        if (canonical == null) {
            return null;
        }

        int sharedPlaybackTicks = canonical.wantsPlayback ? canonical.getPlaybackTicksAt(currentGameTime) : 0;
        int sharedDurationTicks = canonical.playingDurationTicks;
        long sharedPlayStartGameTime = canonical.wantsPlayback ? canonical.resolvePlayStartGameTime(currentGameTime) : PLAY_START_UNSET;
        if (canonical.wantsPlayback && !canonical.playingSongPath.isEmpty()) {
            for (DalveVexSpeakerBlockEntity speaker : speakers) {
                if (isSamePlaybackSession(speaker, canonical)) {
                    int speakerPlaybackTicks = speaker.getPlaybackTicksAt(currentGameTime);
                    if (speakerPlaybackTicks > sharedPlaybackTicks) {
                        sharedPlaybackTicks = speakerPlaybackTicks;
                        sharedPlayStartGameTime = currentGameTime - speakerPlaybackTicks;
                    }
                    sharedDurationTicks = Math.max(sharedDurationTicks, speaker.playingDurationTicks);
                }
            }
        }

        return new NetworkPlaybackState(
                canonical.selectedPlaylistName,
                canonical.selectedSongPath,
                canonical.playingPlaylistName,
                canonical.playingSongPath,
                canonical.wantsPlayback,
                canonical.playbackRevision,
                sharedPlaybackTicks,
                sharedDurationTicks,
                canonical.volumePercent,
                sharedPlayStartGameTime
        );
    }

    /**
     * The live speaker with the lowest packed position wins, so every speaker that asks gets the
     * same master. Returns null when no speaker is live.
     */
    @Nullable
    private static DalveVexSpeakerBlockEntity resolveNetworkMaster(List<DalveVexSpeakerBlockEntity> speakers) {
        DalveVexSpeakerBlockEntity master = null;
        for (DalveVexSpeakerBlockEntity speaker : speakers) {
            if (speaker == null || speaker.method_11015()) {
                continue;
            }
            if (master == null || Long.compare(speaker.method_11016().method_10063(), master.method_11016().method_10063()) < 0) {
                master = speaker;
            }
        }
        return master;
    }

    /**
     * One above the highest revision; an empty list gives 1. At Integer.MAX_VALUE it wraps to 1
     * instead of overflowing to a negative value.
     */
    private static int nextNetworkPlaybackRevision(List<DalveVexSpeakerBlockEntity> speakers) {
        int maxRevision = 0;
        for (DalveVexSpeakerBlockEntity speaker : speakers) {
            if (speaker != null) {
                maxRevision = Math.max(maxRevision, speaker.playbackRevision);
            }
        }
        return maxRevision == Integer.MAX_VALUE ? 1 : maxRevision + 1;
    }

    /**
     * Ranking goes in order: higher revision, then playing over stopped, then a non-empty song
     * over an empty one, then the further stored position. Two different non-empty songs that tie
     * on the earlier keys are not newer, so the current pick stays.
     */
    private static boolean isNewerPlaybackState(DalveVexSpeakerBlockEntity candidate, DalveVexSpeakerBlockEntity current) {
        if (candidate.playbackRevision != current.playbackRevision) {
            return candidate.playbackRevision > current.playbackRevision;
        }
        if (candidate.wantsPlayback != current.wantsPlayback) {
            return candidate.wantsPlayback;
        }
        if (!candidate.playingSongPath.equals(current.playingSongPath)) {
            return !candidate.playingSongPath.isEmpty() && current.playingSongPath.isEmpty();
        }
        return candidate.playbackTicks > current.playbackTicks;
    }

    /**
     * Same session means the speaker is playing with the canonical revision and exactly the same
     * song path; only these speakers feed position and duration.
     */
    private static boolean isSamePlaybackSession(DalveVexSpeakerBlockEntity speaker, DalveVexSpeakerBlockEntity canonical) {
        return speaker.wantsPlayback
                && speaker.playbackRevision == canonical.playbackRevision
                && speaker.playingSongPath.equals(canonical.playingSongPath);
    }

    /**
     * The non-forced form returns without any change when the state already matches.
     */
    private void applyNetworkPlaybackState(NetworkPlaybackState networkState) {
        applyNetworkPlaybackState(networkState, false);
    }

    /**
     * Change flags are computed before any field is overwritten, and without forceSync a matching
     * state returns early. After copying, a playing state sets active and autoPaused from player
     * proximity; a stopped state clears autoPaused and deactivates.
     */
    private void applyNetworkPlaybackState(NetworkPlaybackState networkState, boolean forceSync) {
        int targetPlaybackTicks = networkState.wantsPlayback()
                ? clampPlaybackTicks(networkState.playbackTicks(), networkState.durationTicks())
                : 0;
        long targetPlayStartGameTime = networkState.wantsPlayback() ? networkState.playStartGameTime() : PLAY_START_UNSET;
        int targetVolumePercent = clampVolume(networkState.volumePercent());
        boolean playbackStateChanged = playbackRevision != networkState.playbackRevision()
                || wantsPlayback != networkState.wantsPlayback()
                || !selectedPlaylistName.equals(networkState.selectedPlaylistName())
                || !selectedSongPath.equals(networkState.selectedSongPath())
                || !playingPlaylistName.equals(networkState.playingPlaylistName())
                || !playingSongPath.equals(networkState.playingSongPath())
                || playStartGameTime != targetPlayStartGameTime;
        boolean playbackTimeChanged = playbackTicks != targetPlaybackTicks
                || playingDurationTicks != Math.max(0, networkState.durationTicks());
        boolean volumeChanged = volumePercent != targetVolumePercent;
        if (!forceSync && !playbackStateChanged && !playbackTimeChanged && !volumeChanged) {
            return;
        }

        selectedPlaylistName = networkState.selectedPlaylistName();
        selectedSongPath = networkState.selectedSongPath();
        playingPlaylistName = networkState.playingPlaylistName();
        playingSongPath = networkState.playingSongPath();
        wantsPlayback = networkState.wantsPlayback();
        playbackRevision = networkState.playbackRevision();
        playingDurationTicks = Math.max(0, networkState.durationTicks());
        playbackTicks = targetPlaybackTicks;
        playStartGameTime = targetPlayStartGameTime;
        volumePercent = targetVolumePercent;

        if (wantsPlayback && !playingSongPath.isEmpty()) {
            if (!forceSync && !playbackStateChanged && !playbackTimeChanged && !volumeChanged) {
                method_5431();
                return;
            }
            boolean hasNearbyPlayers = hasNearbyPlayers();
            autoPaused = !hasNearbyPlayers;
            setActiveState(hasNearbyPlayers);
            syncState();
        } else {
            autoPaused = false;
            setActiveState(false);
            syncState();
        }
    }

    /**
     * Ids are assigned first so every speaker holds the master's key and current revision before
     * syncing. Forced apply means each live speaker sends an update even if its values already
     * match.
     */
    private static void applyNetworkPlaybackStateToSpeakers(List<DalveVexSpeakerBlockEntity> speakers, NetworkPlaybackState networkState) {
        assignAudioNetworkIds(speakers, DalveVexSpeakerWireNetwork.getNetworkRevision(), false);
        for (DalveVexSpeakerBlockEntity speaker : speakers) {
            if (speaker == null || speaker.method_11015()) {
                continue;
            }
            speaker.applyNetworkPlaybackState(networkState, true);
        }
    }

    /**
     * Every live speaker gets the master's key and the given revision. Returns whether any of them
     * differed. With syncImmediately false, as in every call in this class, the caller handles
     * syncing.
     */
    private static boolean assignAudioNetworkIds(List<DalveVexSpeakerBlockEntity> speakers, long networkRevision, boolean syncImmediately) {
        long audioNetworkId = resolveAudioNetworkId(speakers);
        boolean changed = false;
        for (DalveVexSpeakerBlockEntity speaker : speakers) {
            if (speaker == null || speaker.method_11015()) {
                continue;
            }
            boolean speakerChanged = speaker.audioNetworkId != audioNetworkId
                    || speaker.cachedSpeakerNetworkRevision != networkRevision;
            speaker.audioNetworkId = audioNetworkId;
            speaker.cachedSpeakerNetworkRevision = networkRevision;
            changed |= speakerChanged;
            if (speakerChanged && syncImmediately) {
                speaker.syncState();
            }
        }
        return changed;
    }

    /**
     * Returns the unset sentinel when the list holds no live speaker.
     */
    private static long resolveAudioNetworkId(List<DalveVexSpeakerBlockEntity> speakers) {
        DalveVexSpeakerBlockEntity master = resolveNetworkMaster(speakers);
        return master == null ? AUDIO_NETWORK_UNSET : master.method_11016().method_10063();
    }

    private static int clampVolume(int volumePercent) {
        return class_3532.method_15340(volumePercent, 0, 100);
    }

    /**
     * With duration 100, -5 gives 0 and 150 gives 99. With duration 0, only the lower bound
     * applies, so 150 stays 150.
     */
    private static int clampPlaybackTicks(int playbackTicks, int durationTicks) {
        if (durationTicks > 0) {
            return class_3532.method_15340(playbackTicks, 0, Math.max(0, durationTicks - 1));
        }
        return Math.max(0, playbackTicks);
    }

    private int getPlaybackTicksAt(long currentGameTime) {
        return clampPlaybackTicks(getElapsedPlaybackTicks(currentGameTime), playingDurationTicks);
    }

    /**
     * Without an anchor the stored position is used. With one, the difference to the current time
     * is narrowed to int by safeTickCount.
     */
    private int getElapsedPlaybackTicks(long currentGameTime) {
        if (playStartGameTime == PLAY_START_UNSET) {
            return Math.max(0, playbackTicks);
        }
        return safeTickCount(currentGameTime - playStartGameTime);
    }

    private void ensurePlayStartGameTime(long currentGameTime) {
        if (playStartGameTime == PLAY_START_UNSET) {
            playStartGameTime = currentGameTime - Math.max(0, playbackTicks);
        }
    }

    /**
     * Same value ensurePlayStartGameTime would store, but nothing is written. This lets the
     * canonical speaker's anchor be read without changing it.
     */
    private long resolvePlayStartGameTime(long currentGameTime) {
        return playStartGameTime == PLAY_START_UNSET
                ? currentGameTime - Math.max(0, playbackTicks)
                : playStartGameTime;
    }

    /**
     * An anchor in the future gives 0; spans of Integer.MAX_VALUE or more are capped there instead
     * of wrapping negative.
     */
    private static int safeTickCount(long ticks) {
        if (ticks <= 0L) {
            return 0;
        }
        return ticks >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) ticks;
    }

    /**
     * The center depends on the block's facing. Any player in this level within the squared range
     * counts, and the first match ends the loop.
     */
    private boolean hasNearbyPlayers() {
        if (field_11863 == null) {
            return false;
        }
        class_243 speakerCenter = DalveVexSpeakerBlock.getSpeakerCenter(field_11867, getFacing());
        double rangeSqr = SPEAKER_RANGE_BLOCKS * SPEAKER_RANGE_BLOCKS;
        for (class_1657 player : field_11863.method_18456()) {
            if (player.method_5707(speakerCenter) <= rangeSqr) {
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to class_2350.field_11043 when the state has no FACING property.
     */
    private class_2350 getFacing() {
        class_2680 state = method_11010();
        if (state.method_28498(DalveVexSpeakerBlock.FACING)) {
            return state.method_11654(DalveVexSpeakerBlock.FACING);
        }
        return class_2350.field_11043;
    }

    /**
     * Does nothing unless the network is playing a song. Fewer than two songs in the playlist
     * stops the whole network. Otherwise the next song starts at 0 with duration 0 (unknown),
     * anchored now. Matching ignores case, and a song not found restarts at index 0. Example: 3
     * songs, index 2 gives (2+1)%3 = 0.
     */
    private void playNextForConnectedNetworkOrStop(List<DalveVexSpeakerBlockEntity> speakers) {
        if (field_11863 == null || field_11863.field_9236) {
            return;
        }
        NetworkPlaybackState currentState = resolveNetworkPlaybackState(speakers, field_11863.method_8510());
        if (currentState == null || !currentState.wantsPlayback() || currentState.playingSongPath().isEmpty()) {
            return;
        }

        int nextRevision = nextNetworkPlaybackRevision(speakers);
        // The library is scanned again at every track end, so the playlist reflects its current
        // contents.
        DalveVexMusicLibrary.MusicLibrarySnapshot librarySnapshot = DalveVexMusicLibrary.scanLibrary();
        List<DalveVexMusicLibrary.MusicSong> songs = librarySnapshot.songsForPlaylist(currentState.playingPlaylistName());
        if (songs.size() <= 1) {
            NetworkPlaybackState stoppedState = new NetworkPlaybackState(
                    currentState.selectedPlaylistName(),
                    currentState.selectedSongPath(),
                    currentState.playingPlaylistName(),
                    currentState.playingSongPath(),
                    false,
                    nextRevision,
                    0,
                    currentState.durationTicks(),
                    currentState.volumePercent(),
                    PLAY_START_UNSET
            );
            applyNetworkPlaybackStateToSpeakers(speakers, stoppedState);
            return;
        }

        int currentIndex = -1;
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).relativePath().equalsIgnoreCase(currentState.playingSongPath())) {
                currentIndex = i;
                break;
            }
        }

        DalveVexMusicLibrary.MusicSong nextSong = songs.get(currentIndex < 0 ? 0 : (currentIndex + 1) % songs.size());
        NetworkPlaybackState nextState = new NetworkPlaybackState(
                nextSong.playlistName(),
                nextSong.relativePath(),
                nextSong.playlistName(),
                nextSong.relativePath(),
                true,
                nextRevision,
                0,
                0,
                currentState.volumePercent(),
                field_11863.method_8510()
        );
        applyNetworkPlaybackStateToSpeakers(speakers, nextState);
    }

    /**
     * Single-speaker form of playNextForConnectedNetworkOrStop: the same stop rule and the same
     * next-song choice, but it writes this speaker's fields directly and increases its own
     * revision.
     */
    private void playNextFromServerLibraryOrStop() {
        DalveVexMusicLibrary.MusicLibrarySnapshot librarySnapshot = DalveVexMusicLibrary.scanLibrary();
        List<DalveVexMusicLibrary.MusicSong> songs = librarySnapshot.songsForPlaylist(playingPlaylistName);
        if (songs.size() <= 1) {
            stopPlayback();
            return;
        }

        int currentIndex = -1;
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).relativePath().equalsIgnoreCase(playingSongPath)) {
                currentIndex = i;
                break;
            }
        }
        DalveVexMusicLibrary.MusicSong nextSong = songs.get(currentIndex < 0 ? 0 : (currentIndex + 1) % songs.size());
        selectedPlaylistName = nextSong.playlistName();
        selectedSongPath = nextSong.relativePath();
        playingPlaylistName = nextSong.playlistName();
        playingSongPath = nextSong.relativePath();
        playbackTicks = 0;
        // Duration 0 marks it unknown, so serverTick makes no end-of-track check until a duration
        // is supplied again.
        playingDurationTicks = 0;
        playStartGameTime = field_11863 == null ? PLAY_START_UNSET : field_11863.method_8510();
        wantsPlayback = true;
        autoPaused = !hasNearbyPlayers();
        playbackRevision++;
        setActiveState(!autoPaused);
        syncState();
    }

    /**
     * Holds every field a network shares. The network methods build it and
     * applyNetworkPlaybackState copies it into each speaker. Autopause and active state are left
     * out because each speaker decides them from its own nearby players.
     */
    private record NetworkPlaybackState(
            String selectedPlaylistName,
            String selectedSongPath,
            String playingPlaylistName,
            String playingSongPath,
            boolean wantsPlayback,
            int playbackRevision,
            int playbackTicks,
            int durationTicks,
            int volumePercent,
            long playStartGameTime
    ) {
    }
}
