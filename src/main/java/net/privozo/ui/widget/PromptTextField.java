/*
 * Paints a grey italic prompt over the field whenever its document is empty, whether or not it has
 * focus.
 */
package net.privozo.ui.widget;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JTextField;

/**
 * A text field that shows a prompt, greyed, while it is empty.
 */
@SuppressWarnings("serial")
public class PromptTextField extends JTextField {
  private final String prompt;

  public PromptTextField(String prompt) {
    this(prompt, 0);
  }

  public PromptTextField(String prompt, int columns) {
    super(columns);
    this.prompt = prompt;
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    if(null != prompt && getDocument().getLength() == 0) {
      // Painting with a copy keeps the colour and font changes away from the field's own Graphics.
      Graphics g2 = g.create();
      g2.setColor(getDisabledTextColor());
      g2.setFont(getFont().deriveFont(Font.ITALIC));
      FontMetrics fm = g2.getFontMetrics();
      Insets in = getInsets();
      // Centres the text vertically within the insets. For example, with a height of 24, insets of
      // 3 and 3, a font height of 16 and an ascent of 12, the baseline is 3 + 1 + 12 = 16.
      int y = in.top + (getHeight() - in.top - in.bottom - fm.getHeight()) / 2 + fm.getAscent();
      g2.drawString(prompt, in.left + 2, y);
      g2.dispose();
    }
  }
}
