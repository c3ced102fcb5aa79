import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Stand-in for Forge's installer (built into forge-installer.jar by stubs/run, with install.properties
 * naming the Minecraft and Forge versions). {@code --installClient DIR} refuses a folder without
 * launcher_profiles.json, as Forge's does, else writes versions/MC-forge-FORGE/MC-forge-FORGE.json
 * (inheritsFrom, Forge's extra game arguments, its own library with an empty url) and puts that
 * library (a copy of this jar) in libraries/.
 */
public final class ForgeInstaller {

	public static void main(String[] args) throws Exception {
		if (args.length != 2 || !"--installClient".equals(args[0])) {
			System.out.println("usage: --installClient DIR");
			System.exit(2);
		}
		Path dir = Paths.get(args[1]);
		if (!Files.exists(dir.resolve("launcher_profiles.json"))) {
			System.out.println("There is no minecraft launcher profile in " + dir + ", you need to run the launcher first!");
			System.exit(1);
		}
		Properties p = new Properties();
		p.load(ForgeInstaller.class.getResourceAsStream("/install.properties"));
		String mc = p.getProperty("minecraft");
		String forge = p.getProperty("forge");
		String id = mc + "-forge-" + forge;
		String lib = "net/minecraftforge/forge/" + mc + "-" + forge + "/forge-" + mc + "-" + forge + "-client.jar";
		Path self = Paths.get(ForgeInstaller.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Files.createDirectories(dir.resolve("libraries").resolve(lib).getParent());
		Files.copy(self, dir.resolve("libraries").resolve(lib), StandardCopyOption.REPLACE_EXISTING);
		String json = "{\n"
			+ "  \"id\": \"" + id + "\",\n"
			+ "  \"inheritsFrom\": \"" + mc + "\",\n"
			+ "  \"type\": \"release\",\n"
			+ "  \"arguments\": {\n"
			+ "    \"game\": [\"--launchTarget\", \"forgeclient\", \"--fml.forgeVersion\", \"" + forge + "\","
			+ " \"--fml.mcVersion\", \"" + mc + "\", \"--fml.forgeGroup\", \"net.minecraftforge\"],\n"
			+ "    \"jvm\": [\"-DlibraryDirectory=${library_directory}\"]\n"
			+ "  },\n"
			+ "  \"libraries\": [{\"name\": \"net.minecraftforge:forge:" + mc + "-" + forge + ":client\",\n"
			+ "    \"downloads\": {\"artifact\": {\"path\": \"" + lib + "\", \"url\": \"\"}}}]\n"
			+ "}\n";
		Files.createDirectories(dir.resolve("versions").resolve(id));
		Files.writeString(dir.resolve("versions").resolve(id).resolve(id + ".json"), json, StandardCharsets.UTF_8);
		System.out.println("Forge " + id + " installed in " + dir);
	}
}
