package updater;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Installiert ein heruntergeladenes Update: Updater.launchInstaller kopiert es als updateInstaller.jar in das
 * Verzeichnis des Updaters (lib bzw. jUpdater) und startet es. Alle Dateien aus jupdater-tmp werden an dieselbe
 * Stelle im Programmverzeichnis (dem übergeordneten Verzeichnis) verschoben, danach wird jupdater-tmp gelöscht.
 * Fehler landen in UpdateError.log.
 */
public final class UpdateInstaller {

	public static void main(String[] args) {
		File dir = null;
		try {
			dir = new File(UpdateInstaller.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
			move(new File(dir, "jupdater-tmp"), dir.getParentFile());
		} catch (Exception e) {
			try (PrintWriter log = new PrintWriter(new FileWriter(new File(dir, "UpdateError.log")))) {
				log.println("JUpdater: Unable to install the update.");
				e.printStackTrace(log);
			} catch (IOException e1) {}
		}
	}

	/**
	 * Verschiebt die Dateien aus from an dieselbe Stelle in to und löscht dann from.
	 * Umbenennen statt Überschreiben: das Programm beendet sich womöglich noch.
	 */
	private static void move(File from, File to) throws IOException {
		File[] files = from.listFiles();
		if (files == null) {
			throw new IOException("Not found: " + from);
		}
		for (File f : files) {
			File target = new File(to, f.getName());
			if (f.isDirectory()) {
				target.mkdirs();
				move(f, target);
			} else {
				Files.move(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		if (!from.delete()) {
			throw new IOException("Unable to delete " + from);
		}
	}
}
