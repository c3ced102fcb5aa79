package fr.lorvitra.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {

	@Test
	void lectureEtÉcritureAllerRetour() {
		String text = "{\"XErr\": 2148916233, \"ratio\": 0.5, \"ok\": true, \"rien\": null,"
			+ " \"texte\": \"a\\\"b\\\\c\\né\\u00e9\", \"liste\": [1, {\"x\": []}]}";
		Map<String, Object> doc = Json.obj(Json.parse(text));
		assertTrue(doc instanceof LinkedHashMap);
		assertEquals(2148916233L, doc.get("XErr"));
		assertEquals(0.5, doc.get("ratio"));
		assertEquals(Boolean.TRUE, doc.get("ok"));
		assertTrue(doc.containsKey("rien"));
		assertEquals("a\"b\\c\néé", doc.get("texte"));
		assertEquals(List.of(1L, Map.of("x", List.of())), doc.get("liste"));
		doc.put("ajout", "oui"); // document modifiable
		assertEquals(doc, Json.parse(Json.write(doc)));
	}

	@Test
	void valeursParDéfautEtErreurs() {
		assertTrue(Json.obj("texte").isEmpty());
		Json.obj(null).put("k", 1L);
		assertTrue(Json.arr(Map.of()).isEmpty());
		assertEquals("d", Json.str(3L, "d"));
		assertEquals(7, Json.num("7", 7));
		assertEquals("[\"\\u0001\",1.5,null]", Json.write(Arrays.asList("\u0001", 1.5, null)));
		assertThrows(IllegalArgumentException.class, () -> Json.parse("{\"a\": 1"));
		assertThrows(IllegalArgumentException.class, () -> Json.parse("[1] x"));
	}
}
