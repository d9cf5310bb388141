package updater;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

class FirstStartTest {

	@Test
	void welcomeDialogSavesTheChoiceToStayOffline() throws Exception {
		File lib = new File(TestSupport.programFolder(), "lib");

		Updater updater = new Updater(TestSupport.host("Demo", 1203));

		assertEquals("v1.2.0.3", updater.getText());
		TestSupport.answer("Welcome to the \"Demo\"", "Do NOT create an internet connection!");
		TestSupport.answer("Thank you. Your selection has been saved!", null);
		assertEquals("Demo 0;", TestSupport.read(new File(lib, "update.mrj")));
	}
}
