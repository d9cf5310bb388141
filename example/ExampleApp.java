/*
 * Shows a window with the updater in a dark strip along its bottom edge, and supplies the version,
 * name and exit hook that the updater asks for through Updateable.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;

import updater.Updateable;
import updater.Updater;

/**
 * A small program that embeds the updater. Start it with the update server's URL: example/run.sh http://localhost:PORT
 */
public class ExampleApp extends JFrame implements Updateable {

	private static final long serialVersionUID = 1L;

	public ExampleApp() {
		super("Example");
		JPanel strip = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		strip.setBackground(Color.DARK_GRAY);
		strip.add(new Updater(this));
		getContentPane().add(strip, BorderLayout.SOUTH);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setSize(400, 300);
		setVisible(true);
	}

	public int getCurrentVersion() {
		return 1000;
	}

	public String getProjectName() {
		return "Example";
	}

	public void exit() {
		dispose();
	}

	public static void main(String[] args) {
		// The server URL must be the first argument; with none, args[0] throws.
		Updater.setProperty("Repository", args[0]);
		new ExampleApp();
	}
}
