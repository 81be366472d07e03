/*
 * Provides a Swing panel for editing worksheet-name and heading mappings, saving and loading them
 * as text files, and reading an Excel workbook with those mappings. A workbook arrives by drop or
 * file browse and goes through doLoadFile to a LoadFilesTask, which reads it in the background.
 * processLoadResult then either lists errors in the messages panel or opens a new window for the
 * result. One lazily created file chooser, the last mapping files used, the current
 * ScaleToValidation, the verbose stream and the unused-trait flag are shared between these steps.
 * When scale/unit initialisation is allowed, the user must pick a validation choice before the
 * main card is shown.
 */
package com.evlarix.agrofims2kdx;

import com.evlarix.agrofims2kdx.a2k.AgroWorkbookReader;
import com.evlarix.agrofims2kdx.a2k.HeadingGroup;
import com.evlarix.agrofims2kdx.a2k.HeadingOrParam;
import com.evlarix.agrofims2kdx.scale.ScaleToValidation;
import com.evlarix.agrofims2kdx.scale.ScaleToValidationTableModel;
import com.evlarix.kdsmart.util.StringUtil;
import com.evlarix.util.Blocker;
import com.evlarix.util.BlockerTask;
import com.evlarix.util.Either;
import com.evlarix.util.Pair;
import com.evlarix.util.SeparatorPanel;
import com.evlarix.util.Toast;
import com.evlarix.util.Util;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableCellEditor;
import javax.swing.tree.TreePath;

import net.privozo.dnd.DropLocationInfo;
import net.privozo.dnd.FileDrop;
import net.privozo.dnd.FileListTransferHandler;
import net.privozo.dnd.TableTransferHandler;
import net.privozo.ui.GuiUtil;
import net.privozo.ui.widget.MessagesPanel;
import net.privozo.ui.widget.PromptTextField;

import org.jdesktop.swingx.JXTreeTable;

public class Agro2KdxPanel 
extends JPanel
{
	/**
	 * Boolean.getBoolean is true only when the system property "Agro2KdxPanel.DEBUG" is set to
	 * "true", ignoring case. When set, processLoadResult also echoes warnings and errors to the
	 * console.
	 */
	private static boolean DEBUG = Boolean.getBoolean(Agro2KdxPanel.class.getSimpleName()+".DEBUG");
	
	/**
	 * Resource looked up relative to this class. Each line becomes part of one HTML string, with a
	 * <BR> after it.
	 */
	private static final String INSTRUCTIONS_HTML = "instructions.html-lines"; //$NON-NLS-1$
	
	/**
	 * Offered by the chooser, in its current directory, only when no file of that mapping type has
	 * yet been loaded or saved.
	 */
	private static final String DEFAULT_HEADING_MAPPING_FILENAME = "heading_mapping.txt"; //$NON-NLS-1$
	private static final String DEFAULT_SHEET_MAPPING_FILENAME = "sheet_mapping.txt"; //$NON-NLS-1$

	/**
	 * Tab titles also act as keys: isSheetMappingSelected compares the selected tab's title with
	 * TAB_SHEET_MAPPING, so a changed title must still equal this constant.
	 */
	private static final String TAB_HEADING_MAPPING = "Heading Mapping";  //$NON-NLS-1$
	private static final String TAB_SHEET_MAPPING = "Sheet Mapping"; //$NON-NLS-1$
	
	private final FileDrop fileDrop = new FileDrop() {

		@Override
		public void dropFiles(Component component, List<File> files, DropLocationInfo info) {
			// Only the first dropped file is used and any others are ignored. Loading is queued
			// with invokeLater, so the drop callback returns before the work starts.
			File f = files.get(0);
			SwingUtilities.invokeLater(() -> {
				doLoadFile(f);
			});
		}
	};
	
	private final FileListTransferHandler flth = new FileListTransferHandler(fileDrop);

	
	/**
	 * A dropped mapping file goes to whichever mapping tab is selected when the queued task runs.
	 */
	private final FileDrop mappingDrop = new FileDrop() {

		@Override
		public void dropFiles(Component component, List<File> files, DropLocationInfo info) {
			File f = files.get(0);
			SwingUtilities.invokeLater(() -> {
				if (isSheetMappingSelected()) {
					doLoadSheetMappingFile(f);
				}
				else {
					doLoadHeadingMappingFile(f);
				}
			});
		}

	};

	
	private final FileListTransferHandler mapping_th = new FileListTransferHandler(mappingDrop);
	
	private final ScaleToValidationTableModel s2vTableModel = new ScaleToValidationTableModel();
	private final JTable s2vTable = new JTable(s2vTableModel);
	
	private final HeadingMappingModel headingMappingModel = new HeadingMappingModel();
	
	/**
	 * Checks a heading edit before committing it. A blank value is refused for a required heading.
	 * A value already held by another heading in the same group is refused. A value that finds the
	 * edited heading itself, or a row that is not a heading node, is cancelled so the model is
	 * left unchanged. Only a value unused in the group is committed.
	 */
	private final JXTreeTable headingMappingTreeTable = new JXTreeTable(headingMappingModel) {
		
		private static final long serialVersionUID = 1L;

		@Override
		public void editingStopped(ChangeEvent e) {
			TableCellEditor tce = (TableCellEditor) e.getSource();
			
			int mrow = convertRowIndexToModel(editingRow);
			TreePath path = getPathForRow(mrow);
			Pair<HeadingMappingModel.GroupNode,HeadingMappingModel.HeadingNode> pair = headingMappingModel.getHeadingNode(path);
			if (pair != null) {
				Object value = tce.getCellEditorValue();
				String svalue = (value==null ? "" : value.toString());
				
				if (svalue.isEmpty() && pair.second.getHeading().isRequired()) {
					JOptionPane.showMessageDialog(
							this, 
							"Value must be non-blank for "+pair.second.getHeading().getName(), 
							"Edit Cancelled", JOptionPane.ERROR_MESSAGE);
				}
				else {
					// Finds which heading, if any, in the edited heading's own group already has
					// this value. Other groups may reuse it.
					HeadingMappingModel.HeadingNode hn = headingMappingModel.getHeadingNodeIn(pair.first, svalue);
					if (hn == null) {
						super.editingStopped(e);
						return;
					}
					else if (hn != pair.second) {
						JOptionPane.showMessageDialog(
								this, 
								"Value is already used for "+hn.getHeading().getName(), 
								"Edit Cancelled", JOptionPane.ERROR_MESSAGE);
						
					}
				}
			}
			// Reached on every path except the commit at the null branch: blank required value,
			// duplicate, same heading, or a non-heading row.
			editingCanceled(e);
		}
	};

	private final SheetNameMappingTableModel sheetMappingModel = new SheetNameMappingTableModel();
	/**
	 * Checks a sheet-name edit. Blank values are refused. Uniqueness is checked only among rows of
	 * the same worksheet type as the edited row. A match on the edited row itself means nothing
	 * changed, so the edit is cancelled rather than committed.
	 */
	private final JTable sheetMappingTable = new JTable(sheetMappingModel) {
		
		private static final long serialVersionUID = 1L;

		@Override
		public void editingStopped(ChangeEvent e) {
			TableCellEditor tce = (TableCellEditor) e.getSource();
			
			Object value = tce.getCellEditorValue();
			
			// The table has a row sorter, so the view row being edited is converted before it
			// indexes the model.
			int mrow = convertRowIndexToModel(editingRow);
			String svalue = (value==null ? "" : value.toString()); //$NON-NLS-1$
			if (svalue.isEmpty()) {
				JOptionPane.showMessageDialog(
						this, 
						"Value must be non-blank", 
						"Edit Cancelled", JOptionPane.ERROR_MESSAGE);

				editingCanceled(e);
			}
			else {
				Pair<WorksheetType,String> pair = sheetMappingModel.getItemAt(mrow);
				int alreadyUsedIndex = sheetMappingModel.getRowIndexFor(pair.first, svalue);
				if (alreadyUsedIndex < 0) {
					super.editingStopped(e);
				}
				else if (alreadyUsedIndex == mrow) {
					// same as we are editing
					editingCanceled(e);
				}
				else {
					JOptionPane.showMessageDialog(
							this, 
							"Value is already used: '"+svalue+"'", 
							"Edit Cancelled", JOptionPane.ERROR_MESSAGE);

					editingCanceled(e);					
				}
			}
		}
	};
	
	private final JButton addNameButton = new JButton("+"); //$NON-NLS-1$
	/**
	 * The label is an em dash, made bold later so it reads as a minus sign.
	 */
	private final JButton removeNameButton = new JButton("—"); //$NON-NLS-1$
	private final JButton resetButton = new JButton("Reset"); //$NON-NLS-1$

	/**
	 * One Action object backs both the button and getLoadMappingAction, so other components can
	 * trigger the same load.
	 */
	private final Action loadMappingAction = new AbstractAction("Load Mapping File…") {
		@Override
		public void actionPerformed(ActionEvent e) {
			doLoadMappingFile();
		}
	};
	private final JButton loadMappingButton = new JButton(loadMappingAction);
	private final JButton saveMappingButton = new JButton("Save As …"); //$NON-NLS-1$
	
	private final JLabel prefixMessage = new JLabel("Names ending with '-' are prefixes", JLabel.CENTER);
	
	private final Action loadExcelAction = new AbstractAction("Load Excel File…") {
		@Override
		public void actionPerformed(ActionEvent e) {
			doBrowseForExcelFile();
		}
	};
	private final JButton loadExcelButton = new JButton(loadExcelAction);

	
	private final JLabel helpLabel = new JLabel();
	
	
	/**
	 * Shared with each LoadFilesTask and each WorkPackagePanel. doLoadFile starts blocking before
	 * it launches a task.
	 */
	private final Blocker blocker;

	private final Agro2KdxProperties agro2KdxProperties = new Agro2KdxProperties();

	/**
	 * CardLayout shows the first card added. When CARD_INIT exists, the choice buttons therefore
	 * appear until initialiseScaleToValidation succeeds and switches to CARD_MAIN.
	 */
	private CardLayout cardLayout = new CardLayout();
	private JPanel cardPanel = new JPanel(cardLayout);
	private static final String CARD_INIT = "CARD_INIT"; //$NON-NLS-1$
	private static final String CARD_MAIN = "CARD_MAIN"; //$NON-NLS-1$
	
	private final MessagesPanel messagesPanel = new MessagesPanel("Messages");
	
	/**
	 * Read from this field by LoadFilesTask when doInBackground runs, not when the task is
	 * created.
	 */
	private boolean warnUnusedTraits;
	
	private final JTabbedPane mappingTabbedPane = new JTabbedPane();
	
	private final JButton sheetNamesHelpButton = new JButton("Help");
	private final JButton headingsHelpButton = new JButton("Help");
	
	/**
	 * allowScaleUnitInit adds both the scale/unit tab and the CARD_INIT choice screen. Without it,
	 * only the mapping split pane appears and the default empty ScaleToValidation is used.
	 */
	public Agro2KdxPanel(Blocker blocker,boolean allowScaleUnitInit) {
		this.setLayout(new BorderLayout());
		this.blocker = blocker;

		TableTransferHandler.initialiseForCopySelectAll(s2vTable,true);
		
		// The icon replaces the "Help" text only when the image loads. Otherwise both buttons keep
		// their text labels.
		BufferedImage img = Util.readImage(getClass(), "help-24.png");
		if (img != null) {
			sheetNamesHelpButton.setIcon(new ImageIcon(img));
			sheetNamesHelpButton.setText("");
			
			headingsHelpButton.setIcon(new ImageIcon(img));
			headingsHelpButton.setText("");
		}
		
		sheetNamesHelpButton.addActionListener(e -> {
			giveHeadingsHelp(sheetNamesHelpButton, "Sheet Mapping Help", "sheet_name_mappings.html-lines");
		});
		headingsHelpButton.addActionListener(e -> {
			giveHeadingsHelp(headingsHelpButton, "Heading Mapping Help", "heading_mappings.html-lines");
		});
		
		JScrollPane scrollPane = new JScrollPane(s2vTable);
		// An Excel file dropped on the scale table's scroll area loads the same way as a drop on
		// the instructions.
		scrollPane.setTransferHandler(flth);
		
		JPanel scaleUnitPanel = new JPanel(new BorderLayout());
		{
		 	scaleUnitPanel.add(SeparatorPanel.create("Scale/Unit Validation"), BorderLayout.NORTH);
		 	scaleUnitPanel.add(scrollPane, BorderLayout.CENTER);
		}
		
		// MAPPING
		
		JScrollPane mappingTableScroll = new JScrollPane(sheetMappingTable);
		sheetMappingTable.setAutoCreateRowSorter(true);
		// Both mapping models start from their defaults, and Reset restores the same defaults for
		// the selected tab.
		sheetMappingModel.setData(SheetNameMapping.getDefaultMapping());
		sheetMappingTable.setTransferHandler(mapping_th);
		mappingTableScroll.setTransferHandler(mapping_th);
		
		JScrollPane headingTableScroll = new JScrollPane(headingMappingTreeTable);
		headingMappingModel.setData(HeadingMapping.getDefaultMapping());
		headingMappingTreeTable.setTransferHandler(mapping_th);
		headingTableScroll.setTransferHandler(mapping_th);
		
		JPanel mappingTablePanel = new JPanel(new BorderLayout());
		{
			mappingTablePanel.add(Util.hBoxOf( sheetNamesHelpButton, prefixMessage ), BorderLayout.NORTH);
			mappingTablePanel.add(mappingTableScroll, BorderLayout.CENTER);
		}
		
		JPanel headingTablePanel = new JPanel(new BorderLayout());
		{
			headingTablePanel.add(Util.hBoxOf( headingsHelpButton, 0 ), BorderLayout.NORTH);
			headingTablePanel.add(headingTableScroll, BorderLayout.CENTER);
		}
		
		mappingTabbedPane.addTab(TAB_SHEET_MAPPING, mappingTablePanel);
		mappingTabbedPane.addTab(TAB_HEADING_MAPPING, headingTablePanel);
		
		// Only the sheet mapping supports adding and removing entries. Remove also needs a
		// selected row, so switching tabs recomputes both buttons.
		mappingTabbedPane.addChangeListener(e -> {
			boolean isSheetMapping = isSheetMappingSelected();
			addNameButton.setEnabled(isSheetMapping);
			removeNameButton.setEnabled(isSheetMapping && sheetMappingTable.getSelectedRow() >= 0);
		});
		
		JPanel mappingNamesPanel = new JPanel(new BorderLayout());
		{
			mappingNamesPanel.add(Util.hBoxOf(
					4,
					loadMappingButton,  
					0,
					saveMappingButton,
					4),
					BorderLayout.NORTH);
			
			mappingNamesPanel.add(mappingTabbedPane, BorderLayout.CENTER);
			mappingNamesPanel.add(Util.hBoxOf(
					addNameButton,
					10,
					removeNameButton,
					0,
					resetButton,
					4),
				BorderLayout.SOUTH);
			
			addNameButton.setToolTipText("Add a new Mapping entry");
			addNameButton.addActionListener(e -> doAddName());

			removeNameButton.setFont(removeNameButton.getFont().deriveFont(Font.BOLD));
			removeNameButton.setToolTipText("Remove selected Mapping entries");
			removeNameButton.addActionListener(e -> doRemoveName());
			// Starts disabled because no sheet row is selected at startup.
			removeNameButton.setEnabled(false);
			
			// Only the mapping on the visible tab is reset. Any edits on the other tab are kept.
			resetButton.addActionListener(e -> {
				if (isSheetMappingSelected()) {
					sheetMappingModel.setData(SheetNameMapping.getDefaultMapping());
				}
				else {
					headingMappingModel.setData(HeadingMapping.getDefaultMapping());
				}
			});
			
			loadMappingButton.setToolTipText("Load Mappings from a file");
			
			saveMappingButton.setToolTipText("Save current Mappings to a file");
			saveMappingButton.addActionListener(e -> doSaveMappingFile());
			
			sheetMappingTable.getSelectionModel().addListSelectionListener(e -> {
				// Ignoring adjusting events updates the button once per finished selection change
				// instead of on every drag step.
				if (! e.getValueIsAdjusting()) {
					removeNameButton.setEnabled(isSheetMappingSelected() && sheetMappingTable.getSelectedRow() >= 0);
				}
			});
		}
		
		JComponent instructions = null;
		
		// Read as ISO-8859-1. Blank lines become a bare <BR> and other lines get a <BR> appended.
		// instructions is assigned only at the end of the try, so any exception leaves it null and
		// the plain drop label is used instead.
		InputStream is = getClass().getResourceAsStream(INSTRUCTIONS_HTML);
		if (is != null) {
			try (BufferedReader  br = new BufferedReader(new InputStreamReader(is, StandardCharsets.ISO_8859_1.name()))) {
				String line;
				StringBuilder sb = new StringBuilder("<HTML>");
				while (null != (line = br.readLine())) {
					if (line.trim().isEmpty()) {
						sb.append("<BR>");
					}
					else {
						sb.append(line).append("<BR>");
					}
				}
				
				JTextPane tp = new JTextPane();
			    tp.setBorder(new EmptyBorder(4, 2, 2, 2));
			    tp.setBackground(new Color(240, 240, 240));
			    
			    tp.setContentType("text/html");
			    tp.setEditable(false);
			    tp.setText(sb.toString());
			    
			    tp.setTransferHandler(flth);
			    instructions = new JScrollPane(tp);
			} catch (Exception e) {
				messagesPanel.printErrorLn("Problem loading instructions.html-lines");
				messagesPanel.printErrorLn(e.getClass().getName() + "(" + e.getMessage() + ")");
			}
		}
		if (instructions == null) {
			instructions = new JLabel("Drag/drop an AgroFIMS Excel file here", JLabel.CENTER);
		}
		// Applied to the scroll pane or the fallback label, so drops anywhere in the instruction
		// area load a workbook.
		instructions.setTransferHandler(flth);
		
		JPanel instPanel = new JPanel(new BorderLayout());
		{
			instPanel.add(Util.hBoxOf(loadExcelButton,0), BorderLayout.NORTH);
			instPanel.add(instructions, BorderLayout.CENTER);
		}
		
		final JSplitPane mappingSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, mappingNamesPanel, instPanel);
		mappingSplitPane.setResizeWeight(0.5);
		
		JPanel mainPanel = new JPanel(new BorderLayout());
		
		if (allowScaleUnitInit) {
			JTabbedPane tabbedPane = new JTabbedPane();
			tabbedPane.addTab("Fieldbook Sheets", mappingSplitPane);
			tabbedPane.addTab("Scale Unit Validation", scaleUnitPanel);
			mainPanel.add(tabbedPane, BorderLayout.CENTER);
		}
		else {
			mainPanel.add(mappingSplitPane, BorderLayout.CENTER);
		}
		mainPanel.add(helpLabel, BorderLayout.SOUTH);
		
		if (allowScaleUnitInit) {
			cardPanel.add(buildInitButtons(), CARD_INIT);
		}
		cardPanel.add(mainPanel, CARD_MAIN);
		
		// Cards above, the messages panel below. The 0.6 resize weight gives the upper part most
		// of any extra height.
		final JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, cardPanel, messagesPanel);
		splitPane.setResizeWeight(0.6);
		this.add(splitPane, BorderLayout.CENTER);
		
		// Proportional divider locations take effect only once a split pane has a size, so they
		// are set on the first resize. The listener then removes itself, so later resizes keep any
		// divider position the user has chosen.
		this.addComponentListener(new ComponentAdapter() {
			
			@Override
			public void componentResized(ComponentEvent e) {
				Agro2KdxPanel.this.removeComponentListener(this);
				mappingSplitPane.setDividerLocation(0.5);
				splitPane.setDividerLocation(0.6);
			}
		});
	}
	
	
	/**
	 * Appends the required entries of the HeadingGroup whose type has the simple name `what`. Zero
	 * entries appends nothing, and one entry gets a single sentence. With more, names are joined
	 * with " , " and a line is flushed once it passes 60 characters. For example, three
	 * 25-character names reach 25, then 53, then 81 characters, so one 81-character line is
	 * emitted. A line can therefore exceed 60 by its last name.
	 */
	private void appendRequired(StringBuilder sb, String what) {
		HeadingGroup found = null;
		for (HeadingGroup hg : HeadingGroup.values()) {
			if (hg.type.getSimpleName().equals(what)) {
				found = hg;
				break;
			}
		}
		if (found == null) {
			// An unmatched name is only logged to stderr, and the help text gets nothing for that
			// line.
			System.err.println("?appendRequired: no match for '"+what+"' in HeadingGroups");
		}
		else {
			List<HeadingOrParam> requiredEntries = found.getRequiredEntries();
			if (requiredEntries.size() == 0) {
				// then nothing is required
				return;
			}
			if (requiredEntries.size() == 1) {
				sb.append(requiredEntries.get(0).getName()).append(" is required, the others are optional<BR>");
				
			} else {
				sb.append("Required entries are:");
				StringBuilder chunk = new StringBuilder();
				for (HeadingOrParam h : requiredEntries) {
					if (chunk.length() > 0 ) {
						chunk.append(" , ");
					}
					chunk.append(h.getName());
					if (chunk.length() > 60) {
						sb.append("<BR>").append(chunk.toString());
						chunk = new StringBuilder();
					}
				}
				if (chunk.length() > 0) {
					sb.append("<BR>").append(chunk.toString());
				}
				sb.append("<BR>");
			}
		}
	}
	
	/**
	 * Holds at most one open help dialog per resource. The entry is removed when the dialog
	 * closes, so the next click rebuilds the content.
	 */
	private Map<String,JDialog> helpByResource = new HashMap<>();
	private File lastSheetMappingFile;
	private File lastHeadingMappingFile;
	
	/**
	 * A second click on a help button brings the existing dialog forward instead of opening
	 * another. Unlike the instructions, non-blank lines get no <BR> appended, so line breaks come
	 * from the HTML in the resource itself. The dialog is modeless and does not block the panel.
	 */
	private void giveHeadingsHelp(JButton btn, String title, String resourceName) {
		JDialog help = helpByResource.get(resourceName);
		if (help != null) {
			help.toFront();
			return;
		}
		
		StringBuilder sb = new StringBuilder("<HTML>");
		InputStream is = getClass().getResourceAsStream(resourceName);
		if (is != null) {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.ISO_8859_1.name()))) {
				String line;
				while (null != (line = br.readLine())) {
					if (line.trim().isEmpty()) {
						sb.append("<BR>");
					}
					else if (line.trim().startsWith("REQUIRED:")) {
						// substring(9) drops the nine characters of "REQUIRED:". The rest must
						// equal a group type's simple name exactly, so no space may follow the
						// colon.
						appendRequired(sb, line.trim().substring(9));
					}
					else {
						sb.append(line);
					}
				}
			} catch (Exception e) {
				sb.append("Error reading help\n");
				sb.append(StringUtil.htmlEscape(e.getMessage()));
			}
		}
		else {
			sb.append("Sorry - Help content is missing");
		}
		JLabel label = new JLabel(sb.toString());
		label.setBorder(new EmptyBorder(4, 4, 4, 4));
		help = new JDialog(GuiUtil.getOwnerWindow(this), title, Dialog.ModalityType.MODELESS);
		help.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		
		JButton close = new JButton("Close");
		final JDialog dlg = help;
		close.addActionListener(e -> {
			dlg.dispose();
		});

		Container cp = help.getContentPane();
		cp.add(label, BorderLayout.CENTER);
		cp.add(Util.hBoxOf(0, close, 4), BorderLayout.SOUTH);
		
		help.pack();
		help.setLocationRelativeTo(btn);
		// windowClosed fires after dispose, whether the dialog is closed by the window control or
		// by the Close button.
		help.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				helpByResource.remove(resourceName);
			}
		});
		helpByResource.put(resourceName, help);
		help.setVisible(true);
	}
	
	/**
	 * Decides by the selected tab's title rather than its index, matching the TAB_ constants.
	 */
	private boolean isSheetMappingSelected() {
		int index = mappingTabbedPane.getSelectedIndex();
		return TAB_SHEET_MAPPING.equals(mappingTabbedPane.getTitleAt(index));
	}
	
	/**
	 * Modal dialog for one new sheet mapping entry. result stays null when the dialog is cancelled
	 * or closed. It is set only for a non-blank name that findMatch does not already match under
	 * any worksheet type. The caller reads result after setVisible returns.
	 */
	class AddNameDialog extends JDialog {
		
		private final JComboBox<WorksheetType> typeCombo = new JComboBox<>(WorksheetType.COMBO_OPTIONS);
		private final PromptTextField worksheetName = new PromptTextField("Enter name or prefix (ends with '-')",30);
		
		public Pair<WorksheetType,String> result;

		private final JLabel message = new JLabel("");
		AddNameDialog(Window owner) {
			super(owner, "Add Worksheet Type and Name", Dialog.ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			
			message.setForeground(Color.RED);
			
			JButton add = new JButton("Add");
			JButton cancel = new JButton("Cancel");
			
			add.addActionListener(e -> {
				String name = worksheetName.getText().trim();
				if (name.isEmpty()) {
					message.setText("You must provide a name or prefix");
				}
				else {
					Optional<WorksheetType> opt = sheetMappingModel.findMatch(name);
					if (opt.isPresent()) {
						// Reports the worksheet type the existing match belongs to, not the type
						// chosen in the combo.
						message.setText(String.format("Already entered as '%s'", opt.get().getDisplayName()));
					}
					else {
						result = Pair.of(
								(WorksheetType) typeCombo.getSelectedItem(), 
								name);
						dispose();
					}
				}
			});
			
			// Pressing Enter runs the same validation as clicking Add.
			this.getRootPane().setDefaultButton(add);
			
			cancel.addActionListener(e -> {
				dispose();
			});
			
			Box box = Util.vBoxOf(
					Util.hBoxOf("Worksheet Type:", 2, typeCombo, 0), 
					Util.hBoxOf("Name or Prefix:", 2, worksheetName));
			
			box.setBorder(new EmptyBorder(4, 4, 4, 4));
			
			Container cp = getContentPane();
			cp.add(box, BorderLayout.NORTH);
			cp.add(Util.hBoxOf(0, message, 2, cancel, add, 4), BorderLayout.SOUTH);
			
			pack();
			
			worksheetName.requestFocusInWindow();
		}
	}
	
	private void doAddName() {
		AddNameDialog dlg = new AddNameDialog(GuiUtil.getOwnerWindow(this));
		dlg.setLocationRelativeTo(addNameButton);
		// setVisible blocks here until the application-modal dialog is disposed, so result is
		// final when read below.
		dlg.setVisible(true);
		
		if (dlg.result != null) {
			sheetMappingModel.addEntry(dlg.result);
		}
	}
	
	private void doRemoveName() {
		List<Integer> modelRows = new ArrayList<>();
		// The row sorter can reorder rows, so each selected view row is converted to its model
		// index before removal. Negative conversions are skipped.
		for (int vrow : sheetMappingTable.getSelectedRows()) {
			int mrow = sheetMappingTable.convertRowIndexToModel(vrow);
			if (mrow >= 0) {
				modelRows.add(mrow);
			}
		}
		sheetMappingModel.removeEntries(modelRows);
	}

	/**
	 * Picks a title, default name, remembered file and writer for the selected tab, then asks
	 * where to save. The file gets a "#" header line with the user name and timestamp, followed by
	 * the mapping, in ISO-8859-1. The remembered file and the toast change only after a complete
	 * write. A failure shows the exception message with the path instead.
	 */
	private void doSaveMappingFile() {
		ensureFileChooser(Util.TXT_FILE_FILTER);

		String filename;
		File file;
		Consumer<File> lastSaved;
		Consumer<PrintStream> saver;

		if (isSheetMappingSelected()) {
			this.chooser.setDialogTitle("Select where to save Sheet Mapping");
			filename = DEFAULT_SHEET_MAPPING_FILENAME;
			file = lastSheetMappingFile;
			lastSaved = f -> lastSheetMappingFile = f;
			saver = (ps) -> sheetMappingModel.asSheetNameMapping().printOn(ps); 
		}
		else {
			this.chooser.setDialogTitle("Select where to save Heading Mapping");
			filename = DEFAULT_HEADING_MAPPING_FILENAME;
			file = lastHeadingMappingFile;
			lastSaved = f -> lastHeadingMappingFile = f;
			saver = (ps) -> headingMappingModel.asHeadingMapping().printOn(ps);
		}
		
		if (file != null) {
			chooser.setSelectedFile(file);
		}
		else {
			initChooserFile(filename);
		}
		
		if (JFileChooser.APPROVE_OPTION == chooser.showSaveDialog(saveMappingButton)) {
			file = chooser.getSelectedFile();
			boolean success = false;
			try {
				// This PrintStream constructor creates the file or truncates an existing one
				// before the header is written.
				try (PrintStream ps = new PrintStream(file, StandardCharsets.ISO_8859_1.name())) {
					ps.println(String.format("# Saved by %s on %s",
								System.getProperty("user.name"),
								new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
					saver.accept(ps);
					success = true;
				}	
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this,
						e.getMessage()+"\n"+file.getPath(),
						"Error saving",
						JOptionPane.ERROR_MESSAGE);
			} finally {
				// success is set only after the saver returns inside the try-with-resources, so a
				// failed write never replaces the remembered file.
				if (success) {
					lastSaved.accept(file);
					
					new Toast(saveMappingButton, "Saved "+file.getPath(), 2000L).show();
				}
			}
		}
	}



	/**
	 * Falls back to the user's home directory when the chooser has no current directory. The file
	 * name is then placed in that directory.
	 */
	protected void initChooserFile(String filename) {
		File dir = chooser.getCurrentDirectory();
		if (dir == null) {
			dir = new File(System.getProperty("user.home"));
		}
		chooser.setSelectedFile(new File(dir, filename));
	}


	/**
	 * Shares doLoadSheetMappingFile and doLoadHeadingMappingFile with mapping drops, so browsing
	 * and dropping apply the same checks.
	 */
	private void doLoadMappingFile() {
		ensureFileChooser(Util.TXT_FILE_FILTER);
		
		boolean sheetMappingSelected = isSheetMappingSelected();
		
		File file;
		String filename;
		Consumer<File> loader;
		
		if (sheetMappingSelected) {
			file = lastSheetMappingFile;
			filename = DEFAULT_SHEET_MAPPING_FILENAME;
			loader = this::doLoadSheetMappingFile;
			chooser.setDialogTitle("Select Sheet Mapping File");
		}
		else {
			file = lastHeadingMappingFile;
			filename = DEFAULT_HEADING_MAPPING_FILENAME;
			loader = this::doLoadHeadingMappingFile;
			chooser.setDialogTitle("Select Heading Mapping File");
		}
		
		if (file != null) {
			chooser.setSelectedFile(file);
		}
		else {
			initChooserFile(filename);
		}
		
		if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(loadMappingButton)) {
			loader.accept(chooser.getSelectedFile());
		}
	}
	
	
	/**
	 * A read failure is shown with the exception's simple name and message. If the file looks like
	 * an Excel workbook, a hint about dropping it on the wrong side is added. A parsed mapping
	 * with any errors is rejected whole, so the model and the remembered file change only for an
	 * error-free mapping.
	 */
	private void doLoadHeadingMappingFile(File file) {
		Either<Exception, HeadingMapping> either = HeadingMapping.readFrom(file);
		if (either.isLeft()) {
			Exception e = either.left();
			String msg = e.getClass().getSimpleName() + "(" + e.getMessage() + ")";
			if (Util.EXCEL_FILE_FILTER.accept(file)) {
				msg += "\nDid you drop the file on the wrong side?";
			}
			JOptionPane.showMessageDialog(this, msg, "Error Loading File", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		HeadingMapping mapping = either.right();
		if (mapping.hasErrors()) {
			// Each error is HTML-escaped, so text containing '<' or '&' is shown literally in the
			// list.
			String html = mapping.getErrors().stream()
				.map(s -> StringUtil.htmlEscape(s))
				.collect(Collectors.joining("</LI><LI>", "<HTML><UL>", "</UL>"));
			
			JOptionPane.showMessageDialog(this, html, "Invalid File Contents", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		headingMappingModel.setData(mapping);
		
		lastHeadingMappingFile = file;
		
		new Toast(loadMappingButton, "Loaded "+file.getPath(), 2000L).show();
	}

	/**
	 * Same checks and order as doLoadHeadingMappingFile, applied to the sheet mapping model and
	 * its remembered file.
	 */
	private void doLoadSheetMappingFile(File file) {
		Either<Exception, SheetNameMapping> either = SheetNameMapping.readFrom(file);
		if (either.isLeft()) {
			Exception e = either.left();
			String msg = e.getClass().getSimpleName() + "(" + e.getMessage() + ")";
			if (Util.EXCEL_FILE_FILTER.accept(file)) {
				msg += "\nDid you drop the file on the wrong side?";
			}
			JOptionPane.showMessageDialog(this, msg, "Error Loading File", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		SheetNameMapping mapping = either.right();
		if (mapping.hasErrors()) {
			String html = mapping.getErrors().stream()
				.map(s -> StringUtil.htmlEscape(s))
				.collect(Collectors.joining("</LI><LI>", "<HTML><UL>", "</UL>"));
			
			JOptionPane.showMessageDialog(this, html, "Invalid File Contents", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		sheetMappingModel.setData(mapping);
		
		lastSheetMappingFile = file;
		
		new Toast(loadMappingButton, "Loaded "+file.getPath(), 2000L).show();
	}
	
	public boolean getWarnUnusedTraits() {
		return warnUnusedTraits;
	}

	/**
	 * Affects the next load, and also any task that has not yet reached doInBackground, since the
	 * task reads this field when it runs.
	 */
	public void setWarnUnusedTraits(boolean b) {
		this.warnUnusedTraits = b;
	}

	
	/**
	 * One button per Choice, in declaration order, with a 20-pixel strut between neighbours. Glue
	 * above and below centres the column vertically, and the outer horizontal box centres it
	 * across.
	 */
	private Box buildInitButtons() {
		Box vbox = Box.createVerticalBox();
		vbox.add(Box.createVerticalGlue());
		boolean first = true;
		for (ScaleToValidation.Choice c : ScaleToValidation.Choice.values()) {
			if (first) {
				first = false;
			}
			else {
				vbox.add(Box.createVerticalStrut(20));
			}
			
			JButton btn = new JButton(c.desc);
			
			btn.addActionListener(e -> {
					initialiseScaleToValidation(c);
			});
			
			vbox.add(btn);
		}
		vbox.add(Box.createVerticalGlue());
		
		return Util.hBoxOf(0, vbox, 0);
	}
	
	/**
	 * On success the instance is stored, handed to the table model and the main card is shown. A
	 * left value of null means the user cancelled the chooser, so nothing is reported. Any other
	 * left value, either collected messages or a Throwable, goes to both the messages panel and a
	 * dialog.
	 */
	private void initialiseScaleToValidation(ScaleToValidation.Choice choice) {
		Either<Object,ScaleToValidation> either = loadScaleToValidation(choice);
		if (either.isRight()) {
			this.scaleToValidation = either.right();
			s2vTableModel.setScaleToValidation(scaleToValidation);
			cardLayout.show(cardPanel, CARD_MAIN);
		}
		else {
			Object msg = either.left();
			if (msg != null) {
				messagesPanel.printErrorLn(msg);
				JOptionPane.showMessageDialog(this, msg, "Error Initialising", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * NO_SCALE_UNIT builds an empty instance without any file. FROM_FILE asks for a file and
	 * returns left(null) on cancel. For other choices the file stays null. Each message the
	 * constructor reports is collected, and any output at all makes the result a failure even
	 * though an object was built.
	 */
	private Either<Object,ScaleToValidation> loadScaleToValidation(ScaleToValidation.Choice choice) {
		if (ScaleToValidation.Choice.NO_SCALE_UNIT==choice) {
			return Either.right(new ScaleToValidation());
		}
		File file = null;
		if (ScaleToValidation.Choice.FROM_FILE == choice) {
			ensureFileChooser(Util.TXT_FILE_FILTER);
			chooser.setDialogTitle("Select Scale Validation file to Load");
			if (JFileChooser.APPROVE_OPTION != chooser.showOpenDialog(this)) {
				return Either.left(null);
			}
			file = chooser.getSelectedFile();
		}

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		
		try {
			ScaleToValidation m = new ScaleToValidation(file, pw::println);
			pw.close();
			String msg = sw.toString();
			if (msg.isEmpty()) {
				return Either.right(m);
			}
			return Either.left(msg);
		}
		catch (Throwable e) {
			pw.close();
			return Either.left(e);
		}
	}
	
	/**
	 * Created once and shared by every open and save dialog. Title, filter and selected file are
	 * left from the previous use, so each caller sets what it needs first. Only the Excel browse
	 * stores the directory back into the properties.
	 */
	private JFileChooser chooser;
	
	private void ensureFileChooser(FileFilter ff) {
		if (chooser == null) {
			chooser = new JFileChooser(agro2KdxProperties.getLastIOdirectory());
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			chooser.setMultiSelectionEnabled(false);
		}
		// A null filter keeps whatever filter the previous use set.
		if (ff != null) {
			chooser.setFileFilter(ff);
		}
	}
	
	public Action getLoadMappingAction() {
		return loadMappingAction;
	}
	

	public Action getLoadExcelAction() {
		return loadExcelAction;
	}
	
	private void doBrowseForExcelFile() {
		ensureFileChooser(Util.EXCEL_FILE_FILTER);
		chooser.setDialogTitle("Select Excel File to Process");
		if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(Agro2KdxPanel.this)) {
			// The directory is saved before loading, so it is kept even if the load then fails.
			agro2KdxProperties.saveLastIOdirectory(chooser.getCurrentDirectory());
			File f = chooser.getSelectedFile();
			doLoadFile(f);
		}
	}

	/**
	 * The mappings and verbose stream are taken from the panel at this moment and passed to the
	 * task. Later edits in the tables do not affect a load already started.
	 */
	private void doLoadFile(File f) {
		messagesPanel.println();
		messagesPanel.println("=== Loading "+f.getPath());
		blocker.startBlocking("Loading "+f.getName(), 100, true);
		new LoadFilesTask(blocker, f, sheetMappingModel.asSheetNameMapping(), headingMappingModel.asHeadingMapping(), verbose).execute();
	}
	
	
	/**
	 * Stays empty until initialiseScaleToValidation succeeds. Each LoadFilesTask reads the current
	 * value when its background work starts.
	 */
	private ScaleToValidation scaleToValidation = new ScaleToValidation();
	
	/**
	 * Passed to readWorkbook on every load. Nothing in this class assigns it after initialisation.
	 */
	private String pidAsAttrPrefix = "PID:";
	
	/**
	 * Null unless setVerboseMode(true) was called. Each LoadFilesTask keeps the value it had when
	 * created.
	 */
	private PrintStream verbose;
	
	/**
	 * If the workbook had any errors, its warnings are printed first and then the errors, and no
	 * window opens. With no errors, a new frame shows a WorkPackagePanel for the result. Warnings
	 * are not printed to the messages panel in that case.
	 */
	private void processLoadResult(File file,
			Pair<WorkbookLoadResult, TrialInfoAndTraits> pair)
	{
		WorkbookLoadResult wbl = pair.first;
		

		if (! wbl.errors.isEmpty()) {
			if (! wbl.warnings.isEmpty()) {
				String hdg = "=== Warnings:";
				messagesPanel.println(hdg);
				wbl.warnings.forEach(messagesPanel::println);
				if (DEBUG) { 
					System.out.println(hdg); 
					wbl.warnings.forEach(System.err::println);
				}
			}
			String hdg = "=== Errors:";
			messagesPanel.printErrorLn(hdg);
			wbl.errors.forEach(messagesPanel::printErrorLn);
			if (DEBUG) { 
				System.err.println(hdg); 
				wbl.errors.forEach(System.err::println);
			}
		}
		else {
			JFrame frame = new JFrame(wbl.inputName);
			frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			
			JButton close = new JButton("Close");
			close.addActionListener(e -> frame.dispose());
			
			Container cp = frame.getContentPane();
			cp.add(new WorkPackagePanel(
					blocker,
					agro2KdxProperties,
					file,
					wbl,
					pair.second),
				BorderLayout.CENTER);
			cp.add(Util.hBoxOf(0, close, 10), BorderLayout.SOUTH);
			frame.pack();
			frame.setLocationRelativeTo(this);
			frame.setVisible(true);
		}
	}
	
	/**
	 * Verbose output goes to System.err. The choice reaches only tasks created after the call.
	 */
	public void setVerboseMode(boolean selected) {
		if (selected) {
			verbose = System.err;
		}
		else {
			verbose = null;
		}
	}
	
	/**
	 * Reads a workbook away from the event thread. The sheet mapping, heading mapping and verbose
	 * stream are fixed when the task is created. scaleToValidation, pidAsAttrPrefix and
	 * warnUnusedTraits are read from the panel when doInBackground runs.
	 */
	class LoadFilesTask 
		extends BlockerTask<Pair<WorkbookLoadResult,TrialInfoAndTraits>,Void>
	{
		private final File excelFile;
		private final SheetNameMapping sheetMapping;
		private final HeadingMapping headingMapping;
		private final PrintStream verbose;
		
		LoadFilesTask(Blocker b, 
				File ef,
				SheetNameMapping m,
				HeadingMapping h,
				PrintStream verbose) 
		{
			super(b);
			this.excelFile = ef;
			this.sheetMapping = m;
			this.headingMapping = h;
			this.verbose = verbose;
		}

		@Override
		protected Pair<WorkbookLoadResult, TrialInfoAndTraits> doInBackground() throws Exception {
			// Only files accepted by the Excel filter are read. Any other file makes the task fail
			// with an exception naming it.
			if (Util.EXCEL_FILE_FILTER.accept(excelFile)) {
				AgroWorkbookReader wbr = AgroWorkbookReader.createfromFile(
						excelFile,
						scaleToValidation,
						sheetMapping,
						verbose);
				
				// The same sheet mapping is used both to create the reader and to read the
				// workbook.
				return wbr.readWorkbook(excelFile.getName(), pidAsAttrPrefix, sheetMapping, headingMapping, warnUnusedTraits);
			}
			throw new IllegalArgumentException("Unsupported file type: "+excelFile.getName());
		}
		
		
		@Override
		protected void handleExecutionException(Throwable error) {
			// The stack trace goes to stderr and the message goes to the messages panel. The
			// dialog shows the Throwable itself rather than just its message.
			error.printStackTrace();
			messagesPanel.println(error.getMessage());
			JOptionPane.showMessageDialog(
					Agro2KdxPanel.this, 
					error,
					"Error Loading",
					JOptionPane.ERROR_MESSAGE);
		}
		
		@Override
		protected void handleResult(Pair<WorkbookLoadResult, TrialInfoAndTraits> pair) 
		{
			// Passes on the file the task was created with, which the result window's
			// WorkPackagePanel receives.
			processLoadResult(excelFile, pair);
		}
	}
}
