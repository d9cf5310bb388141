/*
 * Opens a centred 400x300 window that shows the given text in a scrollable area with an
 * always-visible vertical scrollbar; closing it only hides it.
 */
package updater;

import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

public class PatchnoteDialog extends JFrame{

	public PatchnoteDialog(String s) {
		setTitle("JUpdater \u2014 Patchnotes");
		getContentPane().setBackground(Color.WHITE);
		setBounds((Toolkit.getDefaultToolkit().getScreenSize().width-400)/2, (Toolkit.getDefaultToolkit().getScreenSize().height-300)/2, 400, 300);
		
		JTextArea text = new JTextArea();
		JScrollPane scroll = new JScrollPane(text, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		getContentPane().add(scroll);
		text.setFont(new Font("Serif", Font.PLAIN, 14));
		text.setTabSize(4);
		// The text area stays editable, so edits change only the text on screen.
		text.setText(s);
		
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		setVisible(true);
	}
}
