/*
 * Builds the Swing window that holds at most one EppConnection and an EppProxyServer. Commands
 * typed in the window and commands arriving through the proxy both pass through the private
 * sendCommand, which logs each command and its answer. Every button runs its work through act, so
 * a thrown exception becomes an "Error:" log row instead of escaping the event thread. Whatever
 * thread calls log, it queues the row onto the event thread.
 */
package be.zalrorix.test.epp;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** The main window: a connection to an EPP server, a command area, the log and the HTTP proxy. */
final class EppGui {
	/** A button's work; what it throws is logged. */
	private interface Action {
		void run() throws Exception;
	}

	final JFrame frame = new JFrame("EPP GUI");
	final LoggingTableModel log = new LoggingTableModel();
	final JTextArea command = new JTextArea(8, 60);
	final EppProxyServer proxy;
	/**
	 * Volatile because proxy requests read it from Tomcat's threads while buttons replace it on
	 * the event thread.
	 */
	private volatile EppConnection connection;

	EppGui(EppGuiConfiguration configuration) {
		proxy = new EppProxyServer(configuration.getWorkingDirectory(), configuration.getWorkingDirectory());
		JComboBox<String> server = new JComboBox<>(configuration.getServers().toArray(new String[0]));
		server.setEditable(true);
		JTextField port = new JTextField(configuration.getPort(), 5);
		// Without the SSL option every connection uses TLS.
		JCheckBox ssl = new JCheckBox("SSL", true);
		ssl.setVisible(configuration.isSslOptionsEnabled());
		JPanel connectionPanel = new JPanel();
		connectionPanel.add(server);
		connectionPanel.add(port);
		connectionPanel.add(ssl);
		connectionPanel.add(button("Connect", () -> {
			disconnect();
			// This runs on the event thread, so the window waits for the connect, the handshake
			// and the greeting. A bad port number or a failed connect is logged by act and leaves
			// no connection, because disconnect already ran.
			connection = new EppConnection((String) server.getSelectedItem(), Integer.parseInt(port.getText().trim()),
				configuration, ssl.isSelected());
			log(connection.getGreeting());
		}));
		connectionPanel.add(button("Disconnect", this::disconnect));

		JPanel commandPanel = new JPanel(new BorderLayout());
		commandPanel.add(new JScrollPane(command));
		commandPanel.add(button("Send", () -> sendCommand(command.getText())), BorderLayout.EAST);

		JTable table = new JTable(log);
		JTextArea content = new JTextArea();
		content.setEditable(false);
		table.getSelectionModel().addListSelectionListener(event -> {
			int row = table.getSelectedRow();
			// Clearing the log or the selection reports row -1, which is ignored so the content
			// pane keeps its text.
			if (row >= 0) {
				content.setText(log.getContent(row));
			}
		});

		// The default 0 leaves the choice of port to the proxy; the port actually bound is read
		// back with getLocalPort.
		JTextField proxyPort = new JTextField("0", 5);
		JLabel proxyState = new JLabel(proxy.getState().toString());
		JPanel logPanel = new JPanel();
		logPanel.add(button("Clear", log::clear));
		logPanel.add(button("Save log", () -> {
			JFileChooser chooser = new JFileChooser(configuration.getWorkingDirectory());
			if (chooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
				// The file gets the log's toString: one message per line, oldest first.
				Files.writeString(chooser.getSelectedFile().toPath(), log.toString());
			}
		}));
		logPanel.add(proxyPort);
		logPanel.add(button("Start proxy", () -> {
			// Tomcat calls from its own threads; errors there are logged, then answered by Tomcat.
			proxy.start(Integer.parseInt(proxyPort.getText().trim()), text -> {
				try {
					return sendCommand(text);
				} catch (RuntimeException e) {
					log("Error: " + e);
					throw e;
				}
			});
			proxyState.setText(proxy.getLocalPort() + " " + proxy.getState());
			log("Proxy started on port " + proxy.getLocalPort());
		}));
		logPanel.add(button("Stop proxy", () -> {
			proxy.stop();
			proxyState.setText(proxy.getState().toString());
			log("Proxy stopped");
		}));
		logPanel.add(proxyState);

		JSplitPane logSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(table), new JScrollPane(content));
		frame.add(connectionPanel, BorderLayout.NORTH);
		frame.add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, commandPanel, logSplit));
		frame.add(logPanel, BorderLayout.SOUTH);
		// The window is disposed, not the process ended; the listener below first closes the
		// connection and stops the proxy.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				act(() -> {
					disconnect();
					proxy.stop();
				});
			}
		});
		frame.pack();
	}

	private JButton button(String text, Action action) {
		JButton button = new JButton(text);
		button.addActionListener(event -> act(action));
		return button;
	}

	private void act(Action action) {
		try {
			action.run();
		} catch (Exception e) {
			log("Error: " + e);
		}
	}

	/** Safe from any thread: the model is only changed on the Swing event thread. */
	private void log(String message) {
		// The time is taken on the calling thread, so a row shows when the event happened rather
		// than when the event thread ran the task.
		Date date = new Date();
		SwingUtilities.invokeLater(() -> log.addMessage(date, message));
	}

	private String sendCommand(String text) {
		// Read once into a local, so a Disconnect on another thread between the check and the send
		// cannot cause a NullPointerException; the closed connection fails instead.
		EppConnection current = connection;
		if (current == null) {
			throw new IllegalStateException("Not connected");
		}
		// The command is logged before sending and the answer only if one comes back; a failure
		// propagates to act or to the proxy handler, which logs it.
		log(text);
		String answer = current.sendCommand(text);
		log(answer);
		return answer;
	}

	private void disconnect() throws Exception {
		if (connection != null) {
			connection.close();
			connection = null;
			log("Disconnected");
		}
	}

	public static void main(String[] args) {
		EppGuiConfiguration configuration;
		try {
			// The properties file is the first argument, or epp-gui.properties in the working
			// directory; a load failure ends the process with status 1 before any window exists.
			configuration = EppGuiConfiguration.load(new File(args.length > 0 ? args[0] : "epp-gui.properties"));
		} catch (Exception e) {
			System.err.println("The configuration could not be loaded: " + e);
			System.exit(1);
			return;
		}
		SwingUtilities.invokeLater(() -> new EppGui(configuration).frame.setVisible(true));
	}
}
