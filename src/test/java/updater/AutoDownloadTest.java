package updater;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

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
}
