// Host glue, since Robolectric is the app's host here: it puts the portal replacement behind the
// JVM's proxy settings and runs the main looper and the clock while the app waits on its
// downloads.
package ua.renvato.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import ua.renvato.portal.PortalServer;

public final class Host {

	private Host() {
	}

	/** Starts the portal replacement on a free port and points the app's HTTP requests at it. */
	public static PortalServer servePortal(Path root) throws IOException {
		PortalServer server = new PortalServer(root, 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		return server;
	}

	/**
	 * Runs the main looper, 100 ms of the app's clock at a time, until done holds or 20 s of real
	 * time pass; says whether done came true.
	 */
	public static boolean runUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		return true;
	}
}
