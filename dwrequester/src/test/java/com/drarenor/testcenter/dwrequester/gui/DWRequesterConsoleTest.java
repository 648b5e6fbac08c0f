/*
 * Drives the console window end to end: initial() brings up a frame titled "Drarenor Test Center
 * Console" with the server already answering. The test then finds the buttons and the text pane by
 * walking the component tree. It clicks Stop, Start and Clear on the Swing event thread and checks
 * the server state and the mirrored standard output after each click. The finally block puts the
 * saved streams back, stops the server and disposes the frame, so later tests print to the
 * original streams.
 */
package com.drarenor.testcenter.dwrequester.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.testcenter.dwrequester.DWRequesterServer;
import com.drarenor.testcenter.dwrequester.TestHttp;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Needs a display: .ci/run runs the tests under xvfb-run.
 */
public class DWRequesterConsoleTest {

	@Test
	void consoleStartsStopsAndMirrorsTheOutput() throws Exception {
		// Saved before initial() so the finally block can restore them whatever streams the
		// console installs.
		PrintStream out = System.out;
		PrintStream err = System.err;
		JFrame frame = null;
		try {
			try {
				new DWRequesterConsole().initial();
			} catch (Exception e) {
				// no browser to open here: the desktop call is the last step, after the server started
			}
			frame = findFrame("Drarenor Test Center Console");
			assertTrue(frame.isVisible());
			// A 302 that the test reads back without following shows the server is already
			// listening when initial() returns or throws.
			assertEquals(302, TestHttp.send("GET", "/testcenter", null).status);

			List<Component> components = new ArrayList<>();
			collect(frame.getContentPane(), components);
			AbstractButton start = button(components, "Start Server");
			AbstractButton stop = button(components, "Stop Server");
			AbstractButton clear = button(components, "Clear");
			// The first JTextPane in tree order is taken as the output view; get() fails the test
			// if there is none.
			JTextPane text = (JTextPane) components.stream().filter(c -> c instanceof JTextPane).findFirst().get();

			flush();
			assertTrue(text.getText().contains("Server starts at port: " + DWRequesterServer.getPort()));
			// Start is disabled while the server runs, so the two buttons behave as a toggle.
			assertFalse(start.isEnabled());

			SwingUtilities.invokeAndWait(stop::doClick);
			// Once the server is stopped the connection itself fails, so an IOException is
			// expected rather than an error status.
			assertThrows(IOException.class, () -> TestHttp.send("GET", "/testcenter", null));
			assertTrue(start.isEnabled());
			assertFalse(stop.isEnabled());

			SwingUtilities.invokeAndWait(start::doClick);
			assertEquals(302, TestHttp.send("GET", "/testcenter", null).status);

			SwingUtilities.invokeAndWait(clear::doClick);
			flush();
			// Clear empties the pane; the println after it shows new output still reaches the pane
			// after clearing.
			assertEquals("", text.getText());
			System.out.println("mirrored line");
			flush();
			assertTrue(text.getText().contains("mirrored line"));
		} finally {
			System.setOut(out);
			System.setErr(err);
			DWRequesterServer.serverStop();
			if (frame != null) {
				frame.dispose();
			}
		}
	}

	/**
	 * invokeAndWait returns only after every event queued before it has run, so pending text
	 * updates are visible afterwards.
	 */
	private static void flush() throws Exception {
		SwingUtilities.invokeAndWait(() -> { });
	}

	/**
	 * Checks every Frame of the application, visible or not, by exact title; the cast fails if the
	 * match is not a JFrame.
	 */
	private static JFrame findFrame(String title) {
		for (Frame frame : Frame.getFrames()) {
			if (title.equals(frame.getTitle())) {
				return (JFrame) frame;
			}
		}
		throw new AssertionError("no window " + title);
	}

	/**
	 * Depth-first with each parent before its children, so the list comes out in tree order and
	 * reaches nested Swing components.
	 */
	private static void collect(Container container, List<Component> components) {
		for (Component component : container.getComponents()) {
			components.add(component);
			if (component instanceof Container) {
				collect((Container) component, components);
			}
		}
	}

	/**
	 * Matches the exact button text; get() throws when no button has that label, which fails the
	 * test.
	 */
	private static AbstractButton button(List<Component> components, String label) {
		return (AbstractButton) components.stream().filter(c -> c instanceof AbstractButton && label.equals(((AbstractButton) c).getText()))
				.findFirst().get();
	}
}
