/*
 * Reads and writes EPP frames as a four-byte big-endian length followed by a UTF-8 payload, where
 * the length also counts its own four header bytes. read accepts only lengths from 4 to 16,000 and
 * otherwise fails with IOException.
 */
package be.zalrorix.test.epp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Framing and text conversion for the four-byte length prefix of EPP messages. */
final class EppMessageCodec {
	private static final int HEADER_LENGTH = 4;
	private static final int MAXIMUM_FRAME_LENGTH = 16_000;

	private EppMessageCodec() {}

	record Message(int frameLength, String content) {}

	static Message read(DataInputStream input) throws IOException {
		int frameLength = input.readInt();
		if (frameLength < HEADER_LENGTH) {
			throw new IOException("Indicated length is shorter than the EPP header: " + frameLength);
		}
		// An oversized frame is skipped so the stream stays positioned at the next frame.
		if (frameLength > MAXIMUM_FRAME_LENGTH) {
			// Skip the announced payload before failing.
			input.skipBytes(frameLength - HEADER_LENGTH);
			throw new IOException("Indicated length is unlikely long: " + frameLength);
		}
		// For example, an announced length of 10 reads 6 payload bytes.
		byte[] payload = new byte[frameLength - HEADER_LENGTH];
		input.readFully(payload);
		return new Message(frameLength, new String(payload, StandardCharsets.UTF_8));
	}

	static void write(DataOutputStream output, String content) throws IOException {
		byte[] payload = content.getBytes(StandardCharsets.UTF_8);
		// The frame length includes the four header bytes.
		output.writeInt(payload.length + HEADER_LENGTH);
		output.write(payload);
	}

	/**
	 * Gives the same value write puts in the header, for example 7 for "abc".
	 */
	static int frameLength(String content) {
		return content.getBytes(StandardCharsets.UTF_8).length + HEADER_LENGTH;
	}
}
