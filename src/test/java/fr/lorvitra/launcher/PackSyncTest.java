/*
 * Builds a Modrinth-style .mrpack in memory, serves it from Served, and runs PackSync.sync on a
 * cleaned game folder. The pack is a zip with modrinth.index.json plus overrides and
 * client-overrides folders. The first run must download only the mod required on the client, apply
 * the override files, move an unlisted mod aside, and return the number of files fetched. A second
 * run must fetch nothing. A pack whose entry path climbs out of the game folder must be refused.
 */
package fr.lorvitra.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

class PackSyncTest {

	/**
	 * Keeps every stage label but only the last byte report, so the test checks the final done and
	 * total pair.
	 */
	static final class Recorder implements PackSync.Progress {
		final List<String> stages = new ArrayList<>();
		long done;
		long total;

		@Override
		public void stage(String label) {
			stages.add(label);
		}

		@Override
		public void bytes(long done, long total) {
			this.done = done;
			this.total = total;
		}
	}

	/**
	 * Each value is stored as UTF-8 under its key, which is the entry path inside the zip.
	 */
	static byte[] zip(Map<String, String> entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (Map.Entry<String, String> e : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(e.getKey()));
				zip.write(e.getValue().getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * Builds one index entry with its path, SHA-1, size, a single download URL and the client env
	 * value.
	 */
	static Map<String, Object> file(String path, byte[] data, String url, String client) throws Exception {
		return Map.of("path", path, "hashes", Map.of("sha1", Served.sha1(data)), "fileSize", data.length,
			"downloads", List.of(url), "env", Map.of("client", client));
	}

	@Test
	void installePuisNeRetéléchargeRien() throws Exception {
		Settings settings = Served.cleanSettings();
		Path dir = settings.gameDir;
		Files.createDirectories(dir.resolve("mods"));
		// These files exist before the sync. The pack's own options.txt must not replace this one,
		// and ancien.jar is not listed in the pack.
		Files.writeString(dir.resolve("options.txt"), "lang:en_us");
		Files.writeString(dir.resolve("mods").resolve("ancien.jar"), "x");
		byte[] mod = "mod".getBytes(StandardCharsets.UTF_8);
		try (Served s = new Served()) {
			s.files.put("/mods/dragons.jar", mod);
			String index = Json.write(Map.of("files", List.of(
				file("mods/dragons.jar", mod, s.base + "mods/dragons.jar", "required"),
				file("mods/serveur.jar", mod, s.base + "mods/serveur.jar", "unsupported"))));
			byte[] pack = zip(Map.of("modrinth.index.json", index, "overrides/options.txt", "lang:fr_fr",
				"overrides/config/a.toml", "a = 1", "client-overrides/config/b.toml", "b = 2",
				"overrides/mods/maison.jar", "m"));
			s.files.put("/L.mrpack", pack);
			Manifest m = new Manifest();
			m.packUrl = s.base + "L.mrpack";
			m.packSha1 = Served.sha1(pack);

			Recorder progress = new Recorder();
			// Only dragons.jar is downloaded. The count is 1, the stage label says one file, and
			// done and total both equal the mod's 3 bytes.
			assertEquals(1, new PackSync(settings, progress).sync(m, false));
			assertTrue(progress.stages.contains("Téléchargement de 1 fichier…"));
			assertEquals(mod.length, progress.done);
			assertEquals(mod.length, progress.total);
			assertEquals("lang:en_us", Files.readString(dir.resolve("options.txt")));
			assertEquals("a = 1", Files.readString(dir.resolve("config").resolve("a.toml")));
			assertEquals("b = 2", Files.readString(dir.resolve("config").resolve("b.toml")));
			assertFalse(Files.exists(dir.resolve("mods").resolve("serveur.jar")));
			// The unlisted mod is moved to mods-desactives rather than deleted, while maison.jar
			// from the overrides lands in mods.
			assertTrue(Files.exists(dir.resolve("mods-desactives").resolve("ancien.jar")));
			assertFalse(Files.exists(dir.resolve("mods").resolve("ancien.jar")));
			assertTrue(Files.exists(dir.resolve("mods").resolve("maison.jar")));

			// Everything is already in place, so the same manifest now yields 0 downloads.
			assertEquals(0, new PackSync(settings, progress).sync(m, false));

			// The new pack's override path climbs two levels above the game folder. packSha1 is
			// cleared because the old checksum does not match these bytes.
			s.files.put("/L.mrpack", zip(Map.of("overrides/../../evasion.txt", "x")));
			m.packSha1 = null;
			assertThrows(IOException.class, () -> new PackSync(settings, progress).sync(m, true));
		}
	}
}
