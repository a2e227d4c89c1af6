/*
 * Backs the screen for a multi-block LED display, where rootPos names the group root whose
 * settings the data slots carry and openedPos the block the player actually used. Server code
 * builds it from a block entity and its data holder, optionally with a separate opened position,
 * while client code takes both positions from OpeningData and starts from an empty holder. All
 * constructors end in one private constructor that checks the slot count and registers the holder
 * for syncing. The validity check keeps the menu open only while both positions still hold LED
 * screens of one facing group.
 */
package com.dalvevex.menu;

import com.dalvevex.DalveVex;
import com.dalvevex.block.StageLedScreenBlock;
import com.dalvevex.block.entity.StageLedScreenBlockEntity;

import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3913;
import net.minecraft.class_3917;
import net.minecraft.class_3919;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public class StageLedScreenMenu extends class_1703 {

	private final class_1937 level;
	private final class_2338 blockPos;
	private final class_2338 openedPos;
	private final class_3913 data;

	public StageLedScreenMenu(int containerId, class_1661 inventory, OpeningData openingData) {
		// Client side starts from an empty holder of the same slot count the main constructor checks.
		this(containerId, inventory, inventory.field_7546.method_37908(), openingData, new class_3919(StageLedScreenBlockEntity.DATA_SLOT_COUNT));
	}

	public StageLedScreenMenu(int containerId, class_1661 inventory, StageLedScreenBlockEntity blockEntity, class_3913 data) {
		// When no opened position is given, the root itself counts as the opened block.
		this(containerId, inventory, blockEntity, data, blockEntity.method_11016());
	}

	public StageLedScreenMenu(int containerId, class_1661 inventory, StageLedScreenBlockEntity blockEntity, class_3913 data, class_2338 openedPos) {
		this(containerId, inventory, blockEntity.method_10997(), blockEntity.method_11016(), openedPos, data);
	}

	private StageLedScreenMenu(int containerId, class_1661 inventory, class_1937 level, OpeningData openingData, class_3913 data) {
		this(containerId, inventory, level, openingData.rootPos(), openingData.openedPos(), data);
	}

	private StageLedScreenMenu(int containerId, class_1661 inventory, class_1937 level, class_2338 rootPos, class_2338 openedPos, class_3913 data) {
		super(getMenuType(), containerId);
		this.level = level;
		this.blockPos = rootPos;
		this.openedPos = openedPos;
		this.data = data;

		method_17361(data, StageLedScreenBlockEntity.DATA_SLOT_COUNT);
		method_17360(data);
	}

	private static class_3917<StageLedScreenMenu> getMenuType() {
		return DalveVex.STAGE_LED_SCREEN_MENU;
	}

	@Override
	public boolean method_7597(class_1657 player) {
		// method_5649 returns a squared distance, so the 64.0 limit keeps the player within 8
		// blocks of the centre of the opened block.
		if (player.method_5649(openedPos.method_10263() + 0.5D, openedPos.method_10264() + 0.5D, openedPos.method_10260() + 0.5D) > 64.0D) {
			return false;
		}

		class_2680 openedState = level.method_8320(openedPos);
		// Checking for the FACING property first keeps the later method_11654 reads from throwing
		// on a state that lacks it.
		if (!openedState.method_27852(DalveVex.STAGE_LED_SCREEN) || !openedState.method_28498(StageLedScreenBlock.FACING)) {
			return false;
		}

		class_2680 rootState = level.method_8320(blockPos);
		if (!rootState.method_27852(DalveVex.STAGE_LED_SCREEN) || !rootState.method_28498(StageLedScreenBlock.FACING)) {
			return false;
		}

		// Both blocks must face the same way before the group root is looked up from the opened
		// block.
		if (openedState.method_11654(StageLedScreenBlock.FACING) != rootState.method_11654(StageLedScreenBlock.FACING)) {
			return false;
		}

		// The opened block must still belong to the group rooted at blockPos.
		return StageLedScreenBlock.findGroupRoot(
			level,
			openedPos,
			openedState.method_11654(StageLedScreenBlock.FACING)
		).equals(blockPos);
	}

	@Override
	public class_1799 method_7601(class_1657 player, int index) {
		return class_1799.field_8037;
	}

	public class_2338 getBlockPos() {
		return blockPos;
	}

	public class_2338 getOpenedPos() {
		return openedPos;
	}

	/**
	 * The low half comes from slot 0 and the high half from slot 7.
	 */
	public int getColorRgb() {
		return DalveVexSpeakerMenu.unpackRgb(data.method_17390(0), data.method_17390(7));
	}

	public int getMode() {
		return data.method_17390(1);
	}

	public int getSpeedPercent() {
		return data.method_17390(2);
	}

	public int getBrightnessPercent() {
		return data.method_17390(3);
	}

	public int getTextScalePercent() {
		return data.method_17390(4);
	}

	public boolean isScreenOn() {
		// Unlike the speaker menu's flags, any nonzero slot value counts as on here.
		return data.method_17390(5) != 0;
	}

	public boolean isSyncWithSpeaker() {
		return data.method_17390(6) != 0;
	}

	public record OpeningData(class_2338 rootPos, class_2338 openedPos) {

		public static final class_9139<class_9129, OpeningData> STREAM_CODEC = class_9139.method_56437(
			OpeningData::writeOpeningData,
			OpeningData::readOpeningData
		);

		private static OpeningData readOpeningData(class_9129 buffer) {
			// Reads rootPos then openedPos, the order writeOpeningData writes them; swapping
			// either side would exchange the two positions.
			return new OpeningData(buffer.method_10811(), buffer.method_10811());
		}

		private static void writeOpeningData(class_9129 buffer, OpeningData openingData) {
			buffer.method_10807(openingData.rootPos());
			buffer.method_10807(openingData.openedPos());
		}
	}
}
