package fr.lorvitra.launcher;

import java.nio.file.Paths;

import javax.swing.SwingUtilities;

/** Point d'entrée : {@code --capture FICHIER.png} enregistre une capture de la fenêtre puis quitte. */
public final class Main {

	private Main() {
	}

	public static void main(String[] args) throws Exception {
		Theme.loadFonts();
		Log.info("démarrage du launcher 1.2.0");
		if (args.length == 2 && "--capture".equals(args[0])) {
			LauncherFrame.capture(Paths.get(args[1]));
			return;
		}
		SwingUtilities.invokeLater(() -> new LauncherFrame().setVisible(true));
	}
}
