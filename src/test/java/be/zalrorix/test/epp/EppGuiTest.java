package be.zalrorix.test.epp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The connection and the window against a one-client TLS server behind a PROXY line; needs a display (Xvfb). */
class EppGuiTest {
	@TempDir
	File directory;
	/**
	 * Written by the server thread and read by the test thread; it holds the raw header, CR LF
	 * included.
	 */
	volatile String proxyLine = "";

	@Test
	void connectionSendsOverTlsAfterProxyLine() throws Exception {
		EppGuiConfiguration configuration = startServer();
		try (EppConnection connection = new EppConnection("localhost", Integer.parseInt(configuration.getPort()), configuration, true)) {
			assertEquals("<greeting/>", connection.getGreeting());
			assertEquals("answer to <hello/>", connection.sendCommand("<hello/>"));
			// An answer only comes back after the server has finished reading the header, so the
			// field is complete here.
			assertTrue(proxyLine.matches("PROXY TCP4 127.0.0.9 127.0.0.1 \\d+ " + configuration.getPort() + "\r\n"), proxyLine);
		}
	}

	@Test
	void windowLogsConnectSendProxyAndClears() throws Exception {
		EppGuiConfiguration configuration = startServer();
		EppGui gui = new EppGui(configuration);
		click(gui, "Connect");
		gui.command.setText("<check/>");
		click(gui, "Send");
		click(gui, "Start proxy");
		HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:" + gui.proxy.getLocalPort() + "/epp").openConnection();
		http.setDoOutput(true);
		http.getOutputStream().write("<info/>".getBytes());
		assertEquals("answer to <info/>", new String(http.getInputStream().readAllBytes()).trim());
		click(gui, "Stop proxy");
		click(gui, "Disconnect");
		// The proxy's rows fall in order because the private sendCommand queues both of them
		// before the HTTP answer returns, and the later clicks drain the event queue.
		assertEquals("<greeting/>\n<check/>\nanswer to <check/>\nProxy started on port " + http.getURL().getPort()
			+ "\n<info/>\nanswer to <info/>\nProxy stopped\nDisconnected\n", gui.log.toString());
		click(gui, "Clear");
		assertEquals(0, gui.log.getRowCount());
	}

	private EppGuiConfiguration startServer() throws Exception {
		File keyStore = new File(directory, "epp.p12");
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-dname", "CN=localhost",
			"-keystore", keyStore.getPath(), "-storepass", "secret").start().waitFor();
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
		keys.init(KeyStore.getInstance(keyStore, "secret".toCharArray()), "secret".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		ServerSocket serverSocket = new ServerSocket(0);
		new Thread(() -> {
			try (Socket plain = serverSocket.accept()) {
				// Byte by byte, so no TLS byte after the header is taken from the plain stream.
				while (!proxyLine.endsWith("\r\n")) {
					proxyLine += (char) plain.getInputStream().read();
				}
				SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(plain, null, 0, true);
				// The layered socket must act as the TLS server side here.
				socket.setUseClientMode(false);
				DataInputStream input = new DataInputStream(socket.getInputStream());
				DataOutputStream output = new DataOutputStream(socket.getOutputStream());
				EppMessageCodec.write(output, "<greeting/>");
				while (true) {
					EppMessageCodec.write(output, "answer to " + EppMessageCodec.read(input).content());
				}
			} catch (IOException e) {
				// The client went away.
			}
		}).start();
		File file = new File(directory, "epp.properties");
		Files.writeString(file.toPath(), "server.port=" + serverSocket.getLocalPort() + "\ntrust.keystore.file=" + keyStore
			+ "\ntrust.keystore.password=secret\nworking.dir=" + directory + "\nfeature.haProxyEnabled=true\nsourceIp=127.0.0.9");
		return EppGuiConfiguration.load(file);
	}

	/** Also waits for the log entries queued on the event thread so far. */
	private static void click(EppGui gui, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> find(gui.frame, text).doClick());
		// The click queues log rows with invokeLater; this empty task runs after them, so the log
		// is complete on return.
		SwingUtilities.invokeAndWait(() -> {});
	}

	private static AbstractButton find(Component component, String text) {
		if (component instanceof AbstractButton button && button.getText().equals(text)) {
			return button;
		}
		// Depth-first through the frame's components; with no matching button it returns null, and
		// the click then fails with a NullPointerException.
		for (Component child : ((Container) component).getComponents()) {
			AbstractButton button = find(child, text);
			if (button != null) {
				return button;
			}
		}
		return null;
	}
}
