/*
 * Lazily builds one process-wide CefApp with jcefmaven and keeps its install files, cache and log
 * in a folder under the user's home. Every caller gets that same instance until it terminates or
 * shutdown is called. A lock with a volatile fast path lets concurrent callers, including the
 * preload thread, share a single build. System properties turn on a remote debugging port and a
 * set of GPU-disabling switches, and a few background Chromium features are always turned off.
 */
package melvavo.utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import me.friwi.jcefmaven.CefAppBuilder;
import me.friwi.jcefmaven.MavenCefAppHandlerAdapter;

import org.cef.CefApp;

public final class JcefRuntime {

	private static final Object LOCK = new Object();
	/**
	 * Cleared by shutdown and by the app handler on TERMINATED; after that, the next getApp builds
	 * a new instance.
	 */
	private static volatile CefApp app;
	/**
	 * Read once when the class loads, so the property must be set before JcefRuntime is first
	 * used.
	 */
	private static final boolean SAFE_GPU_MODE = Boolean.getBoolean("melvavo.safeGpu");

	private JcefRuntime() {
	}

	public static CefApp getApp() throws Exception {
		// Lock-free fast path through the volatile read; the second null check under the lock
		// stops two threads from both building an app.
		CefApp current = app;
		if (current != null) {
			return current;
		}

		synchronized (LOCK) {
			if (app == null) {
				Path installDir = getInstallDir();
				Path cacheDir = getCacheDir();
				Path logDir = getLogDir();

				// Directory creation and builder.build() can throw; the exception propagates to
				// the caller and app stays null, so a later call retries.
				Files.createDirectories(installDir);
				Files.createDirectories(cacheDir);
				Files.createDirectories(logDir);

				CefAppBuilder builder = new CefAppBuilder();

				builder.setInstallDir(installDir.toFile());

				builder.getCefSettings().windowless_rendering_enabled = false;
				builder.getCefSettings().root_cache_path = cacheDir.toString();
				if (Boolean.getBoolean("melvavo.remoteDebugging")) {
					builder.getCefSettings().remote_debugging_port = 9222;
				}
				builder.getCefSettings().log_file = logDir.resolve("jcef.log").toString();

				if (SAFE_GPU_MODE) {
					builder.addJcefArgs("--disable-gpu");
					builder.addJcefArgs("--disable-gpu-compositing");
					builder.addJcefArgs("--disable-accelerated-2d-canvas");
					builder.addJcefArgs("--disable-accelerated-video-decode");
					builder.addJcefArgs("--disable-accelerated-video-encode");

					if (isMac()) {
						builder.addJcefArgs("--disable-features=UseSkiaRenderer,Metal,CanvasOopRasterization");
					}
				}

				builder.addJcefArgs("--disable-background-networking");
				builder.addJcefArgs("--disable-component-update");
				builder.addJcefArgs("--disable-default-apps");
				builder.addJcefArgs("--disable-extensions");

				builder.setAppHandler(new MavenCefAppHandlerAdapter() {
					@Override
					public void stateHasChanged(CefApp.CefAppState state) {
						if (state == CefApp.CefAppState.TERMINATED) {
							synchronized (LOCK) {
								app = null;
							}
						}
					}
				});

				app = builder.build();
			}

			return app;
		}
	}

	public static void preloadAsync() {
		Thread t = new Thread(() -> {
			try {
				getApp();
				System.out.println("Chromium preloaded");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "CEF-Preload");

		// Daemon thread, so a preload still in progress does not keep the JVM alive; errors are
		// only printed.
		t.setDaemon(true);
		t.start();
	}

	public static void shutdown() {
		synchronized (LOCK) {
			if (app != null) {
				try {
					app.dispose();
				} catch (Exception ignored) {
				} finally {
					app = null;
				}
			}
		}
	}

	private static Path getBaseDir() {
		String home = System.getProperty("user.home", ".");
		return Paths.get(home, ".melvavo");
	}

	private static Path getInstallDir() {
		return getBaseDir().resolve("jcef");
	}

	private static Path getCacheDir() {
		return getBaseDir().resolve("cef-cache");
	}

	private static Path getLogDir() {
		return getBaseDir().resolve("logs");
	}

	private static boolean isMac() {
		String os = System.getProperty("os.name", "").toLowerCase();
		return os.contains("mac");
	}
}
