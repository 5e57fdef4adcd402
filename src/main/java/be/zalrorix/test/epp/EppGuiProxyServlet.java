/*
 * Handles a POST by decoding the request body with the charset the request declares, passing that
 * text unchanged to the injected EppCommandSender and writing its reply back as UTF-8 plain text
 * with status 200. The sender is called on the request thread, so the HTTP call waits until the
 * command returns.
 */
package be.zalrorix.test.epp;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * HTTP endpoint that forwards the posted XML command to an EPP command sender
 * and returns the response as plain text.
 */
public class EppGuiProxyServlet extends HttpServlet {

	private static final Logger LOG = LogManager.getLogger(EppGuiProxyServlet.class);

	private final EppCommandSender commandSender;

	public EppGuiProxyServlet(EppCommandSender commandSender) {
		this.commandSender = commandSender;
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse response) throws IOException {
		// ISO-8859-1 is used when the request declares no encoding or one that cannot be resolved.
		Charset charset = StandardCharsets.ISO_8859_1;
		String characterEncoding = req.getCharacterEncoding();
		LOG.debug("Received request with character encoding : {}", characterEncoding);
		if (characterEncoding != null) {
			try {
				charset = Charset.forName(characterEncoding);
			} catch (Exception e) {
				LOG.debug("Charset {} not available, defaultint to ISO-8859-1.", characterEncoding);
			}
		}
		// lines() drops line terminators and joining puts back only "\n", so CRLF becomes LF and a
		// trailing newline is lost.
		String body = new BufferedReader(new InputStreamReader(req.getInputStream(), charset)).lines().collect(Collectors.joining("\n"));
		LOG.debug("Received request body : \n{}", body);

		String result = commandSender.sendCommand(body);

		response.setContentType("text/plain");
		response.setCharacterEncoding("UTF-8");
		response.setStatus(HttpServletResponse.SC_OK);
		// println adds a line separator after the result.
		response.getWriter().println(result);
	}

}
