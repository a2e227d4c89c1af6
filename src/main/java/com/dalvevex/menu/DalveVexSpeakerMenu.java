/*
 * Exposes the speaker block's synced integer slots to its client screen as typed getters. The
 * server constructor takes a block entity and the data holder it supplies, while the client
 * constructor builds an empty holder of DATA_SLOT_COUNT slots and finds the block by the position
 * carried in OpeningData. Both routes end in the private constructor, which checks the slot count
 * and registers the holder so container syncing keeps the client copy current. On/off flags are
 * packed as bits in slots 7, 8 and 15, and each 24-bit color spans two slots joined by unpackRgb.
 */
package com.dalvevex.menu;

import com.dalvevex.DalveVex;
import com.dalvevex.block.entity.DalveVexSpeakerBlockEntity;

import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3913;
import net.minecraft.class_3914;
import net.minecraft.class_3917;
import net.minecraft.class_3919;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public class DalveVexSpeakerMenu extends class_1703 {

	private final class_1937 level;
	private final class_2338 blockPos;
	private final class_3913 data;

	/**
	 * Client-side construction starts from an empty holder of DATA_SLOT_COUNT slots and takes the
	 * world from the inventory's player.
	 */
	public DalveVexSpeakerMenu(int containerId, class_1661 inventory, OpeningData openingData) {
		this(containerId, inventory, inventory.field_7546.method_37908(), openingData.blockPos(), new class_3919(DalveVexSpeakerBlockEntity.DATA_SLOT_COUNT));
	}

	/**
	 * Server-side path: the level and position come from the block entity, and the passed holder
	 * supplies every value the getters read.
	 */
	public DalveVexSpeakerMenu(int containerId, class_1661 inventory, DalveVexSpeakerBlockEntity blockEntity, class_3913 data) {
		this(containerId, inventory, blockEntity.method_10997(), blockEntity.method_11016(), data);
	}

	private DalveVexSpeakerMenu(int containerId, class_1661 inventory, class_1937 level, class_2338 pos, class_3913 data) {
		super(getMenuType(), containerId);
		this.level = level;
		this.blockPos = pos;
		this.data = data;

		// DATA_SLOT_COUNT must cover the slot indices used below. Adding a slot means raising it.
		method_17361(data, DalveVexSpeakerBlockEntity.DATA_SLOT_COUNT);
		method_17360(data);
	}

	private static class_3917<DalveVexSpeakerMenu> getMenuType() {
		return DalveVex.DALVEVEX_SPEAKER_MENU;
	}

	@Override
	public boolean method_7597(class_1657 player) {
		// Delegates to the standard container check, which keeps the menu open only while the
		// block at blockPos is still DALVEVEX_SPEAKER and the player stays within interaction
		// range.
		return method_17695(class_3914.method_17392(level, blockPos), player, DalveVex.DALVEVEX_SPEAKER);
	}

	@Override
	public class_1799 method_7601(class_1657 player, int index) {
		// The menu has no item slots, so a shift-click transfer moves nothing and returns the
		// empty stack.
		return class_1799.field_8037;
	}

	public boolean isActive() {
		// Flags here are compared with 1, so any slot value other than 1 reads as false.
		return data.method_17390(0) == 1;
	}

	public int getVolumePercent() {
		return data.method_17390(1);
	}

	public int getPlaybackTicks() {
		return data.method_17390(2);
	}

	public int getPlayingDurationTicks() {
		return data.method_17390(3);
	}

	public boolean wantsPlayback() {
		return data.method_17390(4) == 1;
	}

	public boolean isAutoPaused() {
		return data.method_17390(5) == 1;
	}

	public int getPlaybackRevision() {
		return data.method_17390(6);
	}

	public boolean hasStageLights() {
		// True when either bit of slot 7 is set; for example a value of 2 means no laser but a
		// disco ball, so this returns true.
		return hasLaserLights() || hasDiscoBallLights();
	}

	public boolean hasLaserLights() {
		return (data.method_17390(7) & 1) != 0;
	}

	public boolean hasDiscoBallLights() {
		return (data.method_17390(7) & 2) != 0;
	}

	public boolean isLaserActive() {
		return (data.method_17390(8) & 1) != 0;
	}

	public boolean isLaserSynced() {
		return (data.method_17390(8) & 2) != 0;
	}

	public int getLaserSpeedPercent() {
		return data.method_17390(9);
	}

	public int getLaserColorRgb() {
		// Slot 10 holds the low 16 bits of the laser color and slot 24 the high bits.
		return unpackRgb(
			data.method_17390(10),
			data.method_17390(24)
		);
	}

	public int getLaserEffectMode() {
		return data.method_17390(11);
	}

	public int getLaserBrightnessPercent() {
		return data.method_17390(12);
	}

	public int getLaserBeamSizePercent() {
		return data.method_17390(13);
	}

	public int getLaserBeamRangeBlocks() {
		return data.method_17390(22);
	}

	public int getLaserCount() {
		return data.method_17390(14);
	}

	public boolean isDiscoBallActive() {
		return (data.method_17390(15) & 1) != 0;
	}

	public boolean isDiscoBallSynced() {
		return (data.method_17390(15) & 2) != 0;
	}

	public boolean isDiscoBallWideSpread() {
		return (data.method_17390(15) & 4) != 0;
	}

	public int getDiscoBallSpeedPercent() {
		return data.method_17390(16);
	}

	public int getDiscoBallColorRgb() {
		return unpackRgb(
			data.method_17390(17),
			data.method_17390(25)
		);
	}

	public int getDiscoBallEffectMode() {
		return data.method_17390(18);
	}

	public int getDiscoBallBrightnessPercent() {
		return data.method_17390(19);
	}

	public int getDiscoBallBeamSizePercent() {
		return data.method_17390(20);
	}

	public int getDiscoBallBeamRangeBlocks() {
		return data.method_17390(23);
	}

	public int getDiscoBallCount() {
		return data.method_17390(21);
	}

	public class_2338 getBlockPos() {
		return blockPos;
	}

	// Colors are synced as two 16-bit halves in separate data slots.
	static int unpackRgb(int low, int high) {
		// Masking each half with 0xFFFF drops any sign extension from the int slots before joining
		// them. Example: low 0x3366 and high 0x00FF give 0x00FF3366.
		return (low & 0xFFFF) | ((high & 0xFFFF) << 16);
	}

	public record OpeningData(class_2338 blockPos) {

		/**
		 * Only the block position travels to the client when the menu opens, and the reader must
		 * consume it in the order the writer wrote it.
		 */
		public static final class_9139<class_9129, OpeningData> STREAM_CODEC = class_9139.method_56437(
			OpeningData::writeOpeningData,
			OpeningData::readOpeningData
		);

		private static OpeningData readOpeningData(class_9129 buffer) {
			return new OpeningData(buffer.method_10811());
		}

		private static void writeOpeningData(class_9129 buffer, OpeningData openingData) {
			buffer.method_10807(openingData.blockPos());
		}
	}
}
