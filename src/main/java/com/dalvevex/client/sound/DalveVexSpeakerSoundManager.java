/*
 * Keeps client-side speaker audio in step with the speaker blocks that are loaded, holding at most
 * one sound instance per audio network. Each call to tick() groups the loaded speaker block
 * entities by network id and picks one canonical speaker per network to supply song, revision and
 * timing. syncNetwork then updates, adopts, restarts or stops that network's sound, and tick()
 * removes sounds whose network produced no group. Three static maps are shared across calls:
 * active sounds, failed song/revision pairs that must not be retried, and short-lived local
 * suppressions made by stopSpeaker. Failures are shown to the player and reported to the server
 * with SpeakerPlaybackErrorPacket.
 */
package com.dalvevex.client.sound;

import com.dalvevex.block.entity.DalveVexSpeakerBlockEntity;
import com.dalvevex.network.SpeakerPlaybackErrorPacket;
import com.dalvevex.speaker.DalveVexMusicLibrary;
import com.dalvevex.speaker.DalveVexSpeakerWireNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * Static-only holder; all state lives in the maps below and is rebuilt or pruned on each tick()
 * call.
 */
@Environment(EnvType.CLIENT)
public final class DalveVexSpeakerSoundManager {
    /**
     * Length of a local stop in game ticks; stopping at game time 1000 stores an expiry of 1040,
     * and isExpired is true from 1040 onward.
     */
    private static final int LOCAL_SUPPRESSION_TICKS = 40;
    /**
     * Keyed by audio network id; an entry can move to a new key when syncNetwork adopts it for a
     * network whose id changed.
     */
    private static final Map<Long, DalveVexSpeakerSoundInstance> ACTIVE_SOUNDS = new HashMap<>();
    /**
     * A network stays silent while its group's song path and revision equal the stored failure;
     * any change removes the entry and allows a new attempt.
     */
    private static final Map<Long, FailedPlayback> FAILED_PLAYBACKS = new HashMap<>();
    /**
     * Holds a song/revision stopped locally by stopSpeaker, so that the next ticks do not restart
     * it before the server's state changes or the window ends.
     */
    private static final Map<Long, LocalSuppression> SUPPRESSED_PLAYBACKS = new HashMap<>();

    private DalveVexSpeakerSoundManager() {
    }

    /**
     * Must run every client tick: it rebuilds the network groups from scratch, syncs each one,
     * then removes sounds that no longer belong to any group.
     */
    public static void tick() {
        class_310 minecraft = class_310.method_1551();
        class_638 level = minecraft.field_1687;
        // Without a level or without the method_1483() object, everything is dropped, including
        // failure and suppression records.
        if (level == null || minecraft.method_1483() == null) {
            clearAll();
            return;
        }

        Map<Long, SpeakerNetworkGroup> networkGroups = collectNetworkGroups(level);
        Set<Long> syncedNetworks = new HashSet<>();
        for (SpeakerNetworkGroup group : networkGroups.values()) {
            syncNetwork(minecraft, group);
            syncedNetworks.add(group.networkId());
        }

        Iterator<Map.Entry<Long, DalveVexSpeakerSoundInstance>> iterator = ACTIVE_SOUNDS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, DalveVexSpeakerSoundInstance> entry = iterator.next();
            DalveVexSpeakerSoundInstance soundInstance = entry.getValue();
            // Checked after all syncs, so keys moved by adoption are already under their new
            // network id; a network whose group was null this tick loses its sound here.
            if (soundInstance.method_4793() || !syncedNetworks.contains(entry.getKey())) {
                soundInstance.stopPlayback();
                minecraft.method_1483().method_4870(soundInstance);
                iterator.remove();
            }
        }
    }

    /**
     * Looks first for an active sound that lists this position, then falls back to the network id
     * the block entity resolves to. The suppression must be recorded before stopNetwork, because
     * suppressCurrentPlayback reads song and revision from the still-active instance; in the
     * reverse order nothing would be recorded and the next tick would restart the song.
     */
    public static void stopSpeaker(class_2338 blockPos) {
        Long networkId = findActiveNetworkForSpeaker(blockPos);
        if (networkId == null) {
            class_310 minecraft = class_310.method_1551();
            if (minecraft.field_1687 != null && minecraft.field_1687.method_8321(blockPos) instanceof DalveVexSpeakerBlockEntity speakerBlockEntity) {
                networkId = resolveClientAudioNetworkId(minecraft.field_1687, speakerBlockEntity);
            }
        }
        if (networkId != null) {
            suppressCurrentPlayback(networkId);
            stopNetwork(networkId);
        }
    }

    /**
     * Stops each active sound when possible, then empties all three maps whether or not stopping
     * was possible.
     */
    public static void clearAll() {
        class_310 minecraft = class_310.method_1551();
        if (minecraft.method_1483() != null) {
            for (DalveVexSpeakerSoundInstance soundInstance : ACTIVE_SOUNDS.values()) {
                soundInstance.stopPlayback();
                minecraft.method_1483().method_4870(soundInstance);
            }
        }
        ACTIVE_SOUNDS.clear();
        FAILED_PLAYBACKS.clear();
        SUPPRESSED_PLAYBACKS.clear();
    }

    /**
     * Networks for which SpeakerNetworkGroup.create returns null are left out, which makes tick()
     * stop their sounds.
     */
    private static Map<Long, SpeakerNetworkGroup> collectNetworkGroups(class_638 level) {
        Map<Long, List<DalveVexSpeakerBlockEntity>> speakersByNetwork = new HashMap<>();
        for (DalveVexSpeakerBlockEntity speakerBlockEntity : DalveVexSpeakerBlockEntity.getLoadedSpeakers(level)) {
            long networkId = resolveClientAudioNetworkId(level, speakerBlockEntity);
            speakersByNetwork.computeIfAbsent(networkId, ignored -> new ArrayList<>()).add(speakerBlockEntity);
        }

        Map<Long, SpeakerNetworkGroup> networkGroups = new HashMap<>();
        for (Map.Entry<Long, List<DalveVexSpeakerBlockEntity>> entry : speakersByNetwork.entrySet()) {
            SpeakerNetworkGroup group = SpeakerNetworkGroup.create(entry.getKey(), entry.getValue());
            if (group != null) {
                networkGroups.put(entry.getKey(), group);
            }
        }
        return networkGroups;
    }

    /**
     * A stored audio network id wins; otherwise the id is the long from method_10063() on the root
     * position of the wire network found among loaded blocks.
     */
    private static long resolveClientAudioNetworkId(class_638 level, DalveVexSpeakerBlockEntity speakerBlockEntity) {
        if (speakerBlockEntity.hasAudioNetworkId()) {
            return speakerBlockEntity.getAudioNetworkId();
        }
        return DalveVexSpeakerWireNetwork.findLoadedSpeakerNetwork(level, speakerBlockEntity.method_11016()).rootPos().method_10063();
    }

    /**
     * Steps run in a fixed order: local suppression, remembered failure, adoption of a re-keyed
     * sound, failure of the current sound, in-place update, and finally a fresh start.
     */
    private static void syncNetwork(class_310 minecraft, SpeakerNetworkGroup group) {
        LocalSuppression suppressedPlayback = SUPPRESSED_PLAYBACKS.get(group.networkId());
        if (suppressedPlayback != null) {
            // With no level the time is 0, which can only expire suppressions whose expiry is at
            // or below 0.
            long currentGameTime = minecraft.field_1687 == null ? 0L : minecraft.field_1687.method_8510();
            if (suppressedPlayback.isExpired(currentGameTime)) {
                SUPPRESSED_PLAYBACKS.remove(group.networkId());
            } else if (suppressedPlayback.matches(group.songPath(), group.playbackRevision())) {
                stopNetwork(group.networkId());
                return;
            } else {
                SUPPRESSED_PLAYBACKS.remove(group.networkId());
            }
        }

        FailedPlayback failedPlayback = FAILED_PLAYBACKS.get(group.networkId());
        if (failedPlayback != null) {
            if (failedPlayback.matches(group.songPath(), group.playbackRevision())) {
                stopNetwork(group.networkId());
                return;
            }
            FAILED_PLAYBACKS.remove(group.networkId());
        }

        DalveVexSpeakerSoundInstance existing = ACTIVE_SOUNDS.get(group.networkId());
        if (existing == null) {
            // When the network id changed but another key holds a live sound of the same
            // song/revision that shares at least one speaker position, that sound is moved under
            // the new id so it continues instead of restarting.
            Long adoptedKey = findAdoptableSoundKey(group);
            if (adoptedKey != null) {
                existing = ACTIVE_SOUNDS.remove(adoptedKey);
                ACTIVE_SOUNDS.put(group.networkId(), existing);
            }
        }

        if (existing != null && existing.hasFailed()) {
            handlePlaybackFailure(minecraft, group, existing);
            return;
        }

        // A live sound of the same session only receives fresh positions, volume and timing; it is
        // not recreated.
        if (existing != null
            && !existing.method_4793()
            && existing.matchesPlaybackSession(group.songPath(), group.playbackRevision())) {
            existing.updateNetworkState(
                group.networkId(),
                group.speakerPositions(),
                group.contributorPositions(),
                group.volumeScale(),
                group.targetPlaybackTicks(),
                group.durationTicks(),
                group.playStartGameTime(),
                group.hasPlayStartGameTime()
            );
            return;
        }

        // Any stale instance under this id is stopped first so that two sounds never play for one
        // network.
        stopNetwork(group.networkId());
        // Passed to the new instance alongside the server's start time; 0 when there is no level.
        long clientGameTime = minecraft.field_1687 == null ? 0L : minecraft.field_1687.method_8510();
        DalveVexSpeakerSoundInstance soundInstance = new DalveVexSpeakerSoundInstance(
            group.networkId(),
            group.reportBlockPos(),
            group.songPath(),
            group.targetPlaybackTicks(),
            group.durationTicks(),
            group.playbackRevision(),
            group.playStartGameTime(),
            group.hasPlayStartGameTime(),
            clientGameTime,
            group.speakerPositions(),
            group.contributorPositions(),
            group.volumeScale()
        );
        // If preparing or starting throws, the instance never enters ACTIVE_SOUNDS and is treated
        // as a failure. The finally block clears the prepared stream on both paths, including
        // after the return in the catch.
        try {
            DalveVexSpeakerSoundInstance.prepareExternalStream(soundInstance);
            minecraft.method_1483().method_4873(soundInstance);
            ACTIVE_SOUNDS.put(group.networkId(), soundInstance);
        } catch (RuntimeException exception) {
            soundInstance.failPlayback("Could not start DalveVex speaker network sound", exception);
            handlePlaybackFailure(minecraft, group, soundInstance);
            return;
        } finally {
            DalveVexSpeakerSoundInstance.clearPreparedExternalStream(soundInstance);
        }
    }

    /**
     * Skips the group's own key so that only sounds stored under another id can be adopted.
     */
    private static Long findAdoptableSoundKey(SpeakerNetworkGroup group) {
        for (Map.Entry<Long, DalveVexSpeakerSoundInstance> entry : ACTIVE_SOUNDS.entrySet()) {
            if (entry.getKey().equals(group.networkId())) {
                continue;
            }
            DalveVexSpeakerSoundInstance soundInstance = entry.getValue();
            if (!soundInstance.method_4793()
                && soundInstance.matchesPlaybackSession(group.songPath(), group.playbackRevision())
                && soundInstance.hasAnySpeaker(group.speakerPositions())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Returns the first match in HashMap iteration order, or null when no active sound lists the
     * position.
     */
    private static Long findActiveNetworkForSpeaker(class_2338 blockPos) {
        for (Map.Entry<Long, DalveVexSpeakerSoundInstance> entry : ACTIVE_SOUNDS.entrySet()) {
            if (entry.getValue().containsSpeaker(blockPos)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Removes the entry even when the method_1483() object is null, but stops the sound only when
     * it is present.
     */
    private static void stopNetwork(long networkId) {
        class_310 minecraft = class_310.method_1551();
        DalveVexSpeakerSoundInstance existing = ACTIVE_SOUNDS.remove(networkId);
        if (existing != null && minecraft.method_1483() != null) {
            existing.stopPlayback();
            minecraft.method_1483().method_4870(existing);
        }
    }

    /**
     * Records nothing when the network has no active sound, so stopping a silent speaker leaves no
     * suppression behind.
     */
    private static void suppressCurrentPlayback(long networkId) {
        DalveVexSpeakerSoundInstance existing = ACTIVE_SOUNDS.get(networkId);
        if (existing == null) {
            return;
        }
        class_310 minecraft = class_310.method_1551();
        // The expiry is the current game time plus LOCAL_SUPPRESSION_TICKS.
        long currentGameTime = minecraft.field_1687 == null ? 0L : minecraft.field_1687.method_8510();
        SUPPRESSED_PLAYBACKS.put(
            networkId,
            new LocalSuppression(existing.getSongPath(), existing.getPlaybackRevision(), currentGameTime + LOCAL_SUPPRESSION_TICKS)
        );
    }

    /**
     * Stores the failure before stopping, so the following ticks' syncNetwork calls see it and do
     * not retry the same song/revision.
     */
    private static void handlePlaybackFailure(
        class_310 minecraft,
        SpeakerNetworkGroup group,
        DalveVexSpeakerSoundInstance soundInstance
    ) {
        FAILED_PLAYBACKS.put(group.networkId(), new FailedPlayback(soundInstance.getSongPath(), soundInstance.getPlaybackRevision()));
        stopNetwork(group.networkId());
        notifyPlaybackFailure(minecraft, soundInstance);

        // The server report is sent only when method_1562() is non-null; the failure record and
        // stop happen either way.
        if (minecraft.method_1562() != null) {
            SpeakerPlaybackErrorPacket packet = new SpeakerPlaybackErrorPacket(
                group.reportBlockPos(),
                soundInstance.getSongPath(),
                soundInstance.getPlaybackRevision()
            );
            ClientPlayNetworking.send(packet);
        }
    }

    /**
     * Does nothing when field_1724 is null; otherwise it sends a message that names the song by
     * its library display name.
     */
    private static void notifyPlaybackFailure(class_310 minecraft, DalveVexSpeakerSoundInstance soundInstance) {
        if (minecraft.field_1724 == null) {
            return;
        }
        String songName = DalveVexMusicLibrary.getSongDisplayName(soundInstance.getSongPath());
        minecraft.field_1724.method_7353(class_2561.method_43470("DalveVex: Khong phat duoc \"" + songName + "\". Da dung loa."), true);
    }

    /**
     * Skips null entries and those whose method_11015() is true; returns null when none remain.
     * Because isNewerPlaybackState is strict, an equal candidate never replaces the current pick.
     */
    private static DalveVexSpeakerBlockEntity resolveCanonicalSpeaker(List<DalveVexSpeakerBlockEntity> speakers) {
        DalveVexSpeakerBlockEntity canonical = null;
        for (DalveVexSpeakerBlockEntity speaker : speakers) {
            if (speaker == null || speaker.method_11015()) {
                continue;
            }
            if (canonical == null || isNewerPlaybackState(speaker, canonical)) {
                canonical = speaker;
            }
        }
        return canonical;
    }

    /**
     * Ranks by higher revision first, then wanting playback, then a non-empty song over an empty
     * one, then the lower position. Example: revisions 3 and 2 mean revision 3 wins outright. Two
     * different non-empty songs give false, so the speaker met first keeps its place.
     */
    private static boolean isNewerPlaybackState(DalveVexSpeakerBlockEntity candidate, DalveVexSpeakerBlockEntity current) {
        if (candidate.getPlaybackRevision() != current.getPlaybackRevision()) {
            return candidate.getPlaybackRevision() > current.getPlaybackRevision();
        }
        if (candidate.wantsPlayback() != current.wantsPlayback()) {
            return candidate.wantsPlayback();
        }
        if (!candidate.getPlayingSongPath().equals(current.getPlayingSongPath())) {
            return !candidate.getPlayingSongPath().isEmpty() && current.getPlayingSongPath().isEmpty();
        }
        return compareBlockPos(candidate.method_11016(), current.method_11016()) < 0;
    }

    /**
     * Orders positions by y, then x, then z, which makes the final tie-break independent of list
     * order.
     */
    private static int compareBlockPos(class_2338 first, class_2338 second) {
        int yCompare = Integer.compare(first.method_10264(), second.method_10264());
        if (yCompare != 0) {
            return yCompare;
        }
        int xCompare = Integer.compare(first.method_10263(), second.method_10263());
        if (xCompare != 0) {
            return xCompare;
        }
        return Integer.compare(first.method_10260(), second.method_10260());
    }

    /**
     * A snapshot of one network's playback for one tick, built from the canonical speaker and the
     * list of speakers.
     */
    @Environment(EnvType.CLIENT)
    private record SpeakerNetworkGroup(
        long networkId,
        String songPath,
        int targetPlaybackTicks,
        int durationTicks,
        int playbackRevision,
        long playStartGameTime,
        boolean hasPlayStartGameTime,
        float volumeScale,
        List<class_2338> speakerPositions,
        List<class_2338> contributorPositions,
        class_2338 reportBlockPos
    ) {
        /**
         * Returns null when there is no canonical speaker, when it does not want playback or has
         * no song, when the target tick has reached a known duration, or when no speaker
         * contributes.
         */
        private static SpeakerNetworkGroup create(long networkId, List<DalveVexSpeakerBlockEntity> speakers) {
            DalveVexSpeakerBlockEntity canonical = resolveCanonicalSpeaker(speakers);
            if (canonical == null || !canonical.wantsPlayback() || canonical.getPlayingSongPath().isEmpty()) {
                return null;
            }

            int durationTicks = resolveDurationTicks(speakers, canonical);
            int targetPlaybackTicks = canonical.getSynchronizedPlaybackTicks();
            // A duration of 0 or less is treated as unknown and skips the end check; with duration
            // 2400, a target of 2400 ends playback.
            if (durationTicks > 0 && targetPlaybackTicks >= durationTicks) {
                return null;
            }

            List<class_2338> speakerPositions = new ArrayList<>();
            List<class_2338> contributorPositions = new ArrayList<>();
            for (DalveVexSpeakerBlockEntity speaker : speakers) {
                // Skips the same entries as resolveCanonicalSpeaker, so the canonical speaker's
                // own position is always included.
                if (speaker == null || speaker.method_11015()) {
                    continue;
                }
                class_2338 speakerPos = speaker.method_11016().method_10062();
                speakerPositions.add(speakerPos);
                // Contributors are active speakers that want playback; other valid speakers are
                // still listed as positions.
                if (speaker.isActive() && speaker.wantsPlayback()) {
                    contributorPositions.add(speakerPos);
                }
            }

            if (contributorPositions.isEmpty()) {
                return null;
            }

            // List.copyOf gives unmodifiable lists, so later changes to the working lists cannot
            // reach the record.
            return new SpeakerNetworkGroup(
                networkId,
                canonical.getPlayingSongPath(),
                targetPlaybackTicks,
                durationTicks,
                canonical.getPlaybackRevision(),
                canonical.getPlayStartGameTime(),
                canonical.hasPlayStartGameTime(),
                canonical.getVolumeScale(),
                List.copyOf(speakerPositions),
                List.copyOf(contributorPositions),
                canonical.method_11016().method_10062()
            );
        }

        /**
         * Takes the largest duration among speakers that want playback with the canonical revision
         * and song. Example: the canonical speaker reports 0 and another reports 2400, so 2400 is
         * returned. Unlike create, this loop does not skip entries whose method_11015() is true.
         */
        private static int resolveDurationTicks(List<DalveVexSpeakerBlockEntity> speakers, DalveVexSpeakerBlockEntity canonical) {
            int durationTicks = canonical.getPlayingDurationTicks();
            for (DalveVexSpeakerBlockEntity speaker : speakers) {
                if (speaker == null || !speaker.wantsPlayback() || speaker.getPlaybackRevision() != canonical.getPlaybackRevision()) {
                    continue;
                }
                if (speaker.getPlayingSongPath().equals(canonical.getPlayingSongPath())) {
                    durationTicks = Math.max(durationTicks, speaker.getPlayingDurationTicks());
                }
            }
            return durationTicks;
        }
    }

    @Environment(EnvType.CLIENT)
    private record FailedPlayback(String songPath, int playbackRevision) {
        private boolean matches(String songPath, int playbackRevision) {
            return this.playbackRevision == playbackRevision && this.songPath.equals(songPath);
        }
    }

    @Environment(EnvType.CLIENT)
    private record LocalSuppression(String songPath, int playbackRevision, long expiresGameTime) {
        private boolean matches(String songPath, int playbackRevision) {
            return this.playbackRevision == playbackRevision && this.songPath.equals(songPath);
        }

        /**
         * The bound is inclusive: at exactly expiresGameTime the suppression counts as expired.
         */
        private boolean isExpired(long currentGameTime) {
            return currentGameTime >= this.expiresGameTime;
        }
    }
}
