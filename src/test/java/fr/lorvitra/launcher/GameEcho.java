package fr.lorvitra.launcher;

/** Jeu factice des tests : affiche ses arguments (Minecraft, ou l'installateur Forge qui n'installe rien). */
public final class GameEcho {

	public static void main(String[] args) {
		System.out.println("jeu : " + String.join(" ", args));
	}
}
