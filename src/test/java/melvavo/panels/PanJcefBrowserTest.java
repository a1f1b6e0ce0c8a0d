/*
 * Drives one real Chromium panel in a frame against the Velobox web server named by velobox.ip,
 * and is skipped on anything but Linux amd64. Frame and panel are static and shared, so the
 * ordered tests see each other's page state, and all Swing work goes through invokeAndWait.
 * Helpers poll for results, find dialogs across showing windows and read the panel's private
 * browser field.
 */
package melvavo.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.cef.browser.CefBrowser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import melvavo.SwingTrees;
import melvavo.utils.JcefRuntime;

/**
 * Order matters because all tests share one browser; the third waits for a Velobox URL again
 * before probing remote debugging.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PanJcefBrowserTest {

	private static final String VELOBOX_IP = System.getProperty("velobox.ip");
	/**
	 * Chromium's remote-debugging target list, which answers only while something listens on port
	 * 9222.
	 */
	private static final String DEVTOOLS_LIST = "http://127.0.0.1:9222/json";

	private static JFrame frame;
	private static PanJcefBrowser panel;

	@BeforeAll
	static void openBrowser() throws Exception {
		assumeTrue(System.getProperty("os.name").equals("Linux") && System.getProperty("os.arch").equals("amd64"),
				"jcef natives are served for Linux amd64 only");
		assumeTrue(VELOBOX_IP != null, "velobox.ip not set: the Velobox stand-in is not up");

		SwingUtilities.invokeAndWait(() -> {
			panel = new PanJcefBrowser("http://" + VELOBOX_IP + "/");
			frame = new JFrame("PanJcefBrowserTest");
			frame.add(panel);
			frame.setSize(800, 600);
			frame.setVisible(true);
		});
	}

	@AfterAll
	static void closeBrowser() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// panel is null if setup never built it; the runtime is shut down in either case.
			if (panel != null) {
				panel.disposeView();
				frame.dispose();
			}
			JcefRuntime.shutdown();
		});
	}

	@Test
	@Order(1)
	void showsStandInPageAndLoadsAnother() throws Exception {
		// A JLabel as first child is taken as the panel's error display in place of Chromium.
		assertFalse(panel.getComponent(0) instanceof JLabel, "error label instead of Chromium");

		String page = "http://" + VELOBOX_IP + "/";
		waitFor(() -> page.equals(browserUrl()) ? page : null);

		String login = page + "production/login.tcl";
		panel.loadUrl(login);
		waitFor(() -> login.equals(browserUrl()) ? login : null);
	}

	@Test
	@Order(2)
	void savesPdfThroughSaveDialog(@TempDir Path dir) throws Exception {
		panel.loadUrl("http://" + VELOBOX_IP + "/production/protokoll.pdf");

		// Loading the PDF is expected to open a save chooser; the name is given without an
		// extension, and the file is later read as bericht.pdf.
		JFileChooser chooser = waitFor(() -> first(JFileChooser.class));
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(dir.resolve("bericht").toFile());
			chooser.approveSelection();
		});

		// Waits for the option pane whose dialog is titled Download fertig and answers it with no.
		JOptionPane question = waitFor(() -> {
			JOptionPane pane = first(JOptionPane.class);
			return pane != null && SwingUtilities.getWindowAncestor(pane) instanceof JDialog dialog
					&& dialog.getTitle().equals("Download fertig") ? pane : null;
		});
		SwingUtilities.invokeAndWait(() -> question.setValue(JOptionPane.NO_OPTION));

		// ISO-8859-1 maps every byte to one char, so binary content reads without decoding errors
		// while header and trailer are checked.
		String saved = Files.readString(dir.resolve("bericht.pdf"), StandardCharsets.ISO_8859_1);
		assertTrue(saved.startsWith("%PDF-") && saved.endsWith("%%EOF\n"), saved);
	}

	@Test
	@Order(3)
	void opensRemoteDebuggingOnlyWhenAsked() throws Exception {
		waitFor(() -> browserUrl().startsWith("http://" + VELOBOX_IP + "/") ? "" : null);
		// devtoolsList() is empty when nothing listens, so the list must be non-empty exactly when
		// melvavo.remoteDebugging is true.
		assertEquals(Boolean.getBoolean("melvavo.remoteDebugging"), !devtoolsList().isEmpty());
	}

	private static String browserUrl() throws Exception {
		Field browser = PanJcefBrowser.class.getDeclaredField("browser");
		browser.setAccessible(true);
		// Reads the private browser field by reflection; String.valueOf turns a null URL into the
		// text null.
		return String.valueOf(((CefBrowser) browser.get(panel)).getURL());
	}

	private static String devtoolsList() throws Exception {
		try (InputStream in = new URL(DEVTOOLS_LIST).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException notListening) {
			return "";
		}
	}

	/**
	 * The first component of that type in a showing window, looked up on the event thread.
	 */
	private static <T> T first(Class<T> type) throws Exception {
		AtomicReference<T> found = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows()) {
				// Only showing windows count, so disposed dialogs that Window.getWindows() still
				// lists are skipped.
				List<T> matches = window.isShowing() ? SwingTrees.all(window, type) : List.of();
				if (!matches.isEmpty()) {
					found.set(matches.get(0));
					return;
				}
			}
		});
		return found.get();
	}

	private static <T> T waitFor(Callable<T> check) throws Exception {
		// Polls every 250 ms for up to 60 s and returns the first non-null result; a check that
		// throws ends the wait at once.
		long end = System.currentTimeMillis() + 60_000;
		while (System.currentTimeMillis() < end) {
			T value = check.call();
			if (value != null) {
				return value;
			}
			Thread.sleep(250);
		}
		throw new AssertionError("not there after 60 s");
	}
}
