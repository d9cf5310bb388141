package updater;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpServer;

/**
 * Lays out a program folder as the updater expects it, starts the update server stand-in from stubs/
 * and drives the dialogs as a user would.
 */
final class TestSupport {

	private TestSupport() {}

	/** The program that embeds the updater. */
	static Updateable host(final String name, final int version) {
		return new Updateable() {
			public int getCurrentVersion() { return version; }
			public String getProjectName() { return name; }
			public void exit() {}
		};
	}

	/**
	 * A new program folder: App.jar (not there) becomes the first class-path entry, lib/ stands beside it.
	 * It stands for a program start of its own, so the next Updater may be built and no window of the one before shows.
	 */
	static File programFolder() throws Exception {
		SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
		Field project = Updater.class.getDeclaredField("project");
		project.setAccessible(true);
		project.set(null, null);
		File dir = Files.createTempDirectory("app").toFile();
		new File(dir, "lib").mkdir();
		System.setProperty("java.class.path", new File(dir, "App.jar").getPath());
		return dir;
	}

	/**
	 * Lays out the releases (path, content, path, content, ...) in a new folder, serves them with
	 * stubs/UpdateServer.java on a free port and points the Repository setting at it.
	 */
	static void serve(String... releases) throws IOException {
		File folder = Files.createTempDirectory("releases").toFile();
		for (int i = 0; i < releases.length; i += 2) {
			write(new File(folder, releases[i]), releases[i + 1]);
		}
		final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java", folder.getPath(), "0").redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
		String first = out.readLine();
		Thread log = new Thread(() -> out.lines().forEach(System.out::println));
		log.setDaemon(true);
		log.start();
		Updater.setProperty("Repository", "http://localhost:" + first.substring(first.lastIndexOf(' ') + 1));
	}

	/** Answers each path (path, body, ...) with that body and any other with 404, and points the Repository setting there. */
	static void answerPaths(String... answers) throws IOException {
		final Map<String, String> bodies = new HashMap<>();
		for (int i = 0; i < answers.length; i += 2) {
			bodies.put(answers[i], answers[i + 1]);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", x -> {
			String path = x.getRequestURI().getPath();
			byte[] body = bodies.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(bodies.containsKey(path) ? 200 : 404, body.length == 0 ? -1 : body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		Updater.setProperty("Repository", "http://localhost:" + server.getAddress().getPort());
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static void write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Waits for a component of that type in a showing window, that passes the test. */
	static <T extends Component> T await(Class<T> type, Predicate<T> test) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				T found = w.isShowing() ? find(w, type, test) : null;
				if (found != null) return found;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No window shows the " + type.getSimpleName() + " looked for");
	}

	/** Waits up to 20 seconds for the file to be gone. */
	static void awaitGone(File f) throws InterruptedException {
		for (int i = 0; i < 400 && f.exists(); i++) {
			Thread.sleep(50);
		}
	}

	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
			T found = c instanceof Container ? find((Container) c, type, test) : null;
			if (found != null) return found;
		}
		return null;
	}

	static JTextArea awaitText(String text) throws InterruptedException {
		return await(JTextArea.class, a -> a.getText().contains(text));
	}

	/** Waits for the dialog that says the text, picks the choice (null keeps it) and clicks the button; returns all it said. */
	static String answer(String text, final String choice) throws InterruptedException {
		JTextArea area = awaitText(text);
		Window dialog = SwingUtilities.getWindowAncestor(area);
		final JComboBox<?> box = find(dialog, JComboBox.class, b -> true);
		final JButton button = find(dialog, JButton.class, b -> !b.getText().isEmpty()); // not the combo box's arrow
		String said = area.getText();
		SwingUtilities.invokeLater(() -> {
			if (choice != null) box.setSelectedItem(choice);
			button.doClick();
		});
		return said;
	}
}
