/*
 * Swing panel that embeds a Chromium browser built from the shared JcefRuntime app. If creation
 * fails, it shows a centred label with the exception text instead. Its download handler turns each
 * browser download into a Swing save dialog: the handler only picks a name and prepares the
 * default folder, then later on the Swing thread the user chooses the path, confirms any
 * overwrite, and the path is handed back through the CEF callback. When a download completes, the
 * user is offered to open the file with the desktop default application. disposeView closes the
 * browser before disposing the client, and loadUrl does nothing once the browser is null.
 */
package melvavo.panels;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.cef.CefClient;
import org.cef.browser.CefBrowser;
import org.cef.callback.CefBeforeDownloadCallback;
import org.cef.callback.CefDownloadItem;
import org.cef.callback.CefDownloadItemCallback;
import org.cef.handler.CefDownloadHandlerAdapter;

import melvavo.utils.JcefRuntime;

public class PanJcefBrowser extends JPanel implements DisposableView {

	/**
	 * Set to null by disposeView.
	 */
	private CefClient client;
	private CefBrowser browser;
	/**
	 * Kept so that disposeView can remove exactly this component from the panel.
	 */
	private Component browserUi;

	public PanJcefBrowser(String startUrl) {
		setLayout(new BorderLayout());
		initBrowser(startUrl);
	}

	private void initBrowser(String startUrl) {
		try {
			client = JcefRuntime.getApp().createClient();
			// Installed before the browser is created, so it is already in place for any download
			// the start page triggers.
			installDownloadHandler();

			// The two false flags request a windowed, non-transparent browser, which matches
			// windowless_rendering_enabled = false in JcefRuntime.
			browser = client.createBrowser(startUrl, false, false);
			browserUi = browser.getUIComponent();
			add(browserUi, BorderLayout.CENTER);
		} catch (Exception e) {
			// Any failure ends here, including one while getApp builds the runtime. The message is
			// HTML-escaped because the label renders HTML.
			e.printStackTrace();
			add(new JLabel("<html><center>"
					+ "Could not initialize Chromium browser<br>"
					+ e.getClass().getSimpleName()
					+ ": "
					+ escapeHtml(e.getMessage())
					+ "</center></html>", SwingConstants.CENTER), BorderLayout.CENTER);
		}
	}

	private void installDownloadHandler() {
		client.addDownloadHandler(new CefDownloadHandlerAdapter() {

			@Override
			public boolean onBeforeDownload(CefBrowser browser,
					CefDownloadItem downloadItem,
					String suggestedName,
					CefBeforeDownloadCallback callback) {

				// Returning true tells CEF the download is handled here; the target path is
				// supplied later through callback.Continue from the dialog.
				try {
					String filename = suggestedName;

					if (filename == null || filename.isBlank()) {
						filename = "protokoll.pdf";
					}

					filename = sanitizeFilename(filename);

					Path downloadDir = getDownloadDir();
					// Creating the default folder up front gives the chooser an existing start
					// directory; an I/O failure here goes to the outer catch and returns false.
					Files.createDirectories(downloadDir);

					// Effectively final copy, so the lambda below can capture it.
					String finalFilename = filename;

					// The dialog is only scheduled, so this method returns true before the user
					// has chosen anything; the captured callback is used from the Swing thread.
					SwingUtilities.invokeLater(() -> {
						try {
							JFileChooser chooser = new JFileChooser(downloadDir.toFile());
							chooser.setDialogTitle("PDF speichern unter...");
							chooser.setSelectedFile(downloadDir.resolve(finalFilename).toFile());
							chooser.setFileFilter(new FileNameExtensionFilter("PDF-Dateien (*.pdf)", "pdf"));

							int result = chooser.showSaveDialog(PanJcefBrowser.this);

							// On cancel the lambda returns without calling Continue, so CEF is
							// never given a target path.
							if (result != JFileChooser.APPROVE_OPTION) {
								System.out.println("Download vom Benutzer abgebrochen");
								return;
							}

							File selectedFile = chooser.getSelectedFile();
							if (selectedFile == null) {
								System.out.println("Download abgebrochen: keine Datei gewählt");
								return;
							}

							String path = selectedFile.getAbsolutePath();
							// The filter does not force an extension, so one is appended: "report"
							// becomes "report.pdf", while "Report.PDF" is kept because the check
							// ignores case.
							if (!path.toLowerCase().endsWith(".pdf")) {
								path += ".pdf";
							}

							Path targetFile = Paths.get(path);

							// The check uses the path with the extension already appended, so
							// typing "x" asks about an existing "x.pdf".
							if (Files.exists(targetFile)) {
								int overwrite = JOptionPane.showConfirmDialog(
										PanJcefBrowser.this,
										"Die Datei existiert bereits:\n" + targetFile + "\n\n"
										+ "Möchtest Du sie überschreiben?",
										"Datei überschreiben?",
										JOptionPane.YES_NO_OPTION,
										JOptionPane.WARNING_MESSAGE);

								if (overwrite != JOptionPane.YES_OPTION) {
									System.out.println("Download abgebrochen: Datei nicht überschrieben");
									return;
								}
							}

							// The false argument stops CEF from showing its own save dialog, since
							// the path was already chosen here.
							callback.Continue(targetFile.toAbsolutePath().toString(), false);
							System.out.println("Download gestartet: " + targetFile.toAbsolutePath());

						} catch (Exception e) {
							e.printStackTrace();
							JOptionPane.showMessageDialog(
									PanJcefBrowser.this,
									"Download konnte nicht gestartet werden:\n" + e.getMessage(),
									"Download-Fehler",
									JOptionPane.ERROR_MESSAGE);
						}
					});

					return true;

				} catch (Exception e) {
					e.printStackTrace();

					SwingUtilities.invokeLater(() -> {
						JOptionPane.showMessageDialog(
								PanJcefBrowser.this,
								"Download konnte nicht gestartet werden:\n" + e.getMessage(),
								"Download-Fehler",
								JOptionPane.ERROR_MESSAGE);
					});

					// Reached only for failures before the dialog is scheduled, such as a
					// Downloads folder that cannot be created.
					return false;
				}
			}

			@Override
			public void onDownloadUpdated(CefBrowser browser,
					CefDownloadItem downloadItem,
					CefDownloadItemCallback callback) {

				// Only updates flagged complete lead to the open prompt, which is posted to the
				// Swing thread.
				if (downloadItem.isComplete()) {
					String fullPath = downloadItem.getFullPath();
					System.out.println("Download fertig: " + fullPath);

					SwingUtilities.invokeLater(() -> {
						int result = JOptionPane.showConfirmDialog(
								PanJcefBrowser.this,
								"PDF wurde gespeichert:\n" + fullPath + "\n\nDatei öffnen?",
								"Download fertig",
								JOptionPane.YES_NO_OPTION);

						if (result == JOptionPane.YES_OPTION) {
							openFile(fullPath);
						}
					});
				}

				// Cancellation is only logged; nothing is shown to the user.
				if (downloadItem.isCanceled()) {
					System.out.println("Download abgebrochen");
				}
			}
		});
	}

	private Path getDownloadDir() {
		// Falls back to the working directory when user.home is unset.
		String home = System.getProperty("user.home", ".");
		return Paths.get(home, "Downloads");
	}

	private String sanitizeFilename(String filename) {
		// Replaces each character reserved in Windows file names, e.g. "a/b:c?.pdf" becomes
		// "a_b_c_.pdf", then trims the result.
		String safe = filename.replaceAll("[\\\\/:*?\"<>|]", "_").trim();

		// A name that trims to empty falls back to the same default used for a missing name.
		if (safe.isBlank()) {
			return "protokoll.pdf";
		}

		return safe;
	}

	private void openFile(String fullPath) {
		try {
			// Returns silently for a null or blank path.
			if (fullPath == null || fullPath.isBlank()) {
				return;
			}

			File file = new File(fullPath);

			if (!file.exists()) {
				JOptionPane.showMessageDialog(
						this,
						"Datei wurde nicht gefunden:\n" + fullPath,
						"Datei öffnen",
						JOptionPane.WARNING_MESSAGE);
				return;
			}

			// Desktop.open launches the system's default application for the file type; without
			// Desktop support the path is shown instead.
			if (Desktop.isDesktopSupported()) {
				Desktop.getDesktop().open(file);
			} else {
				JOptionPane.showMessageDialog(
						this,
						"Automatisches Öffnen wird auf diesem System nicht unterstützt.\n\n"
						+ "Datei:\n" + fullPath,
						"Datei gespeichert",
						JOptionPane.INFORMATION_MESSAGE);
			}

		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(
					this,
					"Datei konnte nicht geöffnet werden:\n" + e.getMessage(),
					"Datei öffnen",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	public void loadUrl(String url) {
		// Ignored when the browser failed to initialize or has been disposed.
		if (browser != null) {
			browser.loadURL(url);
		}
	}

	@Override
	public void disposeView() {
		// Removes the component first, so the panel no longer holds it when the browser is closed.
		if (browserUi != null) {
			remove(browserUi);
		}

		if (browser != null) {
			// The true argument forces the close.
			browser.close(true);
			browser = null;
		}

		if (client != null) {
			// Only this panel's client is disposed; the shared CefApp in JcefRuntime is left
			// untouched.
			client.dispose();
			client = null;
		}

		browserUi = null;
	}

	/**
	 * The & is replaced first, so the entities added for < and > are not escaped a second time. A
	 * null value becomes an empty string.
	 */
	private String escapeHtml(String value) {
		if (value == null) {
			return "";
		}

		return value
				.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;");
	}
}
