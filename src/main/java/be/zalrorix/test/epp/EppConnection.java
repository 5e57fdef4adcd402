/*
 * Opens one EPP session: a TCP connect with the configured timeout, an optional PROXY protocol v1
 * line written in clear, then an optional TLS layer over the same socket. The constructor returns
 * only after it has read the server's greeting. After that, sendCommand handles one command at a
 * time: it writes an EppMessageCodec frame, flushes it and takes the next frame read as the
 * answer. Closing closes the outermost socket.
 */
package be.zalrorix.test.epp;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** One EPP session over TCP, optionally behind a PROXY protocol v1 line and within TLS. */
final class EppConnection implements EppCommandSender, Closeable {
	private final Socket socket;
	private final DataInputStream input;
	private final DataOutputStream output;
	/**
	 * Content of the server's first frame, read once in the constructor, which blocks until it
	 * arrives or the timeout ends.
	 */
	private final String greeting;

	EppConnection(String host, int port, EppGuiConfiguration configuration, boolean useTls)
			throws IOException, GeneralSecurityException {
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(host, port), configuration.getTimeout());
		// The same timeout also bounds every later read, so a silent server makes sendCommand fail
		// instead of hanging.
		socket.setSoTimeout(configuration.getTimeout());
		if (configuration.isHaProxyEnabled()) {
			// The load balancer's header goes first, in clear, before any TLS byte.
			InetAddress server = socket.getInetAddress();
			String line = "PROXY TCP" + (server instanceof Inet6Address ? "6 " : "4 ") + configuration.getSourceIp()
				+ " " + server.getHostAddress() + " " + socket.getLocalPort() + " " + port + "\r\n";
			socket.getOutputStream().write(line.getBytes(StandardCharsets.US_ASCII));
		}
		if (useTls) {
			SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
			String trustStore = configuration.getTrustKeyStore();
			if (trustStore != null && !trustStore.isEmpty()) {
				TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A named trust store replaces the JVM's default trust, so only its certificates
				// are accepted; the store type is detected from the file.
				trust.init(KeyStore.getInstance(new File(trustStore), configuration.getTrustKeyStorePassword().toCharArray()));
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, trust.getTrustManagers(), null);
				factory = context.getSocketFactory();
			}
			// TLS is layered over the already connected socket, so the PROXY line stays ahead of
			// the handshake; with autoClose true, closing the TLS socket also closes the plain
			// one.
			SSLSocket tls = (SSLSocket) factory.createSocket(socket, host, port, true);
			// An explicit handshake makes certificate or protocol failures surface from the
			// constructor rather than from the first read.
			tls.startHandshake();
			socket = tls;
		}
		this.socket = socket;
		input = new DataInputStream(socket.getInputStream());
		output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		greeting = EppMessageCodec.read(input).content();
	}

	String getGreeting() {
		return greeting;
	}

	/** Synchronized: the window and the proxy share this connection, one exchange at a time. */
	@Override
	public synchronized String sendCommand(String command) {
		try {
			EppMessageCodec.write(output, command);
			output.flush();
			return EppMessageCodec.read(input).content();
		} catch (IOException e) {
			// Failures, a read timeout included, reach callers unchecked.
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
