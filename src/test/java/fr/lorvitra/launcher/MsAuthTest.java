/*
 * Tests a saved account in MsAuth. With cleaned settings there is nothing saved or restorable. A
 * compte.json whose Minecraft token is wrapped by Secrets.protect then reads back as the name and
 * the plain token, and logout removes it.
 */
package fr.lorvitra.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MsAuthTest {

	@Test
	void sessionEnregistréeRestauréePuisDéconnectée() throws Exception {
		Settings settings = Served.cleanSettings();
		MsAuth auth = new MsAuth("cid", settings);
		assertNull(auth.savedName());
		assertNull(auth.restore());

		String protectedToken = Secrets.protect("jeton-minecraft");
		assertNotEquals("jeton-minecraft", protectedToken);
		Files.createDirectories(settings.gameDir);
		// mcExpires is set one hour (3,600,000 ms) after now, so the stored token is not yet
		// expired when restore reads it.
		Files.writeString(settings.gameDir.resolve("compte.json"), Json.write(Map.of("name", "Harold", "uuid", "u",
			"xuid", "x", "mcToken", protectedToken, "mcExpires", System.currentTimeMillis() + 3_600_000L)));
		assertEquals("Harold", auth.savedName());
		MsAuth.Account account = auth.restore();
		assertEquals("Harold", account.name);
		assertEquals("jeton-minecraft", account.accessToken);

		// A string that protect never produced must make unprotect throw IOException.
		assertThrows(IOException.class, () -> Secrets.unprotect("bm8oZERtnXLvboCs"));
		auth.logout();
		assertNull(auth.savedName());
	}
}
