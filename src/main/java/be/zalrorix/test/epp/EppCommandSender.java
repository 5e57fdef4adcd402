package be.zalrorix.test.epp;

/**
 * Sends one raw EPP XML command and returns the raw response.
 */
@FunctionalInterface
interface EppCommandSender {
	/**
	 * Called once per HTTP POST; the returned text becomes the response body.
	 */
	String sendCommand(String command);
}
