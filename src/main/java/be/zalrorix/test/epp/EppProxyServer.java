/*
 * Runs an embedded Tomcat that serves one servlet at /epp in the root context and keeps the Tomcat
 * and its connector between calls. start may only be called while stopped; a failed start destroys
 * the half-built instance so start can be tried again. stop runs both Tomcat stop and destroy,
 * reports the first failure with later ones suppressed, and always clears the references.
 */
package be.zalrorix.test.epp;

import java.io.File;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;

/**
 * Owns the embedded Tomcat lifecycle of the HTTP proxy.
 */
final class EppProxyServer {
	private final File baseDirectory;
	private final File documentBase;
	/**
	 * Null whenever the server is not running; start and stop use it as the running flag.
	 */
	private Tomcat tomcat;
	private Connector connector;

	EppProxyServer(File baseDirectory, File documentBase) {
		this.baseDirectory = baseDirectory;
		this.documentBase = documentBase;
	}

	LifecycleState start(int port, EppCommandSender commandSender) throws Exception {
		if (tomcat != null) {
			throw new IllegalStateException("The proxy server is already running");
		}
		tomcat = new Tomcat();
		try {
			tomcat.setBaseDir(baseDirectory.getAbsolutePath());
			// With port 0 the bound port is only known afterwards through getLocalPort.
			tomcat.setPort(port);
			// Kept so getLocalPort and getState can read the connector after start.
			connector = tomcat.getConnector();
			StandardContext context = (StandardContext) tomcat.addContext("", documentBase.getAbsolutePath());
			// Tomcat must not clear RMI targets or thread locals when the context stops.
			context.setClearReferencesRmiTargets(false);
			context.setClearReferencesThreadLocals(false);
			tomcat.addServlet("", "EppProxyServlet", new EppGuiProxyServlet(commandSender));
			context.addServletMappingDecoded("/epp", "EppProxyServlet");
			tomcat.start();
			// The connector state is returned instead of assumed, so the caller can compare it
			// with LifecycleState.STARTED.
			return connector.getState();
		} catch (Exception exception) {
			try {
				destroyAfterFailedStart();
			} catch (LifecycleException cleanupException) {
				exception.addSuppressed(cleanupException);
			}
			throw exception;
		}
	}

	/**
	 * Calling stop when not running does nothing.
	 */
	void stop() throws LifecycleException {
		if (tomcat == null) {
			return;
		}
		LifecycleException stopFailure = null;
		try {
			tomcat.stop();
		} catch (LifecycleException exception) {
			stopFailure = exception;
		}
		// destroy() runs even when stop() failed.
		try {
			tomcat.destroy();
		} catch (LifecycleException exception) {
			if (stopFailure == null) {
				stopFailure = exception;
			} else {
				stopFailure.addSuppressed(exception);
			}
		} finally {
			tomcat = null;
			connector = null;
		}
		if (stopFailure != null) {
			throw stopFailure;
		}
	}

	int getLocalPort() {
		if (connector == null) {
			throw new IllegalStateException("The proxy server has not been started");
		}
		return connector.getLocalPort();
	}

	LifecycleState getState() {
		// Reports STOPPED both before the first start and after stop.
		return connector == null ? LifecycleState.STOPPED : connector.getState();
	}

	private void destroyAfterFailedStart() throws LifecycleException {
		try {
			tomcat.destroy();
		} finally {
			tomcat = null;
			connector = null;
		}
	}
}
