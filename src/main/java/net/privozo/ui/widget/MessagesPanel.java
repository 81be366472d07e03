/*
 * Appends lines to a non-editable styled text pane inside a titled scroll pane. Error lines get a
 * red foreground style and other lines use default attributes. After each line the caret moves to
 * the end, so the view scrolls to the newest message.
 */
package net.privozo.ui.widget;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * A titled, scrolling, read-only list of message lines; errors show in red.
 */
@SuppressWarnings("serial")
public class MessagesPanel extends JPanel {
  private final JTextPane textPane = new JTextPane();
  private final SimpleAttributeSet errorStyle = new SimpleAttributeSet();

  public MessagesPanel(String title) {
    super(new BorderLayout());
    setBorder(BorderFactory.createTitledBorder(title));
    textPane.setEditable(false);
    StyleConstants.setForeground(errorStyle, Color.RED);
    add(new JScrollPane(textPane), BorderLayout.CENTER);
  }

  public void println() {
    // Appends an empty line.
    append("", null);
  }

  public void println(String line) {
    append(line, null);
  }

  public void printErrorLn(Object error) {
    // String.valueOf turns a null error into the text "null" rather than throwing.
    append(String.valueOf(error), errorStyle);
  }

  private void append(String line, SimpleAttributeSet style) {
    StyledDocument doc = textPane.getStyledDocument();
    try {
      doc.insertString(doc.getLength(), line + "\n", style);
    } catch(BadLocationException e) {
      throw new IllegalStateException(e); // never: the end of the document is always a valid place
    }
    // Moving the caret to the end makes the scroll pane follow the last line.
    textPane.setCaretPosition(doc.getLength());
  }
}
