/*
 * Builds the Swing console window for the test center server. It also sends System.out and
 * System.err into the window's text pane, then starts the server and opens the browser. initial is
 * the entry point: it wires the three buttons, lays out the frame, redirects the streams, then
 * calls onStart and opens the homepage. onStart and onStop call the static DWRequesterServer
 * methods and switch which button is enabled, so only one of start and stop is usable at a time.
 * Printed output, including stack traces from the button handlers, is appended to the pane through
 * updateTextPane.
 */
package com.drarenor.testcenter.dwrequester.gui;

import com.drarenor.testcenter.dwrequester.DWRequesterServer;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class DWRequesterConsole {

	private static final String DEFAULT_URL = "http://localhost:{{port}}/testcenter";

	private JFrame frame = new JFrame();
	private JPanel panel = new JPanel();
	private JButton startServerButton = new JButton();
	private JButton stopServerButton = new JButton();
	private JButton clearButton = new JButton();
	private JScrollPane scrollPane = new JScrollPane();
	private JTextPane textPane = new JTextPane();

	public void initial() throws Exception {

		// Set Button properties
		startServerButton.setText("Start Server");
		startServerButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				try {
					// If start fails, the buttons stay as they were, because onStart only toggles
					// them after serverStart returns; the trace goes to the redirected stderr and
					// so shows in the pane.
					onStart();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		stopServerButton.setText("Stop Server");
		stopServerButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				try {
					onStop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		clearButton.setText("Clear");
		clearButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				textPane.setText("");
			}
		});

		// Add to panel
		panel.add(startServerButton);
		panel.add(stopServerButton);
		panel.add(clearButton);

		// Set textPane properties
		textPane.addFocusListener(new FocusListener() {

			// The pane is read-only while it has focus, so typing cannot alter the log, and it
			// becomes editable again once focus leaves.
			@Override
			public void focusLost(FocusEvent e) {
				textPane.setEditable(true);
			}

			@Override
			public void focusGained(FocusEvent e) {
				textPane.setEditable(false);
			}
		});

		// Add to scrollPane
		scrollPane.setViewportView(textPane);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		// Add to frame
		frame.add(panel, BorderLayout.NORTH);
		frame.add(scrollPane, BorderLayout.CENTER);
		frame.setTitle("Drarenor Test Center Console");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(600, 400);
		frame.setLocation(0, 0);
		// Centering on screen replaces the (0,0) location set just above.
		frame.setLocationRelativeTo(null);
		frame.setResizable(false);
		frame.setVisible(true);

		// Redirect system stream
		redirectSystemStreams();

		// Start server and open web-browser
		onStart();
		String port = DWRequesterServer.getPort();
		URI uri = new URI(DEFAULT_URL.replace("{{port}}", port));
		// Opens the homepage in the default browser; Desktop.browse throws if the platform does
		// not support browsing, and that propagates out of initial.
		Desktop.getDesktop().browse(uri);

	}

	private void onStart() throws Exception {
		DWRequesterServer.serverStart();
		System.out.println("Server starts at port: " + DWRequesterServer.getPort());
		URI uri = new URI(DEFAULT_URL.replace("{{port}}", DWRequesterServer.getPort()));
		System.out.println("Homepage URL: " + uri.toString());
		String workingDirectory = System.getProperty("user.dir");
		System.out.println("working directory: " + workingDirectory);
		// These checks print where the relative paths resolve against user.dir and whether the web
		// page and config file exist there, which shows whether the process was started from a
		// directory that holds them.
		File test = new File("./WebContent/views/dwrequester/html/index/index.html");
		System.out.println("file check: ./WebContent/views/dwrequester/html/index/index.html");
		System.out.println(">>>absolute path: " + test.getAbsolutePath());
		System.out.println(">>>exists: " + test.exists());
		test = new File("./config/config.properties");
		System.out.println("file check: ./config/config.properties");
		System.out.println(">>>absolute path: " + test.getAbsolutePath());
		System.out.println(">>>exists: " + test.exists());
		startServerButton.setEnabled(false);
		stopServerButton.setEnabled(true);
	}

	private void onStop() throws Exception {
		DWRequesterServer.serverStop();
		System.out.println("Server has stopped.");
		startServerButton.setEnabled(true);
		stopServerButton.setEnabled(false);
	}

	private void redirectSystemStreams() {
		OutputStream out = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				updateTextPane(String.valueOf((char) b));
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Bytes are decoded with the platform default charset.
				updateTextPane(new String(b, off, len));
			}

			@Override
			public void write(byte[] b) throws IOException {
				write(b, 0, b.length);
			}
		};

		// Both streams share the one OutputStream, so stdout and stderr interleave in a single
		// pane; autoflush pushes each println through at once.
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(out, true));
	}

	private void updateTextPane(final String text) {
		// Writes can come from any thread, so the Swing document is only touched on the event
		// dispatch thread, and the queued runnables keep the order of the writes.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Document doc = textPane.getDocument();
				try {
					doc.insertString(doc.getLength(), text, null);
				} catch (BadLocationException e) {
					throw new RuntimeException(e);
				}
				// Keeps the caret at the end so the pane scrolls to the newest output.
				textPane.setCaretPosition(doc.getLength() - 1);
			}
		});
	}
}
