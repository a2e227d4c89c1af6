/*
 * Applies LED screen settings sent from the speaker menu to one screen group wired to that
 * speaker. handle accepts the packet only when the sender's open menu is the speaker at
 * speakerPos, the target root appears in the list DalveVexSpeakerWireNetwork finds for that
 * speaker, and that root still resolves to itself as a matching group main. After applying, it
 * replies through SpeakerLedScreenListRequestPacket so the client sees the values now stored.
 */
package com.dalvevex.network;

import com.dalvevex.block.StageLedScreenBlock;
import com.dalvevex.block.entity.DalveVexSpeakerBlockEntity;
import com.dalvevex.block.entity.StageLedScreenBlockEntity;
import com.dalvevex.menu.DalveVexSpeakerMenu;
import com.dalvevex.speaker.DalveVexSpeakerWireNetwork;

import java.util.List;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2540;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record SpeakerLedScreenControlPacket(
	class_2338 speakerPos,
	class_2338 ledRootPos,
	String text,
	int colorRgb,
	int mode,
	int speedPercent,
	int brightnessPercent,
	int textScalePercent,
	boolean screenOn,
	boolean syncWithSpeaker
) implements class_8710 {

	public static final class_8710.class_9154<SpeakerLedScreenControlPacket> TYPE = new class_8710.class_9154<>(DalveVexNetwork.SPEAKER_LED_SCREEN_CONTROL_PACKET_ID);
	public static final class_9139<class_9129, SpeakerLedScreenControlPacket> STREAM_CODEC = class_8710.method_56484(
		SpeakerLedScreenControlPacket::encode,
		SpeakerLedScreenControlPacket::decode
	);

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return TYPE;
	}

	public static void encode(SpeakerLedScreenControlPacket packet, class_2540 buffer) {
		buffer.method_10807(packet.speakerPos);
		buffer.method_10807(packet.ledRootPos);
		// Text is sanitized before writing. Decode reads it back with the same MAX_TEXT_LENGTH cap.
		buffer.method_10788(StageLedScreenBlockEntity.sanitizeText(packet.text), StageLedScreenBlockEntity.MAX_TEXT_LENGTH);
		// The numbers are written as var-ints with no clamping here; decode reads the same five
		// ints and two booleans in this order.
		buffer.method_10804(packet.colorRgb);
		buffer.method_10804(packet.mode);
		buffer.method_10804(packet.speedPercent);
		buffer.method_10804(packet.brightnessPercent);
		buffer.method_10804(packet.textScalePercent);
		buffer.method_52964(packet.screenOn);
		buffer.method_52964(packet.syncWithSpeaker);
	}

	public static SpeakerLedScreenControlPacket decode(class_2540 buffer) {
		return new SpeakerLedScreenControlPacket(
			buffer.method_10811(),
			buffer.method_10811(),
			buffer.method_10800(StageLedScreenBlockEntity.MAX_TEXT_LENGTH),
			buffer.method_10816(),
			buffer.method_10816(),
			buffer.method_10816(),
			buffer.method_10816(),
			buffer.method_10816(),
			buffer.readBoolean(),
			buffer.readBoolean()
		);
	}

	public static void handle(SpeakerLedScreenControlPacket packet, class_3222 player) {
		if (player == null) {
			return;
		}

		// Same gate as SpeakerActionPacket: the speaker must be the one whose menu this player has
		// open.
		if (!(player.field_7512 instanceof DalveVexSpeakerMenu menu) || !menu.getBlockPos().equals(packet.speakerPos)) {
			return;
		}

		class_1937 level = player.method_37908();
		if (!(level.method_8321(packet.speakerPos) instanceof DalveVexSpeakerBlockEntity speakerBlockEntity)) {
			return;
		}

		List<class_2338> connectedRoots = DalveVexSpeakerWireNetwork.findConnectedLedScreenRoots(speakerBlockEntity);
		// Only screens wired to this speaker may be changed; a root outside the list is ignored.
		if (!connectedRoots.contains(packet.ledRootPos)) {
			return;
		}

		if (!(level.method_8321(packet.ledRootPos) instanceof StageLedScreenBlockEntity screenBlockEntity)) {
			return;
		}

		class_2350 facing = screenBlockEntity.getFacing();
		// The listed root is looked up again, and the request is dropped if findGroupRoot now
		// names another block or isMatchingMain fails for it.
		class_2338 resolvedRoot = StageLedScreenBlock.findGroupRoot(level, packet.ledRootPos, facing);
		if (!packet.ledRootPos.equals(resolvedRoot) || !StageLedScreenBlock.isMatchingMain(level, resolvedRoot, facing)) {
			return;
		}

		// When synced, the screen's power state follows the speaker instead of the requested value.
		StageLedScreenBlockEntity.applySettingsForGroup(
			screenBlockEntity,
			packet.text,
			packet.colorRgb,
			packet.mode,
			packet.speedPercent,
			packet.brightnessPercent,
			packet.textScalePercent,
			packet.syncWithSpeaker ? speakerBlockEntity.isActive() : packet.screenOn,
			packet.syncWithSpeaker,
			packet.syncWithSpeaker ? packet.speakerPos : null
		);
		// Replies with the current list so the client's view matches what the server stored.
		SpeakerLedScreenListRequestPacket.sendCurrentList(player, packet.speakerPos, speakerBlockEntity);
	}
}
