/*
 * Tests OfficialLauncher.writeProfile and Settings persistence. writeProfile must fail while
 * launcher_profiles.json is missing. It must then merge the Lorvitra profile into an existing
 * file, keeping other profiles and the version field, and leave the store variant untouched. The
 * second test checks that ramGb survives a save and reload, is capped at 32, and falls back to
 * defaultRam when the file is broken JSON.
 */
package fr.lorvitra.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OfficialLauncherTest {

	@Test
	void profilLorvitraAjoutéSansRienPerdre() throws Exception {
		Settings settings = Served.cleanSettings();
		settings.ramGb = 7;
		OfficialLauncher official = new OfficialLauncher(settings);
		assertThrows(IOException.class, () -> official.writeProfile(GameTest.manifest()));

		Files.createDirectories(settings.minecraftDir);
		Files.writeString(settings.minecraftDir.resolve("launcher_profiles.json"),
			"{\"profiles\": {\"autre\": {\"name\": \"Vanilla\"}}, \"version\": 3}");
		// The store variant holds invalid JSON. writeProfile still succeeds, and the last
		// assertion shows this file is left unchanged.
		Files.writeString(settings.minecraftDir.resolve("launcher_profiles_microsoft_store.json"), "pas du JSON");
		official.writeProfile(GameTest.manifest());

		Map<String, Object> doc = Json.obj(Json.parse(Files.readString(settings.minecraftDir.resolve("launcher_profiles.json"))));
		assertEquals(3L, doc.get("version"));
		Map<String, Object> profiles = Json.obj(doc.get("profiles"));
		assertEquals("Vanilla", Json.obj(profiles.get("autre")).get("name"));
		Map<String, Object> p = Json.obj(profiles.get(OfficialLauncher.PROFILE));
		assertEquals("1.20.1-forge-47.2.0", p.get("lastVersionId"));
		assertEquals(settings.gameDir.toString(), p.get("gameDir"));
		// ramGb 7 appears as -Xmx7G, followed by a fixed -Xms2G.
		assertTrue(Json.str(p.get("javaArgs"), "").startsWith("-Xmx7G -Xms2G"));
		assertTrue(Json.str(p.get("icon"), "").startsWith("data:image/png;base64,"));
		assertEquals("pas du JSON", Files.readString(settings.minecraftDir.resolve("launcher_profiles_microsoft_store.json")));
	}

	@Test
	void réglagesEnregistrésEtBornés() throws Exception {
		Settings settings = Served.cleanSettings();
		settings.ramGb = 9;
		settings.save();
		assertEquals(9, new Settings().ramGb);
		settings.ramGb = 40;
		settings.save();
		// A saved value of 40 reads back as 32, so the loaded RAM is capped.
		assertEquals(32, new Settings().ramGb);
		// A corrupt launcher-settings.json in gameDir makes a new Settings fall back to the
		// default RAM.
		Files.writeString(settings.gameDir.resolve("launcher-settings.json"), "{abîmé");
		assertEquals(Settings.defaultRam(), new Settings().ramGb);
	}
}
