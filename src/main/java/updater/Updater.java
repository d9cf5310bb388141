/*
 * Checks a server for newer versions of one program, downloads the listed files into a temporary
 * folder and starts a separate installer jar, while showing the program's version as a clickable
 * label. The constructor sets the static state that the other methods share (project, local folder
 * path, server directory, usercode), so any setProperty calls must come first. A local file
 * update.mrj records the chosen update mode and a server-assigned code. Data flows from
 * searchForUpdates to readUpdateList, then to initDownloads and download, and finally to the
 * dialog for installation or to deleteUpdate.
 */
package updater;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public final class Updater extends JLabel {

	/**
	 * Set once by the first constructor; while it is non-null, later constructors return early.
	 */
	private static Updateable project;
	/**
	 * Local working folder: jUpdater under the current directory for EXE builds, otherwise lib
	 * beside the first class path entry.
	 */
	private static String path;
	
	private static final long serialVersionUID = 1L;

	protected static String adresse;
	private UpdaterDialog dialog;
	static final int FULL_MODE = 2;
	static final int SEARCH_MODE = 1;
	static final int NULL_MODE = 0;
	/**
	 * True when the user must confirm downloads; it also turns on the progress dialog in
	 * initDownloads.
	 */
	private boolean askBeforeDownload;
	
	private static String directory;		//Gibt an in welchem Verzeichnis die eigentlichen Programmdateien liegen, d.h. bis inklusive context path
	private static final String STANDARD_URL = "";
	private static boolean debugMode = false;
	/**
	 * Server-assigned code taken from update.mrj or firstupdate.php; -1 means there is none yet.
	 */
	private static int usercode = -1;
	private static boolean isExe;
	private static String urlToRepository = STANDARD_URL;

	/**
	 * Erzeugt ein neues JUpdater-Objekt, welches automatisch nach Updates für das übergebene Program sucht und dieses installiert.
	 * Als Verzeichnis auf dem Server wird die Repository-URL + "/" + Projektname verwendet.
	 * 
	 * @param pr Programm, das aktualisiert werden soll
	 */
	public Updater(Updateable pr){
		this(pr, null);
	}
	
	/**
	 * Erzeugt ein neues JUpdater-Objekt, welches automatisch nach Updates für das übergebene Program sucht und dieses installiert.
	 * 
	 * @param pr Program on which an update should be held
	 * @param url URL of the directory containing the update files; a trailing "/" is removed. If null, the Repository URL + "/" + project name is used
	 */
	public Updater(Updateable pr, String url){
		// Only the first instance is set up; any later one returns with an empty label.
		if (project!=null){
			System.err.println("Es kann nur eine Instanz des JUpdaters erzeugt werden!");
			return;
		}
		project = pr;

		askBeforeDownload = false;
		
		String text = "v";
		for (int i = 1000; i>0; i /= 10 ) text += project.getCurrentVersion()/i%10 + ".";
		setText(text.substring(0, text.length()-1));
		setForeground(Color.WHITE);
		
		setFont(new Font("Dialog", Font.BOLD, 10));
		
		// In debug mode only the label is set up: no folders, no dialog, no mouse listener and no
		// update check.
		if (debugMode) return;
		
		File f;
		if (isExe){
			f = new File("jUpdater"+File.separator);
			if (!f.exists()){
				f.mkdir();
			}
			path = f.getAbsolutePath();
		} else {
			f = new File(System.getProperty("java.class.path"));
			String path = f.getAbsolutePath();
			// Keeps only the first class path entry and then its parent folder, e.g.
			// /opt/app/app.jar:/x gives /opt/app and path /opt/app/lib.
			if (path.contains(File.pathSeparator)) path = path.substring(0, path.indexOf(File.pathSeparatorChar));
			path = path.substring(0, path.lastIndexOf(File.separator));
			Updater.path = path+File.separator+"lib";
		}
		
		if (url==null){
			directory = urlToRepository + "/" + project.getProjectName();
		} else if (url.endsWith("/")){
			directory = url.substring(0, url.lastIndexOf("/"));
		} else {
			directory = url;
		}
		
		f = new File(path+File.separator+"updateInstaller.jar");
		// A leftover installer jar means an installation has just run, so its helper files are
		// removed and the patch notes one folder above path are shown.
		if (f.exists()){			
			f.delete();
			f = new File(path + File.separator + "UpdateError.log");
			f.delete();
			f = new File(path + File.separator + "header.png");
			f.delete();
			f = new File(path + File.separator + "background.png");
			f.delete();
			f = new File(path + File.separator + "logo.png");
			f.delete();
			
			f = new File(path.substring(0, path.lastIndexOf(File.separator))+File.separator+"patchlog.txt");
			if (f.exists()){
				try {
					BufferedReader reader = new BufferedReader(new FileReader(f));
					String line = reader.readLine();
					StringBuilder patch = new StringBuilder("");
					while (line != null){
						patch.append(line).append("\n");
						line = reader.readLine();
					}
					reader.close();
					
					new PatchnoteDialog(patch.toString());
				} catch (Exception ex){
					ex.printStackTrace(System.err);
				}
			}
		}
		
		f = new File(path+"/jupdater-tmp");
		// A leftover download folder means an update is waiting; launchInstaller exits the JVM on
		// success, so construction goes on only if starting the installer failed.
		if (f.exists()){
			launchInstaller();
		}
		
		dialog = new UpdaterDialog(project, this);
		
		// Hovering swaps the version text for the word JUpdater, leaving restores the version
		// text, and a click opens the hello dialog.
		addMouseListener(new MouseAdapter(){
			@Override
			public void mouseClicked(MouseEvent e){				
				dialog.helloDialog();
			}
			
			@Override
			public void mouseEntered(MouseEvent e){
				setFont(new Font("Dialog", Font.ITALIC, 9));
				setText("JUpdater");
			}
			
			@Override
			public void mouseExited(MouseEvent e){
				String text = "v";
				for (int i = 1000; i>0; i /= 10 ) text += project.getCurrentVersion()/i%10 + ".";
				setFont(new Font("Dialog", Font.BOLD, 10));
				setText(text.substring(0, text.length()-1));
			}
		});
		
		// Lines of update.mrj are joined without separators, e.g. App 2;App 17; gives mode 2 from
		// the first App entry and usercode 17 from the last. A single entry leaves usercode at -1.
		String fileContent = readUpdateMRJFile();
		if (fileContent.indexOf(project.getProjectName()) != fileContent.lastIndexOf(project.getProjectName())){
			String tmp = fileContent.substring(fileContent.lastIndexOf(project.getProjectName()));
			tmp = tmp.substring(tmp.indexOf(' ')+1);
			usercode = Integer.parseInt(tmp.substring(0, tmp.indexOf(';')));
		}
		
		if (fileContent.indexOf(project.getProjectName())>=0){
			try {
				fileContent = fileContent.substring(fileContent.indexOf(project.getProjectName()));
				fileContent = fileContent.substring(fileContent.indexOf(' ')+1);
				int mode = Integer.parseInt(fileContent.substring(0, fileContent.indexOf(';')));
				
				// Without a code the mode line is rewritten, which for a non-zero mode also
				// requests a code from firstupdate.php.
				if (usercode==-1){
					writeUpdateMRJFile(mode);
				}
				
				switch (mode){
				
				case NULL_MODE:
					break;
				// FULL_MODE searches and downloads without asking; SEARCH_MODE asks before
				// downloading.
				case FULL_MODE:					
				case SEARCH_MODE:					
					initUpdateSearch(mode==SEARCH_MODE);
					break;

				default:
					System.err.println("Unbekannter Update-Modus für "+project.getProjectName());
					break;
				}
			} catch (Exception e){
				// A malformed entry (no space or semicolon, or a non-numeric value) is reported
				// and update.mrj is deleted, so the next start treats the project as having no
				// entry.
				JOptionPane.showMessageDialog(null, "JUpdater: There was an error while reading the updater file.\nThe file could be damaged.", "JUpdater - Error", JOptionPane.ERROR_MESSAGE);
				f = new File(path + "/update.mrj");
				f.delete();
				e.printStackTrace(System.err);
			}
		} else {
			// With no entry for this project, the first-run dialog waits until the program, if it
			// is a Component, becomes visible, polling every 10 ms.
			new Thread(){
				@Override
				public void run(){
					if (project instanceof Component){
						while (!((Component) project).isVisible()){
							try { Thread.sleep(10); }catch(Exception e){}
						}
					}
					dialog.helloDialog();
				}
			}.start();
		}
	}

	/**
	 * Runs searchForUpdates on a background thread every five minutes (300000 ms) until a newer
	 * version is found.
	 */
	void initUpdateSearch(boolean ask){
		askBeforeDownload = ask;
		
		new Thread(){
			@Override
			public void run(){
				while (!searchForUpdates()){
					try{Thread.sleep(300000);}catch(Exception e){}
				}
			}
		}.start();
	}
	
	/**
	 * Runs on the caller's thread and always asks before downloading.
	 */
	void searchOneTimeForUpdates(){
		askBeforeDownload = true;
		if (!searchForUpdates()){
			dialog.noResultDialog();
		}
	}
	
	private boolean searchForUpdates() {
		HttpURLConnection verb = null;
		try {
			// The first line of the reply is the newest version number; a value above the current
			// version triggers reading the file list.
			URL url = new URL(directory + "/update.php?code=" + usercode + "&version=" + project.getCurrentVersion());
			verb = (HttpURLConnection) url.openConnection();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(verb.getInputStream()));
			String s = reader.readLine();
			
			if (s==null){
				return false;
			}
			
			int version = Integer.parseInt(s);
			if (version>project.getCurrentVersion()){
				readUpdateList();
				return true;
			} else {				
				return false;
			}
		} catch (IOException e){
			// Network failures count as no update, so the polling loop simply retries later.
			return false;
		} finally {
			if (verb != null) verb.disconnect();
		}
	}

	/**
	 * Parses the version list from update.php: each version-number line is followed by lines
	 * indented with spaces that hold a file path and size. Reading stops at the first version not
	 * newer than the current one, so only files of newer versions are collected. Element 0 is the
	 * reply's first line.
	 */
	private void readUpdateList() {
		HttpURLConnection verb = null;
		ArrayList<String> list = new ArrayList<>();
		try {
			URL url = new URL(directory+"/update.php");
			verb = (HttpURLConnection) (url.openConnection());
			

			try(BufferedReader reader = new BufferedReader(new InputStreamReader(verb.getInputStream()))) {
				String line = reader.readLine();
				do {
					// Only the very first line is stored here, ahead of the file entries.
					if (list.isEmpty()){
						list.add(line);
					}
					try {
						if (Integer.parseInt(line)<=project.getCurrentVersion()){
							break;
						}
					} catch (Exception e1){
						// Unindented lines that are not numbers are skipped.
						line = reader.readLine();
						continue;
					}
					// Indented lines following a version number are the files of that version
					line = reader.readLine();
					// Reaching the end of the stream here yields a null line whose startsWith call
					// throws; the empty catch below ends parsing with the entries collected so
					// far.
					while (line.startsWith(" ")){
						// Strips all leading spaces, e.g. "  lib/a.jar 2048" becomes "lib/a.jar
						// 2048".
						while(line.startsWith(" ")){
							line = line.substring(1);
						}
						try{
							list.add(line);
						} catch (Exception e1){
							JOptionPane.showMessageDialog(null, "JUpdater: There was an error: " + e1, "JUpdater - Error", JOptionPane.ERROR_MESSAGE);
							e1.printStackTrace(System.err);
						}
						line = reader.readLine();
					}
				} while (line != null);
			} catch (NullPointerException e){
				
			}
		} catch (IOException e){
			JOptionPane.showMessageDialog(null, "JUpdater: Error while downloading. Please check your internet connection and try again.", "JUpdater - Error", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace(System.err);
			return;
		} finally{
			if (verb != null) verb.disconnect();
		}
		
		// The confirmation dialog receives the full list; without confirmation the first element
		// is dropped so only file entries reach initDownloads.
		if (askBeforeDownload){
			dialog.downloadQuestionDialog(list);
		} else {
			list.remove(0);
			initDownloads(list);
		}
	}
	
	/**
	 * Downloads on a new thread and stops at the first failed file; on success the dialog asks
	 * about installing, otherwise the temporary folder is deleted.
	 */
	void initDownloads(ArrayList<String> list){
		new Thread(){
			@Override
			public void run(){
				DownloadDialog dia = null;
				
				if (askBeforeDownload){
					int max = 0;
					// Sums the size fields for the progress total, e.g. "a.jar 1000" and "b.jar
					// 500" give 1500; entries without a numeric second field, such as a version
					// line, add nothing.
					for (String s : list){
						try{
							max += Integer.parseInt(s.split(" ")[1]);
						}catch (Exception e){}
					}
					
					dia = new DownloadDialog(max);
				}
				
				boolean loaded = true;
				for (String s : list){
					// Once loaded is false the remaining entries are skipped.
					if (loaded) loaded = download("/"+s.split(" ")[0], dia);
				}
				
				if (dia!=null) dia.setVisible(false);
				if (loaded) dialog.installationQuestionDialog(list); else deleteUpdate();
			}
		}.start();
	}

	private boolean download(String file, DownloadDialog dia) {
		HttpURLConnection verb = null;
		try {
			if (dia!=null) dia.aktualisiere(file);
			URL url = new URL(directory + file);
			verb = (HttpURLConnection) url.openConnection();
			FileOutputStream out = null;
			try (InputStream is = verb.getInputStream()){
				// EXE builds put every file into the temporary folder under its base name;
				// otherwise the server folders are recreated, e.g. /lib/a.jar goes to
				// jupdater-tmp/lib/a.jar.
				String target = isExe ? file.substring(file.lastIndexOf("/")+1) : file;
				File dest = new File(path+File.separator+"jupdater-tmp"+File.separator+target.replace("/", File.separator));
				// Rejects entries whose canonical path leaves the temporary folder, e.g.
				// /../x.jar, before anything is written.
				if (!isInside(new File(path+File.separator+"jupdater-tmp"), dest)){
					throw new IOException("Invalid file name in update list: " + file);
				}
				File f = new File(path+File.separator+"jupdater-tmp"+File.separator+(isExe?"":file.substring(0, file.lastIndexOf("/"))));
				if (!f.exists()) f.mkdirs();
				if (isExe) file = file.substring(file.lastIndexOf("/")+1);
				out = new FileOutputStream(dest);
				// Copies one byte at a time so each byte can advance the progress counter.
				int input = is.read();
				while (input >= 0){
					out.write(input);
					if (dia!=null) dia.countBytesUp();
					input = is.read();
				}
			} finally {
				if (out != null) out.close();
			}
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, "Error while downloading. Please check your internet connection and try again.", "JUpdater - Error", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace(System.err);
			return false;
		} finally {
			if (verb != null) verb.disconnect();
		}
		return true;
	}
	
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The separator is appended so that a sibling such as jupdater-tmp2 does not count as
		// inside jupdater-tmp.
		return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}
	
	public static int getCode(){
		return usercode;
	}
	
	/**
	 * Extracts the installer jar and its images from the classpath into path and starts the
	 * installer as a separate java process given the project name. It then closes the program and
	 * exits the JVM so the installer can replace its files.
	 */
	void launchInstaller(){
		try {
			InputStream in = ClassLoader.getSystemResourceAsStream("files/updateInstaller.jar");
			try(FileOutputStream writer = new FileOutputStream(path + File.separator + "updateInstaller.jar")){
				int i = in.read();
				while (i >= 0){
					writer.write(i);
					i = in.read();
				}
				in.close();
			}
			ImageIO.write(ImageIO.read(ClassLoader.getSystemResource("files/background.png")), "png", new File(path+"/background.png"));
			ImageIO.write(ImageIO.read(ClassLoader.getSystemResource("files/header.png")), "png", new File(path+"/header.png"));
			ImageIO.write(ImageIO.read(ClassLoader.getSystemResource("files/logo.png")), "png", new File(path+"/logo.png"));
			
			ProcessBuilder pb = new ProcessBuilder();
			String[] command;
			// On Windows the command runs through cmd /C as one quoted string, so a path
			// containing spaces stays one argument.
			if (System.getProperty("os.name").toLowerCase().contains("windows")){
				command = new String[]{"cmd", "/C", "java -jar \""+path+File.separator+"updateInstaller.jar\" "+project.getProjectName()};
			} else {
				command = new String[]{"java", "-jar", path+"/updateInstaller.jar", project.getProjectName()};
			}
			pb.command(command);
			pb.start();
		} catch (Exception e){
			// If extracting or starting fails, the error is shown and the program keeps running.
			e.printStackTrace(System.err);
			JOptionPane.showMessageDialog(null, "Fehler! "+e);
			return;
		}
		
		try{
			project.exit();
			System.exit(0);
		} catch (Exception e){
			JOptionPane.showMessageDialog(null, "Unable to close program. Please restart manually!", "JUpdater - Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	String deleteUpdate(){
		return deleteFiles(path + "/jupdater-tmp");
	}
	
	/**
	 * Deletes the folder tree depth first and returns the absolute paths that could not be
	 * deleted, one per line. An empty string means everything was removed; a missing folder yields
	 * its own path.
	 */
	private String deleteFiles(String path){
		String fehler = "";
		File f = new File(path);
		try{						
			File[] files = f.listFiles();
			if (files!=null){
				for (int i = 0; i<files.length; i++){
					if (files[i].isDirectory()){
						fehler += deleteFiles(path+"/"+files[i].getName());
					} else if (!files[i].delete()){
						fehler += files[i].getAbsolutePath() + "\n";
					}
				}
			}
			
			if (!f.delete()){
				fehler += f.getAbsolutePath()+"\n";
			}
		}
		catch (Exception e){e.printStackTrace(System.err);}
		return fehler;
	}
	
	/**
	 * Returns update.mrj with its lines joined without separators, or an empty string if the file
	 * is missing or unreadable; the constructor's parsing relies on the ';' after each value.
	 */
	static String readUpdateMRJFile(){
		try{
			File f = new File(path+"/update.mrj");
			String fileContent = "";
			if (f.exists()){
				try(BufferedReader reader = new BufferedReader(new FileReader(f))){
					String s = reader.readLine();
					while (s != null){
						fileContent = fileContent+s;
						s = reader.readLine();
					}
				}
			}
			return fileContent;
		} catch (IOException e){
			JOptionPane.showMessageDialog(null, "JUpdater: An error occured: " + e, "JUpdater - Error", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace(System.err);
			return "";
		}
	}
	
	/**
	 * Rewrites update.mrj, keeping other projects' lines and replacing every line that starts with
	 * this project's name by "Name mode;". For a non-zero mode it requests a code from
	 * firstupdate.php and stores it in usercode and as a second "Name code;" line. If that request
	 * fails, the mode is still saved without a code.
	 */
	static void writeUpdateMRJFile(int mode){
		try{
			File f = new File(path+"/update.mrj");
			String fileContent = "";
			if (f.exists()){
				try(BufferedReader reader = new BufferedReader(new FileReader(f))){
					String line = reader.readLine();
					while (line != null){
						if (!line.startsWith(project.getProjectName())) fileContent = fileContent+line+"\n";
						line = reader.readLine();
					}
				}
			}
			
			fileContent = fileContent + project.getProjectName();
			fileContent = fileContent+" "+mode+";";
			
			if (mode > NULL_MODE){
				try{
					URL url = new URL(directory + "/firstupdate.php?version=" + project.getCurrentVersion() + "&isExe=" + isExe +"&os="+URLEncoder.encode(String.valueOf(System.getProperty("os.name")), "UTF-8"));
					HttpURLConnection verb = (HttpURLConnection) url.openConnection();
					try(BufferedReader dbreader = new BufferedReader(new InputStreamReader(verb.getInputStream()))){
						String s = dbreader.readLine();
						
						usercode = Integer.parseInt(s);
						fileContent = fileContent + "\n" + project.getProjectName()+" "+s+";";
					}
				} catch (Exception ex){}
				
			}
			// FileWriter replaces the whole file with the rebuilt content.
			try (FileWriter writer = new FileWriter(f)){
				writer.write(fileContent);
			}
		}catch(IOException e){
			JOptionPane.showMessageDialog(null, "JUpdater: An error occured: " + e, "JUpdater - Error", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Sets static options that the constructor reads, so it must be called before an Updater is
	 * created. A value of the wrong type is reported together with the expected type and leaves
	 * the option unchanged.
	 */
	public static void setProperty(String property, Object value){
		Class<?> type = Object.class;
		
		try {
			switch (property){
			
			case "Home-URL":
				type = String.class;
				adresse = (String) value;
				break;
				
			case "DEBUG":
				type = Boolean.class;
				debugMode = (Boolean) value;
				break;
				
			case "EXE":
				type = Boolean.class;
				isExe = (Boolean) value;
				break;
				
			case "Repository":
				type = String.class;
				urlToRepository = (String) value;
				break;
				
			default:
				System.err.println("Unknown property: " + property);
				break;
			}
		} catch (ClassCastException e){
			System.err.println("ERROR: JUpdater property " + property + " requiers a value of type " + type + ". (value was of type "+value.getClass()+")");
		}
	}
}
