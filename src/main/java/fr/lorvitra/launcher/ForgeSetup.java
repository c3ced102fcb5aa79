/*
 * Runs the Forge installer as a child Java process to put a Forge version into a game folder, then
 * checks that the version JSON it should produce exists. The installer jar is downloaded once into
 * the cache under settings.gameDir and reused after that. An empty profiles file is written first
 * so that the installer accepts the folder. installed and the one-argument install work on
 * settings.minecraftDir, while Game calls the two-argument install with its own folder.
 */
package fr.lorvitra.launcher;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Installation de Forge par son installateur officiel, dans un dossier de jeu au format Mojang. */
final class ForgeSetup {

	private static final String MAVEN = "https://maven.minecraftforge.net/net/minecraftforge/forge/";

	private final Settings settings;
	private final PackSync.Progress progress;

	ForgeSetup(Settings settings, PackSync.Progress progress) {
		this.settings = settings;
		this.progress = progress;
	}

	/** Forge est-il installé dans le dossier du launcher officiel ? */
	boolean installed(Manifest manifest) {
		return Files.exists(versionJson(settings.minecraftDir, manifest));
	}

	/** Installe Forge dans le dossier du launcher officiel. */
	void install(Manifest manifest) throws Exception {
		install(manifest, settings.minecraftDir);
	}

	/**
	 * Builds versions/<id>/<id>.json from forgeVersionId; with minecraft 1.20.1 and forge 47.2.0
	 * that is versions/1.20.1-forge-47.2.0/1.20.1-forge-47.2.0.json.
	 */
	static Path versionJson(Path dir, Manifest manifest) {
		String id = manifest.forgeVersionId();
		return dir.resolve("versions").resolve(id).resolve(id + ".json");
	}

	void install(Manifest manifest, Path dir) throws Exception {
		String version = manifest.minecraft + "-" + manifest.forge;
		// A cached installer is reused whenever the file exists; a new one is fetched with no hash
		// check and no byte progress.
		Path installer = settings.gameDir.resolve("cache").resolve("forge-" + version + "-installer.jar");
		if (!Files.exists(installer)) {
			progress.stage("Téléchargement de Forge " + manifest.forge + "…");
			Http.download(List.of(MAVEN + version + "/forge-" + version + "-installer.jar"), installer, null, null);
		}
		// L'installateur Forge refuse un dossier sans fichier de profils.
		Files.createDirectories(dir);
		Path profiles = dir.resolve("launcher_profiles.json");
		// An existing profiles file is left as it is.
		if (!Files.exists(profiles)) Files.writeString(profiles, "{}", StandardCharsets.UTF_8);

		progress.stage("Installation de Forge " + manifest.forge + " (Minecraft " + manifest.minecraft + ")…");
		progress.bytes(-1, -1);
		Path log = settings.gameDir.resolve("logs").resolve("forge-installateur.log");
		Files.createDirectories(log.getParent());
		Log.info("installation de Forge " + version + " dans " + dir);
		// The installer runs on the launcher's own Java with the cache folder as its working
		// directory. Its output and errors are appended to the installer log, and waitFor below
		// blocks until it exits.
		Process p = new ProcessBuilder(Game.java(), "-jar", installer.toString(), "--installClient", dir.toString())
			.directory(installer.getParent().toFile())
			.redirectErrorStream(true)
			.redirectOutput(Redirect.appendTo(log.toFile()))
			.start();
		int code = p.waitFor();
		if (code != 0) throw new IOException("l'installation de Forge a échoué (code " + code + ")");
		// A zero exit code is not enough: the run counts only if the version JSON now exists.
		if (!Files.exists(versionJson(dir, manifest)))
			throw new IOException("l'installateur Forge n'a pas créé la version " + manifest.forgeVersionId());
		Log.info("Forge installé : " + manifest.forgeVersionId());
	}
}
