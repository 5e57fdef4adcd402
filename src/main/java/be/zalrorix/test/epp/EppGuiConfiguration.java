/*
 * Loads settings by first reading the bundled default.properties from the classpath and then
 * letting an external properties file override individual keys. The merged values are read once in
 * the private constructor into final fields, so load is the only way to build an instance. A
 * missing bundled resource fails with IOException, while a missing or unreadable external file
 * silently leaves the defaults in effect.
 */
package be.zalrorix.test.epp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

/** Configuration built from the bundled defaults, overridden by an optional external file. */
final class EppGuiConfiguration {
	private final boolean haProxyEnabled;
	private final boolean sslOptionsEnabled;
	private final List<String> servers;
	private final String port;
	private final int timeout;
	private final String trustKeyStore;
	private final String trustKeyStorePassword;
	private final String sourceIp;
	private final File workingDirectory;

	private EppGuiConfiguration(Properties properties) {
		// Any value other than "true" (case ignored), including an absent key, gives false.
		haProxyEnabled = "true".equalsIgnoreCase(properties.getProperty("feature.haProxyEnabled"));
		sslOptionsEnabled = "true".equalsIgnoreCase(properties.getProperty("feature.sslOptionsEnabled"));
		// Hostnames are comma-separated and each is trimmed, so "a, b" becomes [a, b]; the key
		// must be present because split is called on its value.
		servers = Arrays.stream(properties.getProperty("server.hostname").split(","))
			.map(String::trim)
			.collect(Collectors.toList());
		port = properties.getProperty("server.port");
		// The timeout must parse as an integer, otherwise load fails with NumberFormatException.
		timeout = Integer.parseInt(properties.getProperty("timeout"));
		trustKeyStore = properties.getProperty("trust.keystore.file");
		trustKeyStorePassword = properties.getProperty("trust.keystore.password");
		sourceIp = properties.getProperty("sourceIp");
		// Falls back to the current directory when the key is not set.
		workingDirectory = new File(properties.getProperty("working.dir", "."));
	}

	static EppGuiConfiguration load(File configurationFile) throws IOException {
		Properties properties = new Properties();
		try (InputStream input = EppGuiConfiguration.class.getResourceAsStream("/default.properties")) {
			if (input == null) {
				throw new IOException("Bundled default.properties could not be found");
			}
			properties.load(input);
		}
		// Loading a second stream into the same Properties replaces only the keys that file
		// defines; every other key keeps its default.
		if (configurationFile.isFile()) {
			try (InputStream input = new FileInputStream(configurationFile)) {
				properties.load(input);
			} catch (IOException e) {
				// An unreadable external file is ignored; the bundled defaults remain in effect.
			}
		}
		return new EppGuiConfiguration(properties);
	}

	boolean isHaProxyEnabled() {
		return haProxyEnabled;
	}
	boolean isSslOptionsEnabled() {
		return sslOptionsEnabled;
	}
	List<String> getServers() {
		return servers;
	}
	String getPort() {
		return port;
	}
	int getTimeout() {
		return timeout;
	}
	String getTrustKeyStore() {
		return trustKeyStore;
	}
	String getTrustKeyStorePassword() {
		return trustKeyStorePassword;
	}
	String getSourceIp() {
		return sourceIp;
	}
	File getWorkingDirectory() {
		return workingDirectory;
	}
}
