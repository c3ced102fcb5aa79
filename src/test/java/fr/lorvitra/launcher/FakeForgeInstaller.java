package fr.lorvitra.launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Installateur Forge factice des tests : refuse un dossier sans launcher_profiles.json, comme le vrai. */
public final class FakeForgeInstaller {

	public static void main(String[] args) throws Exception {
		Path dir = Paths.get(args[1]);
		if (!"--installClient".equals(args[0]) || !Files.exists(dir.resolve("launcher_profiles.json"))) System.exit(1);
		Path json = dir.resolve("versions/1.20.1-forge-47.2.0/1.20.1-forge-47.2.0.json");
		Files.createDirectories(json.getParent());
		Files.writeString(json, "{\"inheritsFrom\": \"1.20.1\"}");
	}
}
