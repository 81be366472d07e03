/*
 * Builds one window of Swing controls on the event dispatch thread. A 200-row, 12-column table
 * sits in a scroll pane, and a MarkerPanel beside it draws two marker groups for that scroll pane.
 * A FileSpecWidget and a TableColumnSelector report into a shared MessagesPanel. The selector is
 * made only after its button is in the frame.
 */
package example;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

import net.privozo.ui.FileChooserFactory;
import net.privozo.ui.marker.AbstractMarkerGroup;
import net.privozo.ui.marker.MarkerGroup;
import net.privozo.ui.marker.MarkerPanel;
import net.privozo.ui.table.TableColumnSelector;
import net.privozo.ui.widget.FileSpecWidget;
import net.privozo.ui.widget.MessagesPanel;

/**
 * Opens the net.privozo Swing controls in one window: a table with a MarkerPanel beside it (click a
 * marker to scroll to its row), a "Columns" button with its TableColumnSelector (the "Configure..."
 * item opens the TableConfigDialog), and a FileSpecWidget that takes a typed or dropped file.
 */
public class WidgetsExample {

	public static void main(String[] args) {
		// Every component is built in show, which invokeLater runs on the event dispatch thread.
		SwingUtilities.invokeLater(WidgetsExample::show);
	}

	static void show() {
		JFrame frame = new JFrame("net.privozo widgets");
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

		String[] headings = new String[12];
		for (int c = 0; c < headings.length; ++c) {
			headings[c] = "Column " + (c + 1);
		}
		// 200 rows; each cell is filled with its one-based row and column, so model cell (0, 0)
		// reads r1c1.
		DefaultTableModel model = new DefaultTableModel(headings, 200);
		for (int r = 0; r < 200; ++r) {
			for (int c = 0; c < headings.length; ++c) {
				model.setValueAt("r" + (r + 1) + "c" + (c + 1), r, c);
			}
		}
		JTable table = new JTable(model);
		// The sorter can reorder the view, while both marker groups below declare
		// USES_MODEL_INDICES for their row numbers.
		table.setAutoCreateRowSorter(true);
		JScrollPane scrollPane = new JScrollPane(table,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		MarkerPanel markerPanel = new MarkerPanel(scrollPane);
		// The empty braces create an instance of the abstract class. Errors get id 1 and three
		// markers; warnings get id 2, one marker and a null second colour.
		AbstractMarkerGroup errors = new AbstractMarkerGroup(1, "Errors", Color.RED, Color.BLACK, MarkerGroup.USES_MODEL_INDICES) {};
		errors.setMarkers(Arrays.asList(5, 100, 190));
		AbstractMarkerGroup warnings = new AbstractMarkerGroup(2, "Warnings", Color.ORANGE, null, MarkerGroup.USES_MODEL_INDICES) {};
		warnings.addMarker(50);
		markerPanel.addMarkerGroup(errors);
		markerPanel.addMarkerGroup(warnings);
		// Uses the panel's default handler for marker clicks.
		markerPanel.addMarkerMouseClickHandler(MarkerPanel.DEFAULT_MARKER_MOUSE_CLICK_HANDLER);

		MessagesPanel messages = new MessagesPanel("Messages");
		messages.setPreferredSize(new Dimension(900, 120));
		FileSpecWidget fileWidget = new FileSpecWidget(frame, new JLabel("Workbook:"), "Type or drop a file",
				new FileChooserFactory(), "example", FileSpecWidget.Mode.InputFile);
		// Logs the widget's current file on each change it reports.
		fileWidget.addChangeListener(e -> messages.println("File: " + fileWidget.getFile()));

		JButton columnsButton = new JButton("Columns");
		JPanel top = new JPanel(new BorderLayout());
		top.add(fileWidget, BorderLayout.CENTER);
		top.add(columnsButton, BorderLayout.EAST);
		frame.add(top, BorderLayout.NORTH);
		// Built once the button is in the frame, which then owns the "Configure..." dialog.
		TableColumnSelector selector = new TableColumnSelector(columnsButton, "Choose Columns", table,
				e -> messages.println("Column box toggled"), true);
		// The popup is shown anchored on the button itself.
		columnsButton.addActionListener(e -> selector.showPopup(columnsButton));
		JPanel centre = new JPanel(new BorderLayout());
		centre.add(scrollPane, BorderLayout.CENTER);
		centre.add(markerPanel, BorderLayout.EAST);

		frame.add(centre, BorderLayout.CENTER);
		frame.add(messages, BorderLayout.SOUTH);
		frame.setSize(900, 600);
		frame.setVisible(true);
	}
}
