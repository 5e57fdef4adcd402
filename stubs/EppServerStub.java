// Stand-in for a registry's EPP server, for trying EPP GUI without one; not the real server.
// Run: java stubs/EppServerStub.java PORT [--plain] [--proxy-protocol]
// TLS keys come from -Djavax.net.ssl.keyStore=... -Djavax.net.ssl.keyStorePassword=...
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import javax.net.ssl.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

final class EppServerStub {
	private static final String EPP = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><epp xmlns=\"urn:ietf:params:xml:ns:epp-1.0\">";

	public static void main(String[] args) throws IOException {
		String options = String.join(" ", args);
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
			while (true) {
				// One client after another.
				try (Socket plain = server.accept()) {
					serve(plain, options.contains("--plain"), options.contains("--proxy-protocol"));
				} catch (Exception e) {
					System.out.println("Client ended: " + e);
				}
			}
		}
	}

	private static void serve(Socket socket, boolean clear, boolean proxyProtocol) throws Exception {
		String source = "";
		if (proxyProtocol) {
			// Byte by byte, so no TLS byte after the line is consumed here.
			String line = "";
			while (!line.endsWith("\r\n")) {
				int b = socket.getInputStream().read();
				if (b < 0) {
					throw new EOFException("No PROXY line");
				}
				line += (char) b;
			}
			source = " for " + line.split(" ")[2];
		}
		if (!clear) {
			socket = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, null, 0, true);
			((SSLSocket) socket).setUseClientMode(false);
		}
		DataInputStream input = new DataInputStream(socket.getInputStream());
		DataOutputStream output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		write(output, EPP + "<greeting><svID>EPP server stub</svID><svDate>" + java.time.Instant.now() + "</svDate></greeting></epp>");
		for (int transaction = 1; ; transaction++) {
			byte[] payload = new byte[input.readInt() - 4];
			input.readFully(payload);
			String code = "2001", message = "syntax error", clTrid = "";
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(payload)).getDocumentElement();
				// In document order the command element comes right before its own first child (login, check, ...).
				NodeList all = root.getElementsByTagNameNS("*", "*");
				String name = all.item(0).getLocalName();
				name = name.equals("command") ? all.item(1).getLocalName() : name;
				Node trid = root.getElementsByTagNameNS("*", "clTRID").item(0);
				clTrid = trid == null ? "" : "<clTRID>" + trid.getTextContent().replace("&", "&amp;").replace("<", "&lt;") + "</clTRID>";
				code = name.equals("logout") ? "1500" : "1000";
				message = name + " completed";
			} catch (Exception e) {
				// Not well-formed XML: answered as a syntax error.
			}
			write(output, EPP + "<response><result code=\"" + code + "\"><msg>" + message + source + "</msg></result><trID>"
				+ clTrid + "<svTRID>STUB-" + transaction + "</svTRID></trID></response></epp>");
			if (code.equals("1500")) {
				return;
			}
		}
	}

	private static void write(DataOutputStream output, String content) throws IOException {
		byte[] payload = content.getBytes(StandardCharsets.UTF_8);
		output.writeInt(payload.length + 4);
		output.write(payload);
		output.flush();
	}
}
