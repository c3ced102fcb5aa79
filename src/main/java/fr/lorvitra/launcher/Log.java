/*
 * Appends timestamped lines to a launcher log file and echoes each one to stderr; error adds the
 * full stack trace. The file lives under .lorvitra/logs in the APPDATA folder, or in the user's
 * home when APPDATA is unset.
 */
package fr.lorvitra.launcher;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/** Journal du launcher : lignes horodatées dans {@code .lorvitra/logs/launcher.log} et sur stderr. */
final class Log {

	private static final Path FILE = Paths.get(System.getenv().getOrDefault("APPDATA", System.getProperty("user.home")))
		.resolve(".lorvitra").resolve("logs").resolve("launcher.log");
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private Log() {
	}

	static Path file() {
		return FILE;
	}

	static void info(String message) {
		write(message);
	}

	static void error(String message, Throwable t) {
		StringWriter trace = new StringWriter();
		t.printStackTrace(new PrintWriter(trace));
		write(message + " : " + trace.toString().trim());
	}

	/**
	 * Synchronized so that lines from concurrent download threads do not interleave. The folder is
	 * created again on each write in case it was removed.
	 */
	private static synchronized void write(String message) {
		String line = LocalDateTime.now().format(TIME) + " " + message + System.lineSeparator();
		System.err.print(line);
		try {
			Files.createDirectories(FILE.getParent());
			// Each line opens the file, appends to it and closes it.
			Files.writeString(FILE, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException ignored) {
			// le journal ne doit jamais bloquer le launcher
		}
	}
}
