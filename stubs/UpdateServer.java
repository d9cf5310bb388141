// Stand-in for the update server that the updater talks to; the real one can't be had here.
// Run: java stubs/UpdateServer.java <releases-folder> <port>   (port 0 takes a free one; the first line printed names it)
// It serves each project from <releases-folder>/<ProjectName>/<version>/..., one folder per version holding
// that version's files under their paths relative to the program's folder, and answers on 127.0.0.1 only:
//   /<ProjectName>/firstupdate.php?...      a new user code
//   /<ProjectName>/update.php?code=C&...    the newest version
//   /<ProjectName>/update.php               the release list: each version, newest first, its files indented by
//                                           one space as "<path> <size>"; each path once
//   /<ProjectName>/<path>                   the file from the newest version that holds it

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class UpdateServer {

	private static File releases;
	private static final AtomicInteger registrations = new AtomicInteger();

	public static void main(String[] args) throws IOException {
		releases = new File(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
		server.createContext("/", UpdateServer::answer);
		server.start();
		System.out.println("Update server on port " + server.getAddress().getPort());
	}

	private static void answer(HttpExchange exchange) throws IOException {
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
		String[] parts = exchange.getRequestURI().getPath().split("/", 3);
		if (parts.length < 3) {
			send(exchange, 404, new byte[0]);
			return;
		}
		File project = new File(releases, parts[1]);
		List<File> versions = versions(project);
		String query = exchange.getRequestURI().getQuery();
		StringBuilder text = new StringBuilder();
		switch (parts[2]) {
		case "firstupdate.php":
			text.append(registrations.incrementAndGet()).append('\n');
			break;
		case "update.php":
			if (query != null) {
				text.append(versions.isEmpty() ? "0" : versions.get(0).getName()).append('\n');
				break;
			}
			Set<String> listed = new LinkedHashSet<>();
			for (File version : versions) {
				text.append(version.getName()).append('\n');
				for (String path : files(version)) {
					if (listed.add(path)) text.append(' ').append(path).append(' ').append(new File(version, path).length()).append('\n');
				}
			}
			break;
		default:
			for (File version : versions) {
				File file = new File(version, parts[2]);
				if (file.isFile()) {
					send(exchange, 200, Files.readAllBytes(file.toPath()));
					return;
				}
			}
			send(exchange, 404, new byte[0]);
			return;
		}
		send(exchange, 200, text.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The project's version folders, newest first. */
	private static List<File> versions(File project) {
		List<File> versions = new ArrayList<>();
		File[] folders = project.listFiles(f -> f.isDirectory() && f.getName().matches("\\d+"));
		if (folders != null) {
			for (File f : folders) versions.add(f);
		}
		versions.sort((a, b) -> Integer.parseInt(b.getName()) - Integer.parseInt(a.getName()));
		return versions;
	}

	/** The paths of a version's files, relative to its folder, with "/" between the names. */
	private static List<String> files(File version) throws IOException {
		Path base = version.toPath();
		try (Stream<Path> walk = Files.walk(base)) {
			return walk.filter(Files::isRegularFile).map(p -> base.relativize(p).toString().replace(File.separatorChar, '/')).sorted().collect(Collectors.toList());
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
