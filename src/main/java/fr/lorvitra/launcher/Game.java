/*
 * Prepares and starts the game from settings.gameDir. install makes sure the Forge version JSON
 * exists, using ForgeSetup, and fetches the parent version JSON from the public version list. It
 * then turns the client jar, the libraries and the asset index into items for fetch, which
 * downloads only files that are missing or whose hash differs, and reads the index to fetch the
 * asset objects. launch rereads the same two JSON files, builds the classpath, fills the ${...}
 * placeholders in their JVM and game arguments, and starts the process. Both methods rely on the
 * versions/, libraries/ and assets/ layout, so launch expects install to have run first.
 */
package fr.lorvitra.launcher;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lancement intégré : Minecraft et Forge installés dans le dossier Lorvitra, puis le jeu démarré
 * avec la session Microsoft, directement sur le serveur.
 */
final class Game {

	private static final String VERSIONS = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";
	private static final String RESOURCES = "https://resources.download.minecraft.net/";
	/**
	 * Matches ${name} with word characters only; group 1 is the name that fill looks up in the
	 * vars map.
	 */
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)\\}");

	/** Un fichier attendu : adresse, emplacement, empreinte, taille. */
	private record Item(String url, Path target, String sha1, long size) {
	}

	private final Settings settings;
	private final PackSync.Progress progress;

	Game(Settings settings, PackSync.Progress progress) {
		this.settings = settings;
		this.progress = progress;
	}

	/** Le Java qui fait tourner le launcher. */
	static String java() {
		return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
	}

	/** Rend la version Forge du manifeste jouable depuis le dossier Lorvitra. */
	void install(Manifest manifest, boolean force) throws Exception {
		Path dir = settings.gameDir;
		// force re-runs the installer even when the version JSON is already there.
		if (force || !Files.exists(ForgeSetup.versionJson(dir, manifest)))
			new ForgeSetup(settings, progress).install(manifest, dir);
		Map<String, Object> forge = read(ForgeSetup.versionJson(dir, manifest));
		// The Forge JSON's inheritsFrom names the parent version; without that key,
		// manifest.minecraft is used.
		String mc = Json.str(forge.get("inheritsFrom"), manifest.minecraft);
		Path parentFile = dir.resolve("versions").resolve(mc).resolve(mc + ".json");
		if (force || !Files.exists(parentFile)) {
			progress.stage("Recherche de Minecraft " + mc + "…");
			// Looks up the parent id in the public version list with a 20-second timeout and fails
			// if no entry has that id. The entry's url and sha1 then drive a verified download.
			Map<String, Object> entry = Json.arr(Json.obj(Json.parse(Http.text(VERSIONS, 20))).get("versions"))
				.stream().map(Json::obj).filter(v -> mc.equals(v.get("id"))).findFirst()
				.orElseThrow(() -> new IOException("version de Minecraft introuvable chez Mojang : " + mc));
			Http.download(List.of(Json.str(entry.get("url"), "")), parentFile, Json.str(entry.get("sha1"), null), null);
		}
		Map<String, Object> parent = read(parentFile);

		progress.stage("Vérification de Minecraft " + mc + "…");
		List<Item> items = new ArrayList<>();
		items.add(item(Json.obj(Json.obj(parent.get("downloads")).get("client")),
			dir.resolve("versions").resolve(mc).resolve(mc + ".jar")));
		// Parent libraries are handled before Forge's. A library with a url becomes a download
		// item. One with an empty url must already be on disk, or install stops here before
		// anything is downloaded.
		for (Map<String, Object> version : List.of(parent, forge)) {
			for (Object lib : Json.arr(version.get("libraries"))) {
				Map<String, Object> artifact = artifact(lib);
				if (artifact == null) continue;
				Path target = dir.resolve("libraries").resolve(Json.str(artifact.get("path"), ""));
				if (!Json.str(artifact.get("url"), "").isEmpty()) items.add(item(artifact, target));
				else if (!Files.exists(target)) // posée par l'installateur Forge
					throw new IOException("bibliothèque Forge absente : " + target.getFileName()
						+ " (Réglages › Réparer l'installation)");
			}
		}
		Map<String, Object> assetIndex = Json.obj(parent.get("assetIndex"));
		Path indexFile = dir.resolve("assets").resolve("indexes")
			.resolve(Json.str(assetIndex.get("id"), mc) + ".json");
		// The index is fetched with this first batch because the objects loop below reads it from
		// disk.
		items.add(item(assetIndex, indexFile));
		fetch(items, "de Minecraft");

		progress.stage("Vérification des ressources du jeu…");
		items.clear();
		for (Object object : Json.obj(read(indexFile).get("objects")).values()) {
			String hash = Json.str(Json.obj(object).get("hash"), "");
			// A hash shorter than two characters has no folder prefix and would make substring
			// throw, so it is skipped.
			if (hash.length() < 2) continue;
			// Objects are stored under the first two characters of their hash: a hash 3fa9… goes
			// to 3f/3fa9…, both locally and on the resources host.
			String sub = hash.substring(0, 2) + "/" + hash;
			items.add(new Item(RESOURCES + sub, dir.resolve("assets").resolve("objects").resolve(sub), hash,
				Json.num(Json.obj(object).get("size"), 0)));
		}
		fetch(items, "de ressources");
		Log.info("Minecraft " + mc + " et Forge " + manifest.forge + " à jour");
	}

	/** Démarre le jeu et rejoint {hôte, port} ; la sortie du jeu va dans logs/lancement.log. */
	Process launch(Manifest manifest, MsAuth.Account account, String clientId, String[] target) throws Exception {
		Path dir = settings.gameDir;
		Map<String, Object> forge = read(ForgeSetup.versionJson(dir, manifest));
		String mc = Json.str(forge.get("inheritsFrom"), manifest.minecraft);
		Map<String, Object> parent = read(dir.resolve("versions").resolve(mc).resolve(mc + ".json"));
		// Arguments are added in this order: parent entries before Forge entries.
		List<Map<String, Object>> chain = List.of(parent, forge);

		List<String> classpath = new ArrayList<>();
		// The classpath uses the reverse order, Forge libraries first and then the parent's. A
		// path already listed is not added again, and the client jar goes last.
		for (Map<String, Object> version : List.of(forge, parent)) {
			for (Object lib : Json.arr(version.get("libraries"))) {
				Map<String, Object> artifact = artifact(lib);
				if (artifact == null) continue;
				String path = dir.resolve("libraries").resolve(Json.str(artifact.get("path"), "")).toString();
				if (!classpath.contains(path)) classpath.add(path);
			}
		}
		classpath.add(dir.resolve("versions").resolve(mc).resolve(mc + ".jar").toString());
		// Created so that natives_directory points to a folder that exists.
		Path natives = dir.resolve("versions").resolve(manifest.forgeVersionId()).resolve("natives");
		Files.createDirectories(natives);

		Map<String, String> vars = new HashMap<>();
		vars.put("auth_player_name", account.name);
		vars.put("auth_uuid", account.uuid);
		vars.put("auth_access_token", account.accessToken);
		vars.put("auth_xuid", account.xuid);
		vars.put("clientid", clientId);
		vars.put("user_type", "msa");
		vars.put("version_name", manifest.forgeVersionId());
		// Uses the Forge JSON's type first, then the parent's, then release.
		vars.put("version_type", Json.str(forge.get("type"), Json.str(parent.get("type"), "release")));
		vars.put("game_directory", dir.toString());
		vars.put("assets_root", dir.resolve("assets").toString());
		vars.put("assets_index_name", Json.str(Json.obj(parent.get("assetIndex")).get("id"), mc));
		vars.put("natives_directory", natives.toString());
		vars.put("library_directory", dir.resolve("libraries").toString());
		vars.put("classpath_separator", File.pathSeparator);
		vars.put("classpath", String.join(File.pathSeparator, classpath));
		vars.put("launcher_name", "lorvitra");
		vars.put("launcher_version", "1.2.0");

		// The heap size comes from settings, e.g. ramGb 4 gives -Xmx4G. JVM arguments follow, then
		// the main class, then the game arguments.
		List<String> command = new ArrayList<>(List.of(java(), "-Xmx" + settings.ramGb + "G"));
		for (Map<String, Object> version : chain) arguments(Json.obj(version.get("arguments")).get("jvm"), vars, command);
		// Forge's mainClass wins over the parent's.
		command.add(Json.str(forge.get("mainClass"), Json.str(parent.get("mainClass"), "")));
		for (Map<String, Object> version : chain) arguments(Json.obj(version.get("arguments")).get("game"), vars, command);
		// Adds a quick-play join to target[0]:target[1], e.g. mc.example:25577.
		command.add("--quickPlayMultiplayer");
		command.add(target[0] + ":" + target[1]);

		Path log = dir.resolve("logs").resolve("lancement.log");
		Files.createDirectories(log.getParent());
		String line = String.join(" ", command);
		// The access token is shown as *** in the log. An empty token is logged unchanged, because
		// replacing an empty string would insert *** between every character.
		Log.info("lancement : " + (account.accessToken.isEmpty() ? line : line.replace(account.accessToken, "***")));
		// Returns the started process without waiting for it. It runs in the game folder, and its
		// output and errors are appended to lancement.log.
		return new ProcessBuilder(command)
			.directory(dir.toFile())
			.redirectErrorStream(true)
			.redirectOutput(Redirect.appendTo(log.toFile()))
			.start();
	}

	// --- fichiers -----------------------------------------------------------------------------

	/** Télécharge ce qui manque ou diffère de son empreinte, avec la progression en octets. */
	private void fetch(List<Item> items, String what) throws Exception {
		// An item is skipped when its file exists and it either has no sha1 or its file's SHA-1
		// matches. total adds up only the sizes of the pending items.
		List<Item> pending = new ArrayList<>();
		long total = 0;
		for (Item item : items) {
			if (Files.exists(item.target) && (item.sha1 == null || item.sha1.equalsIgnoreCase(Http.sha1(item.target))))
				continue;
			pending.add(item);
			total += item.size;
		}
		if (pending.isEmpty()) return;
		progress.stage("Téléchargement de " + pending.size() + " fichier" + (pending.size() > 1 ? "s " : " ")
			+ what + "…");
		AtomicLong done = new AtomicLong();
		// An effectively final copy of total so the lambdas below can use it.
		long totalBytes = total;
		progress.bytes(0, totalBytes);
		// Six downloads run at once. done is atomic because the progress callback is called from
		// every worker thread.
		ExecutorService pool = Executors.newFixedThreadPool(6);
		try {
			List<Future<?>> tasks = new ArrayList<>();
			for (Item item : pending) tasks.add(pool.submit(() -> {
				Http.download(List.of(item.url), item.target, item.sha1,
					n -> progress.bytes(done.addAndGet(n), totalBytes));
				return null;
			}));
			// get waits for each task and wraps a download failure in ExecutionException. The
			// shutdownNow in finally then interrupts any downloads still running.
			for (Future<?> task : tasks) task.get(); // relance l'échec éventuel
		} finally {
			pool.shutdownNow();
		}
		Log.info(pending.size() + " fichiers " + what + " téléchargés");
	}

	/**
	 * A missing sha1 stays null, so fetch accepts the file on its presence alone. A missing size
	 * counts as 0.
	 */
	private static Item item(Map<String, Object> download, Path target) {
		return new Item(Json.str(download.get("url"), ""), target, Json.str(download.get("sha1"), null),
			Json.num(download.get("size"), 0));
	}

	/** Fichier de la bibliothèque, ou null si ses règles l'excluent sur ce système. */
	private static Map<String, Object> artifact(Object lib) {
		Map<String, Object> l = Json.obj(lib);
		if (!allowed(l.get("rules"))) return null;
		Map<String, Object> artifact = Json.obj(Json.obj(l.get("downloads")).get("artifact"));
		// Callers skip any library that has no downloads.artifact.path string.
		return artifact.get("path") instanceof String ? artifact : null;
	}

	private static Map<String, Object> read(Path file) throws IOException {
		return Json.obj(Json.parse(Files.readString(file, StandardCharsets.UTF_8)));
	}

	// --- règles et arguments ------------------------------------------------------------------

	/** Règles Mojang : système (windows, linux, osx) et architecture ; les options (features) sont désactivées. */
	static boolean allowed(Object rules) {
		List<Object> list = Json.arr(rules);
		// An absent or empty rules list allows the entry.
		if (list.isEmpty()) return true;
		String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
		// Maps os.name to the rule names: e.g. Windows 10 gives windows, Mac OS X gives osx, and
		// anything else gives linux.
		String name = os.startsWith("windows") ? "windows" : os.contains("mac") ? "osx" : "linux";
		boolean allow = false;
		for (Object r : list) {
			Map<String, Object> rule = Json.obj(r);
			Map<String, Object> system = Json.obj(rule.get("os"));
			// A rule with features never applies, so a feature-gated allow such as a demo flag
			// stays off.
			if (!Json.obj(rule.get("features")).isEmpty()) continue;
			if (system.containsKey("name") && !name.equals(system.get("name"))) continue;
			if (system.containsKey("arch") && !System.getProperty("os.arch").equals(system.get("arch"))) continue;
			// Each applicable rule overwrites allow, so the last match decides, and the result is
			// false if none applies. Example: a single allow rule for osx, checked on linux, is
			// skipped and the entry is excluded.
			allow = "allow".equals(rule.get("action"));
		}
		return allow;
	}

	/**
	 * Plain strings are filled and added directly. Objects are added only if their rules pass, and
	 * their value may be one string or a list.
	 */
	private static void arguments(Object args, Map<String, String> vars, List<String> out) {
		for (Object arg : Json.arr(args)) {
			if (arg instanceof String) {
				out.add(fill((String) arg, vars));
				continue;
			}
			Map<String, Object> ruled = Json.obj(arg);
			if (!allowed(ruled.get("rules"))) continue;
			Object value = ruled.get("value");
			if (value instanceof String) out.add(fill((String) value, vars));
			else for (Object v : Json.arr(value)) out.add(fill(String.valueOf(v), vars));
		}
	}

	private static String fill(String arg, Map<String, String> vars) {
		Matcher m = VARIABLE.matcher(arg);
		// A name not found in vars keeps its ${...} text. quoteReplacement stops $ or \ inside a
		// value from being read as group references. Example: -Dlib=${library_directory} becomes
		// -Dlib=<gameDir>/libraries.
		return m.replaceAll(r -> Matcher.quoteReplacement(vars.getOrDefault(r.group(1), r.group())));
	}
}
