package fr.lorvitra.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Intégration avec le {@code Launcher Minecraft officiel}.
 *
 * <p>On installe le launcher officiel s'il manque, on y ajoute un <em>profil</em> Lorvitra
 * (nom, icône, RAM, dossier de jeu), et on ouvre le launcher officiel.
 */
public final class OfficialLauncher {

    /** Identifiant interne du profil Lorvitra (sans accent, espace ni caractère spécial). */
    static final String PROFILE = "lorvitra";
    /** Fichiers de profils que le launcher officiel peut lire (classique + boutique Windows). */
    static final String[] PROFILE_FILES = {"launcher_profiles.json", "launcher_profiles_microsoft_store.json"};

    /** Installateur officiel Mojang. */
    private static final String INSTALLER = "https://launcher.mojang.com/download/MinecraftInstaller.exe";
    /** Identifiant de l'application Microsoft Store du launcher officiel. */
    private static final String APP = "Microsoft.4297127D64EC6_8wekyb3d8bbwe";

    private final Settings settings;

    OfficialLauncher(Settings settings) {
        this.settings = settings;
    }

    // --- profil ------------------------------------------------------------------------------

    /** Écrit (ou met à jour) le profil Lorvitra dans les fichiers de profils du launcher officiel. */
    void writeProfile(Manifest manifest) throws IOException {
        boolean found = false;
        for (String name : PROFILE_FILES) {
            Path file = settings.minecraftDir.resolve(name);
            if (!Files.exists(file)) {
                continue;
            }
            found = true;
            Map<String, Object> doc;
            try {
                doc = Json.obj(Json.parse(Files.readString(file, StandardCharsets.UTF_8)));
            } catch (Exception e) {
                // Fichier non-JSON : on ne prend pas le risque de l'écraser
                Log.info(name + " illisible, profil non écrit : " + e.getMessage());
                continue;
            }
            Map<String, Object> profiles = Json.obj(doc.get("profiles"));
            if (!(doc.get("profiles") instanceof Map)) {
                doc.put("profiles", profiles);
            }
            Map<String, Object> p = new LinkedHashMap<>(Json.obj(profiles.get(PROFILE)));
            String now = Instant.now().toString();
            p.putIfAbsent("created", now);
            p.put("lastUsed", now);
            p.put("name", "Lorvitra");
            p.put("type", "custom");
            p.put("lastVersionId", manifest.forgeVersionId());
            p.put("gameDir", settings.gameDir.toString());
            p.put("javaArgs", javaArgs());
            String icon = icon();
            if (icon != null) {
                p.put("icon", icon);
            }
            profiles.put(PROFILE, p);
            Files.writeString(file, Json.write(doc), StandardCharsets.UTF_8);
            Log.info("profil Lorvitra écrit dans " + name);
        }
        if (!found) {
            throw new IOException("fichier de profils du launcher officiel introuvable");
        }
    }

    private String javaArgs() {
        int max = settings.ramGb;
        int min = Math.min(2, max);
        return "-Xmx" + max + "G -Xms" + min + "G -XX:+UseG1GC -XX:+UnlockExperimentalVMOptions"
                + " -XX:G1NewSizePercent=20 -XX:G1ReservePercent=20 -XX:MaxGCPauseMillis=50"
                + " -XX:G1HeapRegionSize=32M";
    }

    /** Icône du profil (data URL), pour que l'écusson Lorvitra apparaisse dans le launcher officiel. */
    private static String icon() {
        try (InputStream in = OfficialLauncher.class.getResourceAsStream("/assets/profile-icon.png")) {
            if (in == null) {
                return null;
            }
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(in.readAllBytes());
        } catch (IOException e) {
            return null;
        }
    }

    // --- détection / installation du launcher ------------------------------------------------

    private static List<Path> exeCandidates() {
        String pf86 = System.getenv().getOrDefault("ProgramFiles(x86)", "C:\\Program Files (x86)");
        String pf = System.getenv().getOrDefault("ProgramFiles", "C:\\Program Files");
        String local = System.getenv().getOrDefault("LOCALAPPDATA", "");
        return List.of(
                Paths.get(pf86, "Minecraft Launcher", "MinecraftLauncher.exe"),
                Paths.get(pf, "Minecraft Launcher", "MinecraftLauncher.exe"),
                Paths.get(pf86, "Minecraft", "MinecraftLauncher.exe"),
                Paths.get(local, "Programs", "Minecraft Launcher", "MinecraftLauncher.exe"));
    }

    /** Ouvre le launcher officiel (application Windows, sinon exécutable classique). */
    boolean open() {
        if (appInstalled()) {
            try {
                new ProcessBuilder("explorer.exe", "shell:AppsFolder\\" + APP + "!Minecraft").start();
                Log.info("launcher officiel ouvert (application Windows)");
                return true;
            } catch (IOException e) {
                Log.info("ouverture du launcher officiel impossible : " + e.getMessage());
            }
        }
        for (Path exe : exeCandidates()) {
            if (Files.exists(exe)) {
                try {
                    new ProcessBuilder(exe.toString()).start();
                    Log.info("launcher officiel ouvert : " + exe);
                    return true;
                } catch (IOException e) {
                    Log.info("ouverture impossible : " + exe + " (" + e.getMessage() + ")");
                }
            }
        }
        return false;
    }

    /** Le launcher officiel est-il installé (version Windows ou classique) ? */
    boolean installed() {
        return appInstalled() || exeCandidates().stream().anyMatch(Files::exists);
    }

    /** L'application Microsoft Store est-elle présente ? (interrogation PowerShell) */
    static boolean appInstalled() {
        try {
            Process p = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-Command",
                    "(Get-AppxPackage -Name Microsoft.4297127D64EC6).InstallLocation")
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            p.waitFor(20, TimeUnit.SECONDS);
            return !out.isEmpty() && !out.contains("Exception");
        } catch (Exception e) {
            return false;
        }
    }

    /** Télécharge puis exécute l'installateur officiel : le joueur suit sa propre fenêtre. */
    void install(PackSync.Progress progress) throws Exception {
        Path installer = settings.gameDir.resolve("cache").resolve("MinecraftInstaller.exe");
        progress.stage("Téléchargement du Launcher Minecraft officiel (Mojang)…");
        Http.download(List.of(INSTALLER), installer, null, null);
        progress.stage("Installation du Launcher Minecraft officiel : suis la fenêtre de l'installateur Mojang…");
        progress.bytes(-1, -1);
        Log.info("installateur officiel lancé : " + installer);
        new ProcessBuilder(installer.toString()).start();
        // Attente passive (le joueur suit l'installateur Mojang à l'écran)
        long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(20);
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(5000);
            if (installed()) {
                Log.info("launcher officiel installé");
                return;
            }
        }
        throw new IOException("le Launcher Minecraft officiel n'a pas été installé (installateur fermé ?)");
    }

    /**
     * Surveille les fichiers de profils pendant quelques minutes : dès qu'un fichier de profils
     * existe sans le profil Lorvitra, on y écrit le profil (une fois par fichier).
     */
    void watchProfiles(Manifest manifest) {
        Thread w = new Thread(() -> {
            long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5);
            boolean[] wasPresent = new boolean[PROFILE_FILES.length];
            for (int i = 0; i < PROFILE_FILES.length; i++) {
                wasPresent[i] = hasProfile(PROFILE_FILES[i]);
            }
            while (System.currentTimeMillis() < deadline) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    return;
                }
                for (int i = 0; i < PROFILE_FILES.length; i++) {
                    if (wasPresent[i] || !Files.exists(settings.minecraftDir.resolve(PROFILE_FILES[i]))) {
                        continue;
                    }
                    if (!hasProfile(PROFILE_FILES[i])) {
                        try {
                            Thread.sleep(4000);
                            writeProfile(manifest);
                        } catch (Exception e) {
                            Log.info("profil : " + e.getMessage());
                        }
                    }
                    wasPresent[i] = true;
                }
            }
        }, "profils");
        w.setDaemon(true);
        w.start();
    }

    private boolean hasProfile(String name) {
        try {
            Path file = settings.minecraftDir.resolve(name);
            return Files.exists(file)
                    && Json.obj(Json.obj(Json.parse(Files.readString(file, StandardCharsets.UTF_8))).get("profiles"))
                    .containsKey(PROFILE);
        } catch (Exception e) {
            return false;
        }
    }
}
