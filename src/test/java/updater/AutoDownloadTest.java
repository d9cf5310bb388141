/*
 * Starts with a saved setting that downloads without asking. The first test uses a server that has
 * the update; the second uses one whose list names a file that it then answers with 404.
 */
package updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class AutoDownloadTest {

	@Test
	void savedFullModeDownloadsWithoutAskingThenAsksToInstall() throws Exception {
		TestSupport.serve("Demo/1001/patchlog.txt", "Fixed the start.");
		File lib = new File(TestSupport.programFolder(), "lib");
		TestSupport.write(new File(lib, "update.mrj"), "Demo 2;\nDemo 7;");

		new Updater(TestSupport.host("Demo", 1000));

		TestSupport.awaitText("ready to be installed");
		assertEquals("Fixed the start.", TestSupport.read(new File(lib, "jupdater-tmp/patchlog.txt")));
	}

	@Test
	void aFailedDownloadIsRemovedAndNotOfferedForInstallation() throws Exception {
		// The list names b.txt, but only a.txt is served, so fetching b.txt gets 404 and the
		// download fails.
		TestSupport.answerPaths("/Demo/update.php", "1001\n a.txt 5\n b.txt 5\n", "/Demo/a.txt", "aaaaa");
		File lib = new File(TestSupport.programFolder(), "lib");
		TestSupport.write(new File(lib, "update.mrj"), "Demo 2;\nDemo 7;");

		new Updater(TestSupport.host("Demo", 1000));

		final JOptionPane error = TestSupport.await(JOptionPane.class, p -> String.valueOf(p.getMessage()).startsWith("Error while downloading."));
		SwingUtilities.invokeLater(() -> error.setValue(JOptionPane.OK_OPTION));
		File tmp = new File(lib, "jupdater-tmp");
		// Removal may come some time after the click, so poll for up to 20 seconds before
		// asserting.
		TestSupport.awaitGone(tmp);
		assertFalse(tmp.exists());
	}
}
