package ch.cydarel.iee.cmpg.pgdspider.gui;

import ch.cydarel.iee.cmpg.pgdspider.config.PGDSpiderConfig;
import ch.cydarel.iee.cmpg.pgdspider.resource.Resource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * The splash screen shown while PGDSpider starts.
 * It shows itself on creation and disappears after the given time without blocking.
 */
public class PGDSpiderSplashscreen extends JWindow {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates and shows the splash screen.
	 *
	 * @param millis The time in milliseconds the splash screen is shown.
	 */
	public PGDSpiderSplashscreen(int millis) {
		JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.setBackground(Color.WHITE);
		panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.GRAY),
				BorderFactory.createEmptyBorder(20, 30, 20, 30)));

		JLabel title = new JLabel("PGDSpider " + PGDSpiderConfig.SPIDER_VERSION,
				Resource.getIcon("spider64.png"), SwingConstants.CENTER);
		title.setFont(title.getFont().deriveFont(Font.BOLD, 20f));
		panel.add(title, BorderLayout.CENTER);

		JLabel copyright = new JLabel(PGDSpiderConfig.SPIDER_COPYRIGHT, SwingConstants.CENTER);
		copyright.setFont(copyright.getFont().deriveFont(Font.PLAIN, 11f));
		panel.add(copyright, BorderLayout.PAGE_END);

		setContentPane(panel);
		pack();
		setLocationRelativeTo(null);
		// stay in front of the main window, which becomes visible while the splash is shown
		setAlwaysOnTop(true);
		setVisible(true);

		// close the splash screen after the given time, without blocking the event dispatch thread
		Timer timer = new Timer(millis, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		timer.setRepeats(false);
		timer.start();
	}
}
