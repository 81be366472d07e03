/*
 * Shows a message as a pale yellow, padded, outlined label in an undecorated window and disposes
 * of that window when a one-shot Swing timer fires. The window is sized to the label first, then
 * placed directly under the component if the component is on screen, and centred on the screen
 * otherwise.
 */
package com.evlarix.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;

import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * A short message in a small borderless window just below a component; it closes itself after
 * the given time.
 */
public class Toast {

	private final Component component;
	private final String message;
	private final long millis;

	public Toast(Component component, String message, long millis) {
		this.component = component;
		this.message = message;
		this.millis = millis;
	}

	/**
	 * Call on the event dispatch thread.
	 */
	public void show() {
		JWindow window = new JWindow(SwingUtilities.getWindowAncestor(component));

		JLabel label = new JLabel(message);
		label.setOpaque(true);
		label.setBackground(new Color(255, 255, 224));
		label.setForeground(Color.BLACK);
		label.setBorder(new CompoundBorder(new LineBorder(Color.DARK_GRAY), new EmptyBorder(4, 8, 4, 8)));
		window.getContentPane().add(label);
		// pack sizes the window to the label's preferred size, including the 4 and 8 pixel padding
		// inside the line border.
		window.pack();

		// getLocationOnScreen throws when the component is not showing, so the window is centred
		// instead.
		if (component.isShowing()) {
			Point p = component.getLocationOnScreen();
			window.setLocation(p.x, p.y + component.getHeight());
		}
		else {
			window.setLocationRelativeTo(null);
		}
		window.setVisible(true);

		// The delay is in milliseconds, so 2000 closes the toast two seconds after show.
		Timer timer = new Timer((int) millis, e -> window.dispose());
		// Without this, the timer would fire every interval and call dispose again each time.
		timer.setRepeats(false);
		timer.start();
	}
}
