/*
 * Wraps one shared HttpClient for text requests and for file downloads checked against a SHA-1
 * hash. get, post and text go through send, which reads the whole body as UTF-8 into a Response.
 * download streams the body into a .part file, verifies its hash, then moves it into place, trying
 * each URL in turn. Every request starts from request's two-minute timeout and an optional bearer
 * header.
 */
package fr.lorvitra.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.function.LongConsumer;

/** Requêtes HTTP(S) et téléchargements vérifiés par empreinte SHA-1. */
final class Http {

	/** Réponse complète d'une requête. */
	static final class Response {
		final int status;
		final String body;

		Response(int status, String body) {
			this.status = status;
			this.body = body;
		}

		boolean ok() {
			// Any status from 200 to 299 counts as success.
			return status / 100 == 2;
		}
	}

	/**
	 * Redirects follow the NORMAL policy, and a connection attempt fails after 10 seconds.
	 */
	private static final HttpClient CLIENT = HttpClient.newBuilder()
		.followRedirects(HttpClient.Redirect.NORMAL)
		.connectTimeout(Duration.ofSeconds(10))
		.build();

	private Http() {
	}

	/** Corps d'un GET réussi, sinon une IOException. */
	static String text(String url, int timeoutSeconds) throws IOException {
		// The caller's timeout replaces the two-minute default set in request.
		Response r = send(request(url, null).timeout(Duration.ofSeconds(timeoutSeconds)).GET().build());
		if (!r.ok()) throw new IOException("HTTP " + r.status + " : " + url);
		return r.body;
	}

	static Response get(String url, String bearer) throws IOException {
		return send(request(url, bearer).GET().build());
	}

	static Response post(String url, String contentType, String body, String bearer) throws IOException {
		return send(request(url, bearer).header("Content-Type", contentType)
			.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build());
	}

	/** Corps de formulaire {@code k1=v1&k2=v2…}, encodé pour une URL. */
	static String form(String... pairs) {
		StringBuilder out = new StringBuilder();
		// Walks the arguments as key/value pairs; an odd trailing key has no value and is dropped,
		// e.g. form("a","1","b") gives a=1.
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			if (out.length() > 0) out.append('&');
			out.append(URLEncoder.encode(pairs[i], StandardCharsets.UTF_8)).append('=')
				.append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
		}
		return out.toString();
	}

	static String sha1(Path file) throws IOException {
		try (InputStream in = Files.newInputStream(file)) {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] buffer = new byte[65536];
			int n;
			while ((n = in.read(buffer)) > 0) digest.update(buffer, 0, n);
			// Produces lowercase hex; callers compare it with equalsIgnoreCase.
			return HexFormat.of().formatHex(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Télécharge {@code target} depuis la première adresse qui répond avec le bon contenu ; chaque bloc
	 * reçu est compté dans {@code progress} (facultatif).
	 */
	static void download(List<String> urls, Path target, String sha1, LongConsumer progress) throws IOException {
		Files.createDirectories(target.toAbsolutePath().getParent());
		// Writing to a sibling .part file means a partial or bad download never replaces target.
		Path part = target.resolveSibling(target.getFileName() + ".part");
		// This is what gets thrown when urls is empty.
		IOException last = new IOException("aucune adresse de téléchargement pour " + target.getFileName());
		for (String url : urls) {
			try {
				HttpResponse<InputStream> r = CLIENT.send(request(url, null).GET().build(),
					HttpResponse.BodyHandlers.ofInputStream());
				try (InputStream in = r.body()) {
					// Checked inside the try so that the body stream is still closed on a non-2xx
					// status.
					if (r.statusCode() / 100 != 2) throw new IOException("HTTP " + r.statusCode() + " : " + url);
					try (OutputStream out = Files.newOutputStream(part)) {
						byte[] buffer = new byte[65536];
						int n;
						while ((n = in.read(buffer)) > 0) {
							out.write(buffer, 0, n);
							if (progress != null) progress.accept(n);
						}
					}
				}
				// A hash mismatch is an IOException like any other, so the loop moves on to the
				// next URL.
				if (sha1 != null && !sha1.equalsIgnoreCase(sha1(part)))
					throw new IOException("fichier corrompu (empreinte différente) : " + url);
				Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
				return;
			} catch (IOException e) {
				Log.info("téléchargement échoué : " + e.getMessage());
				last = e;
			} catch (InterruptedException e) {
				// Interruption ends the loop at once and sets the thread's interrupt flag again.
				Thread.currentThread().interrupt();
				throw new IOException("téléchargement interrompu");
			}
		}
		// The .part file is removed only when every URL has failed.
		Files.deleteIfExists(part);
		throw last;
	}

	private static HttpRequest.Builder request(String url, String bearer) {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(2));
		if (bearer != null) b.header("Authorization", "Bearer " + bearer);
		return b;
	}

	private static Response send(HttpRequest request) throws IOException {
		try {
			HttpResponse<String> r = CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			return new Response(r.statusCode(), r.body());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("requête interrompue");
		}
	}
}
