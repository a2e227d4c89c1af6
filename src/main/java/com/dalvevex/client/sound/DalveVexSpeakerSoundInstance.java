/*
 * A positional sound for a speaker network whose audio comes from an .ogg file resolved by
 * DalveVexMusicLibrary. Every instance reports the same external sound ID and sound set.
 * createAudioStream opens the file asynchronously and builds a DalveVexOggAudioStream that starts
 * at the playback position computed from game time. Each call of method_16896 recomputes that
 * position and stops the sound at its duration or after a failure. Otherwise it moves the emitter
 * to the contributing speaker nearest the player and sets the volume from the summed distance
 * falloff of all contributors. updateNetworkState replaces the network data in place, and
 * PREPARED_STREAM hands an instance to code on the same thread that looks it up by the external
 * sound ID.
 */
package com.dalvevex.client.sound;

import com.mojang.logging.LogUtils;
import com.dalvevex.DalveVex;
import com.dalvevex.block.DalveVexSpeakerBlock;
import com.dalvevex.speaker.DalveVexMusicLibrary;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1101;
import net.minecraft.class_1111;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_1146;
import net.minecraft.class_156;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_4234;
import net.minecraft.class_5819;
import net.minecraft.class_5862;
import net.minecraft.class_746;

import org.slf4j.Logger;

@Environment(EnvType.CLIENT)
public class DalveVexSpeakerSoundInstance extends class_1101 {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final float FULL_VOLUME_RANGE_BLOCKS = 6.0F; // Closest range where the receiver volume stays at 100%.
    private static final float MAX_HEARING_RANGE_BLOCKS = 128.0F;
    private static final float SOFT_VOLUME_KNEE = 2.0F; // Keeps the first couple of full contributions audible, then compresses harder.
    /**
     * With the knee at 2 and half-rate growth above it, this cap is reached once the summed
     * contribution is 4.
     */
    private static final float MAX_NETWORK_VOLUME = 3.0F; // Upper limit for the combined volume of all contributing speakers.
    private static final class_2960 EXTERNAL_SOUND_ID = DalveVex.id("external_stream");
    private static final class_2960 EXTERNAL_SOUND_FILE_ID = DalveVex.id("sounds/external_stream.ogg");
    private static final class_3414 EXTERNAL_SOUND_EVENT = class_3414.method_47908(EXTERNAL_SOUND_ID);
    private static final class_1111 EXTERNAL_STREAM_SOUND = new class_1111(
            EXTERNAL_SOUND_ID,
            class_5862.method_33908(1.0F),
            class_5862.method_33908(1.0F),
            1,
            class_1111.class_1112.field_5474,
            true,
            false,
            (int) MAX_HEARING_RANGE_BLOCKS
    );
    private static final class_1146 EXTERNAL_SOUND_SET = createExternalSoundSet();

    /**
     * Per-thread slot, so a sound prepared on one thread is never returned to a lookup on another.
     */
    private static final ThreadLocal<DalveVexSpeakerSoundInstance> PREPARED_STREAM = new ThreadLocal<>();

    private long audioNetworkId;
    private final class_2338 reportBlockPos;
    private final String songPath;
    /**
     * Together with songPath, this identifies one playback session in matchesPlaybackSession.
     */
    private final int playbackRevision;
    private long playStartGameTime;
    private boolean hasPlayStartGameTime;
    private long fallbackLevelGameTime;
    private final long createdNanoTime;
    /**
     * Playback tick known at fallbackLevelGameTime; used only when hasPlayStartGameTime is false.
     */
    private int fallbackStartTicks;
    private int durationTicks;
    /**
     * Always equals the value from resolveCurrentPlaybackTicks at the last update.
     */
    private int localPlaybackTicks;
    private float volumeScale;
    private List<class_2338> speakerPositions;
    private List<class_2338> contributorPositions;
    private boolean endedNaturally;
    /**
     * Volatile because the async stream supplier and the stream's failure callback may write it
     * from another thread than the one that reads it.
     */
    private volatile boolean failed;
    private volatile String failureReason = "";

    public DalveVexSpeakerSoundInstance(
            long audioNetworkId,
            class_2338 reportBlockPos,
            String songPath,
            int startTicks,
            int durationTicks,
            int playbackRevision,
            long playStartGameTime,
            boolean hasPlayStartGameTime,
            long createdLevelGameTime,
            List<class_2338> speakerPositions,
            List<class_2338> contributorPositions,
            float volumeScale
    ) {
        super(EXTERNAL_SOUND_EVENT, class_3419.field_15247, class_5819.method_43047());
        this.audioNetworkId = audioNetworkId;
        this.reportBlockPos = reportBlockPos.method_10062();
        this.songPath = songPath;
        this.playbackRevision = playbackRevision;
        // durationTicks is assigned before the start tick is clamped, because clampPlaybackTicks
        // reads it.
        this.durationTicks = Math.max(0, durationTicks);
        this.fallbackStartTicks = clampPlaybackTicks(startTicks);
        this.playStartGameTime = playStartGameTime;
        this.hasPlayStartGameTime = hasPlayStartGameTime;
        this.fallbackLevelGameTime = createdLevelGameTime;
        this.createdNanoTime = System.nanoTime();
        this.localPlaybackTicks = this.fallbackStartTicks;
        this.speakerPositions = immutablePositions(speakerPositions);
        this.contributorPositions = immutablePositions(contributorPositions);
        this.volumeScale = Math.max(0.0F, volumeScale);
        this.field_5446 = false;
        this.field_5451 = 0;
        this.field_5442 = 0.0F;
        this.field_5441 = 1.0F;
        this.field_5440 = class_1113.class_1114.field_5478;
        this.updatePositionAndVolume();
    }

    private static class_1146 createExternalSoundSet() {
        class_1146 soundSet = new class_1146(EXTERNAL_SOUND_ID, null);
        soundSet.method_4885(EXTERNAL_STREAM_SOUND);
        return soundSet;
    }

    public void stopPlayback() {
        this.method_24876();
    }

    public String getSongPath() {
        return this.songPath;
    }

    public int getPlaybackRevision() {
        return this.playbackRevision;
    }

    public boolean hasEndedNaturally() {
        return this.endedNaturally;
    }

    public boolean hasFailed() {
        return this.failed;
    }

    public String getFailureReason() {
        return this.failureReason;
    }

    public boolean matchesPlaybackSession(String songPath, int playbackRevision) {
        return this.playbackRevision == playbackRevision && this.songPath.equals(songPath);
    }

    public boolean containsSpeaker(class_2338 blockPos) {
        return this.speakerPositions.contains(blockPos);
    }

    /**
     * The speaker list is copied into a HashSet so each lookup is constant-time. The method
     * returns on the first match, and false when positions is empty.
     */
    public boolean hasAnySpeaker(List<class_2338> positions) {
        Set<class_2338> currentSpeakers = new HashSet<>(this.speakerPositions);
        for (class_2338 speakerPos : positions) {
            if (currentSpeakers.contains(speakerPos)) {
                return true;
            }
        }

        return false;
    }

    public void updateNetworkState(
            long audioNetworkId,
            List<class_2338> speakerPositions,
            List<class_2338> contributorPositions,
            float volumeScale,
            int targetPlaybackTicks,
            int durationTicks,
            long playStartGameTime,
            boolean hasPlayStartGameTime
    ) {
        this.audioNetworkId = audioNetworkId;
        this.speakerPositions = immutablePositions(speakerPositions);
        this.contributorPositions = immutablePositions(contributorPositions);
        this.volumeScale = Math.max(0.0F, volumeScale);
        // Duration must be updated before clamping the new target tick, so the clamp uses the new
        // bound.
        this.durationTicks = Math.max(0, durationTicks);
        this.fallbackStartTicks = clampPlaybackTicks(targetPlaybackTicks);
        // Restarts the fallback clock at the current game time, so the fallback position counts
        // forward from targetPlaybackTicks.
        this.fallbackLevelGameTime = this.getCurrentGameTime();
        this.playStartGameTime = playStartGameTime;
        this.hasPlayStartGameTime = hasPlayStartGameTime;
        this.localPlaybackTicks = this.fallbackStartTicks;
        this.updatePositionAndVolume();
    }

    public void failPlayback(String reason, Throwable throwable) {
        this.markFailed(reason, throwable);
    }

    public static void prepareExternalStream(DalveVexSpeakerSoundInstance sound) {
        PREPARED_STREAM.set(sound);
    }

    /**
     * Removes the entry only when this exact instance is stored, so a sound prepared later on the
     * same thread is not cleared.
     */
    public static void clearPreparedExternalStream(DalveVexSpeakerSoundInstance sound) {
        if (PREPARED_STREAM.get() == sound) {
            PREPARED_STREAM.remove();
        }
    }

    public static DalveVexSpeakerSoundInstance getPreparedExternalStream(class_2960 soundId) {
        // Either the external sound ID or the external file ID selects the prepared instance; any
        // other ID gets null.
        if (!EXTERNAL_SOUND_ID.equals(soundId) && !EXTERNAL_SOUND_FILE_ID.equals(soundId)) {
            return null;
        }

        return PREPARED_STREAM.get();
    }

    public class_1146 method_4783(class_1144 soundManager) {
        // Every instance resolves to the one shared sound and set built in the static fields.
        this.field_5444 = EXTERNAL_STREAM_SOUND;
        return EXTERNAL_SOUND_SET;
    }

    public boolean method_4785() {
        return true;
    }

    public CompletableFuture<class_4234> createAudioStream() {
        // The supplier runs on the executor from class_156.method_18349. A missing file or an open
        // error marks this sound failed and yields an empty stream instead of a failed future.
        return CompletableFuture.supplyAsync(() -> {
            Path musicFile = DalveVexMusicLibrary.resolveSongFile(this.songPath);
            if (musicFile == null || !Files.isRegularFile(musicFile)) {
                return this.failStream("Missing .ogg file for " + this.songPath, null);
            }

            InputStream inputStream = null;
            try {
                inputStream = Files.newInputStream(musicFile);
                // Passing the method reference rather than a number means the skip uses the
                // position current while the stream is being built.
                return new DalveVexOggAudioStream(
                        inputStream,
                        this::resolveCurrentPlaybackTicks,
                        throwable -> this.markFailed("Could not stream .ogg file " + musicFile, throwable)
                );
            } catch (IOException | RuntimeException e) {
                // Needed when the stream opened but the wrapper's constructor threw before taking
                // it over; the input stream is null when the open call itself failed.
                closeQuietly(inputStream);
                return this.failStream("Could not open .ogg file " + musicFile, e);
            }
        }, class_156.method_18349());
    }

    @Override
    public void method_16896() {
        class_1937 level = class_310.method_1551().field_1687;
        if (level == null || this.failed) {
            this.method_24876();
            return;
        }

        this.localPlaybackTicks = this.resolveCurrentPlaybackTicks();
        // A duration of zero means no end, so only positive durations can end the sound naturally.
        if (this.durationTicks > 0 && this.localPlaybackTicks >= this.durationTicks) {
            this.endedNaturally = true;
            this.method_24876();
            return;
        }

        this.updatePositionAndVolume();
    }

    private int resolveCurrentPlaybackTicks() {
        long currentGameTime = this.getCurrentGameTime();
        // Example without a start time: fallbackStartTicks 100, fallbackLevelGameTime 5000 and
        // current time 5040 give tick 140. With a start time, the position is the current time
        // minus playStartGameTime.
        long playbackTicks = this.hasPlayStartGameTime
                ? currentGameTime - this.playStartGameTime
                : this.fallbackStartTicks + (currentGameTime - this.fallbackLevelGameTime);
        return this.clampPlaybackTicks(safeTickCount(playbackTicks));
    }

    private long getCurrentGameTime() {
        class_1937 level = class_310.method_1551().field_1687;
        if (level != null) {
            return level.method_8510();
        }

        // Without a level, time is extrapolated from the wall clock since construction.
        return this.fallbackLevelGameTime + this.estimateElapsedTicksFromNanos();
    }

    private long estimateElapsedTicksFromNanos() {
        long elapsedNanos = Math.max(0L, System.nanoTime() - this.createdNanoTime);
        // One tick is 50 ms; 1.025 s gives 20.5, which rounds to 21 ticks.
        return Math.max(0L, Math.round(elapsedNanos / 50_000_000.0D));
    }

    private int clampPlaybackTicks(int playbackTicks) {
        if (this.durationTicks > 0) {
            // Keeps the position at most durationTicks, where the tick ends the song; zero duration
            // means unbounded, with only the lower bound at 0.
            return Math.max(0, Math.min(playbackTicks, this.durationTicks));
        }

        return Math.max(0, playbackTicks);
    }

    /**
     * Saturates instead of wrapping: non-positive values give 0, and values at or above
     * Integer.MAX_VALUE give Integer.MAX_VALUE.
     */
    private static int safeTickCount(long ticks) {
        if (ticks <= 0L) {
            return 0;
        }

        return ticks >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) ticks;
    }

    private void updatePositionAndVolume() {
        class_310 minecraft = class_310.method_1551();
        class_746 player = minecraft.field_1724;
        class_1937 level = minecraft.field_1687;
        class_243 emitterPosition = this.resolveEmitterPosition(level, player);
        this.field_5439 = emitterPosition.field_1352;
        this.field_5450 = emitterPosition.field_1351;
        this.field_5449 = emitterPosition.field_1350;

        this.field_5442 = this.calculateNetworkVolume(level, player);
    }

    private class_243 resolveEmitterPosition(class_1937 level, class_746 player) {
        // Contributors are preferred; if there are none, all speakers are used, and if both lists
        // are empty, reportBlockPos is used.
        List<class_2338> positions = this.contributorPositions.isEmpty() ? this.speakerPositions : this.contributorPositions;
        if (positions.isEmpty()) {
            return resolveSpeakerCenter(level, this.reportBlockPos);
        }

        // Without a player there is no distance to compare, so the first position is used.
        class_2338 closestPos = positions.get(0);
        if (player != null) {
            double closestSquaredDistance = Double.MAX_VALUE;
            for (class_2338 speakerPos : positions) {
                class_243 center = resolveSpeakerCenter(level, speakerPos);
                double squaredDistance = player.method_5707(center);
                if (squaredDistance < closestSquaredDistance) {
                    closestSquaredDistance = squaredDistance;
                    closestPos = speakerPos;
                }
            }
        }

        return resolveSpeakerCenter(level, closestPos);
    }

    private float calculateNetworkVolume(class_1937 level, class_746 player) {
        // With no contributors the volume is zero, even when the network has speakers.
        if (player == null || this.contributorPositions.isEmpty()) {
            return 0.0F;
        }

        float totalContribution = 0.0F;
        for (class_2338 speakerPos : this.contributorPositions) {
            totalContribution += calculateDistanceVolume(player, resolveSpeakerCenter(level, speakerPos));
        }

        // Example: three speakers within 6 blocks sum to 3, which softens to 2.5 and is then
        // multiplied by volumeScale.
        return this.volumeScale * limitNetworkVolume(totalContribution);
    }

    private static float limitNetworkVolume(float totalContribution) {
        if (totalContribution <= SOFT_VOLUME_KNEE) {
            // Below the knee the sum is kept unchanged, clamped at zero.
            return Math.max(0.0F, totalContribution);
        }

        float softened = SOFT_VOLUME_KNEE + (totalContribution - SOFT_VOLUME_KNEE) * 0.5F;
        return Math.min(MAX_NETWORK_VOLUME, softened);
    }

    private static class_243 resolveSpeakerCenter(class_1937 level, class_2338 speakerPos) {
        class_2350 facing = class_2350.field_11043;
        // The default facing is used when the level is null, method_22340 rejects the position, or
        // the state has no FACING property.
        if (level != null && level.method_22340(speakerPos)) {
            class_2680 state = level.method_8320(speakerPos);
            if (state.method_28498(DalveVexSpeakerBlock.FACING)) {
                facing = state.method_11654(DalveVexSpeakerBlock.FACING);
            }
        }

        class_243 center = DalveVexSpeakerBlock.getSpeakerCenter(speakerPos, facing);
        // The emitter is raised 0.2 blocks above the block's reported speaker center.
        return new class_243(center.field_1352, center.field_1351 + 0.2, center.field_1350);
    }

    private static float calculateDistanceVolume(class_746 player, class_243 speakerCenter) {
        double squaredDistance = player.method_5707(speakerCenter);
        float distanceBlocks = (float) Math.sqrt(squaredDistance);
        if (distanceBlocks <= FULL_VOLUME_RANGE_BLOCKS) {
            return 1.0F;
        }

        if (distanceBlocks >= MAX_HEARING_RANGE_BLOCKS) {
            return 0.0F;
        }

        // Linear falloff between 6 and 128 blocks. At 67 blocks this gives 1 - 61/122 = 0.5.
        return 1.0F - ((distanceBlocks - FULL_VOLUME_RANGE_BLOCKS) / (MAX_HEARING_RANGE_BLOCKS - FULL_VOLUME_RANGE_BLOCKS));
    }

    private class_4234 failStream(String reason, Throwable throwable) {
        this.markFailed(reason, throwable);
        return DalveVexOggAudioStream.empty();
    }

    /**
     * Only the first failure records its reason and logs; the sound is stopped on every call.
     */
    private void markFailed(String reason, Throwable throwable) {
        if (!this.failed) {
            this.failed = true;
            this.failureReason = reason;
            if (throwable == null) {
                LOGGER.warn("DalveVex speaker playback failed: {}", reason);
            } else {
                LOGGER.warn("DalveVex speaker playback failed: {}", reason, throwable);
            }
        }

        this.method_24876();
    }

    /**
     * Stream.toList returns an unmodifiable list, so later changes to the caller's list do not
     * reach this sound.
     */
    private static List<class_2338> immutablePositions(List<class_2338> positions) {
        return positions.stream()
                .map(class_2338::method_10062)
                .toList();
    }

    private static void closeQuietly(InputStream inputStream) {
        if (inputStream == null) {
            return;
        }

        try {
            inputStream.close();
        } catch (IOException ignored) {
        }
    }
}
