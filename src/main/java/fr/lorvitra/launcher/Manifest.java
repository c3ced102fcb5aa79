package fr.lorvitra.launcher;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Ce que publie le site Lorvitra : versions, modpack, serveur, actualités. */
final class Manifest {

	String siteUrl;
	String wikiUrl;
	String statusUrl;
	String launcherVersion;
	String launcherUrl;
	String launcherSha1;
	String packVersion;
	String packUrl;
	String packSha1;
	String minecraft;
	String forge;
	/** Application Microsoft de connexion ; absente, on passe par le launcher officiel. */
	String clientId;
	String serverAddress = "";
	List<String> serverFallback = new ArrayList<>();
	/** Actualités : {étiquette, titre, texte}. */
	List<String[]> news = new ArrayList<>();

	/** Interroge chaque point d'entrée du site ; le premier qui répond l'emporte. */
	static Manifest fetch() throws IOException {
		String sites = System.getProperty("lorvitra.sites");
		for (String site : sites != null ? sites.split(",") : Settings.SITES) {
			try {
				return parse(site.trim(), Http.text(site.trim() + "manifest.json", 5));
			} catch (Exception e) {
				Log.info("site injoignable : " + site + " (" + e.getClass().getSimpleName() + " " + e.getMessage() + ")");
			}
		}
		throw new IOException("Site Lorvitra injoignable : vérifie ta connexion Internet, puis relance le launcher.");
	}

	/** Lit le manifeste ; les adresses relatives sont résolues depuis le point d'entrée qui a répondu. */
	static Manifest parse(String site, String text) {
		Map<String, Object> doc = Json.obj(Json.parse(text));
		URI base = URI.create(site);
		Manifest m = new Manifest();
		m.siteUrl = url(base, doc.get("siteUrl"));
		m.wikiUrl = url(base, doc.get("wikiUrl"));
		m.statusUrl = url(base, doc.get("statusUrl"));
		m.launcherVersion = Json.str(doc.get("launcherVersion"), "");
		m.launcherUrl = url(base, doc.get("launcherUrl"));
		m.launcherSha1 = Json.str(doc.get("launcherSha1"), null);
		m.packVersion = Json.str(doc.get("packVersion"), "");
		m.packUrl = url(base, doc.get("packUrl"));
		m.packSha1 = Json.str(doc.get("packSha1"), null);
		m.minecraft = Json.str(doc.get("minecraft"), "");
		m.forge = Json.str(doc.get("forge"), "");
		m.clientId = Json.str(doc.get("clientId"), null);
		m.serverAddress = Json.str(doc.get("serverAddress"), "");
		for (Object alt : Json.arr(doc.get("serverFallback"))) m.serverFallback.add(String.valueOf(alt));
		for (Object item : Json.arr(doc.get("news"))) {
			Map<String, Object> n = Json.obj(item);
			m.news.add(new String[] {
				Json.str(n.get("tag"), ""), Json.str(n.get("title"), ""), Json.str(n.get("text"), "")});
		}
		return m;
	}

	private static String url(URI base, Object value) {
		String s = Json.str(value, null);
		return s == null ? null : base.resolve(s).toString();
	}

	/** Version pointée {@code a} strictement plus récente que {@code b} (1.10.0 après 1.9.3). */
	static boolean newer(String a, String b) {
		int[] x = parts(a);
		int[] y = parts(b);
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? x[i] : 0;
			int q = i < y.length ? y[i] : 0;
			if (p != q) return p > q;
		}
		return false;
	}

	private static int[] parts(String version) {
		if (version == null || version.isBlank()) return new int[0];
		return Arrays.stream(version.trim().split("\\.")).mapToInt(p -> {
			try {
				return Integer.parseInt(p.replaceAll("\\D.*", ""));
			} catch (NumberFormatException e) {
				return 0;
			}
		}).toArray();
	}

	/** Le site nomme une application Microsoft : connexion et lancement par le launcher lui-même. */
	boolean integrated() {
		return clientId != null && !clientId.isBlank();
	}

	/** Identifiant de version qu'écrit l'installateur Forge. */
	String forgeVersionId() {
		return minecraft + "-forge-" + forge;
	}
}
