/*
 * Runs a loopback HTTP server on a free port for the tests. Each request is answered with the
 * bytes stored in files under the exact request path, or with a 404 and no body. Tests may add
 * files before or during requests, and must close the server to stop it. cleanSettings empties the
 * game and Minecraft folders, jar packs a single class into a runnable jar, and sha1 gives the
 * lowercase hex digest that downloads are checked against.
 */
package fr.lorvitra.launcher;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/** Serveur HTTP local des tests : sert les fichiers posés dans {@link #files}, 404 sinon. */
final class Served implements AutoCloseable {

	/**
	 * A concurrent map, because the server's handler thread reads it while the test thread writes
	 * to it.
	 */
	final Map<String, byte[]> files = new ConcurrentHashMap<>();
	final String base;
	private final HttpServer server;

	Served() throws IOException {
		// Port 0 lets the system pick a free port. A backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			// A length of -1 tells HttpServer no body follows. A 200 announces the exact body
			// length.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null) out.write(body);
			}
		});
		server.start();
		// base always ends with "/", so tests append paths such as "bon" or "miroir/" directly.
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/** Dossiers de l'APPDATA des tests (réglé par Maven) vidés. */
	static Settings cleanSettings() throws IOException {
		Settings settings = new Settings();
		for (Path dir : new Path[] {settings.gameDir, settings.minecraftDir}) {
			if (!Files.exists(dir)) continue;
			try (Stream<Path> all = Files.walk(dir)) {
				// Reverse order puts every child before its parent, so each directory is already
				// empty when it is deleted. The walked root is deleted too.
				for (Path p : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
			}
		}
		// A fresh Settings is built after the wipe, so values loaded from files deleted here do
		// not carry over.
		return new Settings();
	}

	/** Jar exécutable qui contient la classe de test {@code main}. */
	static byte[] jar(Class<?> main) throws IOException {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, main.getName());
		String entry = main.getName().replace('.', '/') + ".class";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream out = new JarOutputStream(bytes, manifest);
			 InputStream in = main.getResourceAsStream("/" + entry)) {
			out.putNextEntry(new JarEntry(entry));
			out.write(in.readAllBytes());
		}
		return bytes.toByteArray();
	}

	static String sha1(byte[] data) throws Exception {
		// HexFormat.of() writes lowercase hex with no separators, the form compared against
		// Http.sha1.
		return java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-1").digest(data));
	}
}
