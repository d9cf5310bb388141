/*
 * Shows a fixed-size progress window for downloads. The constructor loads images from the
 * classpath, lays out a header panel above two read-only text lines, and shows the window at once.
 * The caller passes the expected total byte count, calls countBytesUp once per received byte, and
 * calls aktualisiere when a new file starts. The header's background image is drawn across a width
 * proportional to the fraction received so far.
 */
package updater;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DownloadDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private Image header;
	private Image background;
	private JPanel headerPanel;
	private JTextField filePanel;
	private JTextField sizePanel;
	
	private float percent;
	private float maxSize;
	private int currentByteCount;
	
	public DownloadDialog(int maxSize) {
		setTitle("JUpdater - Download");
		
		// A missing resource makes ImageIcon fail on a null URL; the error is reported and
		// construction continues with whichever images did load.
		try {
			setIconImage(new ImageIcon(ClassLoader.getSystemResource("files/logo.png")).getImage());
			header = new ImageIcon(ClassLoader.getSystemResource("files/header.png")).getImage();
			background = new ImageIcon(ClassLoader.getSystemResource("files/background.png")).getImage();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "JUpdater: Unable to find file.\n"+e, "JUpdater - Error", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace(System.err);
		}
		percent = 0;
		this.maxSize = maxSize;
		
		// Centres the window on the screen by subtracting its own width and height from the screen
		// size and halving the rest.
		setBounds((Toolkit.getDefaultToolkit().getScreenSize().width-400)/2, (Toolkit.getDefaultToolkit().getScreenSize().height-170)/2, 400, 175);
		setLayout(null);
		
		headerPanel = new JPanel(){

			private static final long serialVersionUID = 1L;

			@Override
			public void paint(Graphics g) {
				g.clearRect(0, 0, getWidth(), getHeight());
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, getWidth(), getHeight());
				
				// The background image is stretched to a fraction of the panel width under the
				// header image, e.g. 0.25 on the 400-pixel panel fills 100 pixels.
				g.drawImage(background, 0, 0, Math.round(getWidth()*percent), getHeight(), this);
				g.drawImage(header, 0, 0, this);
			}
			
		};
		getContentPane().add(headerPanel).setBounds(0, 0, 400, 88);
		
		filePanel = new JTextField("Initialize Download");
		getContentPane().add(filePanel).setBounds(0, 88, 400, 30);
		filePanel.setEditable(false);
		filePanel.setBackground(Color.WHITE);
		
		sizePanel = new JTextField("Received: ");
		getContentPane().add(sizePanel).setBounds(0, 120, 400, 30);
		sizePanel.setEditable(false);
		sizePanel.setBackground(Color.WHITE);
		
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		setResizable(false);
		setVisible(true);
	}
	
	public void aktualisiere(String file){
		// Float division gives the fraction, e.g. 250 of 1000 bytes gives 0.25, which is shown as
		// 25.0%.
		percent = currentByteCount/maxSize;

		if (file!=null) filePanel.setText("Load: "+file);
		sizePanel.setText("Received: "+currentByteCount+" / "+(int)maxSize+" Bytes ("+(percent*100)+"%)");
		headerPanel.repaint();
	}
	
	public void countBytesUp(){
		currentByteCount++;
		// Refreshes only on every 100th byte, so the text and header are not repainted per byte; a
		// 250-byte transfer refreshes at 100 and 200.
		if (currentByteCount%100==0){
			aktualisiere(null);
		}
	}
}
