/*
 * Signs a player into Minecraft through a Microsoft account and keeps the session in compte.json
 * under the game directory. login handles the browser part: it starts a loopback HTTP server,
 * opens the authorize URL with a PKCE challenge and a random state, waits for the redirect, then
 * exchanges the code for Microsoft tokens. restore reuses the saved Minecraft token while enough
 * of its lifetime remains, otherwise it trades the saved refresh token for new tokens. Both paths
 * end in finish, which chains Xbox Live, XSTS, Minecraft login and profile, then rewrites the file
 * and returns an Account.
 */
package fr.lorvitra.launcher;

import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Connexion Minecraft par compte Xbox Microsoft.
 *
 * Flow : code d'autorisation OAuth2 PKCE via le navigateur -> jetons Microsoft
 * -> Xbox Live -> XSTS -> services Minecraft (login_with_xbox) -> profil (pseudo + UUID).
 * Aucun secret client n'est requis (client public, avec PKCE).
 */
final class MsAuth {

    private static final String AUTHORIZE = "https://login.microsoftonline.com/consumers/oauth2/v2.0/authorize";
    private static final String TOKEN = "https://login.microsoftonline.com/consumers/oauth2/v2.0/token";
    /**
     * The same scope string is sent to the authorize endpoint and to both token grants
     * (authorization_code and refresh_token).
     */
    private static final String SCOPE = "XboxLive.signin offline_access";

    /** Session prête à lancer. */
    static final class Account {
        final String name;
        final String uuid;
        final String accessToken;
        final String xuid;

        /**
         * Built either by finish from live responses or by restore from saved values; in the
         * restore case, missing fields become empty strings.
         */
        Account(String name, String uuid, String accessToken, String xuid) {
            this.name = name;
            this.uuid = uuid;
            this.accessToken = accessToken;
            this.xuid = xuid;
        }
    }

    /** Erreur d'authentification (message clair, en français). */
    static final class AuthException extends Exception {
        AuthException(String msg) {
            super(msg);
        }
    }

    /**
     * Sent as client_id in every OAuth request; no client secret accompanies it, so the token
     * exchange in login relies on the PKCE verifier.
     */
    private final String clientId;
    private final Path file;

    MsAuth(String clientId, Settings settings) {
        this.clientId = clientId;
        this.file = settings.gameDir.resolve("compte.json");
    }

    /** Pseudo déjà connecté (sans réseau). */
    String savedName() {
        // Reads only the saved name, with no network call and no expiry check; a missing file or
        // any parse failure yields null.
        try {
            return Json.str(Json.obj(Json.parse(Files.readString(file, StandardCharsets.UTF_8))).get("name"), null);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Deleting the file is enough to log out, because savedName and restore read nothing else; a
     * failed delete is ignored but still logged as a logout.
     */
    void logout() {
        try {
            Files.deleteIfExists(file);
        } catch (IOException ignored) {
        }
        Log.info("compte déconnecté");
    }

    /** Session enregistrée utilisable (token frais, ou renouvelé via le refresh_token). */
    Account restore() {
        try {
            // Null tells the caller that no session exists and an interactive login is needed.
            if (!Files.exists(file)) {
                return null;
            }
            Map<String, Object> saved = Json.obj(Json.parse(Files.readString(file, StandardCharsets.UTF_8)));
            long expires = Json.num(saved.get("mcExpires"), 0);
            // A token is reused only if it has more than ten minutes left, so one saved to expire
            // nine minutes from now is renewed; a missing mcExpires defaults to 0 and always
            // forces renewal.
            if (expires > System.currentTimeMillis() + 10 * 60_000) {
                return new Account(Json.str(saved.get("name"), ""), Json.str(saved.get("uuid"), ""),
                        Secrets.unprotect(Json.str(saved.get("mcToken"), "")), Json.str(saved.get("xuid"), ""));
            }
            // Token Minecraft expiré : on renouvelle silencieusement avec le refresh_token
            String refresh = Secrets.unprotect(Json.str(saved.get("refresh"), ""));
            // A missing refresh token is sent as an empty string, which the server refuses, so
            // restore logs the status and returns null.
            Http.Response token = Http.post(TOKEN, "application/x-www-form-urlencoded", Http.form(
                    "client_id", clientId, "grant_type", "refresh_token", "refresh_token", refresh,
                    "scope", SCOPE), null);
            if (!token.ok()) {
                Log.info("renouvellement Microsoft refusé : " + token.status);
                return null;
            }
            // finish rewrites the file, storing the new refresh token when the response includes
            // one.
            return finish(Json.obj(Json.parse(token.body)));
        } catch (Exception e) {
            Log.info("session enregistrée inutilisable : " + e.getMessage());
            return null;
        }
    }

    /** Ouvre le navigateur, reçoit le code en local, et va jusqu'au profil Minecraft. */
    Account login() throws Exception {
        // 48 random bytes encode to 64 base64url characters without padding; the challenge is the
        // base64url SHA-256 of the verifier's ASCII bytes, matching the S256 method sent below.
        byte[] verifierBytes = new byte[48];
        new SecureRandom().nextBytes(verifierBytes);
        String verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(verifierBytes);
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        // 16 random bytes give a 22-character state, compared at 155 to reject redirects that this
        // request did not produce.
        byte[] stateBytes = new byte[16];
        new SecureRandom().nextBytes(stateBytes);
        String state = Base64.getUrlEncoder().withoutPadding().encodeToString(stateBytes);

        CompletableFuture<Map<String, String>> code = new CompletableFuture<>();
        // Port 0 lets the OS pick a free loopback port; the real port is read after start to build
        // the redirect URI, which must be identical in the code exchange.
        HttpServer local = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every request gets a page, but only one carrying code or error completes the future, so
        // stray requests such as a favicon fetch do not end the wait; later completions are
        // ignored by CompletableFuture.
        local.createContext("/", exchange -> {
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            byte[] page = page(q.containsKey("code")).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
            if (q.containsKey("code") || q.containsKey("error")) {
                code.complete(q);
            }
        });
        local.start();
        String redirect = "http://localhost:" + local.getAddress().getPort();
        try {
            String url = AUTHORIZE + "?" + Http.form(
                    "client_id", clientId, "response_type", "code", "redirect_uri", redirect,
                    "scope", SCOPE, "code_challenge", challenge, "code_challenge_method", "S256",
                    "state", state, "prompt", "select_account");
            Log.info("connexion Microsoft : ouverture du navigateur");
            Desktop.getDesktop().browse(URI.create(url));

            // Blocks for at most five minutes; the TimeoutException is turned into an
            // AuthException below.
            Map<String, String> result = code.get(5, TimeUnit.MINUTES);
            if (result.containsKey("error")) {
                // Shows error_description when the redirect carried one, otherwise the bare error
                // code.
                throw new AuthException("Connexion annulée ("
                        + result.getOrDefault("error_description", result.get("error")) + ").");
            }
            if (!state.equals(result.get("state"))) {
                throw new AuthException("Réponse de connexion invalide, recommence.");
            }

            Http.Response token = Http.post(TOKEN, "application/x-www-form-urlencoded", Http.form(
                    "client_id", clientId, "grant_type", "authorization_code", "code", result.get("code"),
                    "redirect_uri", redirect, "code_verifier", verifier, "scope", SCOPE), null);
            if (!token.ok()) {
                throw new AuthException("Microsoft a refusé la connexion (" + token.status + ").");
            }
            return finish(Json.obj(Json.parse(token.body)));
        } catch (TimeoutException e) {
            throw new AuthException("Connexion non terminée dans le navigateur (délai dépassé).");
        } finally {
            // stop(0) runs on every exit path, including timeouts and exceptions, so the listening
            // port is always released.
            local.stop(0);
        }
    }

    // --- Étapes de la chaîne d'authentification ---------------------------------------------

    private Account finish(Map<String, Object> msToken) throws Exception {
        // refresh may be null; the file is then saved without it, and a later restore after the
        // token expires cannot renew the session.
        String accessToken = Json.str(msToken.get("access_token"), null);
        String refresh = Json.str(msToken.get("refresh_token"), null);
        if (accessToken == null) {
            throw new AuthException("Réponse de Microsoft incomplète.");
        }

        // Xbox Live
        Map<String, Object> xbl = json(Http.post("https://user.auth.xboxlive.com/user/authenticate",
                "application/json", Json.write(Map.of(
                "Properties", Map.of("AuthMethod", "RPS", "SiteName", "user.auth.xboxlive.com",
                        "RpsTicket", "d=" + accessToken),
                "RelyingParty", "http://auth.xboxlive.com", "TokenType", "JWT")), null), "Xbox Live");
        String xblToken = Json.str(xbl.get("Token"), "");

        // XSTS -> services Minecraft
        Http.Response xstsResp = Http.post("https://xsts.auth.xboxlive.com/xsts/authorize", "application/json",
                Json.write(Map.of(
                        "Properties", Map.of("SandboxId", "RETAIL", "UserTokens", List.of(xblToken)),
                        "RelyingParty", "rp://api.minecraftservices.com/", "TokenType", "JWT")), null);
        // On a 401, the XErr field of the body selects a dedicated message for three values; any
        // other value is reported with its number.
        if (xstsResp.status == 401) {
            long xerr = Json.num(Json.obj(Json.parse(xstsResp.body)).get("XErr"), 0);
            if (xerr == 2148916233L) {
                throw new AuthException("Ce compte Microsoft n'a pas de profil Xbox : crée-le sur xbox.com puis recommence.");
            }
            if (xerr == 2148916238L) {
                throw new AuthException("Compte enfant : un parent doit l'ajouter à une famille Microsoft pour autoriser Minecraft.");
            }
            if (xerr == 2148916235L) {
                throw new AuthException("Xbox Live n'est pas disponible dans le pays de ce compte.");
            }
            throw new AuthException("Xbox Live a refusé la connexion (erreur " + xerr + ").");
        }
        Map<String, Object> xsts = json(xstsResp, "Xbox (XSTS)");
        // The user hash and the xid both come from the first entry of DisplayClaims.xui; the hash
        // is then combined into "XBL3.0 x=<uhs>;<XSTS token>" for the Minecraft login.
        String userHash = Json.str(Json.obj(Json.arr(Json.obj(xsts.get("DisplayClaims")).get("xui"))
                .stream().findFirst().orElse(null)).get("uhs"), "");
        String xuid = Json.str(Json.obj(Json.arr(Json.obj(xsts.get("DisplayClaims")).get("xui"))
                .stream().findFirst().orElse(null)).get("xid"), "");

        Http.Response mcAuth = Http.post("https://api.minecraftservices.com/authentication/login_with_xbox",
                "application/json", Json.write(Map.of("identityToken",
                        "XBL3.0 x=" + userHash + ";" + Json.str(xsts.get("Token"), ""))), null);
        // A 403 gets its own message; any other failure status goes through json() and its generic
        // message.
        if (mcAuth.status == 403) {
            throw new AuthException("Connexion Minecraft refusée : l'application du launcher n'est pas encore autorisée par Mojang.");
        }
        Map<String, Object> mc = json(mcAuth, "Minecraft");
        String mcToken = Json.str(mc.get("access_token"), "");
        // expires_in is in seconds and becomes an absolute epoch time in milliseconds; when it is
        // missing, the default is 86400 s, giving now + 86,400,000 ms.
        long mcExpires = System.currentTimeMillis() + 1000 * Json.num(mc.get("expires_in"), 86400);

        Http.Response profile = Http.get("https://api.minecraftservices.com/minecraft/profile", mcToken);
        // A 404 from the profile endpoint gets a specific message before the generic status check.
        if (profile.status == 404) {
            throw new AuthException("Ce compte ne possède pas Minecraft Java Edition (ou n'a pas encore créé son pseudo sur minecraft.net).");
        }
        Map<String, Object> prof = json(profile, "profil Minecraft");
        String name = Json.str(prof.get("name"), "");
        String uuid = Json.str(prof.get("id"), "");

        // Persistance protégée : refresh_token + jeton Minecraft courant
        Map<String, Object> saved = new LinkedHashMap<>();
        saved.put("name", name);
        saved.put("uuid", uuid);
        saved.put("xuid", xuid);
        // Both tokens go through Secrets.protect before writing, and restore reverses this with
        // unprotect; name, uuid and xuid are stored as they are.
        saved.put("mcToken", Secrets.protect(mcToken));
        saved.put("mcExpires", mcExpires);
        if (refresh != null) {
            saved.put("refresh", Secrets.protect(refresh));
        }
        // Creating the parent directory lets a first login succeed before the game directory
        // exists; writeString replaces any earlier session.
        Files.createDirectories(file.getParent());
        Files.writeString(file, Json.write(saved), StandardCharsets.UTF_8);
        Log.info("connecté : " + name);
        return new Account(name, uuid, mcToken, xuid);
    }

    /**
     * Shared status check for the steps that have no dedicated handling: a non-ok response becomes
     * an AuthException that names the service and the status.
     */
    private static Map<String, Object> json(Http.Response r, String service) throws AuthException {
        if (!r.ok()) {
            throw new AuthException("Échec de la connexion à " + service + " (" + r.status + ").");
        }
        return Json.obj(Json.parse(r.body));
    }

    /**
     * Splits the raw query on '&' and URL-decodes the key and value around the first '='. For
     * example, "code=a%2Bb&state=x" gives {code=a+b, state=x}. Pairs with no '=' or an empty key
     * are skipped, and a repeated key keeps its last value. A null query yields an empty map, so
     * the handler shows the cancel page and keeps waiting.
     */
    private static Map<String, String> query(String q) {
        Map<String, String> out = new HashMap<>();
        if (q == null) {
            return out;
        }
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    /**
     * Builds the standalone page shown in the browser tab; ok selects the success text, anything
     * else the cancel text.
     */
    private static String page(boolean ok) {
        return "<!doctype html><meta charset=utf-8><title>Lorvitra</title>"
                + "<body style=\"background:#0f1a24;color:#ede6d6;font:16px system-ui;display:grid;place-items:center;height:100vh;margin:0\">"
                + "<div style=\"text-align:center\"><h1 style=\"color:#d4a843;font-family:Georgia,serif\">LORVITRA</h1>"
                + "<p>" + (ok ? "Connexion réussie. Tu peux fermer cet onglet et revenir au launcher."
                : "Connexion annulée. Reviens au launcher pour réessayer.") + "</p></div>";
    }
}
