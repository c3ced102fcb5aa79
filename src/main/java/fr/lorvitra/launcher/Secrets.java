package fr.lorvitra.launcher;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Chiffre des données au repos via l'API de protection de données de Windows (DPAPI),
 * liée au compte de l'utilisateur — un fichier copié sur une autre machine ou session ne se
 * déchiffre pas. Passe par PowerShell.
 */
final class Secrets {

	private Secrets() {
	}

	static String protect(String plain) throws IOException {
		return run("Protect", plain);
	}

	static String unprotect(String enc) throws IOException {
		return run("Unprotect", enc);
	}

	private static String run(String op, String input) throws IOException {
		String script = "Add-Type -AssemblyName System.Security;"
			+ "$in=[Console]::In.ReadToEnd().Trim();"
			+ ("Protect".equals(op)
				? "$b=[Text.Encoding]::UTF8.GetBytes($in);"
					+ "[Convert]::ToBase64String([Security.Cryptography.ProtectedData]::Protect($b,$null,'CurrentUser'))"
				: "$b=[Convert]::FromBase64String($in);"
					+ "[Text.Encoding]::UTF8.GetString([Security.Cryptography.ProtectedData]::Unprotect($b,$null,'CurrentUser'))");
		Process p = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", script).start();
		try (OutputStream out = p.getOutputStream()) {
			out.write(input.getBytes(StandardCharsets.UTF_8));
		}
		String result = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		try {
			if (!p.waitFor(30, TimeUnit.SECONDS) || p.exitValue() != 0 || result.isEmpty())
				throw new IOException("chiffrement Windows indisponible");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("interrompu");
		}
		return result;
	}
}
