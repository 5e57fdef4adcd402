/*
 * Feeds EppMessageCodec.read three frames in a row, two with lengths it must reject and one valid.
 * It checks that a rejection leaves the stream at the next frame.
 */
package be.zalrorix.test.epp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class EppMessageCodecTest {
	@Test
	void framesRoundTripAndBadLengthsFail() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bytes);
		output.writeInt(3);
		// 16_005 counts the four length bytes, so the 16_001 zero bytes written next are exactly
		// this frame's payload.
		output.writeInt(16_005);
		output.write(new byte[16_001]);
		// Characters outside ASCII check that the text survives the round trip intact.
		EppMessageCodec.write(output, "café €");
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertThrows(IOException.class, () -> EppMessageCodec.read(input));
		// The long frame's payload is skipped, so the next frame still reads.
		assertThrows(IOException.class, () -> EppMessageCodec.read(input));
		EppMessageCodec.Message message = EppMessageCodec.read(input);
		assertEquals("café €", message.content());
		assertEquals(EppMessageCodec.frameLength("café €"), message.frameLength());
	}
}
