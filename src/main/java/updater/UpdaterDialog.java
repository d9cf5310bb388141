/*
 * Shows a modal, fixed-size dialog that walks the user through the updater's choices: the
 * first-run behaviour setting, a "no update" notice, a download question, an install question and
 * a delete report. Every step reuses the same text area, combo box and button. Each step rewrites
 * the text and the options, swaps in one new button listener through removeActionListener, and
 * then shows the dialog. When clicked, that listener reads the selected combo index and calls back
 * into the Updater, either on the instance or through its static mode file writer. helloDialog
 * continues into confirmDialog, and installationQuestionDialog can continue into deleteDialog. The
 * footer panel and its mouse listener share the marked flag to switch its background on hover.
 */
package updater;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Grafisches Fenster, das dem Benutzer mehrere Auswahlmöglichkeiten anbietet.
 */
class UpdaterDialog extends JDialog {
    private static final long serialVersionUID   = 1L;
    /**
     * Header and background images are loaded once in the constructor. They stay null if loading
     * throws, and the footer then draws without them.
     */
    private Image             header;
    private Image             background;
    private Image             markedBackground;
    private JTextArea         textArea;
    private JComboBox<String> auswahl;
    private JButton           button;
    private Updateable        project;
    private Updater           updater;
    private JPanel            logoLine;
    /**
     * Set while the mouse is over the footer panel; its paint method picks the highlighted
     * background from it.
     */
    private boolean           marked;

    /**
     * Builds the whole component tree once, so the public step methods only refill the existing
     * widgets. The dialog is modal, so setVisible(true) in those methods blocks the caller until a
     * button listener hides the dialog again.
     */
    protected UpdaterDialog(Updateable pr, Updater upd) {
        project = pr;
        updater = upd;
        marked = false;
        setTitle("JUpdater f\u00fcr " + project.getProjectName());
        try {
            this.setIconImage(new ImageIcon(ClassLoader.getSystemResource("files/logo.png")).getImage());
            header = new ImageIcon(ClassLoader.getSystemResource("files/header.png")).getImage();
            background = new ImageIcon(ClassLoader.getSystemResource("files/background.png")).getImage();
            markedBackground = new ImageIcon(ClassLoader.getSystemResource("files/backgroundmarked.png")).getImage();
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
        // Centres the 400x300 window on the screen by using half the leftover width and height as
        // the origin.
        this.setBounds((Toolkit.getDefaultToolkit().getScreenSize().width - 400) / 2, (Toolkit.getDefaultToolkit().getScreenSize().height - 300) / 2, 400, 300);
        // With no layout manager, every component below is placed by hand with setBounds inside
        // the 400-wide window.
        this.setLayout(null);
        getContentPane().setBackground(Color.WHITE);
        this.setResizable(false);
        this.getContentPane().add(textArea = new JTextArea()).setBounds(10, 10, getWidth() - 20, 180);
        textArea.setBackground(Color.WHITE);
        textArea.setEditable(false);
        textArea.setBorder(null);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setFont(new Font("Dialog", Font.BOLD, 12));
        this.getContentPane().add(auswahl = new JComboBox<String>()).setBounds(10, 200, 260, 25);
        auswahl.setBackground(Color.WHITE);
        this.getContentPane().add(button = new JButton("NEXT")).setBounds(280, 200, 100, 25);
        this.getContentPane().add(logoLine = new JPanel() {
            private static final long serialVersionUID = 1L;

            @Override
            public void paint(Graphics g) {
                g.clearRect(0, 0, getWidth(), getHeight());
                // Stretches the chosen background over the whole panel, then draws the header
                // image over the right half only.
                g.drawImage(marked ? markedBackground : background, 0, 0, getWidth(), getHeight(), this);
                g.drawImage(header, getWidth() / 2, 0, (getWidth() / 2), getHeight(), this);
            }
        }).setBounds(0, 230, 400, 44);
        logoLine.addMouseListener(new MouseListener() {
            public void mouseClicked(MouseEvent e) {
                ProcessBuilder pb = new ProcessBuilder();
                // The only action is opening Updater.adresse through the Windows shell's start
                // command. The os.name check means nothing happens on other systems, and a failure
                // to start the process is swallowed.
                String[] cmdWindows = { "cmd", "/C", "start", Updater.adresse };
                if (System.getProperty("os.name").toLowerCase().contains("windows")) {
                    pb.command(cmdWindows);
                    try {
                        pb.start();
                    } catch (IOException e1) {}
                }
            }

            public void mousePressed(MouseEvent e) {}

            public void mouseReleased(MouseEvent e) {}

            public void mouseEntered(MouseEvent e) {
                marked = true;
                logoLine.repaint();
            }

            public void mouseExited(MouseEvent e) {
                marked = false;
                logoLine.repaint();
            }
        });
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.setModal(true);
    }

    /**
     * Hallo-Dialog
     */
    public void helloDialog() {
        // Resets the combo to the four behaviour choices; their indices 0 to 3 are what
        // confirmDialog switches on.
        textArea.setText("Welcome to the \"" + project.getProjectName() + "\"!\n" + "This program uses the JUpdater library and is able to search and install new updates automatically.\n\n" + "Please select your preferred behavior of the JUpdater for this program (\"" + project.getProjectName() + "\").\n" + "This setting does not influence any other programs.\n\n" + "You can also close this window and choose at the next program start.");
        auswahl.removeAllItems();
        auswahl.addItem("Search and download updates!");
        auswahl.addItem("Search updates. Ask before download!");
        auswahl.addItem("Look only once for updates!");
        auswahl.addItem("Do NOT create an internet connection!");
        auswahl.setEnabled(true);
        // Preselects the second choice, so the default answer is "search, ask before download".
        auswahl.setSelectedIndex(1);
        // Clears any listener left from an earlier step first, so that one click runs only
        // confirmDialog.
        removeActionListener();
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                confirmDialog();
            }
        });
        setVisible(true);
    }

    /**
     * Bestätigungs-Dialog
     */
    private void confirmDialog() {
        String text = "Thank you. Your selection has been saved!\n\n";
        switch (auswahl.getSelectedIndex()) {
            case 0:
                Updater.writeUpdateMRJFile(Updater.FULL_MODE);
                text += "JUpdater will inform you if an update is ready for installation.";
                break;
            case 1:
                Updater.writeUpdateMRJFile(Updater.SEARCH_MODE);
                text += "JUpdater will ask you if a new version is available.";
                break;
            case 2:
                Updater.writeUpdateMRJFile(Updater.NULL_MODE);
                text += "JUpdater will search for updates now.";
                break;
            case 3:
                Updater.writeUpdateMRJFile(Updater.NULL_MODE);
                text += "JUpdater will not get online. (Please note: This setting does not influence the main program)";
                break;
        }
        text += "\n\nYou can change your setting any time by clicking on the small version number in the main window.\n\n" + "Otherwise JUpdater will not ask again.";
        textArea.setText(text);
        // The combo is locked rather than cleared, so the OK listener below can still read the
        // index chosen in the previous step.
        auswahl.setEnabled(false);
        button.setText("OK");
        removeActionListener();
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                // Index 0 starts the search without asking and index 1 with asking. Index 2 runs
                // the one-time search on a new thread, so the event thread returns at once. Index
                // 3 starts nothing.
                switch (auswahl.getSelectedIndex()) {
                    case 0:
                        updater.initUpdateSearch(false);
                        break;
                    case 1:
                        updater.initUpdateSearch(true);
                        break;
                    case 2:
                        new Thread() {
                            @Override
                            public void run() {
                                updater.searchOneTimeForUpdates();
                            }
                        }.start();
                        break;
                }
            }
        });
    }

    /**
     * Meldung "Es wurde keine neue Datei gefunden."
     */
    public void noResultDialog() {
        String text = "No update found. You own the latest version of the \"" + project.getProjectName() + "\".\n\n";
        text += "JUpdater will not search for updates again. To change this setting click on the small version number. Thank you.";
        textArea.setText(text);
        auswahl.removeAllItems();
        auswahl.setEnabled(false);
        button.setText("OK");
        removeActionListener();
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        setVisible(true);
    }

    /**
     * Download empfehlen
     * 
     * @param list
     *            Liste einer neuen Version
     */
    public void downloadQuestionDialog(final ArrayList<String> list) {
        // Takes the header line off the caller's list, so initDownloads later receives only the
        // file lines. The first space-separated token must be an integer, or parseInt throws.
        int version = Integer.parseInt(list.remove(0).split(" ")[0]);
        String text = "There is a new version (";
        for (int i = 1000; i > 0; i /= 10) {
            text += (version / i) % 10 + ".";
        }
        text = text.substring(0, text.length() - 1);
        text += ") available.\n\nWhat shall be done?\n\n";
        text += updateInfoText(list);
        textArea.setText(text);
        auswahl.removeAllItems();
        auswahl.addItem("Download the update!");
        auswahl.addItem("Download und don't ask again!");
        auswahl.addItem("Do NOT download the update!");
        auswahl.setEnabled(true);
        button.setText("Go!");
        removeActionListener();
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                switch (auswahl.getSelectedIndex()) {
                    // Case 1 has no break and falls into case 0, so it saves FULL_MODE and then
                    // downloads the same list. Index 2 closes the dialog without any call.
                    case 1:
                        Updater.writeUpdateMRJFile(Updater.FULL_MODE);
                    case 0:
                        updater.initDownloads(list);
                        break;
                }
            }
        });
        setVisible(true);
    }

    /**
     * Installation empfehlen
     * 
     * @param list
     *            Liste der zu aktualisierenden Dateien
     */
    public void installationQuestionDialog(ArrayList<String> list) {
        String text = "The update was downloaded successfully und is ready to be installed.\n\nDo you want so install it now?\n\n";
        text += updateInfoText(list);
        textArea.setText(text);
        auswahl.removeAllItems();
        auswahl.addItem("Install update!");
        auswahl.addItem("Install on next program start!");
        auswahl.addItem("Do NOT install it!");
        auswahl.setEnabled(true);
        button.setText("Go!");
        removeActionListener();
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                // Index 0 launches the installer and index 2 deletes the files. Any other index
                // only hides the dialog.
                switch (auswahl.getSelectedIndex()) {
                    case 0:
                        updater.launchInstaller();
                        break;
                    case 2:
                        deleteDialog();
                        break;
                }
            }
        });
        setVisible(true);
    }

    /**
     * Update-Dateien löschen
     */
    private void deleteDialog() {
        Updater.writeUpdateMRJFile(Updater.NULL_MODE);
        // An empty result means every file was removed. Otherwise the returned text lists what
        // could not be deleted and is shown to the user.
        String fehler = updater.deleteUpdate();
        String text = "The downloaded data were removed from your system.\n\nJUpdater will not search for updated again.\n\n";
        if (fehler.length() > 0) {
            text += "Unable to delete the following data: \n\n" + fehler;
        }
        textArea.setText(text);
        auswahl.setEnabled(false);
        button.setText("OK");
        removeActionListener();
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        setVisible(true);
    }

    /**
     * "alte" ActionListener aus dem Button entfernen
     */
    private void removeActionListener() {
        ActionListener[] listener = button.getActionListeners();
        for (int i = 0; i < listener.length; i++) {
            button.removeActionListener(listener[i]);
        }
    }

    /**
     * Infotext zur Update-Version
     * 
     * @param list
     *            Liste mit den zu aktualisierenden Dateien
     * @return Text
     */
    private String updateInfoText(final ArrayList<String> list) {
        String text = "";
        float size = 0;
        for (String s : list) {
            try {
                size += Integer.parseInt(s.split(" ")[1]);
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }
        }
        // Turns bytes into thousands of bytes as a float. For example, entries of 2500 and 500
        // bytes give "3.0KB".
        size /= 1000;
        text += "The total size is " + size + "KB\n";
        text += "The following files (" + list.size() + ") will be updated:\n";
        for (String s : list) {
            text += s.split(" ")[0] + "\t";
            // Names of up to 16 characters get a second tab so that the size column lines up with
            // the longer names. An entry without a size gets no "(n Byte)" part.
            if (s.split(" ")[0].length() <= 16) {
                text += "\t";
            }
            text += (s.split(" ").length > 1 ? "(" + s.split(" ")[1] + " Byte)" : "") + "\n";
        }
        return text;
    }
}
