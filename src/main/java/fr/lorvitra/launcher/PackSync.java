/*
 * Brings the game directory in line with a modpack archive. The archive is downloaded into a cache
 * unless its SHA-1 already matches the manifest. One pass over its zip entries then copies the
 * override files and parses the embedded index. The index drives a hash check of each listed
 * client file: mismatches are collected as pending downloads, and the paths it lists, with the
 * copied overrides, decide which jars in mods/ are moved aside. Pending files are downloaded on a
 * six-thread pool, and byte progress goes out through the Progress callbacks.
 */
package fr.lorvitra.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Synchronisation du pack : ce qui est copié, mis à côté ou téléchargé est contrôlé par la liste de
 * fichiers du {@code .mrpack}, plus par son champ {@code env}.
 */
public final class PackSync {

	/**
	 * Receives stage labels and cumulative byte counts; bytes can be called from several download
	 * threads at once.
	 */
	public interface Progress {
		void stage(String label);
		void bytes(long done, long total);
	}

	/** Fichiers de réglages personnels qui ne sont copiés que s'ils ne sont pas encore là. */
	private static final Set<String> KEEP =
		Set.of("options.txt", "optionsof.txt", "optionsshaders.txt");

	private final Settings settings;
	private final Progress progress;

	PackSync(Settings settings, Progress progress) {
		this.settings = settings;
		this.progress = progress;
	}

	/** Installe ou met à jour le pack ; retourne le nombre de fichiers téléchargés. */
	int sync(Manifest manifest, boolean fullVerification) throws Exception {
		Path gameDir = settings.gameDir;
		Files.createDirectories(gameDir);

		progress.stage("Récupération de la liste des mods…");
		Path packFile = gameDir.resolve("cache").resolve("Lorvitra.mrpack");
		// The cached archive is reused only when the manifest gives a SHA-1 and it matches the
		// file on disk, so a null packSha1 always forces a download.
		boolean cached = Files.exists(packFile)
			&& manifest.packSha1 != null && manifest.packSha1.equalsIgnoreCase(Http.sha1(packFile));
		if (!cached) Http.download(List.of(manifest.packUrl), packFile, manifest.packSha1, null);

		Map<String, Object> index = null;
		List<String> copied = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(packFile))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				if (entry.isDirectory()) continue;
				String name = entry.getName();
				if (name.equals("modrinth.index.json")) {
					index = Json.obj(Json.parse(new String(zip.readAllBytes(), StandardCharsets.UTF_8)));
					continue;
				}
				if (!name.startsWith("overrides/") && !name.startsWith("client-overrides/")) continue;
				// Strips the first folder, so both "overrides/config/a.toml" and
				// "client-overrides/config/a.toml" map to "config/a.toml"; when both exist, the
				// entry later in the zip overwrites the earlier one.
				String relative = name.substring(name.indexOf('/') + 1);
				Path target = safe(gameDir, relative);
				// KEEP holds bare file names, so this test only matches personal settings files at
				// the top of the game directory.
				if (KEEP.contains(relative) && Files.exists(target)) continue;
				Files.createDirectories(target.getParent());
				copy(zip, target);
				copied.add(relative);
			}
		}
		// Raised only after the loop, so an archive without an index has already had its overrides
		// written.
		if (index == null) throw new IOException("modpack invalide (liste des fichiers absente)");
		Log.info(copied.size() + " fichiers de réglages copiés");

		progress.stage(fullVerification ? "Vérification complète des fichiers…" : "Vérification des mods…");
		List<Map<String, Object>> pending = new ArrayList<>();
		// Seeded with the copied override paths, so jars shipped as overrides under mods/ are not
		// moved aside below.
		Set<String> expected = new HashSet<>(copied); // jars des overrides compris
		long total = 0;
		for (Object filedef : Json.arr(index.get("files"))) {
			Map<String, Object> file = Json.obj(filedef);
			// Files marked unsupported for the client are skipped entirely: they are neither
			// downloaded nor added to the expected set.
			if ("unsupported".equals(Json.str(Json.obj(file.get("env")).get("client"), "required"))) continue;
			String relative = Json.str(file.get("path"), null);
			String sha1 = Json.str(Json.obj(file.get("hashes")).get("sha1"), null);
			if (relative == null || sha1 == null) continue;
			Path target = safe(gameDir, relative);
			// Stored with forward slashes so that it matches the keys built from the mods listing
			// when paths use backslashes.
			expected.add(gameDir.relativize(target).toString().replace('\\', '/'));
			if (Files.exists(target) && sha1.equalsIgnoreCase(Http.sha1(target))) continue;
			pending.add(file);
			// The summed fileSize of pending files becomes the progress total, and a missing size
			// adds 0.
			total += Json.num(file.get("fileSize"), 0);
		}

		// Tout jar de mods absent du modpack est mis à côté.
		Path modsDir = gameDir.resolve("mods");
		Path disabled = gameDir.resolve("mods-desactives");
		if (Files.isDirectory(modsDir)) {
			try (Stream<Path> jars = Files.list(modsDir).filter(f -> f.toString().endsWith(".jar"))) {
				for (Path jar : (Iterable<Path>) jars::iterator) {
					String key = gameDir.relativize(jar).toString().replace('\\', '/');
					// Only .jar files directly inside mods/ are checked; a moved jar replaces any
					// same-named file already in mods-desactives.
					if (expected.contains(key)) continue;
					Files.createDirectories(disabled);
					Files.move(jar, disabled.resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
					Log.info("mod hors modpack mis de côté : " + jar.getFileName());
				}
			}
		}

		if (pending.isEmpty()) {
			Log.info("mods à jour");
			return 0;
		}
		progress.stage("Téléchargement de " + pending.size() + " fichier" + (pending.size() > 1 ? "s" : "") + "…");
		// done is shared by all download threads, each adding its byte increments; totalBytes is
		// an effectively final copy of total so the lambdas can capture it.
		AtomicLong done = new AtomicLong();
		long totalBytes = total;
		progress.bytes(0, totalBytes);
		ExecutorService pool = Executors.newFixedThreadPool(6);
		try {
			List<Future<?>> tasks = new ArrayList<>();
			for (Map<String, Object> file : pending) tasks.add(pool.submit(() -> {
				List<String> urls = new ArrayList<>();
				for (Object u : Json.arr(file.get("downloads"))) urls.add(String.valueOf(u));
				Path target = safe(gameDir, Json.str(file.get("path"), ""));
				Http.download(urls, target, Json.str(Json.obj(file.get("hashes")).get("sha1"), null),
					n -> progress.bytes(done.addAndGet(n), totalBytes));
				Log.info("téléchargé : " + target.getFileName());
				return null;
			}));
			// Waits in submission order, so the first failed task seen throws an
			// ExecutionException here, and the finally block then interrupts the remaining
			// downloads.
			for (Future<?> task : tasks) task.get(); // relance l'échec éventuel
		} finally {
			pool.shutdownNow();
		}
		return pending.size();
	}

	private static Path safe(Path dir, String relative) throws IOException {
		// normalize removes ".." segments before the prefix test, so a path such as "../x" ends
		// outside dir and is refused.
		Path target = dir.resolve(relative).normalize();
		if (!target.startsWith(dir)) throw new IOException("chemin refusé dans le modpack : " + relative);
		return target;
	}

	private static void copy(InputStream in, Path target) throws IOException {
		// Writing to a sibling ".part" file and then moving it over the target keeps a failed copy
		// from leaving a truncated target.
		Path tmp = target.resolveSibling(target.getFileName() + ".part");
		Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
		Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
	}
}
