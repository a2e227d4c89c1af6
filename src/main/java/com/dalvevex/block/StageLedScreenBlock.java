/*
 * Links screen modules that share a facing into groups, found by a breadth-first search in the
 * plane the modules face, and opens one menu per group. findGroupRoot and collectGroup both run
 * collectConnectedScreens from a start position and rank the result with compareModuleOrder, so
 * the first module in that order is the root whose StageLedScreenBlockEntity backs the menu from
 * openScreen. The column, row, width and height helpers measure modules relative to that root
 * along getSideDirection and the vertical. Placing, refacing or removing a module calls
 * StageLedScreenBlockEntity.invalidateGroupCache, and while level.field_9236 is false it also
 * calls DalveVexSpeakerWireNetwork.markNetworkChanged. Removal also clears StageLedScreenPartBlock
 * cells in a WIDTH_BLOCKS by HEIGHT_BLOCKS footprint that point back at the removed block.
 */
package com.dalvevex.block;

import com.mojang.serialization.MapCodec;
import com.dalvevex.DalveVex;
import com.dalvevex.block.entity.StageLedScreenBlockEntity;
import com.dalvevex.menu.StageLedScreenMenu;
import com.dalvevex.speaker.DalveVexSpeakerWireNetwork;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1750;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2350;
import net.minecraft.class_2383;
import net.minecraft.class_2415;
import net.minecraft.class_2470;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2753;
import net.minecraft.class_3222;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4970;

import org.jetbrains.annotations.Nullable;

/**
 * LED screen module that links with adjacent modules of the same facing into one screen group.
 */
public class StageLedScreenBlock extends class_2383 implements class_2343 {
    public static final MapCodec<StageLedScreenBlock> CODEC = method_54094(StageLedScreenBlock::new);
    public static final class_2753 FACING = class_2383.field_11177;
    /**
     * WIDTH_BLOCKS and HEIGHT_BLOCKS describe the part-block footprint: removeLegacyParts scans x
     * offsets 0 to 2 and y offsets 0 to 1, and StageLedScreenPartBlock caps its offset properties
     * at these values minus one.
     */
    public static final int WIDTH_BLOCKS = 3;
    public static final int HEIGHT_BLOCKS = 2;
    /**
     * Cap on modules gathered by one search; a group larger than this is cut off, which
     * hasUnvisitedConnectedScreens can detect.
     */
    public static final int MAX_LINKED_SCREENS = 4096;
    /**
     * Step between neighbours in the search, so modules link only when directly adjacent.
     */
    public static final int TILE_BLOCKS = 1;
    private static final class_265 FULL_BLOCK_SHAPE = class_259.method_1077();

    public StageLedScreenBlock(class_4970.class_2251 properties) {
        super(properties);
        method_9590(field_10647.method_11664().method_11657(FACING, class_2350.field_11043));
    }

    @Nullable
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new StageLedScreenBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public class_2680 method_9605(class_1750 context) {
        class_2350 facing = context.method_8042().method_10153();
        return method_9564().method_11657(FACING, facing);
    }

    @Override
    protected MapCodec<? extends class_2383> method_53969() {
        return CODEC;
    }

    @Override
    public class_2680 method_9598(class_2680 state, class_2470 rotation) {
        return state.method_11657(FACING, rotation.method_10503(state.method_11654(FACING)));
    }

    @Override
    public class_2680 method_9569(class_2680 state, class_2415 mirror) {
        return state.method_26186(mirror.method_10345(state.method_11654(FACING)));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(FACING);
    }

    @Override
    public class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        // Each screen cell occupies a full block.
        return getCellShape(state.method_11654(FACING));
    }

    @Override
    public class_265 method_9549(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        return getCellShape(state.method_11654(FACING));
    }

    @Override
    public class_265 method_9584(class_2680 state, class_1922 level, class_2338 pos) {
        return getCellShape(state.method_11654(FACING));
    }

    @Override
    public class_265 method_26159(class_2680 state, class_1922 level, class_2338 pos,
            class_3726 context) {
        return getCellShape(state.method_11654(FACING));
    }

    @Override
    public class_265 method_9571(class_2680 state, class_1922 level, class_2338 pos) {
        // Empty occlusion shape: a screen cell does not cull the faces of blocks behind it.
        return class_259.method_1073();
    }

    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos, class_1657 player,
            class_3965 hitResult) {
        // Works only when level.field_9236 is false and the player is a class_3222. The menu
        // always comes from the group root's block entity, while openedPos keeps the clicked
        // module; if the root holds no StageLedScreenBlockEntity nothing opens.
        if (!level.field_9236 && player instanceof class_3222 serverPlayer) {
            class_2350 facing = state.method_11654(FACING);
            class_2338 groupPos = findGroupRoot(level, pos, facing);
            if (level.method_8321(groupPos) instanceof StageLedScreenBlockEntity screenBlockEntity) {
                class_2338 openedPos = pos.method_10062();
                openScreen(serverPlayer, screenBlockEntity, groupPos, openedPos);
            }
        }
        return class_1269.method_29236(level.field_9236);
    }

    @Override
    public void method_9615(class_2680 state, class_1937 level, class_2338 pos, class_2680 oldState, boolean moving) {
        super.method_9615(state, level, pos, oldState, moving);
        // Only a change of block, not a state change of the same block, marks the wire network.
        if (!level.field_9236 && !state.method_27852(oldState.method_26204())) {
            DalveVexSpeakerWireNetwork.markNetworkChanged(level, pos);
        }
        // Group membership depends on block and facing, so either change drops the cached groups.
        // The method_28498 check covers an old state of another block that has no FACING.
        if (!state.method_27852(oldState.method_26204())
                || (oldState.method_28498(FACING) && state.method_11654(FACING) != oldState.method_11654(FACING))) {
            StageLedScreenBlockEntity.invalidateGroupCache(level);
        }
    }

    @Override
    public void method_9536(class_2680 state, class_1937 level, class_2338 pos, class_2680 newState, boolean moving) {
        // Skipped for state changes of the same block. The group cache is cleared whatever
        // level.field_9236 is, but the network is marked only when it is false.
        if (!state.method_27852(newState.method_26204())) {
            removeLegacyParts(level, pos, state);
            StageLedScreenBlockEntity.invalidateGroupCache(level);
            if (!level.field_9236) {
                DalveVexSpeakerWireNetwork.markNetworkChanged(level, pos);
            }
        }
        super.method_9536(state, level, pos, newState, moving);
    }

    /**
     * Direction along which columns run; module order, columns and cell positions all use this
     * same direction so they stay consistent.
     */
    public static class_2350 getSideDirection(class_2350 facing) {
        return facing.method_10170();
    }

    /**
     * Maps a direction to degrees; field_11043 and any direction not listed fall to the default of
     * 0.
     */
    public static float getYRotation(class_2350 direction) {
        return switch (direction) {
            case field_11034 -> 90.0F;
            case field_11035 -> 180.0F;
            case field_11039 -> 270.0F;
            default -> 0.0F;
        };
    }

    /**
     * The opening data carries both the root and the clicked position, while the title and the
     * menu come from the root's block entity, with createMenuForOpenedPos told only openedPos.
     * Both block classes open menus through here.
     */
    public static void openScreen(class_3222 serverPlayer, StageLedScreenBlockEntity screenBlockEntity,
            class_2338 rootPos, class_2338 openedPos) {
        serverPlayer.method_17355(new ExtendedScreenHandlerFactory<StageLedScreenMenu.OpeningData>() {
            @Override
            public StageLedScreenMenu.OpeningData getScreenOpeningData(class_3222 player) {
                return new StageLedScreenMenu.OpeningData(rootPos, openedPos);
            }

            @Override
            public class_2561 method_5476() {
                return screenBlockEntity.method_5476();
            }

            @Nullable
            @Override
            public class_1703 createMenu(int containerId, class_1661 inventory, class_1657 player) {
                return screenBlockEntity.createMenuForOpenedPos(containerId, inventory, openedPos);
            }
        });
    }

    // The same full-block shape is used for every facing.
    public static class_265 getCellShape(class_2350 facing) {
        return FULL_BLOCK_SHAPE;
    }

    /**
     * A position joins a group only if it holds DalveVex.STAGE_LED_SCREEN with exactly this
     * facing, so part blocks and screens facing another way break the link.
     */
    public static boolean isMatchingMain(class_1937 level, class_2338 pos, class_2350 facing) {
        class_2680 state = level.method_8320(pos);
        return state.method_27852(DalveVex.STAGE_LED_SCREEN)
                && state.method_28498(FACING)
                && state.method_11654(FACING) == facing;
    }

    /**
     * True when some connected module ranks before mainPos, meaning mainPos is not the root. Each
     * call runs a full search.
     */
    public static boolean hasPreviousScreen(class_1937 level, class_2338 mainPos, class_2350 facing) {
        return !findGroupRoot(level, mainPos, facing).equals(mainPos);
    }

    /**
     * Linear scan for the lowest module under compareModuleOrder. If mainPos is not a matching
     * screen the search returns nothing and mainPos itself comes back. For modules at y 64 and 65,
     * the root is on y 64, and among those it is the one with the smallest coordinate along the
     * side direction. A capped search only ranks the modules it reached.
     */
    public static class_2338 findGroupRoot(class_1937 level, class_2338 mainPos, class_2350 facing) {
        List<class_2338> screens = collectConnectedScreens(level, mainPos, facing);
        class_2338 root = mainPos;
        for (class_2338 candidate : screens) {
            if (compareModuleOrder(candidate, root, facing) < 0) {
                root = candidate;
            }
        }
        return root;
    }

    /**
     * Returns modules in reading order with the lowest-ranked first, or an empty list when rootPos
     * is not a matching screen; any member works as the start, since the search spreads to every
     * connected module up to the cap.
     */
    public static List<class_2338> collectGroup(class_1937 level, class_2338 rootPos, class_2350 facing) {
        List<class_2338> screens = collectConnectedScreens(level, rootPos, facing);
        screens.sort((first, second) -> compareModuleOrder(first, second, facing));
        return screens;
    }

    public static boolean hasUnvisitedConnectedScreens(class_1937 level, List<class_2338> screens, class_2350 facing) {
        // A search that stopped short of the cap must have emptied its queue, so it found every
        // connected module; only a list at the cap can have left neighbours unreached.
        if (screens.size() < MAX_LINKED_SCREENS) {
            return false;
        }
        Set<class_2338> visited = new HashSet<>();
        for (class_2338 pos : screens) {
            visited.add(pos.method_10062());
        }
        // Checks the same four neighbours as collectConnectedScreens; any matching neighbour
        // outside the list means the group was truncated.
        class_2350 side = getSideDirection(facing);
        for (class_2338 pos : screens) {
            if (isUnvisitedConnectedScreen(level, visited, pos.method_10079(side, TILE_BLOCKS), facing)
                    || isUnvisitedConnectedScreen(level, visited, pos.method_10079(side.method_10153(), TILE_BLOCKS), facing)
                    || isUnvisitedConnectedScreen(level, visited, pos.method_10086(TILE_BLOCKS), facing)
                    || isUnvisitedConnectedScreen(level, visited, pos.method_10087(TILE_BLOCKS), facing)) {
                return true;
            }
        }
        return false;
    }

    /**
     * xOffset steps along the side direction and yOffset upward: offsets (2, 1) give the cell two
     * blocks along the side and one up. StageLedScreenPartBlock.getMainPos reverses this.
     */
    public static class_2338 getCellPos(class_2338 mainPos, class_2350 facing, int xOffset, int yOffset) {
        return mainPos.method_10079(getSideDirection(facing), xOffset).method_10086(yOffset);
    }

    /**
     * Multiplies the x and z differences from the root by side.method_10148 and side.method_10165
     * and sums them. If those give 1 and 0, a module three blocks further in x is column 3 and one
     * three blocks back is column -3.
     */
    public static int getModuleColumn(class_2338 rootPos, class_2338 modulePos, class_2350 facing) {
        class_2350 side = getSideDirection(facing);
        return (modulePos.method_10263() - rootPos.method_10263()) * side.method_10148()
                + (modulePos.method_10260() - rootPos.method_10260()) * side.method_10165();
    }

    /**
     * Signed vertical offset; with the real root, which is on the lowest row, rows are 0 or
     * greater.
     */
    public static int getModuleRow(class_2338 rootPos, class_2338 modulePos) {
        return modulePos.method_10264() - rootPos.method_10264();
    }

    /**
     * minColumn and maxColumn start at 0, so the root's own column is always inside the span.
     * Columns can be negative because the root is chosen lowest row first: a module one row up and
     * one column back gives columns -1 to 2 a width of 4. An empty group counts as one block.
     */
    public static int getGroupWidthBlocks(class_2338 rootPos, List<class_2338> group, class_2350 facing) {
        if (group.isEmpty()) {
            return TILE_BLOCKS;
        }
        int minColumn = 0;
        int maxColumn = 0;
        for (class_2338 pos : group) {
            int column = getModuleColumn(rootPos, pos, facing);
            minColumn = Math.min(minColumn, column);
            maxColumn = Math.max(maxColumn, column);
        }
        return maxColumn - minColumn + TILE_BLOCKS;
    }

    /**
     * Same span rule as the width: rows 0 and 1 give 2, and an empty group gives 1.
     */
    public static int getGroupHeightBlocks(class_2338 rootPos, List<class_2338> group) {
        if (group.isEmpty()) {
            return TILE_BLOCKS;
        }
        int minRow = 0;
        int maxRow = 0;
        for (class_2338 pos : group) {
            int row = getModuleRow(rootPos, pos);
            minRow = Math.min(minRow, row);
            maxRow = Math.max(maxRow, row);
        }
        return maxRow - minRow + TILE_BLOCKS;
    }

    /**
     * Returns an empty list when startPos is not a matching screen. The cap is tested before each
     * removal from the queue, so the list never exceeds MAX_LINKED_SCREENS and any entries still
     * queued are dropped.
     */
    private static List<class_2338> collectConnectedScreens(class_1937 level, class_2338 startPos, class_2350 facing) {
        List<class_2338> screens = new ArrayList<>();
        if (!isMatchingMain(level, startPos, facing)) {
            return screens;
        }
        ArrayDeque<class_2338> queue = new ArrayDeque<>();
        Set<class_2338> visited = new HashSet<>();
        class_2338 start = startPos.method_10062();
        queue.add(start);
        visited.add(start);
        // Breadth-first search over the four in-plane neighbours, capped at MAX_LINKED_SCREENS.
        class_2350 side = getSideDirection(facing);
        while (!queue.isEmpty() && screens.size() < MAX_LINKED_SCREENS) {
            class_2338 current = queue.removeFirst();
            screens.add(current);
            addConnectedCandidate(level, queue, visited, current.method_10079(side, TILE_BLOCKS), facing);
            addConnectedCandidate(level, queue, visited, current.method_10079(side.method_10153(), TILE_BLOCKS), facing);
            addConnectedCandidate(level, queue, visited, current.method_10086(TILE_BLOCKS), facing);
            addConnectedCandidate(level, queue, visited, current.method_10087(TILE_BLOCKS), facing);
        }
        return screens;
    }

    private static void addConnectedCandidate(class_1937 level, ArrayDeque<class_2338> queue, Set<class_2338> visited,
            class_2338 candidate, class_2350 facing) {
        class_2338 immutable = candidate.method_10062();
        // visited.add runs first, so a neighbour that fails isMatchingMain is still recorded and
        // never looked up again in this search; each position is queued at most once.
        if (visited.add(immutable) && isMatchingMain(level, immutable, facing)) {
            queue.add(immutable);
        }
    }

    private static boolean isUnvisitedConnectedScreen(class_1937 level, Set<class_2338> visited,
            class_2338 candidate, class_2350 facing) {
        class_2338 immutable = candidate.method_10062();
        // Unlike addConnectedCandidate, this leaves the visited set unchanged.
        return !visited.contains(immutable) && isMatchingMain(level, immutable, facing);
    }

    /**
     * Orders by y, then by the coordinate along the side direction. The x and z tie-breaks only
     * separate positions that share both, keeping the order total so sorting and root selection
     * agree.
     */
    private static int compareModuleOrder(class_2338 first, class_2338 second, class_2350 facing) {
        int yCompare = Integer.compare(first.method_10264(), second.method_10264());
        if (yCompare != 0) {
            return yCompare;
        }
        class_2350 side = getSideDirection(facing);
        int sideCompare = Integer.compare(moduleSideCoordinate(first, side), moduleSideCoordinate(second, side));
        if (sideCompare != 0) {
            return sideCompare;
        }
        int xCompare = Integer.compare(first.method_10263(), second.method_10263());
        if (xCompare != 0) {
            return xCompare;
        }
        return Integer.compare(first.method_10260(), second.method_10260());
    }

    /**
     * Same projection as getModuleColumn, but absolute instead of relative to a root.
     */
    private static int moduleSideCoordinate(class_2338 pos, class_2350 side) {
        return pos.method_10263() * side.method_10148() + pos.method_10260() * side.method_10165();
    }

    /**
     * Skipped when level.field_9236 is true or the state has no FACING. A part is removed only if
     * its facing and stored offsets name this exact cell, so parts pointing at another main block
     * stay; offset (0, 0) is the main block itself and is skipped.
     */
    private static void removeLegacyParts(class_1937 level, class_2338 pos, class_2680 state) {
        if (level.field_9236 || !state.method_28498(FACING)) {
            return;
        }
        class_2350 facing = state.method_11654(FACING);
        for (int y = 0; y < HEIGHT_BLOCKS; y++) {
            for (int x = 0; x < WIDTH_BLOCKS; x++) {
                if (x == 0 && y == 0) {
                    continue;
                }
                class_2338 partPos = getCellPos(pos, facing, x, y);
                class_2680 partState = level.method_8320(partPos);
                if (partState.method_27852(DalveVex.STAGE_LED_SCREEN_PART)
                        && partState.method_11654(StageLedScreenPartBlock.FACING) == facing
                        && partState.method_11654(StageLedScreenPartBlock.X_OFFSET) == x
                        && partState.method_11654(StageLedScreenPartBlock.Y_OFFSET) == y) {
                    level.method_8650(partPos, false);
                }
            }
        }
    }
}
