/*
 * Tests Game and ForgeSetup end to end against local files and byte arrays served to them. The
 * first test writes Forge and parent version JSONs whose main class is GameEcho. It installs,
 * checks which libraries were kept and that a damaged jar is repaired, launches, and reads the
 * echoed arguments back from lancement.log. The second drives ForgeSetup with FakeForgeInstaller,
 * then with a jar that exits without installing anything, then with a file that is not a jar.
 */
package fr.lorvitra.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GameTest {

	/**
	 * Gives forgeVersionId 1.20.1-forge-47.2.0, which matches the paths the tests and
	 * FakeForgeInstaller write.
	 */
	static Manifest manifest() {
		Manifest m = new Manifest();
		m.minecraft = "1.20.1";
		m.forge = "47.2.0";
		return m;
	}

	static Map<String, Object> download(String path, String url, byte[] data) throws Exception {
		// Builds a download object carrying data's real SHA-1 and size, in the shape that
		// Game.item reads.
		return Map.of("path", path, "url", url, "sha1", Served.sha1(data), "size", data.length);
	}

	@Test
	void installeEtLanceVersLeServeur() throws Exception {
		Settings settings = Served.cleanSettings();
		Path dir = settings.gameDir;
		Manifest m = manifest();
		byte[] client = Served.jar(GameEcho.class);
		byte[] lib = Served.jar(GameEcho.class);
		byte[] object = "son".getBytes(StandardCharsets.UTF_8);
		String hash = Served.sha1(object);
		Path objectFile = dir.resolve("assets/objects/" + hash.substring(0, 2) + "/" + hash);
		Files.createDirectories(objectFile.getParent());
		// The asset object is placed beforehand with a matching hash, so fetch has nothing to
		// download for it.
		Files.write(objectFile, object);
		Path forgeLib = dir.resolve("libraries/net/forge/forge.jar");
		Files.createDirectories(forgeLib.getParent());
		// The Forge library has an empty url, so install only checks that this file exists.
		Files.write(forgeLib, lib);
		Files.createDirectories(dir.resolve("versions/1.20.1-forge-47.2.0"));
		Files.writeString(dir.resolve("versions/1.20.1-forge-47.2.0/1.20.1-forge-47.2.0.json"), Json.write(Map.of(
			"inheritsFrom", "1.20.1",
			"arguments", Map.of("game", List.of("--fml.forgeVersion", "47.2.0"), "jvm", List.of("-Dlib=${library_directory}")),
			"libraries", List.of(Map.of("downloads", Map.of("artifact", Map.of("path", "net/forge/forge.jar", "url", "")))))));

		try (Served s = new Served()) {
			// The index lists one object whose hash matches the file already on disk.
			byte[] index = Json.write(Map.of("objects", Map.of("son.ogg", Map.of("hash", hash, "size", 3)))).getBytes(StandardCharsets.UTF_8);
			s.files.put("/client.jar", client);
			s.files.put("/lib.jar", lib);
			s.files.put("/index.json", index);
			Files.createDirectories(dir.resolve("versions/1.20.1"));
			Files.writeString(dir.resolve("versions/1.20.1/1.20.1.json"), Json.write(Map.of(
				"downloads", Map.of("client", download("", s.base + "client.jar", client)),
				"libraries", List.of(
					Map.of("downloads", Map.of("artifact", download("a/lib.jar", s.base + "lib.jar", lib))),
					Map.of("rules", List.of(Map.of("action", "allow", "os", Map.of("name", "osx"))),
						"downloads", Map.of("artifact", download("b/mac.jar", s.base + "mac.jar", lib)))),
				"assetIndex", Map.of("id", "5", "url", s.base + "index.json", "sha1", Served.sha1(index)),
				"arguments", Map.of(
					"game", List.of("--username", "${auth_player_name}", "--accessToken", "${auth_access_token}",
						Map.of("rules", List.of(Map.of("action", "allow", "features", Map.of("is_demo_user", true))), "value", "--demo")),
					"jvm", List.of("-cp", "${classpath}")),
				"mainClass", GameEcho.class.getName())));

			new Game(settings, new PackSyncTest.Recorder()).install(m, false);
			assertTrue(Files.exists(dir.resolve("libraries/a/lib.jar")));
			// mac.jar is limited to osx by its rule and is never served; on other systems allowed
			// rejects it, so the file must be absent.
			assertFalse(Files.exists(dir.resolve("libraries/b/mac.jar")));
			// Damages the client jar; the next install sees a SHA-1 mismatch and downloads it
			// again.
			Files.writeString(dir.resolve("versions/1.20.1/1.20.1.jar"), "abîmé");
			new Game(settings, new PackSyncTest.Recorder()).install(m, false);
			assertEquals(Served.sha1(client), Http.sha1(dir.resolve("versions/1.20.1/1.20.1.jar")));
		}

		MsAuth.Account account = new MsAuth.Account("Joueur", "uuid", "jeton-secret", "xuid");
		// GameEcho is the main class and prints its arguments, so the game's output is the
		// argument line.
		Process game = new Game(settings, new PackSyncTest.Recorder()).launch(m, account, "cid", new String[] {"mc.example", "25577"});
		assertEquals(0, game.waitFor());
		String out = Files.readString(dir.resolve("logs/lancement.log"));
		// The expected order is parent game arguments, then Forge's, then the quick-play join.
		// --demo is missing because its rule uses features.
		assertTrue(out.contains("jeu : --username Joueur --accessToken jeton-secret --fml.forgeVersion 47.2.0"
			+ " --quickPlayMultiplayer mc.example:25577"), out);
		// The real token must not reach the launcher log, since launch masks it there.
		assertFalse(Files.readString(Log.file()).contains("jeton-secret"));

		// With the Forge library gone, install fails in the library check, before any download.
		Files.delete(forgeLib);
		IOException e = assertThrows(IOException.class, () -> new Game(settings, new PackSyncTest.Recorder()).install(m, false));
		assertTrue(e.getMessage().startsWith("bibliothèque Forge absente"));
	}

	@Test
	void forgeInstalléParSonInstallateur() throws Exception {
		Settings settings = Served.cleanSettings();
		Manifest m = manifest();
		ForgeSetup forge = new ForgeSetup(settings, new PackSyncTest.Recorder());
		// Placing the installer in the cache first makes install skip the download.
		Path installer = settings.gameDir.resolve("cache/forge-1.20.1-47.2.0-installer.jar");
		Files.createDirectories(installer.getParent());
		Files.write(installer, Served.jar(FakeForgeInstaller.class));
		assertFalse(forge.installed(m));
		forge.install(m);
		assertTrue(forge.installed(m));
		// install wrote an empty profiles object before it ran the installer.
		assertEquals("{}", Files.readString(settings.minecraftDir.resolve("launcher_profiles.json")));

		Files.write(installer, Served.jar(GameEcho.class)); // se termine sans rien installer
		// The installer exits 0, so the failure comes from the version-JSON check that follows.
		IOException e = assertThrows(IOException.class, () -> forge.install(manifest(), settings.gameDir));
		assertTrue(e.getMessage().contains("n'a pas créé"));
		// java -jar exits with code 1 on a file that is not a jar, which is the code the assertion
		// expects.
		Files.writeString(installer, "pas un jar");
		e = assertThrows(IOException.class, () -> forge.install(m));
		assertTrue(e.getMessage().contains("a échoué (code 1)"));
	}
}
