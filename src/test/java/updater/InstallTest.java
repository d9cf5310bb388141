/*
 * Runs installation across separate JVMs. A child program starts with a download waiting in
 * lib/jupdater-tmp, and the test waits for those files to replace the program's own. It then
 * checks that the next start shows the patch notes and clears the installer and images from lib. A
 * second test runs the installer jar on a tree it cannot move and expects a log entry and the
 * files kept.
 */
package updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class InstallTest {

	/** The program of the separate JVM: a start that finds a downloaded update waiting. */
	public static void main(String[] args) {
		new Updater(TestSupport.host("Demo", 1000));
	}

	@Test
	void pendingUpdateIsInstalledAndItsPatchNotesShownAtTheNextStart() throws Exception {
		File app = TestSupport.programFolder();
		File lib = new File(app, "lib");
		TestSupport.write(new File(lib, "jupdater-tmp/patchlog.txt"), "Version 1.0.0.1");
		TestSupport.write(new File(lib, "jupdater-tmp/docs/new.txt"), "New help text");
		TestSupport.write(new File(app, "docs/new.txt"), "Old help text");
		TestSupport.write(new File(lib, "update.mrj"), "Demo 0;");
		// App.jar comes first, so the child finds lib beside it as programFolder laid out; the
		// code sources let Updater, InstallTest and TestSupport load.
		String classPath = app + "/App.jar" + File.pathSeparator + codeSource(Updater.class) + File.pathSeparator + codeSource(InstallTest.class);

		Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath, InstallTest.class.getName()).inheritIO().start();
		assertTrue(program.waitFor(60, TimeUnit.SECONDS), "the program did not end");
		// Installation may still be running after the child ends, so poll for up to 20 seconds.
		TestSupport.awaitGone(new File(lib, "jupdater-tmp"));
		assertFalse(new File(lib, "jupdater-tmp").exists());
		assertEquals("Version 1.0.0.1", TestSupport.read(new File(app, "patchlog.txt")));
		assertEquals("New help text", TestSupport.read(new File(app, "docs/new.txt")));
		assertTrue(new File(lib, "updateInstaller.jar").exists());

		// This uses the same folder, since java.class.path still points at this test's App.jar.
		new Updater(TestSupport.host("Demo", 1000));

		TestSupport.awaitText("Version 1.0.0.1");
		for (String name : new String[] { "updateInstaller.jar", "header.png", "background.png", "logo.png" }) {
			assertFalse(new File(lib, name).exists(), name);
		}
	}

	@Test
	void failedInstallationIsLoggedAndKeepsTheUpdate() throws Exception {
		File app = TestSupport.programFolder();
		File lib = new File(app, "lib");
		try (InputStream in = ClassLoader.getSystemResourceAsStream("files/updateInstaller.jar")) {
			Files.copy(in, new File(lib, "updateInstaller.jar").toPath());
		}
		// docs is a file here but a non-empty folder in the program, so moving it with replace
		// fails with DirectoryNotEmptyException, which is logged in lib.
		TestSupport.write(new File(lib, "jupdater-tmp/docs"), "a file where the program has a folder");
		TestSupport.write(new File(app, "docs/old.txt"), "Old help text");

		Process installer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", lib + "/updateInstaller.jar", "Demo").inheritIO().start();
		assertTrue(installer.waitFor(60, TimeUnit.SECONDS));

		assertTrue(TestSupport.read(new File(lib, "UpdateError.log")).contains("DirectoryNotEmptyException"));
		assertTrue(new File(lib, "jupdater-tmp/docs").exists());
	}

	private static String codeSource(Class<?> type) throws Exception {
		return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}
}
