/*
 * Holds the settings of one stage LED screen module (text, colour, animation mode, speed,
 * brightness, text scale, power and speaker sync). It saves them to NBT and sends them to clients
 * in the block-entity update packet. A menu reads and writes the numeric settings through an
 * eight-slot data accessor, which clamps what it writes and drops the level's cached group layout.
 * The group-wide setters run only on the server: they find the group root through
 * StageLedScreenBlock, collect the group and give every module in it the same values. A per-level,
 * weakly keyed cache maps module positions to a shared group description, and each change clears
 * that level's cache and bumps a version counter readable through getRenderCacheVersion.
 */
package com.dalvevex.block.entity;

import com.dalvevex.DalveVex;
import com.dalvevex.block.StageLedScreenBlock;
import com.dalvevex.menu.StageLedScreenMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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
import net.minecraft.class_2487;
import net.minecraft.class_2535;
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

public class StageLedScreenBlockEntity extends class_2586 implements class_3908, ExtendedScreenHandlerFactory<StageLedScreenMenu.OpeningData> {
	/**
	 * sanitizeText cuts longer text to this many UTF-16 chars after turning line breaks into
	 * spaces.
	 */
	public static final int MAX_TEXT_LENGTH = 256;
	/**
	 * Only returned by getRenderedText while the stored text is empty; it is never stored or saved
	 * itself.
	 */
	public static final String DEFAULT_DISPLAY_TEXT = "Vui Lòng Nhập Chữ";
	public static final int DEFAULT_COLOR = 0xFFFFFF;
	/**
	 * One above the largest 24-bit RGB value, so it cannot clash with a real colour; clampColor
	 * lets it through while masking every other value to 24 bits.
	 */
	public static final int RAINBOW_COLOR = 0x1000000;
	public static final int MIN_SPEED = 1;
	public static final int MAX_SPEED = 100;
	public static final int DEFAULT_SPEED = 45;
	public static final int DEFAULT_BRIGHTNESS = 100;
	public static final int MIN_TEXT_SCALE = 50;
	public static final int MAX_TEXT_SCALE = 2000;
	public static final int DEFAULT_TEXT_SCALE = 100;

	/**
	 * Mode ids are saved in NBT and carried by data slot 1, so changing an existing number changes
	 * the meaning of saved screens.
	 */
	public static final int MODE_RIGHT_TO_LEFT = 0;
	public static final int MODE_LEFT_TO_RIGHT = 1;
	public static final int MODE_STILL = 2;
	public static final int MODE_BLINK = 3;
	public static final int MODE_BOUNCE = 4;
	public static final int MODE_RAINBOW = 5;
	public static final int MODE_UP = 6;
	public static final int MODE_DOWN = 7;
	public static final int MODE_VERTICAL_BOUNCE = 8;
	public static final int MODE_DIAGONAL_BOUNCE = 9;
	public static final int MODE_TYPEWRITER = 10;
	public static final int MODE_WAVE = 11;
	/**
	 * Not a mode but the exclusive upper bound used by clampMode; a new mode id at or above it
	 * would be clamped down to MODE_COUNT - 1.
	 */
	public static final int MODE_COUNT = 12;
	/**
	 * Must equal the number of indices read in method_17390 (0 to 7); slot 7 is read-only.
	 */
	public static final int DATA_SLOT_COUNT = 8;

	/**
	 * Inset, in block units, taken off each side of the text viewport, so a width loses twice this
	 * value: 0.16 per row of tiles.
	 */
	private static final float TEXT_MARGIN = 0.08F;
	/**
	 * Keys are held weakly, so an unloaded level's entry can be collected. The inner LedGroupCache
	 * is a plain HashMap, which is why every access also holds this map's lock.
	 */
	private static final Map<class_1937, LedGroupCache> GROUP_CACHES = Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * Raised on each invalidation and read under the GROUP_CACHES lock, so a reader sees a change
	 * whenever any level's cache was dropped.
	 */
	private static long renderCacheVersion;

	/**
	 * An empty string means no user text; after sanitizing it never holds line breaks.
	 */
	private String displayText = "";
	private int colorRgb = DEFAULT_COLOR;
	private int mode = MODE_STILL;
	private int speedPercent = DEFAULT_SPEED;
	private int brightnessPercent = DEFAULT_BRIGHTNESS;
	private int textScalePercent = DEFAULT_TEXT_SCALE;
	private boolean screenOn = true;
	private boolean syncWithSpeaker;
	@Nullable
	private class_2338 syncControllerPos;

	/**
	 * Shared with every menu this entity creates, so the menu reads the live fields and its writes
	 * land straight in them.
	 */
	private final class_3913 dataAccess = new class_3913() {
		@Override
		public int method_17390(int index) {
			return switch (index) {
				case 0 -> colorRgb;
				case 1 -> mode;
				case 2 -> speedPercent;
				case 3 -> brightnessPercent;
				case 4 -> textScalePercent;
				case 5 -> screenOn ? 1 : 0;
				case 6 -> syncWithSpeaker ? 1 : 0;
				// Bits 16 to 31 of the colour, as the speaker's slot 24 carries the laser's, because
				// a menu syncs only the low 16 bits of each slot.
				case 7 -> (colorRgb >> 16) & 0xFFFF;
				// Unknown indices read as 0.
				default -> 0;
			};
		}

		@Override
		public void method_17391(int index, int value) {
			// Slot 7 and unknown indices have no case, so writes to them change nothing but still
			// clear the cache below.
			switch (index) {
				// For example, 0x12ABCDEF is stored as 0xABCDEF, while RAINBOW_COLOR is kept as it
				// is.
				case 0 -> colorRgb = clampColor(value);
				case 1 -> mode = clampMode(value);
				case 2 -> speedPercent = clampSpeed(value);
				case 3 -> brightnessPercent = clampBrightness(value);
				case 4 -> textScalePercent = clampTextScale(value);
				case 5 -> screenOn = value != 0;
				case 6 -> syncWithSpeaker = value != 0;
			}

			invalidateLocalRenderCache();
		}

		@Override
		public int method_17389() {
			return DATA_SLOT_COUNT;
		}
	};

	public StageLedScreenBlockEntity(class_2338 pos, class_2680 state) {
		super(DalveVex.STAGE_LED_SCREEN_BLOCK_ENTITY, pos, state);
	}

	/**
	 * Only the group root returns the whole group's box; every other module, or one with no group,
	 * returns its own block grown by 0.05.
	 */
	public class_238 getRenderBoundingBox() {
		LedScreenGroupInfo groupInfo = getCachedGroupInfo();
		if (groupInfo != null && groupInfo.isRoot(this.field_11867)) {
			return groupInfo.renderBounds();
		}

		return new class_238(this.field_11867).method_1014(0.05D);
	}

	@Override
	public void method_11012() {
		// The client runs no block hooks when a module goes, so its cached groups are dropped here.
		invalidateGroupCache(this.field_11863);
		super.method_11012();
	}

	@Override
	protected void method_11007(class_2487 nbt, class_7225.class_7874 registries) {
		super.method_11007(nbt, registries);
		nbt.method_10582("DisplayText", this.displayText);
		nbt.method_10569("ColorRgb", this.colorRgb);
		nbt.method_10569("Mode", this.mode);
		nbt.method_10569("SpeedPercent", this.speedPercent);
		nbt.method_10569("BrightnessPercent", this.brightnessPercent);
		nbt.method_10569("TextScalePercent", this.textScalePercent);
		nbt.method_10556("ScreenOn", this.screenOn);
		nbt.method_10556("SyncWithSpeaker", this.syncWithSpeaker);
		if (this.syncControllerPos != null) {
			nbt.method_10544("SyncControllerPos", this.syncControllerPos.method_10063());
		}
	}

	@Override
	protected void method_11014(class_2487 nbt, class_7225.class_7874 registries) {
		super.method_11014(nbt, registries);
		// A missing text key yields an empty string, and every number is clamped, so edited or
		// older data cannot put a field out of range.
		this.displayText = sanitizeText(nbt.method_10558("DisplayText"));
		this.colorRgb = nbt.method_10545("ColorRgb") ? clampColor(nbt.method_10550("ColorRgb")) : DEFAULT_COLOR;
		this.mode = nbt.method_10545("Mode") ? clampMode(nbt.method_10550("Mode")) : MODE_STILL;
		this.speedPercent = nbt.method_10545("SpeedPercent") ? clampSpeed(nbt.method_10550("SpeedPercent")) : DEFAULT_SPEED;
		this.brightnessPercent = nbt.method_10545("BrightnessPercent")
				? clampBrightness(nbt.method_10550("BrightnessPercent"))
				: DEFAULT_BRIGHTNESS;
		this.textScalePercent = nbt.method_10545("TextScalePercent")
				? clampTextScale(nbt.method_10550("TextScalePercent"))
				: DEFAULT_TEXT_SCALE;
		// ScreenOn defaults to true when the key is absent, while a missing SyncWithSpeaker reads
		// as false.
		this.screenOn = !nbt.method_10545("ScreenOn") || nbt.method_10577("ScreenOn");
		this.syncWithSpeaker = nbt.method_10577("SyncWithSpeaker");
		this.syncControllerPos = nbt.method_10545("SyncControllerPos")
				? class_2338.method_10092(nbt.method_10537("SyncControllerPos"))
				: null;
		// A load or a client update can change what the module shows, so cached group layouts for
		// this level are rebuilt on next use.
		invalidateLocalRenderCache();
	}

	@Override
	public class_2487 method_16887(class_7225.class_7874 registries) {
		return this.method_38244(registries);
	}

	/**
	 * Uses the same call as onDataPacket, so a chunk tag and an update packet are applied alike.
	 */
	public void handleUpdateTag(class_2487 nbt, class_7225.class_7874 registries) {
		this.method_58690(nbt, registries);
	}

	@Override
	public @Nullable class_2596<class_2602> method_38235() {
		// The packet is built from this entity's update tag, so it carries the same data as
		// method_16887.
		return class_2622.method_38585(this);
	}

	public void onDataPacket(class_2535 connection, class_2622 packet, class_7225.class_7874 registries) {
		class_2487 nbt = packet.method_11290();
		// A packet without a tag leaves the entity unchanged.
		if (nbt != null) {
			this.method_58690(nbt, registries);
		}
	}

	@Override
	public class_2561 method_5476() {
		return class_2561.method_43471("screen.dalvevex.stage_led_screen");
	}

	@Override
	public @Nullable StageLedScreenMenu createMenu(int syncId, class_1661 playerInventory, class_1657 player) {
		// No opened position is passed here, unlike createMenuForOpenedPos, where the caller
		// supplies it.
		return new StageLedScreenMenu(syncId, playerInventory, this, this.dataAccess);
	}

	@Override
	public StageLedScreenMenu.OpeningData getScreenOpeningData(class_3222 player) {
		// Both values are this module's own position.
		return new StageLedScreenMenu.OpeningData(this.field_11867, this.field_11867);
	}

	public StageLedScreenMenu createMenuForOpenedPos(int syncId, class_1661 playerInventory, class_2338 openedPos) {
		return new StageLedScreenMenu(syncId, playerInventory, this, this.dataAccess, openedPos);
	}

	public String getDisplayText() {
		return this.displayText;
	}

	public String getRenderedText() {
		return this.displayText.isEmpty() ? DEFAULT_DISPLAY_TEXT : this.displayText;
	}

	public int getColorRgb() {
		return this.colorRgb;
	}

	public int getMode() {
		return this.mode;
	}

	public int getSpeedPercent() {
		return this.speedPercent;
	}

	public int getBrightnessPercent() {
		return this.brightnessPercent;
	}

	public int getTextScalePercent() {
		return this.textScalePercent;
	}

	public boolean isScreenOn() {
		return this.screenOn;
	}

	public boolean isSyncWithSpeaker() {
		return this.syncWithSpeaker;
	}

	@Nullable
	public class_2338 getSyncControllerPos() {
		return this.syncControllerPos;
	}

	public class_2350 getFacing() {
		// Falls back to north when the current state has no FACING property.
		class_2680 state = this.method_11010();
		if (state.method_28498(StageLedScreenBlock.FACING)) {
			return state.method_11654(StageLedScreenBlock.FACING);
		}

		return class_2350.field_11043;
	}

	@Nullable
	public LedScreenGroupInfo getCachedGroupInfo() {
		class_1937 level = this.method_10997();
		if (level == null || !(this.method_11010().method_26204() instanceof StageLedScreenBlock)) {
			return null;
		}

		synchronized (GROUP_CACHES) {
			LedGroupCache cache = GROUP_CACHES.computeIfAbsent(level, ignored -> new LedGroupCache());
			return cache.getOrCreate(level, this.field_11867, this.getFacing());
		}
	}

	/**
	 * Drops the whole level's cache, not just one group; with a null level even the version is
	 * left alone.
	 */
	public static void invalidateGroupCache(@Nullable class_1937 level) {
		if (level == null) {
			return;
		}

		synchronized (GROUP_CACHES) {
			renderCacheVersion++;
			GROUP_CACHES.remove(level);
		}
	}

	public static long getRenderCacheVersion() {
		synchronized (GROUP_CACHES) {
			return renderCacheVersion;
		}
	}

	/**
	 * Keeps the controller's current speaker-sync flag and position, so callers can change the
	 * visuals without touching the sync binding.
	 */
	public static void applySettingsForGroup(
			StageLedScreenBlockEntity controller,
			String displayText,
			int colorRgb,
			int mode,
			int speedPercent,
			int brightnessPercent,
			int textScalePercent,
			boolean screenOn
	) {
		applySettingsForGroup(
				controller,
				displayText,
				colorRgb,
				mode,
				speedPercent,
				brightnessPercent,
				textScalePercent,
				screenOn,
				controller.isSyncWithSpeaker(),
				controller.getSyncControllerPos()
		);
	}

	public static void applySettingsForGroup(
			StageLedScreenBlockEntity controller,
			String displayText,
			int colorRgb,
			int mode,
			int speedPercent,
			int brightnessPercent,
			int textScalePercent,
			boolean screenOn,
			boolean syncWithSpeaker,
			@Nullable class_2338 syncControllerPos
	) {
		class_1937 level = controller.method_10997();
		// Server side only. The cache is cleared before the walk and again by each module's
		// syncState, so a group of n modules raises the version n + 1 times.
		if (level == null || level.field_9236) {
			return;
		}

		invalidateGroupCache(level);
		class_2350 facing = controller.getFacing();
		class_2338 rootPos = StageLedScreenBlock.findGroupRoot(level, controller.method_11016(), facing);
		List<class_2338> group = StageLedScreenBlock.collectGroup(level, rootPos, facing);

		// With no group found, only the controller itself gets the settings.
		if (group.isEmpty()) {
			controller.applySettings(
					displayText,
					colorRgb,
					mode,
					speedPercent,
					brightnessPercent,
					textScalePercent,
					screenOn,
					syncWithSpeaker,
					syncControllerPos
			);
			return;
		}

		for (class_2338 pos : group) {
			// Positions whose entity is not an LED screen are skipped rather than failing the
			// whole group.
			if (level.method_8321(pos) instanceof StageLedScreenBlockEntity screen) {
				screen.applySettings(
						displayText,
						colorRgb,
						mode,
						speedPercent,
						brightnessPercent,
						textScalePercent,
						screenOn,
						syncWithSpeaker,
						syncControllerPos
				);
			}
		}
	}

	/**
	 * Every module in the group is asked, but each one changes only if it follows exactly
	 * controllerPos.
	 */
	public static void applySpeakerSyncForGroup(
			StageLedScreenBlockEntity controller,
			class_2338 controllerPos,
			boolean speakerOn
	) {
		class_1937 level = controller.method_10997();
		if (level == null || level.field_9236) {
			return;
		}

		invalidateGroupCache(level);
		class_2350 facing = controller.getFacing();
		class_2338 rootPos = StageLedScreenBlock.findGroupRoot(level, controller.method_11016(), facing);
		List<class_2338> group = StageLedScreenBlock.collectGroup(level, rootPos, facing);

		if (group.isEmpty()) {
			controller.applySpeakerSync(controllerPos, speakerOn);
			return;
		}

		for (class_2338 pos : group) {
			if (level.method_8321(pos) instanceof StageLedScreenBlockEntity screen) {
				screen.applySpeakerSync(controllerPos, speakerOn);
			}
		}
	}

	private void applySettings(
			String displayText,
			int colorRgb,
			int mode,
			int speedPercent,
			int brightnessPercent,
			int textScalePercent,
			boolean screenOn,
			boolean syncWithSpeaker,
			@Nullable class_2338 syncControllerPos
	) {
		this.displayText = sanitizeText(displayText);
		this.colorRgb = clampColor(colorRgb);
		this.mode = clampMode(mode);
		this.speedPercent = clampSpeed(speedPercent);
		this.brightnessPercent = clampBrightness(brightnessPercent);
		this.textScalePercent = clampTextScale(textScalePercent);
		this.syncWithSpeaker = syncWithSpeaker;
		// Copied as an immutable position, so a mutable position passed in cannot change this
		// field later.
		this.syncControllerPos = syncControllerPos == null ? null : syncControllerPos.method_10062();
		// Must come after the sync fields are set, because resolveScreenOn reads them; when a
		// matching speaker is found, its active state overrides the requested screenOn.
		this.screenOn = resolveScreenOn(screenOn);
		syncState();
	}

	private void applySpeakerSync(class_2338 controllerPos, boolean speakerOn) {
		if (!this.syncWithSpeaker || this.syncControllerPos == null || !this.syncControllerPos.equals(controllerPos)) {
			return;
		}

		// Saves and resends only on an actual change, so repeated signals with the same state cost
		// nothing.
		if (this.screenOn != speakerOn) {
			this.screenOn = speakerOn;
			syncState();
		}
	}

	private boolean resolveScreenOn(boolean fallback) {
		if (!this.syncWithSpeaker || this.syncControllerPos == null || this.field_11863 == null) {
			return fallback;
		}

		if (this.field_11863.method_8321(this.syncControllerPos) instanceof DalveVexSpeakerBlockEntity speaker) {
			return speaker.isActive();
		}

		return fallback;
	}

	private void syncState() {
		this.method_5431();
		if (this.field_11863 != null) {
			invalidateGroupCache(this.field_11863);
			// Old and new state are the same, so flags 3 serves to push the block-entity update to
			// clients rather than to change the block.
			this.field_11863.method_8413(this.field_11867, this.method_11010(), this.method_11010(), 3);
		}
	}

	private void invalidateLocalRenderCache() {
		invalidateGroupCache(this.field_11863);
	}

	public static String sanitizeText(@Nullable String text) {
		if (text == null || text.isEmpty()) {
			return "";
		}

		// Line breaks become spaces before the cut, so a 300-char text with breaks ends up as its
		// first 256 chars on a single line.
		String sanitized = text.replace('\n', ' ').replace('\r', ' ');
		return sanitized.length() > MAX_TEXT_LENGTH ? sanitized.substring(0, MAX_TEXT_LENGTH) : sanitized;
	}

	public static int clampColor(int colorRgb) {
		if (colorRgb == RAINBOW_COLOR) {
			return colorRgb;
		}

		// Drops any bits above RGB, so alpha or other high bits are never stored.
		return colorRgb & 0xFFFFFF;
	}

	public static int clampMode(int mode) {
		// Any id below 0 becomes 0 and any above 11 becomes 11.
		return class_3532.method_15340(mode, MODE_RIGHT_TO_LEFT, MODE_COUNT - 1);
	}

	public static int clampSpeed(int speedPercent) {
		return class_3532.method_15340(speedPercent, MIN_SPEED, MAX_SPEED);
	}

	public static int clampBrightness(int brightnessPercent) {
		return class_3532.method_15340(brightnessPercent, 0, 100);
	}

	public static int clampTextScale(int textScalePercent) {
		return class_3532.method_15340(textScalePercent, MIN_TEXT_SCALE, MAX_TEXT_SCALE);
	}

	/**
	 * Builds one group's description from the live world. If no group is found, a one-tile group
	 * is made with pos as its root, so callers always get at least one tile.
	 */
	private static LedScreenGroupInfo buildGroupInfo(class_1937 level, class_2338 pos, class_2350 facing) {
		class_2338 rootPos = StageLedScreenBlock.findGroupRoot(level, pos, facing);
		List<class_2338> group = StageLedScreenBlock.collectGroup(level, rootPos, facing);
		if (group.isEmpty()) {
			rootPos = pos.method_10062();
			group = List.of(rootPos);
		}

		// The group is complete only when no connected screen was left out of it; only complete
		// groups are cached.
		boolean complete = !StageLedScreenBlock.hasUnvisitedConnectedScreens(level, group, facing);
		List<LedTile> tiles = new ArrayList<>(group.size());
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int minZ = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		int maxZ = Integer.MIN_VALUE;

		for (class_2338 tilePos : group) {
			tiles.add(new LedTile(
					StageLedScreenBlock.getModuleColumn(rootPos, tilePos, facing),
					StageLedScreenBlock.getModuleRow(rootPos, tilePos)
			));
			minX = Math.min(minX, tilePos.method_10263());
			minY = Math.min(minY, tilePos.method_10264());
			minZ = Math.min(minZ, tilePos.method_10260());
			// Maxima are taken one past each block, so the box covers whole blocks: a single
			// module at (4, 10, 2) gives (4, 10, 2) to (5, 11, 3).
			maxX = Math.max(maxX, tilePos.method_10263() + 1);
			maxY = Math.max(maxY, tilePos.method_10264() + 1);
			maxZ = Math.max(maxZ, tilePos.method_10260() + 1);
		}

		LedGroupBounds bounds = resolveBounds(tiles);
		LedTextViewport viewport = resolveTextViewport(tiles, bounds);
		class_238 renderBounds = new class_238(minX, minY, minZ, maxX, maxY, maxZ).method_1014(0.35D);
		return new LedScreenGroupInfo(
				rootPos.method_10062(),
				facing,
				List.copyOf(group),
				List.copyOf(tiles),
				bounds,
				viewport,
				renderBounds,
				bounds.width(),
				bounds.height(),
				group.size(),
				complete
		);
	}

	/**
	 * Tile columns and rows are inclusive ranges; an empty list gives 0..0, so width and height
	 * are 1.
	 */
	private static LedGroupBounds resolveBounds(List<LedTile> tiles) {
		int minColumn = 0;
		int maxColumn = 0;
		int minRow = 0;
		int maxRow = 0;

		if (!tiles.isEmpty()) {
			minColumn = Integer.MAX_VALUE;
			maxColumn = Integer.MIN_VALUE;
			minRow = Integer.MAX_VALUE;
			maxRow = Integer.MIN_VALUE;
			for (LedTile tile : tiles) {
				minColumn = Math.min(minColumn, tile.column());
				maxColumn = Math.max(maxColumn, tile.column());
				minRow = Math.min(minRow, tile.row());
				maxRow = Math.max(maxRow, tile.row());
			}
		}

		return new LedGroupBounds(minColumn, maxColumn, minRow, maxRow);
	}

	/**
	 * x is the left edge and y the vertical centre, in tile units. A filled 3 by 2 block from
	 * column 0, row 0 gives x 0.08, y 1.0, width 2.84, height 1.84.
	 */
	private static LedTextViewport resolveTextViewport(List<LedTile> tiles, LedGroupBounds bounds) {
		if (tiles.isEmpty()) {
			return new LedTextViewport(TEXT_MARGIN, 0.5F, 1.0F - TEXT_MARGIN * 2.0F, 1.0F - TEXT_MARGIN * 2.0F);
		}

		if (isFilledRectangle(tiles, bounds)) {
			return new LedTextViewport(
					bounds.minColumn() + TEXT_MARGIN,
					bounds.minRow() + bounds.height() * 0.5F,
					Math.max(0.25F, bounds.width() - TEXT_MARGIN * 2.0F),
					Math.max(0.25F, bounds.height() - TEXT_MARGIN * 2.0F)
			);
		}

		// For other shapes the text goes on the longest horizontal run of tiles; ties go to the
		// run whose row centre is nearest the group's vertical centre, then to the first found.
		// With row 0 at columns 0 to 3 and row 1 at columns 0 to 1, row 0 wins with length 4.
		Set<Long> occupied = tileSet(tiles);
		float verticalCenter = bounds.minRow() + bounds.height() * 0.5F;
		int bestStart = tiles.get(0).column();
		int bestLength = 1;
		int bestRow = tiles.get(0).row();
		// bestDistance starts at the maximum, so even a first run of length 1 replaces the
		// starting guess taken from the first tile.
		float bestDistance = Float.MAX_VALUE;

		for (int row = bounds.minRow(); row <= bounds.maxRow(); row++) {
			int runStart = 0;
			int runLength = 0;
			// The loop runs one column past the end as a gap, which closes a run reaching
			// maxColumn.
			for (int column = bounds.minColumn(); column <= bounds.maxColumn() + 1; column++) {
				boolean present = column <= bounds.maxColumn() && occupied.contains(tileKey(column, row));
				if (present) {
					if (runLength == 0) {
						runStart = column;
					}
					runLength++;
					continue;
				}

				if (runLength > 0) {
					float distance = Math.abs((row + 0.5F) - verticalCenter);
					if (runLength > bestLength || runLength == bestLength && distance < bestDistance) {
						bestStart = runStart;
						bestLength = runLength;
						bestRow = row;
						bestDistance = distance;
					}
					runLength = 0;
				}
			}
		}

		// The height is always one row minus margins, since a run lies on a single row.
		return new LedTextViewport(
				bestStart + TEXT_MARGIN,
				bestRow + 0.5F,
				Math.max(0.25F, bestLength - TEXT_MARGIN * 2.0F),
				1.0F - TEXT_MARGIN * 2.0F
		);
	}

	private static boolean isFilledRectangle(List<LedTile> tiles, LedGroupBounds bounds) {
		// The count test rejects most shapes cheaply; the scan below still catches duplicate tiles
		// that make the count match.
		if (tiles.size() != bounds.width() * bounds.height()) {
			return false;
		}

		Set<Long> occupied = tileSet(tiles);
		for (int row = bounds.minRow(); row <= bounds.maxRow(); row++) {
			for (int column = bounds.minColumn(); column <= bounds.maxColumn(); column++) {
				if (!occupied.contains(tileKey(column, row))) {
					return false;
				}
			}
		}

		return true;
	}

	private static Set<Long> tileSet(List<LedTile> tiles) {
		Set<Long> occupied = new HashSet<>();
		for (LedTile tile : tiles) {
			occupied.add(tileKey(tile.column(), tile.row()));
		}

		return occupied;
	}

	private static long tileKey(int column, int row) {
		// The column fills the high 32 bits and the row the low 32; masking the row stops a
		// negative row from overwriting the column, e.g. (1, -1) becomes 0x00000001FFFFFFFF.
		return ((long) column << 32) ^ (row & 0xFFFFFFFFL);
	}

	/**
	 * Bounds are inclusive: columns 2 to 4 give a width of 3.
	 */
	public record LedGroupBounds(int minColumn, int maxColumn, int minRow, int maxRow) {
		public int width() {
			return maxColumn - minColumn + 1;
		}

		public int height() {
			return maxRow - minRow + 1;
		}
	}

	public record LedTextViewport(float x, float y, float width, float height) {
	}

	public record LedTile(int column, int row) {
	}

	/**
	 * positions and tiles keep the same order, one tile per position; widthBlocks and heightBlocks
	 * repeat the tile bounds.
	 */
	public record LedScreenGroupInfo(
			class_2338 rootPos,
			class_2350 facing,
			List<class_2338> positions,
			List<LedTile> tiles,
			LedGroupBounds bounds,
			LedTextViewport textViewport,
			class_238 renderBounds,
			int widthBlocks,
			int heightBlocks,
			int groupSize,
			boolean complete
	) {
		public boolean isRoot(class_2338 pos) {
			return this.rootPos.equals(pos);
		}
	}

	/**
	 * Stores a complete group under every member's position and facing, so any module in it gets
	 * the same instance. Incomplete groups are rebuilt on each call.
	 */
	private static final class LedGroupCache {
		private final Map<GroupPositionKey, LedScreenGroupInfo> byPosition = new HashMap<>();

		@Nullable
		private LedScreenGroupInfo getOrCreate(class_1937 level, class_2338 pos, class_2350 facing) {
			GroupPositionKey key = new GroupPositionKey(pos.method_10062(), facing);
			LedScreenGroupInfo cached = this.byPosition.get(key);
			if (cached != null) {
				return cached;
			}

			// A rejected position returns null and is not cached, so it is tested again next time.
			if (!StageLedScreenBlock.isMatchingMain(level, pos, facing)) {
				return null;
			}

			LedScreenGroupInfo groupInfo = buildGroupInfo(level, pos, facing);
			if (!groupInfo.complete()) {
				return groupInfo;
			}

			for (class_2338 groupPos : groupInfo.positions()) {
				this.byPosition.put(new GroupPositionKey(groupPos.method_10062(), facing), groupInfo);
			}

			return groupInfo;
		}
	}

	/**
	 * Facing is part of the key, so modules that share a position but face different ways get
	 * separate entries.
	 */
	private record GroupPositionKey(class_2338 pos, class_2350 facing) {
	}
}
