/*
 * Sends the settings of the LED screen groups wired to a speaker to the client as one list. encode
 * writes at most MAX_SCREEN_ROOTS entries and decode reads at most that many. Every
 * LedScreenSnapshot normalizes its text and numbers in its constructor, so values pass the same
 * limits whether built on the server or decoded.
 */
package com.dalvevex.network;

import com.dalvevex.block.entity.StageLedScreenBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record SpeakerLedScreenListPacket(class_2338 speakerPos, List<LedScreenSnapshot> screens) implements class_8710 {

	public static final class_8710.class_9154<SpeakerLedScreenListPacket> TYPE = new class_8710.class_9154<>(DalveVexNetwork.SPEAKER_LED_SCREEN_LIST_PACKET_ID);
	public static final class_9139<class_9129, SpeakerLedScreenListPacket> STREAM_CODEC = class_8710.method_56484(
		SpeakerLedScreenListPacket::encode,
		SpeakerLedScreenListPacket::decode
	);

	private static final int MAX_SCREEN_ROOTS = 128;

	public SpeakerLedScreenListPacket {
		// Copies the list so later changes to the caller's list don't reach the packet;
		// List.copyOf also rejects null entries.
		screens = List.copyOf(screens);
	}

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return TYPE;
	}

	public static void encode(SpeakerLedScreenListPacket packet, class_2540 buffer) {
		buffer.method_10807(packet.speakerPos);
		// Example: 200 screens give a count of 128, and entries 128 to 199 are not written.
		int count = Math.min(packet.screens.size(), MAX_SCREEN_ROOTS);
		buffer.method_10804(count);
		for (int index = 0; index < count; index++) {
			LedScreenSnapshot screen = packet.screens.get(index);
			buffer.method_10807(screen.rootPos);
			buffer.method_10788(StageLedScreenBlockEntity.sanitizeText(screen.text), StageLedScreenBlockEntity.MAX_TEXT_LENGTH);
			buffer.method_10804(screen.colorRgb);
			buffer.method_10804(screen.mode);
			buffer.method_10804(screen.speedPercent);
			buffer.method_10804(screen.brightnessPercent);
			buffer.method_10804(screen.textScalePercent);
			buffer.method_52964(screen.screenOn);
			buffer.method_52964(screen.syncWithSpeaker);
		}
	}

	public static SpeakerLedScreenListPacket decode(class_2540 buffer) {
		class_2338 speakerPos = buffer.method_10811();
		// The same cap on the read side keeps the loop and the list allocation at 128 entries at
		// most.
		int count = Math.min(buffer.method_10816(), MAX_SCREEN_ROOTS);
		List<LedScreenSnapshot> screens = new ArrayList<>(count);
		for (int index = 0; index < count; index++) {
			screens.add(new LedScreenSnapshot(
				buffer.method_10811(),
				buffer.method_10800(StageLedScreenBlockEntity.MAX_TEXT_LENGTH),
				buffer.method_10816(),
				buffer.method_10816(),
				buffer.method_10816(),
				buffer.method_10816(),
				buffer.method_10816(),
				buffer.readBoolean(),
				buffer.readBoolean()
			));
		}
		return new SpeakerLedScreenListPacket(speakerPos, screens);
	}

	public record LedScreenSnapshot(
		class_2338 rootPos,
		String text,
		int colorRgb,
		int mode,
		int speedPercent,
		int brightnessPercent,
		int textScalePercent,
		boolean screenOn,
		boolean syncWithSpeaker
	) {
		public LedScreenSnapshot {
			// Normalizing here means decoded snapshots hold values within the same limits as
			// server-built ones, whatever the wire carried.
			text = StageLedScreenBlockEntity.sanitizeText(text);
			colorRgb = StageLedScreenBlockEntity.clampColor(colorRgb);
			mode = StageLedScreenBlockEntity.clampMode(mode);
			speedPercent = StageLedScreenBlockEntity.clampSpeed(speedPercent);
			brightnessPercent = StageLedScreenBlockEntity.clampBrightness(brightnessPercent);
			textScalePercent = StageLedScreenBlockEntity.clampTextScale(textScalePercent);
		}
	}
}
