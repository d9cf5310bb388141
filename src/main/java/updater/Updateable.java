/*
 * Lets the updater read a program's version and name, and close it.
 */
package updater;

public interface Updateable {

	public int getCurrentVersion();
	
	public String getProjectName();
	
	public void exit() throws Exception;
}
