/*
 * Tests Http's download, text and get against a local Served server. The download gets three URLs
 * in order: a missing one (404), one serving bytes whose SHA-1 does not match, and one serving the
 * expected content. The test checks that the target ends with the good bytes and no .part file is
 * left behind. It also checks that a later failed download keeps the earlier file.
 */
package fr.lorvitra.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpTest {

	@Test
	void téléchargementVérifiéAvecRepli(@TempDir Path dir) throws Exception {
		byte[] good = "contenu attendu".getBytes(StandardCharsets.UTF_8);
		try (Served s = new Served()) {
			s.files.put("/abime", "contenu abîmé".getBytes(StandardCharsets.UTF_8));
			s.files.put("/bon", good);
			// Folders "a" do not exist yet, so download has to create the target's parent
			// directories.
			Path target = dir.resolve("a").resolve("b.jar");
			AtomicLong counted = new AtomicLong();
			Http.download(List.of(s.base + "absent", s.base + "abime", s.base + "bon"), target,
				Served.sha1(good), counted::addAndGet);
			assertArrayEquals(good, Files.readAllBytes(target));
			assertEquals(Served.sha1(good), Http.sha1(target));
			assertFalse(Files.exists(dir.resolve("a").resolve("b.jar.part")));
			// The counter gets the bytes of both the corrupt and the good response, and the 404
			// adds nothing. So the total minus the corrupt body's length must equal the good
			// length.
			assertEquals(good.length, counted.get() - "contenu abîmé".getBytes(StandardCharsets.UTF_8).length);

			assertThrows(IOException.class, () -> Http.download(List.of(s.base + "abime"), target, Served.sha1(good), null));
			assertArrayEquals(good, Files.readAllBytes(target)); // l'ancien fichier reste
			assertThrows(IOException.class, () -> Http.text(s.base + "absent", 5));
			// get returns the 404 as a status instead of throwing, unlike text on the same URL.
			assertEquals(404, Http.get(s.base + "absent", null).status);
		}
	}

}
