/*
 * Holds the launcher's directories, all derived from APPDATA or the home folder, along with the
 * RAM and last-pack preferences. These preferences are loaded from launcher-settings.json in the
 * game directory at construction and written back by save.
 */
package fr.lorvitra.launcher;

import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

/** Préférences utilisateur et chemins des répertoires, persistés en JSON. */
public final class Settings {

	/** Points d'entrée du site. */
	static final String[] SITES = {
		"https://wiki.launcher.example/",
		"http://203.0.113.24:25801/",
		"http://10.32.112.113:8100/",
	};

	final Path appData;
	final Path gameDir;
	final Path minecraftDir;
	private final Path file;

	/** Mémoire allouée au jeu, en Go. */
	int ramGb;
	/** Dernier pack retenu. */
	String lastPack = "";

	Settings() {
		appData = Paths.get(System.getenv().getOrDefault("APPDATA", System.getProperty("user.home")));
		gameDir = appData.resolve(".lorvitra");
		minecraftDir = appData.resolve(".minecraft");
		file = gameDir.resolve("launcher-settings.json");
		ramGb = defaultRam();
		try {
			if (Files.exists(file)) {
				Map<String, Object> stored = Json.obj(Json.parse(Files.readString(file, StandardCharsets.UTF_8)));
				// Stored RAM is clamped to 3..32 GB; a missing value keeps the computed default,
				// and any read or parse error leaves the defaults in place.
				ramGb = (int) Math.max(3, Math.min(32, Json.num(stored.get("ramGb"), ramGb)));
				lastPack = Json.str(stored.get("lastPack"), "");
			}
		} catch (Exception e) {
			Log.info("réglages illisibles, valeurs par défaut : " + e.getMessage());
		}
	}

	void save() {
		try {
			Files.createDirectories(gameDir);
			Files.writeString(file,
				Json.write(Map.of("ramGb", ramGb, "lastPack", lastPack)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			Log.info("réglages non enregistrés : " + e.getMessage());
		}
	}

	/** Mémoire physique totale en Go, 0 si elle ne peut être lue. */
	static long totalRamGb() {
		try {
			OperatingSystemMXBean os =
				(OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
			// Shifting by 30 floors to whole GiB, so 15.9 GiB reads as 15; catching Throwable also
			// covers a bean that is not the com.sun type.
			return os.getTotalMemorySize() >> 30;
		} catch (Throwable t) {
			return 0;
		}
	}

	static int defaultRam() {
		long total = totalRamGb();
		// Unknown (0) and 16 GB or more give 6, 12 to 15 give 5, and lower totals give half
		// rounded down with a floor of 3: 8 gives 4, 4 gives 3.
		if (total <= 0) return 6;
		if (total >= 16) return 6;
		if (total >= 12) return 5;
		return (int) Math.max(3, total / 2);
	}
}
