/*
 * Walks a first start where the user picks asking before download. The choice is saved, the
 * offered update lists its files and total size, and the download lands in lib/jupdater-tmp.
 * Refusing to install then removes that folder and rewrites the setting as Demo 0.
 */
package updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class AskBeforeDownloadTest {

	@Test
	void registersAsksDownloadsAndDeletesTheUpdateNotInstalled() throws Exception {
		TestSupport.serve("Demo/1001/patchlog.txt", "Fixed the start.", "Demo/1001/docs/new.txt", "New help text");
		File lib = new File(TestSupport.programFolder(), "lib");

		new Updater(TestSupport.host("Demo", 1000));
		TestSupport.answer("Welcome", "Search updates. Ask before download!");
		TestSupport.answer("Thank you", null);
		// The second line holds the code from the stub server, which counts registrations from 1.
		assertEquals("Demo 1;\nDemo 1;", TestSupport.read(new File(lib, "update.mrj")));

		String question = TestSupport.answer("There is a new version (1.0.0.1) available.", "Download the update!");
		// The patch log's 16 bytes plus the help text's 13 make 29 bytes, which shows as 0.029KB.
		assertTrue(question.contains("The total size is 0.029KB"), question);
		assertTrue(question.contains("docs/new.txt") && question.contains("patchlog.txt"), question);

		TestSupport.awaitText("ready to be installed");
		assertEquals("Fixed the start.", TestSupport.read(new File(lib, "jupdater-tmp/patchlog.txt")));
		assertEquals("New help text", TestSupport.read(new File(lib, "jupdater-tmp/docs/new.txt")));

		TestSupport.answer("ready to be installed", "Do NOT install it!");
		TestSupport.answer("The downloaded data were removed", null);
		assertFalse(new File(lib, "jupdater-tmp").exists());
		assertEquals("Demo 0;", TestSupport.read(new File(lib, "update.mrj")));
	}
}
