/*
 * Tests for the library installer window, run on a JavaFX toolkit started once for the class.
 * Every stage build, click and UI read goes through onFx, so each runs on the FX thread while the
 * test thread waits. The install test builds a release zip in memory, serves it from a loopback
 * HTTP server, and passes the server's address through the lwjgl.url system property before
 * opening the window. The failure test points that property at a port with no listener and only
 * checks that the button reaches the finished text and stays enabled.
 */
package ce.engine.library.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LibraryInstallerTest {

	/**
	 * installAndWait polls for this text, so the failure test also depends on the installer
	 * reaching it.
	 */
	private static final String FINISHED = "Finished! Click to close";
	private static final String[] PLATFORMS = {"linux", "macos", "windows"};

	@BeforeAll
	static void startToolkit() {
		// Without this, closing a test's stage could shut the toolkit down, and later runLater
		// calls would never run.
		Platform.setImplicitExit(false);
		// Platform.startup may be called only once per JVM, so it runs in a static @BeforeAll.
		Platform.startup(() -> {});
	}

	private static <T> T onFx(Callable<T> task) throws Exception {
		FutureTask<T> future = new FutureTask<>(task);
		Platform.runLater(future);
		// A task that takes longer than 10 seconds throws TimeoutException, and an exception
		// inside the task comes back as ExecutionException, so either one fails the test.
		return future.get(10, TimeUnit.SECONDS);
	}

	private static Stage startInstaller() throws Exception {
		return onFx(() -> {
			Stage stage = new Stage();
			new LibraryInstaller().start(stage);
			return stage;
		});
	}

	private static Button button(Stage stage) {
		// Assumes the root VBox holds the progress bar at index 0 and the button at index 1.
		return (Button) ((VBox) stage.getScene().getRoot()).getChildren().get(1);
	}

	private static void installAndWait(Button button) throws Exception {
		onFx(() -> { button.fire(); return null; });
		// Polls the text every 50 ms on the FX thread and fails after 30 seconds.
		long deadline = System.currentTimeMillis() + 30000;
		while (!FINISHED.equals(onFx(button::getText))) {
			assertTrue(System.currentTimeMillis() < deadline, "install never finished");
			Thread.sleep(50);
		}
	}

	private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}

	@Test
	void opensWindowWithBarAndButton() throws Exception {
		Stage stage = startInstaller();
		VBox pane = (VBox) stage.getScene().getRoot();
		Button button = button(stage);

		assertTrue(stage.isShowing());
		assertEquals("Library Installer", stage.getTitle());
		assertFalse(stage.isResizable());
		assertEquals(500, stage.getWidth());
		assertEquals(0, ((ProgressBar) pane.getChildren().get(0)).getProgress());
		assertEquals("Install Libraries", button.getText());
		assertFalse(button.isDisabled());
		onFx(() -> { stage.close(); return null; });
	}

	@Test
	void installsJarsAndNativesThenCloses() throws Exception {
		// {release folder, install folder, core jar, natives jar prefix} as LwjglInfo names them
		String[][] libraries = {{"lwjgl", "LWJGL", "lwjgl.jar", "lwjgl-native."},
				{"lwjgl-glfw", "GLFW", "glfw.jar", "glfw-natives-"},
				{"lwjgl-opengl", "OpenGL", "openGL.jar", "openGL-natives-"}};
		// The unique run string keeps stale files from an earlier run in the same folders from
		// passing the checks.
		String run = "run " + System.nanoTime();
		ByteArrayOutputStream release = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(release)) {
			for (String[] library : libraries) {
				// Each library gets a core jar holding the run string, plus one natives jar per
				// platform holding a single .so entry whose bytes are the run string and platform,
				// for example "run 123linux".
				put(zip, library[0] + "/" + library[0] + ".jar", run.getBytes());
				for (String platform : PLATFORMS) {
					ByteArrayOutputStream natives = new ByteArrayOutputStream();
					try (ZipOutputStream jar = new ZipOutputStream(natives)) {
						put(jar, "org/" + library[0] + ".so", (run + platform).getBytes());
					}
					put(zip, library[0] + "/" + library[0] + "-natives-" + platform + ".jar", natives.toByteArray());
				}
			}
		}
		// Port 0 binds any free loopback port, and the real port is read back for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/lwjgl-3.1.3.zip", exchange -> {
			exchange.sendResponseHeaders(200, release.size());
			exchange.getResponseBody().write(release.toByteArray());
			exchange.close();
		});
		server.start();
		try {
			// Set before the stage is built so the installer downloads from the local server.
			System.setProperty("lwjgl.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/lwjgl-3.1.3.zip");
			Stage stage = startInstaller();
			Button button = button(stage);
			installAndWait(button);

			assertFalse(onFx(button::isDisabled));
			// A progress of exactly 1 means every step completed.
			assertEquals(1, onFx(() -> ((ProgressBar) ((VBox) stage.getScene().getRoot()).getChildren().get(0)).getProgress()));
			for (String[] library : libraries) {
				// For example, lwjgl/lwjgl.jar in the zip must end up as LWJGL/lwjgl.jar in the
				// working directory.
				assertEquals(run, Files.readString(Path.of(library[1], library[2])));
				for (String platform : PLATFORMS) {
					assertEquals(run + platform, Files.readString(Path.of(library[1], "natives", platform, "org", library[0] + ".so")));
					// The extracted natives jar, for example GLFW/glfw-natives-linux.jar, must not
					// remain after extraction.
					assertFalse(Files.exists(Path.of(library[1], library[3] + platform + ".jar")));
				}
			}
			// After the install finishes, a second click closes the window.
			assertFalse(onFx(() -> { button.fire(); return stage.isShowing(); }));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void finishesWhenReleaseHostCannotBeReached() throws Exception {
		int port;
		// Binding and then closing gives a port that is most likely free, so the connection is
		// refused.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = closed.getLocalPort();
		}
		System.setProperty("lwjgl.url", "http://127.0.0.1:" + port + "/lwjgl-3.1.3.zip");
		Stage stage = startInstaller();
		Button button = button(stage);
		installAndWait(button);

		assertFalse(onFx(button::isDisabled));
		onFx(() -> { stage.close(); return null; });
	}
}
