/*
 * Parses JSON text into maps, lists, strings, Long or Double numbers, booleans and null, and
 * writes such values back out. parse creates a one-shot parser whose pos cursor is shared by
 * value, string, skip and blank as they descend. The static obj, arr, str and num helpers let
 * callers chain lookups on untyped values: a wrong type or null gives an empty container or the
 * default instead of an exception.
 */
package fr.lorvitra.launcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** JSON simple : objets en {@link LinkedHashMap} modifiables, tableaux en {@link List}, entiers en Long. */
final class Json {

	private final String text;
	/**
	 * Index of the next unread character.
	 */
	private int pos;

	private Json(String text) {
		this.text = text;
	}

	static Object parse(String text) {
		Json p = new Json(text);
		Object value = p.value();
		p.blank();
		// Any non-blank text after the first value is an error.
		if (p.pos < text.length()) throw p.error("fin de document attendue");
		return value;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> obj(Object x) {
		// Never returns null: a non-map gives a fresh empty map, so obj(x).get(k) can be chained
		// safely.
		return x instanceof Map ? (Map<String, Object>) x : new LinkedHashMap<>();
	}

	@SuppressWarnings("unchecked")
	static List<Object> arr(Object x) {
		return x instanceof List ? (List<Object>) x : new ArrayList<>();
	}

	static String str(Object x, String def) {
		// Only a real String passes; a number is not converted, e.g. str(47L, "") gives "".
		return x instanceof String ? (String) x : def;
	}

	static long num(Object x, long def) {
		// A Double is truncated toward zero, e.g. 3.9 gives 3.
		return x instanceof Number ? ((Number) x).longValue() : def;
	}

	static String write(Object x) {
		StringBuilder out = new StringBuilder();
		write(x, out);
		return out.toString();
	}

	private static void write(Object x, StringBuilder out) {
		if (x instanceof Map) {
			out.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) x).entrySet()) {
				if (!first) out.append(',');
				first = false;
				// Keys of any type are written as strings through String.valueOf.
				string(String.valueOf(e.getKey()), out);
				out.append(':');
				write(e.getValue(), out);
			}
			out.append('}');
		} else if (x instanceof Collection) {
			out.append('[');
			boolean first = true;
			for (Object item : (Collection<?>) x) {
				if (!first) out.append(',');
				first = false;
				write(item, out);
			}
			out.append(']');
		} else if (x instanceof String) {
			string((String) x, out);
		} else if (x instanceof Number || x instanceof Boolean) {
			out.append(x);
		} else {
			// null and any type not handled above are written as null.
			out.append("null");
		}
	}

	private static void string(String s, StringBuilder out) {
		out.append('"');
		for (char c : s.toCharArray()) {
			switch (c) {
				case '"': out.append("\\\""); break;
				case '\\': out.append("\\\\"); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '\t': out.append("\\t"); break;
				default:
					if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
					else out.append(c);
			}
		}
		out.append('"');
	}

	// --- lecture ------------------------------------------------------------------------------

	private Object value() {
		blank();
		if (pos >= text.length()) throw error("valeur attendue");
		char c = text.charAt(pos);
		if (c == '{') {
			pos++;
			Map<String, Object> map = new LinkedHashMap<>();
			// skip also skips blanks, so {} and { } both give an empty map.
			if (skip('}')) return map;
			do {
				blank();
				if (pos >= text.length() || text.charAt(pos) != '"') throw error("clé attendue");
				String key = string();
				blank();
				if (!skip(':')) throw error("« : » attendu");
				// A duplicate key keeps the last value.
				map.put(key, value());
			} while (skip(','));
			if (!skip('}')) throw error("« } » attendu");
			return map;
		}
		if (c == '[') {
			pos++;
			List<Object> list = new ArrayList<>();
			if (skip(']')) return list;
			do {
				list.add(value());
			} while (skip(','));
			if (!skip(']')) throw error("« ] » attendu");
			return list;
		}
		if (c == '"') return string();
		if (text.startsWith("true", pos)) { pos += 4; return Boolean.TRUE; }
		if (text.startsWith("false", pos)) { pos += 5; return Boolean.FALSE; }
		if (text.startsWith("null", pos)) { pos += 4; return null; }
		// Anything else is read as a run of number characters.
		int start = pos;
		while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) pos++;
		String number = text.substring(start, pos);
		try {
			// Plain integers become Long and anything else becomes Double: 47 gives 47L, 1.5 gives
			// 1.5. An integer too large for long makes parseLong throw and is reported as invalid.
			if (number.matches("-?\\d+")) return Long.parseLong(number);
			return Double.parseDouble(number);
		} catch (NumberFormatException e) {
			// Rewinds so that the error reports where the value started.
			pos = start;
			throw error("valeur invalide");
		}
	}

	private String string() {
		pos++; // guillemet ouvrant
		StringBuilder out = new StringBuilder();
		while (pos < text.length()) {
			char c = text.charAt(pos++);
			if (c == '"') return out.toString();
			if (c != '\\') {
				out.append(c);
				continue;
			}
			// A backslash at the very end breaks out to the unterminated-string error.
			if (pos >= text.length()) break;
			char e = text.charAt(pos++);
			switch (e) {
				case 'n': out.append('\n'); break;
				case 'r': out.append('\r'); break;
				case 't': out.append('\t'); break;
				case 'b': out.append('\b'); break;
				case 'f': out.append('\f'); break;
				case 'u':
					if (pos + 4 > text.length()) throw error("échappement invalide");
					out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
					pos += 4;
					break;
				// Any other escaped character is appended as is, which covers \", \\ and \/.
				default: out.append(e);
			}
		}
		throw error("chaîne non terminée");
	}

	private boolean skip(char c) {
		blank();
		if (pos < text.length() && text.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	private void blank() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
	}

	private IllegalArgumentException error(String what) {
		return new IllegalArgumentException("JSON invalide (" + what + ", position " + pos + ")");
	}
}
