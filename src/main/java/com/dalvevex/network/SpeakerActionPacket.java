/*
 * Carries one speaker control request from client to server: a block position, an action and every
 * field any action uses, all sent each time. decode reads fields in the order encode writes them.
 * handle applies the request to the speaker block entity only after checking that the player's
 * open menu is a speaker menu at the same position and that a speaker block entity still stands
 * there.
 */
package com.dalvevex.network;

import com.dalvevex.block.entity.DalveVexSpeakerBlockEntity;
import com.dalvevex.menu.DalveVexSpeakerMenu;

import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record SpeakerActionPacket(
	class_2338 blockPos,
	Action action,
	String playlistName,
	String songPath,
	int volumePercent,
	int playbackTicks,
	int durationTicks
) implements class_8710 {

	/**
	 * These caps apply both when writing and reading the two strings; a string over its cap makes
	 * the codec throw.
	 */
	private static final int MAX_PLAYLIST_LENGTH = 256;
	private static final int MAX_SONG_PATH_LENGTH = 1024;

	public static final class_8710.class_9154<SpeakerActionPacket> TYPE = new class_8710.class_9154<>(DalveVexNetwork.SPEAKER_ACTION_PACKET_ID);
	public static final class_9139<class_9129, SpeakerActionPacket> STREAM_CODEC = class_8710.method_56484(
		SpeakerActionPacket::encode,
		SpeakerActionPacket::decode
	);

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return TYPE;
	}

	public static void encode(SpeakerActionPacket packet, class_2540 buffer) {
		buffer.method_10807(packet.blockPos);
		// The enum is written by ordinal, so reordering Action constants changes what each wire
		// value means.
		buffer.method_10817(packet.action);
		buffer.method_10788(packet.playlistName, MAX_PLAYLIST_LENGTH);
		buffer.method_10788(packet.songPath, MAX_SONG_PATH_LENGTH);
		// The three numbers go as var-ints and decode reads them back in the same order.
		buffer.method_10804(packet.volumePercent);
		buffer.method_10804(packet.playbackTicks);
		buffer.method_10804(packet.durationTicks);
	}

	public static SpeakerActionPacket decode(class_2540 buffer) {
		return new SpeakerActionPacket(
			buffer.method_10811(),
			buffer.method_10818(Action.class),
			buffer.method_10800(MAX_PLAYLIST_LENGTH),
			buffer.method_10800(MAX_SONG_PATH_LENGTH),
			buffer.method_10816(),
			buffer.method_10816(),
			buffer.method_10816()
		);
	}

	public static void handle(SpeakerActionPacket packet, class_3222 player) {
		if (player == null) {
			return;
		}

		// Ties the request to the speaker whose menu this player has open, so a packet naming
		// another position is dropped.
		if (!(player.field_7512 instanceof DalveVexSpeakerMenu menu) || !menu.getBlockPos().equals(packet.blockPos)) {
			return;
		}

		if (!(player.method_37908().method_8321(packet.blockPos) instanceof DalveVexSpeakerBlockEntity speakerBlockEntity)) {
			return;
		}

		// Each action forwards only the fields it needs; STOP, for example, ignores every string
		// and number.
		switch (packet.action) {
			case SELECT -> speakerBlockEntity.setSelectedSongForConnectedNetwork(
				packet.playlistName,
				packet.songPath
			);
			case PLAY -> speakerBlockEntity.playSelectionForConnectedNetwork(
				packet.playlistName,
				packet.songPath,
				packet.durationTicks,
				packet.playbackTicks,
				packet.volumePercent
			);
			case STOP -> speakerBlockEntity.stopPlaybackForConnectedNetwork();
			case VOLUME -> speakerBlockEntity.setVolumePercentForConnectedNetwork(packet.volumePercent);
			case SEEK -> speakerBlockEntity.seekPlaybackForConnectedNetwork(packet.playbackTicks, packet.durationTicks);
		}
	}

	public enum Action {
		SELECT,
		PLAY,
		STOP,
		VOLUME,
		SEEK
	}
}
