package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Minecraft client (built into client.jar by stubs/run): prints the arguments it got,
 * the access token masked, then joins the server of --quickPlayMultiplayer host:port over TCP, sending
 * the player's name. Exits 0 once joined, 1 when it cannot join.
 */
public final class Main {

	public static void main(String[] args) {
		List<String> shown = new ArrayList<>(Arrays.asList(args));
		int token = shown.indexOf("--accessToken");
		if (token >= 0 && token + 1 < shown.size()) shown.set(token + 1, "***");
		System.out.println("Minecraft (stand-in) " + String.join(" ", shown));
		String name = value(args, "--username");
		String server = value(args, "--quickPlayMultiplayer");
		if (name == null || server == null) {
			System.out.println("no player name or no server to join");
			System.exit(1);
		}
		int colon = server.lastIndexOf(':');
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(server.substring(0, colon),
				Integer.parseInt(server.substring(colon + 1))), 5000);
			new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8).println(name);
			String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
			System.out.println("joined " + server + " as " + name + ": " + reply);
		} catch (Exception e) {
			System.out.println("cannot join " + server + ": " + e);
			System.exit(1);
		}
		System.exit(0);
	}

	private static String value(String[] args, String key) {
		int i = Arrays.asList(args).indexOf(key);
		return i >= 0 && i + 1 < args.length ? args[i + 1] : null;
	}
}
