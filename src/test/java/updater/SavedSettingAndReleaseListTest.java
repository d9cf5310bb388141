/*
 * Covers an unreadable update.mrj, which is reported and deleted. Also covers a release list with
 * two versions newer than the program, from which each file is fetched once, in its newest
 * version.
 */
package updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class SavedSettingAndReleaseListTest {

	@Test
	void damagedSettingIsReportedAndDeleted() throws Exception {
		File mrj = new File(TestSupport.programFolder(), "lib/update.mrj");
		TestSupport.write(mrj, "Demo x;");

		// The Updater is built on its own thread so this thread can find and close the error
		// dialog. join then waits up to 20 seconds for the start to finish before the file is
		// checked.
		Thread start = new Thread(() -> new Updater(TestSupport.host("Demo", 1000)));
		start.start();
		final JOptionPane error = TestSupport.await(JOptionPane.class, p -> true);
		assertTrue(String.valueOf(error.getMessage()).contains("There was an error while reading the updater file."));
		SwingUtilities.invokeLater(() -> error.setValue(JOptionPane.OK_OPTION));
		start.join(20000);

		assertFalse(mrj.exists());
	}

	@Test
	void twoNewerVersionsDownloadEachFileOnceInItsNewestForm() throws Exception {
		TestSupport.serve("Demo/1000/a.txt", "a of 1000",
				"Demo/1001/a.txt", "a of 1001", "Demo/1001/docs/b.txt", "b of 1001",
				"Demo/1002/a.txt", "a of 1002", "Demo/1002/c.txt", "c of 1002");
		File lib = new File(TestSupport.programFolder(), "lib");
		TestSupport.write(new File(lib, "update.mrj"), "Demo 2;\nDemo 7;");

		new Updater(TestSupport.host("Demo", 1000));

		String question = TestSupport.awaitText("ready to be installed").getText();
		// The list is newest first, with each path listed once: 1002 gives a.txt and c.txt, 1001
		// only docs/b.txt, and 1000 nothing new, which makes three files.
		assertTrue(question.contains("The following files (3) will be updated"), question);
		assertEquals("a of 1002", TestSupport.read(new File(lib, "jupdater-tmp/a.txt")));
		assertEquals("b of 1001", TestSupport.read(new File(lib, "jupdater-tmp/docs/b.txt")));
		assertEquals("c of 1002", TestSupport.read(new File(lib, "jupdater-tmp/c.txt")));
	}
}
