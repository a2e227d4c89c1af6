/*
 * Finds what is wired to a speaker with a breadth-first walk over speaker wire blocks. The walk
 * starts from the wires behind the speaker and its part block and gathers speakers, stage lights
 * and LED screen group roots. Each public finder runs a fresh walk and reads the block entities at
 * the found positions, so results reflect the world at call time. A shared revision counter, read
 * through getNetworkRevision, is bumped when the wired network or a light's state changes.
 * StageLightNetworkSnapshot condenses connected lights into per-type counts and one control state
 * per type.
 */
package com.dalvevex.speaker;

import com.dalvevex.DalveVex;
import com.dalvevex.block.SpeakerWireBlock;
import com.dalvevex.block.DalveVexSpeakerBlock;
import com.dalvevex.block.DalveVexSpeakerPartBlock;
import com.dalvevex.block.StageLedScreenBlock;
import com.dalvevex.block.StageLightBlock;
import com.dalvevex.block.entity.DalveVexSpeakerBlockEntity;
import com.dalvevex.block.entity.StageLightBlockEntity;
import com.dalvevex.light.StageLightType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;

public final class DalveVexSpeakerWireNetwork {
    /**
     * Static, so one counter serves every world; it is read and written only through this class's
     * synchronized methods.
     */
    private static long networkRevision;

    private DalveVexSpeakerWireNetwork() {
    }

    public static synchronized long getNetworkRevision() {
        return networkRevision;
    }

    /**
     * Returns early on the client side (field_9236); on the server it bumps the revision and then
     * lets StageLightBlockEntity react for this world.
     */
    public static void markNetworkChanged(class_1937 world, class_2338 pos) {
        if (world.field_9236) {
            return;
        }

        incrementNetworkRevision();
        StageLightBlockEntity.handleNetworkChanged(world);
    }

    /**
     * Only bumps the revision; unlike markNetworkChanged it takes no world and calls nothing on
     * StageLightBlockEntity.
     */
    public static void markStageLightStateChanged() {
        incrementNetworkRevision();
    }

    public static void forConnectedSpeakers(
            DalveVexSpeakerBlockEntity source,
            Consumer<DalveVexSpeakerBlockEntity> action
    ) {
        for (var speaker : findConnectedSpeakers(source)) {
            action.accept(speaker);
        }
    }

    /**
     * Without a world the source counts as a network of one; unlike the light and screen finders,
     * this one also runs on the client.
     */
    public static List<DalveVexSpeakerBlockEntity> findConnectedSpeakers(DalveVexSpeakerBlockEntity source) {
        class_1937 world = source.method_10997();
        if (world == null) {
            return List.of(source);
        }

        return findLoadedSpeakerNetwork(world, source.method_11016()).speakers();
    }

    /**
     * rootPos is the lowest speaker by compareBlockPos, so every speaker of one network reports
     * the same root whichever one the walk started from. Example: speakers at (5,64,2) and
     * (1,70,0) give root (5,64,2) since 64 < 70. Positions without a DalveVexSpeakerBlockEntity
     * are dropped; if none remain, rootPos falls back to sourcePos.
     */
    public static SpeakerNetworkSnapshot findLoadedSpeakerNetwork(class_1937 world, class_2338 sourcePos) {
        // A null world or an unloaded source gives an empty speaker list, not the source alone.
        if (world == null || !world.method_22340(sourcePos)) {
            return new SpeakerNetworkSnapshot(sourcePos.method_10062(), List.of());
        }

        var traversal = traverseFromSpeaker(world, sourcePos);
        List<DalveVexSpeakerBlockEntity> speakers = new ArrayList<>();
        for (class_2338 speakerPos : traversal.speakerPositions()) {
            // The walk always lists the source position, so this instanceof test is what removes
            // it when no speaker entity is there.
            if (world.method_8321(speakerPos) instanceof DalveVexSpeakerBlockEntity speakerBlockEntity) {
                speakers.add(speakerBlockEntity);
            }
        }

        speakers.sort((first, second) -> compareBlockPos(first.method_11016(), second.method_11016()));
        class_2338 rootPos = speakers.isEmpty() ? sourcePos.method_10062() : speakers.get(0).method_11016().method_10062();
        return new SpeakerNetworkSnapshot(rootPos, List.copyOf(speakers));
    }

    /**
     * Empty on the client; otherwise lights appear once each, in the order the walk first touched
     * them.
     */
    public static List<StageLightBlockEntity> findConnectedStageLights(DalveVexSpeakerBlockEntity source) {
        class_1937 world = source.method_10997();
        if (world == null || world.field_9236) {
            return List.of();
        }

        var traversal = traverseFromSpeaker(world, source.method_11016());
        List<StageLightBlockEntity> lights = new ArrayList<>();
        for (class_2338 lightPos : traversal.lightPositions()) {
            if (world.method_8321(lightPos) instanceof StageLightBlockEntity lightBlockEntity) {
                lights.add(lightBlockEntity);
            }
        }

        return lights;
    }

    public static List<class_2338> findConnectedLedScreenRoots(DalveVexSpeakerBlockEntity source) {
        class_1937 world = source.method_10997();
        if (world == null || world.field_9236) {
            return List.of();
        }

        var traversal = traverseFromSpeaker(world, source.method_11016());
        // Roots are sorted by Y, X, Z so callers get the same order wherever the walk began.
        List<class_2338> roots = new ArrayList<>(traversal.ledScreenRootPositions());
        roots.sort(DalveVexSpeakerWireNetwork::compareBlockPos);
        return roots;
    }

    public static StageLightNetworkSnapshot findConnectedStageLightSnapshot(DalveVexSpeakerBlockEntity source) {
        return StageLightNetworkSnapshot.from(findConnectedStageLights(source));
    }

    /**
     * Runs a full walk from the speaker on every call and compares positions. Returns false on the
     * client, when the speaker position is unloaded, or when it holds no speaker entity.
     */
    public static boolean isLightConnectedToSpeaker(StageLightBlockEntity light, class_2338 speakerPos) {
        class_1937 world = light.method_10997();
        if (world == null || world.field_9236 || !world.method_22340(speakerPos)) {
            return false;
        }

        if (!(world.method_8321(speakerPos) instanceof DalveVexSpeakerBlockEntity speaker)) {
            return false;
        }

        for (StageLightBlockEntity connectedLight : findConnectedStageLights(speaker)) {
            if (connectedLight.method_11016().equals(light.method_11016())) {
                return true;
            }
        }

        return false;
    }

    // Breadth-first walk over connected wires, collecting speakers, lights and LED screen roots touching them.
    private static NetworkTraversal traverseFromSpeaker(class_1937 world, class_2338 sourcePos) {
        // Insertion-ordered sets keep each position once while preserving discovery order.
        LinkedHashSet<class_2338> speakerPositions = new LinkedHashSet<>();
        LinkedHashSet<class_2338> lightPositions = new LinkedHashSet<>();
        LinkedHashSet<class_2338> ledScreenRootPositions = new LinkedHashSet<>();
        Set<class_2338> visitedWires = new HashSet<>();
        ArrayDeque<class_2338> wireQueue = new ArrayDeque<>();

        // The source is listed up front, so meeting it again behind its own wire does not queue
        // its wires a second time.
        class_2338 immutableSourcePos = sourcePos.method_10062();
        speakerPositions.add(immutableSourcePos);
        // If the source is not a speaker block, no wire is queued and the walk ends with only the
        // source listed.
        enqueueBackWires(world, immutableSourcePos, visitedWires, wireQueue);

        while (!wireQueue.isEmpty()) {
            class_2338 wirePos = wireQueue.removeFirst();
            // A wire can be queued more than once before it is processed, because queuing checks
            // only visitedWires; this test makes each wire expand once.
            if (!visitedWires.add(wirePos)) {
                continue;
            }

            for (class_2350 direction : class_2350.values()) {
                class_2338 neighborPos = wirePos.method_10093(direction);
                if (!world.method_22340(neighborPos)) {
                    continue;
                }

                class_2680 neighborState = world.method_8320(neighborPos);
                // An adjacent wire in any of the six directions joins the walk; wire-to-wire links
                // have no orientation rule.
                if (neighborState.method_26204() instanceof SpeakerWireBlock) {
                    if (!visitedWires.contains(neighborPos)) {
                        wireQueue.add(neighborPos.method_10062());
                    }
                    continue;
                }

                class_2338 connectedSpeakerPos = getSpeakerConnectedToWire(world, wirePos, neighborPos, neighborState);
                // Only a newly found speaker adds its back wires to the queue.
                if (connectedSpeakerPos != null && speakerPositions.add(connectedSpeakerPos.method_10062())) {
                    enqueueBackWires(world, connectedSpeakerPos, visitedWires, wireQueue);
                    continue;
                }

                // Lights attach from any side, unlike speakers and screens, which need the wire
                // directly behind them.
                class_2338 connectedLightPos = getStageLightConnectedToWire(neighborPos, neighborState);
                if (connectedLightPos != null) {
                    lightPositions.add(connectedLightPos.method_10062());
                }

                class_2338 connectedLedScreenRootPos = getLedScreenRootConnectedToWire(world, wirePos, neighborPos, neighborState, direction);
                if (connectedLedScreenRootPos != null) {
                    ledScreenRootPositions.add(connectedLedScreenRootPos.method_10062());
                }
            }
        }

        return new NetworkTraversal(speakerPositions, lightPositions, ledScreenRootPositions);
    }

    // Wires attach behind both the main speaker block and its part block.
    private static void enqueueBackWires(
            class_1937 world,
            class_2338 speakerPos,
            Set<class_2338> visitedWires,
            ArrayDeque<class_2338> wireQueue
    ) {
        // A speaker that is unloaded, or a position that no longer holds the speaker block, adds
        // no wires.
        if (!world.method_22340(speakerPos)) {
            return;
        }

        class_2680 state = world.method_8320(speakerPos);
        if (!state.method_27852(DalveVex.DALVEVEX_SPEAKER)) {
            return;
        }

        class_2350 facing = state.method_11654(DalveVexSpeakerBlock.FACING);
        class_2350 back = facing.method_10153();
        enqueueWireIfPresent(world, speakerPos.method_10093(back), visitedWires, wireQueue);
        enqueueWireIfPresent(world, DalveVexSpeakerBlock.getPartPos(speakerPos, facing).method_10093(back), visitedWires, wireQueue);
    }

    private static void enqueueWireIfPresent(
            class_1937 world,
            class_2338 pos,
            Set<class_2338> visitedWires,
            ArrayDeque<class_2338> wireQueue
    ) {
        // Skips non-wire blocks and wires already expanded; duplicates still waiting in the queue
        // are filtered when they are taken out.
        if (world.method_22340(pos)
                && world.method_8320(pos).method_26204() instanceof SpeakerWireBlock
                && !visitedWires.contains(pos)) {
            wireQueue.add(pos.method_10062());
        }
    }

    /**
     * Returns the main speaker position only when the wire sits directly behind the neighbor. For
     * a part block, getMainPos finds the main block, which must be loaded, be a speaker and share
     * the part's facing. A wire behind either half therefore reports the same main position, and
     * the speaker is added once.
     */
    private static class_2338 getSpeakerConnectedToWire(class_1937 world, class_2338 wirePos, class_2338 neighborPos, class_2680 neighborState) {
        if (neighborState.method_27852(DalveVex.DALVEVEX_SPEAKER)) {
            class_2350 facing = neighborState.method_11654(DalveVexSpeakerBlock.FACING);
            if (wirePos.equals(neighborPos.method_10093(facing.method_10153()))) {
                return neighborPos;
            }
        }

        if (neighborState.method_27852(DalveVex.DALVEVEX_SPEAKER_PART)) {
            class_2350 facing = neighborState.method_11654(DalveVexSpeakerPartBlock.FACING);
            class_2338 mainPos = DalveVexSpeakerBlock.getMainPos(neighborPos, facing);
            if (!world.method_22340(mainPos)) {
                return null;
            }

            class_2680 mainState = world.method_8320(mainPos);
            if (mainState.method_27852(DalveVex.DALVEVEX_SPEAKER)
                    && mainState.method_11654(DalveVexSpeakerBlock.FACING) == facing
                    && wirePos.equals(neighborPos.method_10093(facing.method_10153()))) {
                return mainPos;
            }
        }

        return null;
    }

    /**
     * Any StageLightBlock neighbor counts, whatever its orientation.
     */
    private static class_2338 getStageLightConnectedToWire(class_2338 neighborPos, class_2680 neighborState) {
        if (neighborState.method_26204() instanceof StageLightBlock) {
            return neighborPos;
        }

        return null;
    }

    /**
     * A screen connects only when the wire is behind it, on the side opposite its FACING; states
     * without that property are ignored. The touched block is mapped to its group root with
     * findGroupRoot. The root is kept only if isMatchingMain accepts it for the same facing, so a
     * multi-block screen is reported once.
     */
    private static class_2338 getLedScreenRootConnectedToWire(
            class_1937 world,
            class_2338 wirePos,
            class_2338 neighborPos,
            class_2680 neighborState,
            class_2350 direction
    ) {
        if (!neighborState.method_27852(DalveVex.STAGE_LED_SCREEN) || !neighborState.method_28498(StageLedScreenBlock.FACING)) {
            return null;
        }

        class_2350 facing = neighborState.method_11654(StageLedScreenBlock.FACING);
        if (direction != facing || !wirePos.equals(neighborPos.method_10093(facing.method_10153()))) {
            return null;
        }

        class_2338 rootPos = StageLedScreenBlock.findGroupRoot(world, neighborPos, facing);
        return StageLedScreenBlock.isMatchingMain(world, rootPos, facing) ? rootPos : null;
    }

    // Orders positions by Y, then X, then Z.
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
     * Wraps to 1 instead of overflowing, so after the first change the starting value 0 is never
     * handed out again.
     */
    private static synchronized void incrementNetworkRevision() {
        networkRevision = networkRevision == Long.MAX_VALUE ? 1L : networkRevision + 1L;
    }

    private record NetworkTraversal(
            LinkedHashSet<class_2338> speakerPositions,
            LinkedHashSet<class_2338> lightPositions,
            LinkedHashSet<class_2338> ledScreenRootPositions
    ) {
    }

    /**
     * Summarizes a light list as per-type counts plus one control state per type; hasLaser and
     * hasDiscoBall are simply the counts being above zero.
     */
    public record StageLightNetworkSnapshot(
            boolean hasLaser,
            boolean hasDiscoBall,
            int laserCount,
            int discoBallCount,
            StageLightControlState laserState,
            StageLightControlState discoBallState
    ) {
        /**
         * Equals what from returns for an empty list.
         */
        public static StageLightNetworkSnapshot empty() {
            return new StageLightNetworkSnapshot(
                    false,
                    false,
                    0,
                    0,
                    StageLightControlState.defaults(StageLightType.LASER),
                    StageLightControlState.defaults(StageLightType.DISCO_BALL)
            );
        }

        /**
         * Each type's state is copied from the first light of that type in list order, which for
         * findConnectedStageLightSnapshot is walk discovery order; later lights only raise the
         * count. Lights of any other type are ignored. Example: [laser A, disco B, laser C] gives
         * laserCount 2 with A's state and discoBallCount 1 with B's.
         */
        public static StageLightNetworkSnapshot from(List<StageLightBlockEntity> lights) {
            int laserCount = 0;
            int discoBallCount = 0;
            StageLightControlState laserState = StageLightControlState.defaults(StageLightType.LASER);
            StageLightControlState discoBallState = StageLightControlState.defaults(StageLightType.DISCO_BALL);

            for (StageLightBlockEntity light : lights) {
                if (light.getLightType() == StageLightType.LASER) {
                    laserCount++;
                    if (laserCount == 1) {
                        laserState = StageLightControlState.from(light);
                    }
                    continue;
                }

                if (light.getLightType() == StageLightType.DISCO_BALL) {
                    discoBallCount++;
                    if (discoBallCount == 1) {
                        discoBallState = StageLightControlState.from(light);
                    }
                }
            }

            return new StageLightNetworkSnapshot(
                    laserCount > 0,
                    discoBallCount > 0,
                    laserCount,
                    discoBallCount,
                    laserState,
                    discoBallState
            );
        }
    }

    public record StageLightControlState(
            boolean active,
            boolean syncWithSpeaker,
            int speedPercent,
            int colorRgb,
            int effectMode,
            int brightnessPercent,
            int beamSizePercent,
            int beamRangeBlocks,
            boolean discoWideSpread
    ) {
        /**
         * Reads the nine settings from the light at call time into a plain value.
         */
        public static StageLightControlState from(StageLightBlockEntity light) {
            return new StageLightControlState(
                    light.isActive(),
                    light.isSyncWithSpeaker(),
                    light.getSpeedPercent(),
                    light.getColorRgb(),
                    light.getEffectMode(),
                    light.getBrightnessPercent(),
                    light.getBeamSizePercent(),
                    light.getBeamRangeBlocks(),
                    light.isDiscoWideSpread()
            );
        }

        /**
         * Used when a type has no connected light; only the colour depends on the type, and effect
         * mode starts at 0.
         */
        public static StageLightControlState defaults(StageLightType type) {
            return new StageLightControlState(
                    false,
                    false,
                    StageLightBlockEntity.DEFAULT_SPEED,
                    type == StageLightType.DISCO_BALL ? StageLightBlockEntity.DEFAULT_DISCO_COLOR : StageLightBlockEntity.DEFAULT_LASER_COLOR,
                    0,
                    StageLightBlockEntity.DEFAULT_BRIGHTNESS,
                    StageLightBlockEntity.DEFAULT_BEAM_SIZE,
                    StageLightBlockEntity.DEFAULT_BEAM_RANGE_BLOCKS,
                    false
            );
        }
    }

    /**
     * rootPos identifies the network wherever the walk started; speakers are ordered by Y, X, Z.
     */
    public record SpeakerNetworkSnapshot(class_2338 rootPos, List<DalveVexSpeakerBlockEntity> speakers) {
    }
}
