/*
 * Picks a single search against a server whose newest version equals the program's, 1000, and
 * expects the message that nothing newer exists.
 */
package updater;

import org.junit.jupiter.api.Test;

class SearchOnceTest {

	@Test
	void searchOnceWithNothingNewerSaysSo() throws Exception {
		TestSupport.serve("Demo/1000/patchlog.txt", "The program as it is.");
		TestSupport.programFolder();

		new Updater(TestSupport.host("Demo", 1000));
		TestSupport.answer("Welcome", "Look only once for updates!");
		TestSupport.answer("Thank you", null);

		TestSupport.awaitText("No update found. You own the latest version of the \"Demo\".");
	}
}
