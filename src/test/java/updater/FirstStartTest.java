/*
 * Checks what the welcome dialog writes to update.mrj on a first start. This project's line is
 * appended after other projects' lines, and no second line is written when the server hands out an
 * empty code.
 */
package updater;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

class FirstStartTest {

	@Test
	void welcomeDialogSavesTheChoiceToStayOffline() throws Exception {
		File lib = new File(TestSupport.programFolder(), "lib");
		TestSupport.write(new File(lib, "update.mrj"), "Other 0;");

		Updater updater = new Updater(TestSupport.host("Demo", 1203));

		// Each digit of the version becomes one dotted part: 1203 shows as v1.2.0.3.
		assertEquals("v1.2.0.3", updater.getText());
		TestSupport.answer("Welcome to the \"Demo\"", "Do NOT create an internet connection!");
		TestSupport.answer("Thank you. Your selection has been saved!", null);
		assertEquals("Other 0;\nDemo 0;", TestSupport.read(new File(lib, "update.mrj")));
	}

	@Test
	void noUserCodeIsSavedWhenTheServerHandsOutNone() throws Exception {
		TestSupport.answerPaths("/Demo/firstupdate.php", "");
		File lib = new File(TestSupport.programFolder(), "lib");

		new Updater(TestSupport.host("Demo", 1000));
		TestSupport.answer("Welcome", "Search and download updates!");
		TestSupport.awaitText("Thank you");

		assertEquals("Demo 2;", TestSupport.read(new File(lib, "update.mrj")));
	}
}
