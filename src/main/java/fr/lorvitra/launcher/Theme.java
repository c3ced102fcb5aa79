/*
 * Defines the launcher's colour palette and loads two bundled TrueType fonts, falling back to
 * logical Serif and SansSerif fonts when a resource cannot be read. loadFonts must run before any
 * font getter, since both font fields start null.
 */
package fr.lorvitra.launcher;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.InputStream;

/** Charte graphique : fond sombre, accent doré, polices Cinzel et Inter. */
final class Theme {

	static final Color BG = new Color(15, 26, 36);
	static final Color SURFACE = new Color(21, 34, 47);
	static final Color LINE = new Color(38, 56, 74);
	static final Color TEXT = new Color(0xED, 0xE6, 0xD6);
	static final Color MUTED = new Color(0x9A, 0xA7, 0xB3);
	static final Color GOLD = new Color(0xD4, 0xA8, 0x43);
	static final Color GOLD_DARK = new Color(0xB9, 0x8A, 0x2B);
	static final Color EMBER = new Color(0xE0, 0x66, 0x2F);
	static final Color OK = new Color(0x7F, 0xC7, 0x9A);
	static final Color BAD = new Color(0xF0, 0x8B, 0x72);

	private static Font display;
	private static Font body;

	private Theme() {
	}

	static void loadFonts() {
		display = load("/assets/fonts/Cinzel.ttf", new Font("Serif", Font.BOLD, 12));
		body = load("/assets/fonts/Inter.ttf", new Font("SansSerif", Font.PLAIN, 12));
	}

	private static Font load(String resource, Font fallback) {
		// A missing resource yields a null stream, which makes createFont throw and selects the
		// fallback.
		try (InputStream in = Theme.class.getResourceAsStream(resource)) {
			Font font = Font.createFont(Font.TRUETYPE_FONT, in);
			// Registering makes the font family usable by name elsewhere in the graphics
			// environment.
			GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(font);
			return font;
		} catch (Exception e) {
			Log.info("police non chargée " + resource + " : " + e.getMessage());
			return fallback;
		}
	}

	static Font display(float size) {
		// Style and size are set on every call because createFont returns a font of size 1.
		return display.deriveFont(Font.BOLD, size);
	}

	static Font body(float size) {
		return body.deriveFont(Font.PLAIN, size);
	}

	static Font bodyBold(float size) {
		return body.deriveFont(Font.BOLD, size);
	}
}
