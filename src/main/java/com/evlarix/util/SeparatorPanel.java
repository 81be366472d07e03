/*
 * Builds a header strip: an opaque horizontal row holding a styled label, then optional extra
 * components, above a one-pixel bottom line. The create factories fix the bold style and the gray
 * background and line colours. The constructor takes every one of these as a parameter.
 */
package com.evlarix.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.MatteBorder;

public class SeparatorPanel extends JPanel {

	public static SeparatorPanel create(String labelText, Component...extras) {
		return new SeparatorPanel(labelText, Color.DARK_GRAY, Font.BOLD, Color.LIGHT_GRAY, Color.GRAY, extras);
	}
	
	public static SeparatorPanel create(String labelText, Color fontColor, Component... extras) {
		return new SeparatorPanel(labelText, fontColor, Font.BOLD, Color.LIGHT_GRAY, Color.GRAY, extras);
	}
	
	private JLabel label;
	
	public SeparatorPanel(String labelText, Color fontColor, int fontStyle, Color bg, Color bottomBorderColor, Component...extras) {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		
		setOpaque(true);
		setBackground(bg);
		setBorder(new MatteBorder(0, 0, 1, 0, bottomBorderColor));
		label = new JLabel(labelText);
		label.setForeground(fontColor);
		label.setFont(label.getFont().deriveFont(fontStyle));
		add(label);
		
		// A null entry becomes horizontal glue, so create("Title", null, button) pushes the button
		// to the right edge.
		if (extras != null && extras.length > 0) {
			for (Component c : extras) {
				if (c == null) {
					add(Box.createHorizontalGlue());
				}
				else {
					add(c);
				}
			}
		}
	}
	
	public JLabel getLabel() {
		return label;
	}
	
	public void setLabelText(String text) {
		label.setText(text);
	}
}
