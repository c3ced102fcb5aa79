/*
 * Builds the undecorated launcher window and drives pack installation and game launch from it. The
 * constructor places buttons at fixed positions, then a background thread loads the manifest. That
 * load either starts a self-update or pre-installs the pack, and afterwards it fetches the server
 * status. Work runs on named background threads that report through the Progress callbacks stage
 * and bytes and through done, each of which hands its state to the Swing event thread with
 * invokeLater. The Root panel repaints from those fields. The busy flag admits one installation at
 * a time and is cleared only by done or by a failed self-update.
 */
package fr.lorvitra.launcher;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadLocalRandom;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** La fenêtre du launcher : fond dragon, nouvelles, état du serveur et gros bouton JOUER. */
final class LauncherFrame extends JFrame implements PackSync.Progress {

    /**
     * Window size in pixels, also used as the size of the image that capture renders and as the
     * extent of the painted background.
     */
    private static final int W = 1000;
    private static final int H = 620;
    /**
     * Base names of images under /assets/heroes/; one is picked at random each time a frame is
     * built, so the background art can differ between runs.
     */
    private static final String[] HEROES = {
            "bewilderbeast", "monstrous_nightmare", "deadly_nadder", "light_fury" };

    private final Settings settings;
    /**
     * Null until a fetch succeeds: it is set by loadManifest on the event thread, or by run if the
     * user starts before that. The top-bar links fall back to Settings.SITES[0] while it is null.
     */
    private Manifest manifest;
    /**
     * Stays null if the image could not be read; painting then skips it.
     */
    private BufferedImage hero;

    // État d'installation
    private String status = "Connexion au site Lorvitra…";
    private Color statusColor = Theme.MUTED;
    private String server = "";
    private Color serverColor = Theme.MUTED;
    /**
     * Bytes downloaded and expected, used by the progress bar. A negative total means the size is
     * unknown and shows the moving band; zero draws only the empty track, and done resets it to
     * zero.
     */
    private long done = 0;
    private long total = 0;
    /**
     * Position of the moving band as a fraction in [0, 1), advanced by the timer.
     */
    private float pulse = 0f;
    /**
     * Set by start or selfUpdate until done; while set, start refuses new work and the progress
     * bar may be drawn.
     */
    private boolean busy = false;
    /**
     * Set just before selfUpdate runs, so the update button is never shown without a target.
     */
    private String updateUrl = null;

    /**
     * Each entry is read by paintNews as tag, title and body at indexes 0 to 2; the whole list is
     * replaced when the manifest arrives.
     */
    private List<String[]> news = new ArrayList<>();

    // Composants
    private final Root root;
    private final PlayButton play;
    private final FlatButton options;
    private final FlatButton update;
    private final FlatButton accountButton;
    /**
     * Volatile because the installation, login and session-restore threads write it while the
     * event thread reads it for the account button.
     */
    private volatile MsAuth.Account account;

    LauncherFrame() {
        super("Lorvitra");
        settings = new Settings();

        // No system title bar: the custom top-bar buttons minimise and close the window, and the
        // drag handler moves it.
        setUndecorated(true);
        setSize(W, H);
        setLocationRelativeTo(null);
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        // A missing resource makes ImageIO.read throw; the exception is swallowed so the window
        // still opens without an icon.
        try (var in = getClass().getResourceAsStream("/assets/profile-icon.png")) {
            setIconImage(ImageIO.read(in));
        } catch (Exception ignored) { }
        // Same for the hero art: on any failure hero stays null and only the gradients are drawn.
        try (var in = getClass().getResourceAsStream(
                "/assets/heroes/" + HEROES[ThreadLocalRandom.current().nextInt(HEROES.length)] + ".png")) {
            hero = ImageIO.read(in);
        } catch (Exception ignored) { }

        root = new Root();
        setContentPane(root);
        // Null layout: every child is placed with setBounds in window coordinates, so these
        // numbers must match the areas Root paints.
        root.setLayout(null);

        // --- Barre du haut : liens + fermeture ---
        var link = new FlatButton("Site officiel");
        var wiki = new FlatButton("Wiki");
        var min = new FlatButton("—");
        var close = new FlatButton("✕");
        link.setBounds(682, 10, 124, 30);
        wiki.setBounds(814, 10, 84, 30);
        // Links use the manifest's URLs once it is loaded and a fixed site before that.
        link.addActionListener(e -> browse(manifest != null ? manifest.siteUrl : Settings.SITES[0]));
        wiki.addActionListener(e -> browse(manifest != null ? manifest.wikiUrl
                : Settings.SITES[0] + "wiki.html"));
        root.add(link);
        root.add(wiki);
        min.setBounds(908, 10, 38, 30);
        close.setBounds(950, 10, 38, 30);
        min.addActionListener(e -> setState(ICONIFIED));
        // Exits the whole JVM, including any installation thread still running.
        close.addActionListener(e -> System.exit(0));
        root.add(min);
        root.add(close);

        // --- Gros bouton JOUER ---
        play = new PlayButton("JOUER");
        play.setBounds(752, 522, 200, 62);
        // JOUER installs or updates and then launches; the pre-install after the manifest loads
        // calls start with launch false instead.
        play.addActionListener(e -> start(false, true));
        root.add(play);

        options = new FlatButton("Réglages");
        options.setBounds(620, 532, 116, 42);
        options.addActionListener(e -> showSettings());
        root.add(options);

        update = new FlatButton("Nouvelle version du launcher : télécharger");
        update.setBounds(46, 480, 360, 28);
        // Hidden until a self-update fails; it then opens updateUrl in the browser.
        update.setVisible(false);
        update.addActionListener(e -> browse(updateUrl));
        root.add(update);

        accountButton = new FlatButton("Se connecter avec Microsoft");
        accountButton.setBounds(620, 462, 332, 32);
        // Made visible only for an integrated manifest, through restoreAccount or showAccount.
        accountButton.setVisible(false);
        accountButton.addActionListener(e -> accountAction());
        root.add(accountButton);

        // Déplacement de la fenêtre par la barre du haut
        var drag = new MouseAdapter() {
            // Moves the window only when the press landed in the top 56 pixels of the root panel.
            // Because the window follows the mouse, the press point stays fixed in panel
            // coordinates: pressed at (200, 20), a drag event at (210, 25) moves the window by
            // (10, 5).
            Point from;
            @Override public void mousePressed(MouseEvent e) { from = e.getPoint(); }
            @Override public void mouseDragged(MouseEvent e) {
                if (from != null && from.y < 56) {
                    var at = getLocation();
                    setLocation(at.x + e.getX() - from.x, at.y + e.getY() - from.y);
                }
            }
        };
        root.addMouseListener(drag);
        root.addMouseMotionListener(drag);

        // Animation de la barre quand la taille est inconnue
        new Timer(40, e -> {
            // The timer fires every 40 ms on the event thread but repaints only while the size is
            // unknown. At 0.02 per tick the band takes 50 ticks, about 2 seconds, for one sweep.
            if (busy && total < 0) {
                pulse = (pulse + 0.02f) % 1f;
                root.repaint();
            }
        }).start();

        // Chargement du manifeste en arrière-plan
        new Thread(this::loadManifest, "manifest").start();
    }

    /** Crée la fenêtre, attend le chargement, sauve une capture et quitte. */
    static void capture(Path out) throws Exception {
        // One-element array that lets the lambda publish the frame it creates on the event thread.
        final LauncherFrame[] holder = new LauncherFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            holder[0] = new LauncherFrame();
            // Makes the frame displayable without showing it, so printAll can render the component
            // tree into an image.
            holder[0].addNotify();
            holder[0].validate();
        });
        // After this fixed wait, anything still loading is captured in its loading state.
        Thread.sleep(7000); // les actualités arrivent par le réseau
        SwingUtilities.invokeAndWait(() -> {
            // Démonstration « synchronisation du modpack » sur la capture.
            holder[0].busy = true;
            // 96 MiB of 254 MiB: the bar is drawn about 37.8% full, 204 of 540 pixels, with the
            // label 96 / 254 Mo.
            holder[0].done = 96L << 20;
            holder[0].total = 254L << 20;
            holder[0].status = "Téléchargement de 69 fichiers…";
            holder[0].statusColor = Theme.TEXT;

            var img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
            var g = img.createGraphics();
            // Paints the root panel and its buttons into the image with the same paintComponent
            // code used on screen.
            holder[0].root.printAll(g);
            g.dispose();
            try {
                ImageIO.write(img, "png", out.toFile());
            } catch (Exception e) {
                // Wrapped because the lambda cannot throw checked exceptions; invokeAndWait then
                // reports it to the caller as an InvocationTargetException.
                throw new RuntimeException(e);
            }
        });
        System.exit(0);
    }

    // ────────────────────────────── Site ──────────────────────────────

    private void loadManifest() {
        try {
            // Runs on the manifest thread. On failure manifest stays null and the exception
            // message appears in the status line in the error colour.
            Manifest m = Manifest.fetch();
            SwingUtilities.invokeLater(() -> {
                manifest = m;
                news = m.news;
                // When the published launcher version is newer than the built-in one, the
                // self-update takes over and no pack sync starts here. Otherwise the pack sync
                // runs without launching, and the account button is prepared only for integrated
                // manifests.
                if (Manifest.newer(m.launcherVersion, "1.2.0")) {
                    updateUrl = m.launcherUrl;
                    selfUpdate(m);
                } else {
                    start(false, false); // pré-installe sans lancer le jeu
                    if (m.integrated()) restoreAccount(m);
                }
            });
            // Called on the background thread after the UI update is queued, so the status request
            // never holds up painting.
            loadServerStatus(m);
        } catch (Exception e) {
            Log.error("site injoignable", e);
            SwingUtilities.invokeLater(() -> setStatus(e.getMessage(), Theme.BAD));
        }
    }

    /**
     * Expects a JSON object with an online player count and a servers array whose entries carry an
     * up flag. Any network or parse failure falls back to a neutral message.
     */
    private void loadServerStatus(Manifest m) {
        try {
            var status = Json.obj(Json.parse(
                    Http.text(m.statusUrl, 6)));
            long players = Json.num(status.get("online"), 0);
            var servers = Json.arr(status.get("servers"));
            // A server counts only if its up value equals Boolean.TRUE; if at least one does, the
            // server is shown as online.
            long up = servers.stream()
                    .filter(s -> Boolean.TRUE.equals(Json.obj(s).get("up"))).count();
            // Plural suffixes apply only above one: 0 or 1 gives joueur connecté, and 2 gives
            // joueurs connectés.
            String text = up > 0
                    ? "Serveur en ligne · " + players + " joueur" + (players > 1 ? "s" : "")
                    + " connecté" + (players > 1 ? "s" : "")
                    : "Serveur hors ligne";
            // Fields are written on the event thread, where Root reads them.
            SwingUtilities.invokeLater(() -> {
                server = text;
                serverColor = up > 0 ? Theme.OK : Theme.BAD;
                root.repaint();
            });
        } catch (Exception e) {
            SwingUtilities.invokeLater(() -> {
                server = "État du serveur indisponible";
                serverColor = Theme.MUTED;
                root.repaint();
            });
        }
    }

    // ────────────────────────── Installation ──────────────────────────

    private void start(boolean force, boolean launch) {
        // Guards against double starts. Because busy is reset only by done, every path through run
        // must end in done.
        if (busy) return;
        busy = true;
        play.setEnabled(false);
        options.setEnabled(false);
        // Installation runs on its own thread; the buttons stay disabled until done re-enables
        // them.
        new Thread(() -> run(force, launch), "installation").start();
    }

    private void selfUpdate(Manifest m) {
        // Set directly rather than through start, so no pack sync runs alongside the update.
        busy = true;
        play.setEnabled(false);
        options.setEnabled(false);
        new Thread(() -> {
            try {
                stage("Mise à jour du launcher (version " + m.launcherVersion + ")…");
                // The installer is stored in the cache folder of the game directory, named after
                // the new version.
                var target = settings.gameDir.resolve("cache")
                        .resolve("Lorvitra-Setup-" + m.launcherVersion + ".exe");
                // Without a published SHA-1 the download is refused, and the catch below carries
                // on with the current version.
                if (m.launcherSha1 == null) throw new IOException("empreinte sha1 absente du manifeste");
                Http.download(List.of(m.launcherUrl), target, m.launcherSha1, p -> { });
                Log.info("mise à jour du launcher : " + target);
                // Starts the downloaded installer as a separate process, waits 1.5 s, then exits.
                new ProcessBuilder(target.toString()).start();
                Thread.sleep(1500);
                System.exit(0);
            } catch (Exception e) {
                Log.error("mise à jour du launcher", e);
                SwingUtilities.invokeLater(() -> update.setVisible(true));
                // Must be cleared first, otherwise start would return immediately.
                busy = false;
                start(false, false); // on continue sur la version actuelle
            }
        }, "mise-a-jour").start();
    }

    private void run(boolean force, boolean launch) {
        try {
            // Fetches again when JOUER was pressed before the background load finished.
            if (manifest == null) manifest = Manifest.fetch();
            Manifest m = manifest;
            // PackSync reports progress back through this frame's stage and bytes; force is true
            // only from the repair button.
            int downloaded = new PackSync(settings, this).sync(m, force);
            // The pack version is recorded and saved only after a sync that did not throw.
            settings.lastPack = m.packVersion;
            settings.save();
            Log.info("modpack à jour (" + downloaded + " fichiers téléchargés)");

            if (m.integrated()) runIntegrated(m, force, launch);
            else runWithOfficial(m, force, launch);

        } catch (MsAuth.AuthException e) {
            Log.info("connexion : " + e.getMessage());
            done(e.getMessage(), Theme.BAD);
        } catch (Exception e) {
            Log.error("installation", e);
            // An ExecutionException wraps the real failure, so its cause's message is shown
            // instead. Every failure goes through done to clear busy.
            done("Erreur : " + (e.getCause() != null && e instanceof ExecutionException
                    ? e.getCause() : e).getMessage()
                    + " (détails : Réglages › Journal)", Theme.BAD);
        }
    }

    /** Lancement intégré : login Microsoft et Minecraft lancé par le launcher. */
    private void runIntegrated(Manifest m, boolean force, boolean launch) throws Exception {
        // Game receives this frame as its progress listener, as PackSync does.
        var game = new Game(settings, this);
        game.install(m, force);

        if (!launch) {
            // A session counts if one is in memory or a saved name exists. Only the wording
            // changes; both messages use the success colour.
            boolean haveAccount = account != null || new MsAuth(m.clientId, settings).savedName() != null;
            done(haveAccount
                            ? "Tout est installé et à jour (modpack " + m.packVersion + "). Clique sur JOUER !"
                            : "Tout est installé. Connecte-toi avec ton compte Microsoft, puis clique sur JOUER.",
                    Theme.OK);
            return;
        }

        // 1) Connexion Microsoft (restaure la session si possible)
        var auth = new MsAuth(m.clientId, settings);
        // Tries to restore the saved session first and falls back to the interactive login only if
        // that yields nothing. An AuthException thrown here is shown by run as a plain status
        // message.
        if (account == null) {
            stage("Connexion à ton compte…");
            account = auth.restore();
        }
        if (account == null) {
            stage("Connecte-toi dans la page Microsoft ouverte dans ton navigateur…");
            account = auth.login();
        }
        showAccount();

        // 2) Cible Lorvitra, lancement
        stage("Recherche du serveur Lorvitra…");
        var target = ServerTarget.pick(m);
        stage("Lancement de Minecraft…");
        Process mc = game.launch(m, account, m.clientId, target);

        // done runs before the wait on the process, so the buttons work again while the game runs
        // and the window is minimised.
        done("Minecraft démarre et rejoint Lorvitra (premier lancement : une à deux minutes)…", Theme.OK);
        SwingUtilities.invokeLater(() -> setState(ICONIFIED));

        long started = System.currentTimeMillis();
        // Blocks this installation thread until the game exits; the event thread stays free.
        int code = mc.waitFor();
        long seconds = (System.currentTimeMillis() - started) / 1000;
        Log.info("Minecraft fermé (code " + code + ", " + seconds + " s)");
        SwingUtilities.invokeLater(() -> {
            setState(NORMAL);
            toFront();
            // A non-zero exit within 120 s counts as a startup failure. Code 1 after 45 s shows
            // the error, and code 1 after ten minutes shows the normal end message.
            if (code != 0 && seconds < 120) {
                setStatus("Minecraft s'est arrêté au démarrage (code " + code
                        + "). Détails : Réglages › Journal du jeu.", Theme.BAD);
            } else {
                setStatus("Partie terminée. À bientôt sur Lorvitra !", Theme.MUTED);
            }
        });
    }

    /** Repli : le Launcher Minecraft officiel, profil pré-réglé. */
    private void runWithOfficial(Manifest m, boolean force, boolean launch) throws Exception {
        var forge = new ForgeSetup(settings, this);
        // The Forge setup is redone only on repair or when missing; the official launcher is
        // installed once, and the profile is rewritten on every run.
        if (force || !forge.installed(m)) forge.install(m);

        var official = new OfficialLauncher(settings);
        if (!official.installed()) official.install(this);
        stage("Préparation du profil Lorvitra…");
        official.writeProfile(m);

        if (!launch) {
            done("Tout est installé et à jour (modpack " + m.packVersion + "). Clique sur JOUER !",
                    Theme.OK);
        } else if (official.open()) {
            official.watchProfiles(m);
            done("Le Launcher Minecraft s'ouvre : choisis le profil « Lorvitra » puis clique sur Jouer.",
                    Theme.OK);
        } else {
            // Reached when official.open() returns false; the help dialog is then opened on the
            // event thread.
            done("Le Launcher Minecraft officiel n'a pas pu être ouvert.", Theme.GOLD);
            SwingUtilities.invokeLater(this::askOfficialLauncher);
        }
    }

    /** Récupère le nom du compte Microsoft déjà connecté pour afficher le bouton. */
    private void restoreAccount(Manifest m) {
        // Runs on the event thread inside loadManifest's invokeLater. savedName is read here; the
        // full restore runs on the compte thread.
        var auth = new MsAuth(m.clientId, settings);
        String name = auth.savedName();
        SwingUtilities.invokeLater(() -> {
            accountButton.setText(name != null ? name + " · Se déconnecter"
                    : "Se connecter avec Microsoft");
            accountButton.setVisible(true);
        });
        // Without a saved name there is nothing to restore, and the button already invites the
        // user to sign in.
        if (name == null) return;
        new Thread(() -> {
            var a = auth.restore();
            // If the restore fails, account stays null but the button keeps showing the saved
            // name, and the next click signs out.
            if (a != null) {
                account = a;
                showAccount();
            }
        }, "compte").start();
    }

    /**
     * Callable from any thread; the text follows whatever account holds when the task runs.
     */
    private void showAccount() {
        SwingUtilities.invokeLater(() -> {
            accountButton.setText(account != null ? account.name + " · Se déconnecter"
                    : "Se connecter avec Microsoft");
            accountButton.setVisible(true);
        });
    }

    /** Bouton compte : se connecter, puis se déconnecter au clic suivant. */
    private void accountAction() {
        // Does nothing until an integrated manifest is loaded.
        if (manifest == null || !manifest.integrated()) return;
        var auth = new MsAuth(manifest.clientId, settings);
        // With neither an in-memory account nor a saved name, a click signs in. Otherwise it signs
        // out, even if the saved session was never restored.
        if (account == null && auth.savedName() == null) {
            // Disabled during the browser login so a second click cannot start another one; the
            // finally block re-enables it.
            accountButton.setEnabled(false);
            setStatus("Connecte-toi dans la page Microsoft ouverte dans ton navigateur…", Theme.TEXT);
            new Thread(() -> {
                try {
                    account = auth.login();
                    showAccount();
                    SwingUtilities.invokeLater(() -> setStatus(
                            "Connecté en tant que " + account.name + ". Clique sur JOUER !", Theme.OK));
                } catch (Exception e) {
                    Log.info("connexion : " + e.getMessage());
                    SwingUtilities.invokeLater(() -> setStatus(
                            e instanceof MsAuth.AuthException ? e.getMessage()
                                    : "Connexion impossible : " + e.getMessage(), Theme.BAD));
                } finally {
                    SwingUtilities.invokeLater(() -> accountButton.setEnabled(true));
                }
            }, "connexion").start();
        } else {
            auth.logout();
            account = null;
            showAccount();
            setStatus("Déconnecté.", Theme.MUTED);
        }
    }

    /**
     * Common end of installation work: clears busy, hides the bar by zeroing total, re-enables the
     * buttons and shows the final message, all on the event thread.
     */
    private void done(String message, Color color) {
        SwingUtilities.invokeLater(() -> {
            busy = false;
            total = 0;
            play.setEnabled(true);
            options.setEnabled(true);
            setStatus(message, color);
        });
    }

    @Override
    public void stage(String message) {
        // Progress callback, callable from any thread; stage messages use the normal text colour.
        SwingUtilities.invokeLater(() -> setStatus(message, Theme.TEXT));
    }

    @Override
    public void bytes(long done, long total) {
        // Both values are copied in one event-thread task, so Root never pairs one call's done
        // with another call's total.
        SwingUtilities.invokeLater(() -> {
            this.done = done;
            this.total = total;
            root.repaint();
        });
    }

    /**
     * Must run on the event thread; its callers are either on it already or wrap the call in
     * invokeLater.
     */
    private void setStatus(String text, Color color) {
        status = text;
        statusColor = color;
        root.repaint();
    }

    // ────────────────────────── Dialogues ──────────────────────────

    /** Explique une action requise avec un bouton principal et un bouton « fermer ». */
    private void askOfficialLauncher() {
        var d = new Dialog(this, "Launcher Minecraft requis");
        d.text("Lorvitra se lance depuis le Launcher Minecraft officiel, avec ton compte Microsoft.\n"
                + "Installe-le depuis minecraft.net, connecte-toi, puis reviens cliquer sur JOUER :\n"
                + "le profil « Lorvitra » est déjà prêt.");
        d.button("Télécharger le Launcher Minecraft", true,
                () -> browse("https://www.minecraft.net/fr-fr/download"));
        d.button("Fermer", false, null);
        d.open();
    }

    private void showSettings() {
        var d = new Dialog(this, "Réglages");

        // Non-positive when the machine's memory size is unknown.
        long total = Settings.totalRamGb();
        // The slider ceiling leaves 2 GB to the system and is clamped to the range 4 to 16. For
        // example, 16 GB gives 14, 32 gives 16, 4 gives 4, and an unknown size gives 12.
        int max = (int) Math.max(4, Math.min(16, total > 0 ? total - 2 : 12));
        var ram = d.text(ramText(settings.ramGb, total));
        // The initial value is capped at the ceiling, so a larger setting saved earlier still
        // fits.
        var slider = new JSlider(3, max, Math.min(settings.ramGb, max));
        slider.setOpaque(false);
        slider.setForeground(Theme.GOLD);
        slider.setMajorTickSpacing(1);
        slider.setSnapToTicks(true);
        // Each change updates the setting in memory only; the settings are written to disk when
        // the dialog closes.
        slider.addChangeListener(e -> {
            settings.ramGb = slider.getValue();
            ram.setText(ramText(settings.ramGb, total));
        });
        // Stacks the slider below the label at the dialog's running y position.
        d.add(slider, 46);

        d.text("Launcher 1.2.0"
                + (manifest != null ? " · modpack " + manifest.packVersion : "")
                + "\nDossier du jeu : " + settings.gameDir);
        // Repair reruns the installation with force and without launching; the dialog's close
        // handler runs before it.
        d.button("Réparer l'installation", false, () -> start(true, false));
        d.button("Dossier du jeu", false, () -> openPath(settings.gameDir));
        d.button("Journal", false, () -> openPath(Log.file()));
        d.button("Journal du jeu", false,
                () -> openPath(settings.gameDir.resolve("logs").resolve("lancement.log")));
        d.button("Fermer", true, null);
        // Runs before the action of whichever button closes this dialog. The profile is rewritten
        // from the saved settings only when the official launcher's profile file exists, and any
        // failure there is ignored.
        d.onClose(() -> {
            settings.save();
            if (manifest != null && Files.exists(settings.minecraftDir.resolve("launcher_profiles.json")))
                try {
                    new OfficialLauncher(settings).writeProfile(manifest);
                } catch (Exception ignored) { }
        });
        d.open();
    }

    /**
     * Example: 6 and 16 give "Mémoire pour le jeu : 6 Go (ordinateur : 16 Go). 6 Go conseillés.";
     * an unknown total leaves out the part in brackets.
     */
    private static String ramText(int gb, long total) {
        return "Mémoire pour le jeu : " + gb + " Go"
                + (total > 0 ? " (ordinateur : " + total + " Go)" : "") + ". 6 Go conseillés.";
    }

    /**
     * Failures, including a null URL, are only logged.
     */
    private static void browse(String url) {
        try {
            Desktop.getDesktop().browse(URI.create(url));
        } catch (Exception e) {
            Log.info("navigateur : " + e.getMessage());
        }
    }

    /**
     * Does nothing for a null or missing path, so the log buttons work before the files exist.
     */
    private static void openPath(Path path) {
        try {
            if (path != null && Files.exists(path)) Desktop.getDesktop().open(path.toFile());
        } catch (Exception e) {
            Log.info("ouverture : " + e.getMessage());
        }
    }

    // ────────────────────────── Dessin ──────────────────────────

    private final class Root extends JPanel {
        /**
         * Layers are painted back to front: background gradient, warm halo, hero art, left veil,
         * texts, then the bottom bar. Each layer covers the ones before it, so the order sets what
         * stays visible.
         */
        @Override protected void paintComponent(Graphics g0) {
            // Draws on a copy of the Graphics so hints and paints do not carry over into the
            // painting of children; the copy is disposed at the end.
            var g = (Graphics2D) g0.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);

            // Fond dégradé, halo, puis le dragon à droite en gardant ses proportions.
            g.setPaint(new GradientPaint(0, 0, new Color(0x13212E), 0, H, Theme.BG));
            g.fillRect(0, 0, W, H);
            // Radial halo centred at (700, 300) with radius 420, fading to full transparency at
            // its edge.
            g.setPaint(new RadialGradientPaint(new Point(700, 300), 420,
                    new float[] { 0f, 1f },
                    new Color[] { new Color(224, 102, 47, 46), new Color(224, 102, 47, 0) }));
            g.fillRect(0, 0, W, H);
            if (hero != null) {
                // Scaled to 760 px wide, keeping its proportions: a 1536 by 1024 image becomes 760
                // by 506. Drawn from x 300, so it runs past the right edge and the panel cuts it
                // off.
                int rw = 760;
                int rh = hero.getHeight() * rw / hero.getWidth();
                g.drawImage(hero, 300, 40, rw, rh, null);
            }

            // Voile sombre à gauche pour lire le texte sur le fond dragon.
            g.setPaint(new GradientPaint(0, 0, new Color(15, 26, 36, 235), 560, 0, new Color(15, 26, 36, 0)));
            // The veil fades from nearly opaque at x 0 to transparent at x 560, over the column
            // that holds the text.
            g.fillRect(0, 0, 560, H);

            // Titre
            g.setColor(Theme.MUTED);
            g.setFont(Theme.bodyBold(12f));
            g.drawString("LAUNCHER OFFICIEL DU SERVEUR", 48, 36);
            g.setFont(Theme.display(64f));
            // Shadow copy offset 4 px down and to the right, with the gold title drawn over it.
            g.setColor(new Color(0, 0, 0, 90));
            g.drawString("LORVITRA", 50, 128);
            g.setColor(Theme.GOLD);
            g.drawString("LORVITRA", 46, 124);
            g.setFont(Theme.body(18f));
            g.setColor(Theme.TEXT);
            g.drawString("Chevauche. Conquiers. Règne.", 50, 158);

            // État du serveur
            if (!server.isEmpty()) {
                g.setFont(Theme.bodyBold(13f));
                // The pill's width follows the text: the text width plus 34 px for the dot and
                // padding.
                int pill = g.getFontMetrics().stringWidth(server) + 34;
                g.setColor(new Color(21, 34, 47, 220));
                g.fillRoundRect(48, 180, pill, 30, 30, 30);
                g.setColor(serverColor);
                g.fillOval(62, 191, 9, 9);
                g.setColor(Theme.TEXT);
                g.drawString(server, 78, 200);
            }

            // Actualités
            paintNews(g, 48, 240);

            // Barre du bas : état + progression
            g.setColor(new Color(21, 34, 47, 235));
            // The bottom bar covers y 504 to 620, where the JOUER and Réglages buttons sit.
            g.fillRect(0, 504, W, 116);
            g.setColor(Theme.LINE);
            g.drawLine(0, 504, W, 504);

            g.setFont(Theme.body(14f));
            g.setColor(statusColor);
            // Long messages are cut to 540 px, the width of the progress bar.
            drawClipped(g, status, 48, 550, 540);

            int bx = 48, by = 568, bw = 540, bh = 8;
            g.setColor(Theme.LINE);
            g.fillRoundRect(bx, by, bw, bh, bh, bh);
            // Negative total: unknown size and an animated band. Positive total: a proportional
            // fill. Zero total or not busy: only the empty track.
            if (busy && total < 0) {
                // Taille inconnue : bande qui défile.
                int w = bw / 4;
                // With w = 135, the band travels from wholly left of the track (x = -87 at pulse
                // 0) to its right edge (x = 588 as pulse nears 1). The clip hides the parts
                // outside the track.
                int x = bx + (int) ((bw + w) * pulse) - w;
                g.setClip(bx, by, bw, bh);
                g.setPaint(new GradientPaint(x, 0, Theme.GOLD, x + w, 0, Theme.EMBER));
                g.fillRoundRect(x, by, w, bh, bh, bh);
                g.setClip(null);
            } else if (busy && total > 0) {
                // The fraction is capped at 1 so an overshooting count never overflows the track;
                // 96 of 254 MiB gives 204 px.
                int w = (int) (bw * Math.min(1.0, (double) done / total));
                g.setPaint(new GradientPaint(bx, 0, Theme.GOLD, bx + bw, 0, Theme.EMBER));
                // At least bh wide, so the rounded fill shows from the first byte.
                g.fillRoundRect(bx, by, Math.max(bh, w), bh, bh, bh);
                g.setFont(Theme.body(12f));
                g.setColor(Theme.MUTED);
                // Divides by 1048576, the bytes in a MiB, and shows no decimals.
                String size = String.format("%.0f / %.0f Mo", done / 1048576.0, total / 1048576.0);
                g.drawString(size, bx + bw - g.getFontMetrics().stringWidth(size), by - 8);
            }

            g.dispose();
        }

        /**
         * Shows at most three items under the heading and stops early when the next one could run
         * into the bottom bar at y 504.
         */
        private void paintNews(Graphics2D g, int x, int y) {
            g.setFont(Theme.display(16f));
            g.setColor(Theme.GOLD);
            g.drawString("ACTUALITÉS", x, y);
            y += 26;
            if (news.isEmpty()) {
                g.setFont(Theme.body(14f));
                g.setColor(Theme.MUTED);
                // Shows the loading text while the manifest is absent, and the no-news message
                // once it is loaded with an empty list.
                g.drawString(manifest == null ? "Chargement…" : "Pas d'actualité pour le moment.", x, y);
                return;
            }
            for (String[] item : news.subList(0, Math.min(3, news.size()))) {
                // An item needs about 60 px; the first one starts at y 266, so this check can only
                // stop later items.
                if (y + 60 > 496) break;
                g.setFont(Theme.bodyBold(12f));
                g.setColor(Theme.EMBER);
                g.drawString(item[0].toUpperCase(), x, y);
                g.setFont(Theme.bodyBold(15f));
                g.setColor(Theme.TEXT);
                g.drawString(item[1], x, y + 20);
                g.setFont(Theme.body(13f));
                g.setColor(Theme.MUTED);
                // The body is wrapped to 430 px over at most two lines; y then moves 30 px below
                // its last line for the next item.
                y = wrap(g, item[2], x, y + 40, 430, 2) + 30;
                if (y > 470) break;
            }
        }
    }

    /** Dessine un texte sur plusieurs lignes ; renvoie l'ordonnée de la dernière. */
    private static int wrap(Graphics2D g, String text, int x, int y, int maxWidth, int maxLines) {
        var metrics = g.getFontMetrics();
        var line = new StringBuilder();
        int lines = 0;
        // Greedy fill: a word that would push the line past maxWidth first flushes the current
        // line. If that flush would be line maxLines, the line is drawn with … and the rest is
        // dropped. A single word wider than maxWidth is still drawn whole, because an empty line
        // never flushes.
        for (String word : text.split("\\s+")) {
            if (metrics.stringWidth(line + " " + word) > maxWidth && line.length() > 0) {
                if (++lines == maxLines) {
                    g.drawString(line + "…", x, y);
                    return y;
                }
                g.drawString(line.toString(), x, y);
                y += metrics.getHeight();
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        // Draws the last partial line; an empty text draws nothing and returns y unchanged.
        if (line.length() > 0) g.drawString(line.toString(), x, y);
        return y;
    }

    private static void drawClipped(Graphics2D g, String text, int x, int y, int maxWidth) {
        var metrics = g.getFontMetrics();
        // Removes two characters per step while the text is too wide, keeping at least four; no
        // ellipsis is added.
        while (metrics.stringWidth(text) > maxWidth && text.length() > 4)
            text = text.substring(0, text.length() - 2);
        g.drawString(text, x, y);
    }

    // ────────────────────────── Boutons ──────────────────────────

    /** Gros bouton d'action doré. */
    private static final class PlayButton extends JButton {
        private boolean hover;
        PlayButton(String text) {
            super(text);
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { hover = true; repaint(); }
                @Override public void mouseExited(MouseEvent e) { hover = false; repaint(); }
            });
        }

        @Override protected void paintComponent(Graphics g0) {
            var g = (Graphics2D) g0.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            int w = getWidth(), h = getHeight();
            // A disabled button is drawn at 45% opacity and shows … in place of its label.
            if (!isEnabled()) g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .45f));

            // The top colour lightens on hover only while the button is enabled.
            g.setPaint(new GradientPaint(0, 0, hover && isEnabled() ? new Color(0xE8BC58) : new Color(0xE3B04F),
                    0, h, Theme.GOLD_DARK));
            g.fillRoundRect(0, 0, w, h, 12, 12);
            g.setColor(new Color(255, 240, 200, 90));
            g.setStroke(new BasicStroke(1f));
            g.drawRoundRect(0, 0, w - 1, h - 1, 12, 12);

            g.setFont(Theme.display(24f));
            g.setColor(new Color(0x1B1407));
            var m = g.getFontMetrics();
            String text = isEnabled() ? getText() : "…";
            // Computes the baseline as (h + ascent - descent) / 2, which puts the glyph box in the
            // vertical middle.
            g.drawString(text, (w - m.stringWidth(text)) / 2, (h + m.getAscent() - m.getDescent()) / 2);
            g.dispose();
        }
    }

    /** Bouton discret (navigation, réglages). */
    private static final class FlatButton extends JButton {
        private boolean hover;
        FlatButton(String text) {
            super(text);
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setForeground(Theme.TEXT);
            setFont(Theme.bodyBold(13f));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { hover = true; repaint(); }
                @Override public void mouseExited(MouseEvent e) { hover = false; repaint(); }
            });
        }

        @Override protected void paintComponent(Graphics g0) {
            var g = (Graphics2D) g0.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            int w = getWidth(), h = getHeight();
            if (!isEnabled()) g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .45f));
            // Unlike PlayButton, the hover colours apply even when the button is disabled.
            g.setColor(hover ? new Color(0x26384A) : new Color(0x1C2B3A));
            g.fillRoundRect(0, 0, w, h, 10, 10);
            g.setColor(hover ? Theme.GOLD : Theme.LINE);
            g.drawRoundRect(0, 0, w - 1, h - 1, 10, 10);
            g.setColor(hover ? Theme.GOLD : getForeground());
            // The close button's label is replaced by a drawn 10 by 10 cross.
            if (getText().equals("✕")) {
                g.setStroke(new BasicStroke(1.6f));
                int cx = w / 2, cy = h / 2;
                g.drawLine(cx - 5, cy - 5, cx + 5, cy + 5);
                g.drawLine(cx + 5, cy - 5, cx - 5, cy + 5);
            } else {
                g.setFont(getFont());
                var m = g.getFontMetrics();
                g.drawString(getText(), (w - m.stringWidth(getText())) / 2,
                        (h + m.getAscent() - m.getDescent()) / 2);
            }
            g.dispose();
        }
    }

    // ────────────────────────── Dialogues ──────────────────────────

    /** Petit dialogue modal au design du launcher. */
    private static final class Dialog extends JDialog {
        /**
         * Content pane filled with the surface colour, with a 3 px gold strip along the top edge.
         */
        private final JPanel body = new JPanel(null) {
            @Override protected void paintComponent(Graphics g) {
                var g2 = (Graphics2D) g.create();
                g2.setColor(Theme.SURFACE);
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.setColor(Theme.GOLD);
                g2.fillRect(0, 0, getWidth(), 3);
                g2.dispose();
            }
        };
        /**
         * Running vertical position for the next text or component, starting below the heading.
         */
        private int y = 64;
        private final List<JButton> buttons = new ArrayList<>();
        private Runnable onClose;

        Dialog(JFrame owner, String title) {
            // Modal, so setVisible(true) in open blocks the caller until a button disposes the
            // dialog.
            super(owner, title, true);
            setUndecorated(true);
            setContentPane(body);
            var heading = new JLabel(title);
            heading.setFont(Theme.display(22f));
            heading.setForeground(Theme.GOLD);
            heading.setBounds(28, 22, 520, 32);
            body.add(heading);
        }

        JLabel text(String content) {
            // & is escaped before <, so the inserted entities are not escaped a second time; line
            // breaks become <br>.
            var label = new JLabel("<html>" + content.replace("&", "&amp;")
                    .replace("<", "&lt;").replace("\n", "<br>") + "</html>");
            label.setFont(Theme.body(14f));
            label.setForeground(Theme.TEXT);
            // The height assumes 22 px per source line and does not count wrapping inside the 560
            // px label. Three lines give a 74 px label and move y down by 82.
            int lines = content.split("\n").length;
            label.setBounds(28, y, 560, 22 * lines + 8);
            body.add(label);
            y += 22 * lines + 16;
            return label;
        }

        void add(JComponent component, int height) {
            component.setBounds(24, y, 560, height);
            body.add(component);
            y += height + 10;
        }

        void button(String text, boolean primary, Runnable action) {
            // Buttons are collected here and placed only in open, so they form one row below all
            // the texts.
            JButton button = primary ? new PlayButtonSmall(text) : new FlatButton(text);
            // The order is dispose, then onClose, then the action, so for example the settings are
            // saved before a repair starts.
            button.addActionListener(e -> {
                dispose();
                if (onClose != null) onClose.run();
                if (action != null) action.run();
            });
            buttons.add(button);
        }

        void onClose(Runnable action) {
            this.onClose = action;
        }

        void open() {
            int x = 28;
            y += 8;
            for (JButton b : buttons) {
                // Each width is the text width in the bold 13 pt font plus 36 px; buttons are laid
                // out left to right with 10 px gaps.
                int w = b.getFontMetrics(Theme.bodyBold(13f)).stringWidth(b.getText()) + 36;
                b.setBounds(x, y, w, 40);
                body.add(b);
                x += w + 10;
            }
            // At least 620 px wide, or wider to fit the button row, and 68 px taller than the
            // row's top. In askOfficialLauncher the text ends at y 146 and the buttons sit at 154,
            // so the dialog is 222 px tall.
            setSize(new Dimension(Math.max(620, x + 18), y + 68));
            setLocationRelativeTo(getOwner());
            getRootPane().setBorder(BorderFactory.createLineBorder(Theme.LINE));
            setVisible(true);
        }
    }

    /**
     * Compact gold button for a dialog's main action, with no hover or disabled styling.
     */
    private static final class PlayButtonSmall extends JButton {
        PlayButtonSmall(String text) {
            super(text);
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setFont(Theme.bodyBold(13f));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
        @Override protected void paintComponent(Graphics g0) {
            var g = (Graphics2D) g0.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setPaint(new GradientPaint(0, 0, new Color(0xE3B04F), 0, getHeight(), Theme.GOLD_DARK));
            g.fillRoundRect(0, 0, getWidth(), getHeight(), 10, 10);
            g.setFont(getFont());
            g.setColor(new Color(0x1B1407));
            var m = g.getFontMetrics();
            g.drawString(getText(), (getWidth() - m.stringWidth(getText())) / 2,
                    (getHeight() + m.getAscent() - m.getDescent()) / 2);
            g.dispose();
        }
    }
}
