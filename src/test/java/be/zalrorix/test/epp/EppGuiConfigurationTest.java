/*
 * Checks that EppGuiConfiguration.load gives defaults when the file is absent, that a file
 * overrides only the keys it sets, and that a non-numeric timeout fails the load.
 */
package be.zalrorix.test.epp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EppGuiConfigurationTest {
	@Test
	void externalFileOverridesOnlyItsKeys(@TempDir File directory) throws Exception {
		File file = new File(directory, "epp.properties");
		assertEquals(List.of("localhost"), EppGuiConfiguration.load(file).getServers());
		// A comma list with spaces becomes trimmed host names, while port and timeout keep their
		// defaults.
		Files.writeString(file.toPath(), "server.hostname=a, b\n");
		EppGuiConfiguration configuration = EppGuiConfiguration.load(file);
		assertEquals(List.of("a", "b"), configuration.getServers());
		assertEquals("700", configuration.getPort());
		assertEquals(30000, configuration.getTimeout());
		Files.writeString(file.toPath(), "timeout=soon\n");
		assertThrows(NumberFormatException.class, () -> EppGuiConfiguration.load(file));
	}
}
