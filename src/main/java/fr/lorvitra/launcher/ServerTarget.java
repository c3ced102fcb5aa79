/*
 * Chooses the host and port to connect to. The manifest's main address comes first, expanded
 * through a DNS SRV lookup when it has no port, followed by each fallback address. The first
 * candidate that accepts a TCP connection within 2.5 seconds is returned.
 */
package fr.lorvitra.launcher;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Choix du serveur à joindre : l'adresse principale du manifeste (résolue via SRV), puis les
 * adresses de repli.
 */
final class ServerTarget {

	private ServerTarget() {
	}

	/** Retourne {hôte, port} du premier point d'entrée joignable, sinon le premier candidat. */
	static String[] pick(Manifest manifest) {
		List<String[]> candidates = new ArrayList<>();
		if (!manifest.serverAddress.isEmpty()) candidates.add(resolve(manifest.serverAddress));
		// Fallbacks get no SRV lookup, only the default port when none is written.
		for (String alt : manifest.serverFallback) candidates.add(split(alt, 25565));
		for (String[] c : candidates) {
			int port = Integer.parseInt(c[1]);
			if (reachable(c[0], port)) {
				Log.info("serveur joignable : " + c[0] + ":" + c[1]);
				return c;
			}
			Log.info("serveur injoignable : " + c[0] + ":" + c[1]);
		}
		// When nothing answers, the first candidate is still returned; with no candidates at all,
		// localhost on the default port.
		return candidates.isEmpty() ? new String[] {"localhost", "25565"} : candidates.get(0);
	}

	static String[] resolve(String address) {
		if (address.contains(":")) return split(address, 25565); // adresse déjà explicite
		try {
			Hashtable<String, String> env = new Hashtable<>();
			env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
			env.put("com.sun.jndi.dns.timeout.initial", "2000");
			env.put("com.sun.jndi.dns.timeout.retries", "1");
			DirContext dns = new InitialDirContext(env);
			Attribute srv;
			try {
				srv = dns.getAttributes("_minecraft._tcp." + address, new String[] {"SRV"}).get("SRV");
			} finally {
				dns.close();
			}
			if (srv != null) {
				// An SRV value reads "priority weight port target", so "0 5 25570
				// play.example.net." yields {"play.example.net", "25570"}; only the first record
				// value is read.
				String[] parts = srv.get().toString().split(" ");
				String host = parts[3].endsWith(".") ? parts[3].substring(0, parts[3].length() - 1) : parts[3];
				return new String[] {host, parts[2]};
			}
		} catch (Exception e) {
			Log.info("pas d'enregistrement SRV pour " + address + " (" + e.getClass().getSimpleName() + ")");
		}
		return new String[] {address, "25565"};
	}

	private static String[] split(String address, int defaultPort) {
		int colon = address.lastIndexOf(':');
		// The test is colon > 0, so a string that starts with ":" is kept whole and gets the
		// default port.
		return colon > 0
			? new String[] {address.substring(0, colon), address.substring(colon + 1)}
			: new String[] {address, String.valueOf(defaultPort)};
	}

	private static boolean reachable(String host, int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), 2500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
