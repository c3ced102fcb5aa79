/*
 * Tests Manifest.fetch with the lorvitra.sites system property, a comma-separated list of site
 * bases tried in order, and tests the version comparison in Manifest.newer. reset clears the
 * property after each test so one test's site list never reaches the next.
 */
package fr.lorvitra.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ManifestTest {

	@AfterEach
	void reset() {
		System.clearProperty("lorvitra.sites");
	}

	@Test
	void premierSiteQuiRepondEtAdressesRelatives() throws Exception {
		try (Served site = new Served()) {
			site.files.put("/miroir/manifest.json", ("{\"statusUrl\": \"status.json\", \"packUrl\": \"/p/L.mrpack\","
				+ " \"siteUrl\": \"https://lorvitra.example/\", \"minecraft\": \"1.20.1\", \"forge\": \"47.2.0\","
				+ " \"news\": [{\"tag\": \"Événement\", \"title\": \"T\", \"text\": \"X\"}]}").getBytes(StandardCharsets.UTF_8));
			// Nothing listens on loopback port 1, so the first site fails and fetch has to move on
			// to the mirror folder.
			System.setProperty("lorvitra.sites", "http://127.0.0.1:1/," + site.base + "miroir/");
			Manifest m = Manifest.fetch();
			// A relative statusUrl resolves against the mirror folder. A packUrl starting with "/"
			// resolves against the server root and drops "miroir/".
			assertEquals(site.base + "miroir/status.json", m.statusUrl);
			assertEquals(site.base + "p/L.mrpack", m.packUrl);
			assertEquals("https://lorvitra.example/", m.siteUrl);
			assertEquals("Événement|T|X", String.join("|", m.news.get(0)));
			// Fields missing from the manifest default to an empty string, an empty list, null,
			// and integrated() false.
			assertEquals("", m.serverAddress);
			assertTrue(m.serverFallback.isEmpty());
			assertNull(m.clientId);
			assertFalse(m.integrated());
			assertEquals("1.20.1-forge-47.2.0", m.forgeVersionId());
		}
	}

	@Test
	void aucunSiteUnMessageEnFrancais() {
		System.setProperty("lorvitra.sites", "http://127.0.0.1:1/");
		IOException e = assertThrows(IOException.class, Manifest::fetch);
		// The only site is unreachable, so fetch throws, and its message starts with the French
		// text checked here.
		assertTrue(e.getMessage().startsWith("Site Lorvitra injoignable"));
	}

	@Test
	void versionsComparéesNumériquement() {
		assertTrue(Manifest.newer("1.10.0", "1.9.3"));
		assertTrue(Manifest.newer("1.3.0", "1.2.0"));
		assertFalse(Manifest.newer("1.2.0", "1.2.0"));
		// Equal versions are not newer. "1.2" is not newer than "1.2.0", and an empty string is
		// never newer.
		assertFalse(Manifest.newer("1.2", "1.2.0"));
		assertFalse(Manifest.newer("", "1.2.0"));
	}
}
