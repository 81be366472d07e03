/*
 * Shows the result of loading a workbook as a Swing tabbed panel and exports it as one or two KDX
 * files. The constructor takes the field book and weather work packages from the load result, adds
 * error and warning tabs when messages exist, and, with a field book package, adds worksheet,
 * trial, trait, plot and (with weather data) weather tabs plus an export button. Every table uses
 * EntryTableModel, whose rows are domain objects and whose columns each read one value through a
 * function. Export adds any weather measurements requested in the spinner, asks for a file, then
 * runs one background WriterTask for the trial and, with weather data, a second one for a sibling
 * weather file.
 */
package com.evlarix.agrofims2kdx;

import com.evlarix.agrofims2kdx.scale.ValidationExpressionStore;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.SampleImpl;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitDataType;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.TraitLevel;
import com.evlarix.kdsmart.db.entities.TraitValue;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialAttribute;
import com.evlarix.kdsmart.kdxs.WorkPackage;
import com.evlarix.kdsmart.kdxs.WorkPackageWriter;
import com.evlarix.kdsmart.util.StringUtil;
import com.evlarix.util.Blocker;
import com.evlarix.util.BlockerTask;
import com.evlarix.util.Check;
import com.evlarix.util.LogProvider;
import com.evlarix.util.LogProviderImpl;
import com.evlarix.util.Pair;
import com.evlarix.util.SeparatorPanel;
import com.evlarix.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.RowFilter;
import javax.swing.SpinnerNumberModel;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

import net.privozo.dnd.TableTransferHandler;

public class WorkPackagePanel extends JPanel {

	/**
	 * Set by the system property "WorkPackagePanel.DEBUG" (the simple class name plus ".DEBUG");
	 * it only gates a sample-count print in the plots tab.
	 */
	private static final boolean DEBUG = Boolean.getBoolean(WorkPackagePanel.class.getSimpleName()+".DEBUG");

	private final WorkPackage fieldBookWorkPackage;
	/**
	 * Either weather field may be null; export tests weatherTiat for null to decide whether a
	 * second, weather file is written.
	 */
	private final WorkPackage weatherWorkPackage;
	private final TrialInfoAndTraits fieldbooksTiat;
	private final TrialInfoAndTraits weatherTiat;
	private final JTabbedPane tabbedPane = new JTabbedPane();
	/**
	 * Filled by addTraitsTab and read lazily by instanceCountColumn and the trait row filter, so
	 * counts stay zero until that tab has been built.
	 */
	private final Map<Trait,List<TraitInstance>> instancesByTrait = new HashMap<Trait, List<TraitInstance>>();
	/**
	 * Counts only samples whose specimen number marks a specimen; filled by addTraitsTab and read
	 * by specimenCountColumn.
	 */
	private final Map<Trait,Integer> specimenCountByTrait = new HashMap<Trait, Integer>();

	private final Blocker blocker;
	private final Agro2KdxProperties properties;
	
	private final JLabel emptyWeatherPlotLabel = new JLabel("Number of New Weather Measurements: ");
	/**
	 * Starts at 0, ranges 0 to 99999 in steps of 1; export reads it as the number of empty weather
	 * plots to create and then resets it to 0.
	 */
	private final SpinnerNumberModel emptyWeatherPlotModel = new SpinnerNumberModel(0,0,99999,1);
	private final JSpinner emptyWeatherPlotSpinner = new JSpinner(emptyWeatherPlotModel);

	public WorkPackagePanel(
			Blocker blocker,
			Agro2KdxProperties props,
			File file,
			WorkbookLoadResult wbl,
			TrialInfoAndTraits fieldbooksTiat)
	{
		super(new BorderLayout());
		
		this.blocker = blocker;
		this.properties = props;

		// Values are taken from the load result; either package may be null, and the tabs below
		// are built only for a non-null one.
		this.fieldBookWorkPackage = wbl.fieldBookWorkPackage;
		this.weatherWorkPackage = wbl.weatherWorkPackage;
		this.fieldbooksTiat = wbl.fieldbooksTiat;
		this.weatherTiat = wbl.weatherTiat;

		if (! wbl.errors.isEmpty()) {
			addMessagesTab("Errors", wbl.errors);
		}
		if (! wbl.warnings.isEmpty()) {
			addMessagesTab("Warnings", wbl.warnings);
		}
		
		// Without a field book package only the message tabs appear and there is no export button.
		if (fieldBookWorkPackage != null) {
			addWorksheetsTab(wbl);
			addTrialTab();
			addTraitsTab();
			addPlotsTab(wbl.fieldbooksTiat.getPlotIdentColl());
			if (wbl.weatherWorkPackage != null) {
				addWeatherTab(wbl.weatherWorkPackage, wbl.weatherTiat.getPlotIdentColl());
			}
			StringBuilder sb = new StringBuilder();
			
			// Header label shows the field book package's export and database versions as HTML
			// beside the export button.
			sb.append("<HTML><B>Export Version:</B> ").append(fieldBookWorkPackage.exportVersion);
			sb.append("<BR><B>Database Version:</B> ").append(fieldBookWorkPackage.databaseVersion);
			
			JButton export = new JButton("Export KDX");
			export.addActionListener(e -> doExportAsKdx());
			
			add(Util.hBoxOf(sb.toString(), 0, export, 4), BorderLayout.NORTH);

		}

		add(tabbedPane, BorderLayout.CENTER);
	}


	/**
	 * Error callback for weather sample creation: prints the message and also shows it in a modal
	 * dialog, so each failing sample gives its own dialog.
	 */
	private void weatherSampleError(String error) {
		System.out.println(error);
		JOptionPane.showMessageDialog(this, error, "Weather Sample Error", JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Runs on the export button: creates requested weather plots, picks the output file, then
	 * starts the trial writer and, when weather data exists, the weather writer; a cancelled
	 * dialog stops before any writing.
	 */
	private void doExportAsKdx() {
		

		// The spinner model holds Integer values, so the cast unboxes directly.
		int wxMeasCount = (int) emptyWeatherPlotSpinner.getValue();
		
		// With a Weather sheet, export needs at least one weather plot, either loaded or requested
		// through the spinner.
		if (weatherTiat != null && wxMeasCount == 0 && weatherTiat.plots.isEmpty()) {
			JOptionPane.showMessageDialog(this, 
					"No existing or new weather measurement, please set new weather measurement above 0"
					, "Empty Weather Trial Warning", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		// Each new measurement is an empty plot with one blank sample (specimen 0) per weather
		// trait instance; for example 3 requested with 5 trait instances gives 3 plots and 15
		// samples.
		for (int i = 0; i < wxMeasCount; i++) {
			
			Plot plot = weatherTiat.addPlot(null, null, null);
			weatherTiat.getPlotIdentColl().addPlot(plot); 
			weatherTiat.traitInstanceByTraitIdAndInstanceNumber.forEach((traitIntPair, ti) -> {
				weatherTiat.addWeatherTISample(plot, new TraitInstanceAndSpecimenNumber(ti, 0), "", this::weatherSampleError);

			});
		}
		// Resetting to 0 means a later export does not add the same number of plots again.
		emptyWeatherPlotModel.setValue(0);
		
		File dir = properties.getLastIOdirectory();
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(false);
		// The filter only limits what the dialog lists; a typed name without the extension is
		// fixed after approval.
		chooser.setFileFilter(new FileFilter() {
			@Override
			public String getDescription() {
				return "KDX files";
			}
			@Override
			public boolean accept(File f) {
				return f.getName().toLowerCase().endsWith(".kdx");
			}
		});
		
		String outname = fieldBookWorkPackage.trialInfo.trial.getTrialName();
		// Suggested file is the trial name plus ".kdx" in the last used directory.
		File outfile = new File(dir, outname + ".kdx");
		
		chooser.setSelectedFile(outfile);
		
		chooser.setDialogTitle("Export KDX File - Choose");
		// A cancel or a dialog error leaves the export undone.
		if (JFileChooser.APPROVE_OPTION != chooser.showSaveDialog(this)) return;
		
		outfile = chooser.getSelectedFile();
		
		// The directory is remembered before the extension fix, which never changes the parent
		// folder.
		properties.saveLastIOdirectory(outfile.getParentFile());
		// Case-insensitive check: "Plots.KDX" is kept as is, while "trial1" becomes "trial1.kdx".
		if (! outfile.getName().toLowerCase().endsWith(".kdx")) {
			outfile = new File(outfile.getParentFile(), outfile.getName() + ".kdx");	
		}
		
		Map<Integer,Trait> fieldbookTraitById = fieldbooksTiat.traitById;
		Map<Integer,PlotAttribute> fieldbookPaById = fieldbooksTiat.plotAttributeById;
		// The writer uses the field book's own trait and plot attribute lookups, separate from the
		// weather ones below.
		WorkPackageWriter wpw = new WorkPackageWriter(fieldBookWorkPackage, fieldbookTraitById, fieldbookPaById);
		
		// Blocking starts before the task is queued; the WriterTask receives the same blocker.
		blocker.startBlocking("Exporting the trial...", 0);
		
		// Trial; without a Weather sheet it is the only file, so its export tells the user.
		new WriterTask(blocker, wpw, outname, outfile, new WriterParams(),
				weatherTiat == null ? this::onFileExported : this::onFileExportedDoNothing).execute();
		if (weatherTiat == null) {
			return;
		}
		
		Map<Integer,Trait> weatherTraitById = weatherTiat.traitById;
		Map<Integer,PlotAttribute> weatherPaById = weatherTiat.plotAttributeById;
		WorkPackageWriter wpwWeather = new WorkPackageWriter(weatherWorkPackage, weatherTraitById, weatherPaById);
		
		
		String outnameWeather = fieldBookWorkPackage.trialInfo.trial.getTrialName() + "_weather";
		// Strips the four characters of ".kdx" and appends "_weather.kdx", so "trial1.kdx" yields
		// "trial1_weather.kdx" in the same folder.
		File outfileWeather = new File(outfile.getParentFile(), outfile.getName().substring(0, outfile.getName().length() - 4) + "_weather.kdx");
		blocker.startBlocking("Exporting the weather trial", 0);
		
		// Weather
		new WriterTask(blocker, wpwWeather, outnameWeather, outfileWeather, new WriterParams(), this::onFileExported).execute();

		
	}
	
	/**
	 * Completion callback for the trial file when a weather file follows, so the success dialog is
	 * shown once, for the weather file.
	 */
	private void onFileExportedDoNothing(File f) {
		// Do Nothing
	}
	
	/**
	 * Shows where the file went; the folder offered is the file's parent, and an IOException while
	 * opening it is reported in a dialog with that path.
	 */
	private void onFileExported(File f) {

		
		if (Desktop.isDesktopSupported()) {
			int answer = JOptionPane.showConfirmDialog(
					this, 
					"Files Exported to:\n" + f.getParent() + 
					"\nOpen this folder?", 
					"Export Successful", 
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE);
			
			if (JOptionPane.YES_OPTION == answer) {
				File pf = f.getParentFile();
				try {
					Desktop.getDesktop().open(pf);
				} catch (IOException e) {
					JOptionPane.showMessageDialog(
							this, 
							pf.getPath() + "\n" + 
							e.getMessage(),
		                    "Error opening folder", 
		                    JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		else {
			JOptionPane.showMessageDialog(this, "File Exported:\n" + f.getPath(), "Export Successful", JOptionPane.INFORMATION_MESSAGE);
		}
	}
		
	/**
	 * Background write of one work package to one file; the result is the output file, which is
	 * handed to the completion callback.
	 */
	class WriterTask extends BlockerTask<File, Void> {
		
		WorkPackageWriter wpw;
		File outputFile;
		String outname;
		WriterParams params;
		Consumer<File> onComplete;
		
		WriterTask(Blocker b, WorkPackageWriter wpw, String outname, File outfile, WriterParams p, Consumer<File> onComplete) {
			super(b);
			this.wpw = wpw;
			this.outputFile = outfile;
			this.outname = outname;
			this.params = p;
			this.onComplete = onComplete;
		}
		
	    /**
	     * Prints the stack trace and shows the Throwable itself as the message of an error dialog.
	     */
	    @Override
	    protected void handleExecutionException(Throwable error) {
	        error.printStackTrace();
	        JOptionPane.showMessageDialog(WorkPackagePanel.this, error, "Export Error", JOptionPane.ERROR_MESSAGE);
	    }
		
		@Override
		protected void handleResult(File f) {
			onComplete.accept(f);
		}
		
		/**
		 * The trial folder name passed to the writer is the trial name given at construction, not
		 * the chosen file name; a fresh LogProviderImpl is used per write.
		 */
		@Override
		protected File doInBackground() throws Exception {
			String trialFolderName = outname;
			LogProvider logp = new LogProviderImpl();
			wpw.write(params.csvOrJson, logp, params.emitDownloadedId, params.useISO8601dateFormatForCSV, trialFolderName, outputFile);
			return outputFile;
		}
	}

	/**
	 * Writes one message per line into a read-only text area, under a red header holding the tab
	 * name and message count, such as "Errors: 3".
	 */
	private void addMessagesTab(String tabName, List<String> messages) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		messages.forEach(pw::println);
		pw.close();
		
		JTextArea ta = new JTextArea(sw.toString());
		ta.setEditable(false);
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(SeparatorPanel.create(tabName + ": " + messages.size(), Color.RED), BorderLayout.NORTH);
		panel.add(new JScrollPane(ta), BorderLayout.CENTER);
		
		tabbedPane.addTab(tabName, panel);
	}

	/**
	 * Builds the Trial tab: an HTML summary of trial fields above a sortable table of trial
	 * attributes.
	 */
	private void addTrialTab() {
		StringBuilder sb = new StringBuilder("<HTML>");
		
		Trial t = fieldBookWorkPackage.trialInfo.trial;
		appendNameValue(sb, "Trial Name", t.getTrialName());
		// The number line is left out entirely when the trial has no number.
		Integer trialNumber = t.getTrialNumber();
		if (trialNumber != null) {
			appendNameValue(sb, "Number", trialNumber);
		}
		appendNameValue(sb, "Type", t.getTrialType());
		appendNameValue(sb, "Note", t.getTrialNote());
		
		sb.append("<hr><b>KDX Information</b><br>");
		
                // A missing planting date shows as "No Planting Date" instead of passing through
                // the null branch of appendNameValue.
                String pds = "No Planting Date";
                Date pdate = t.getTrialPlantingDate();
                if (pdate != null) {
                    pds = TraitValue.getPlantingDateFormat().format(pdate);
                }
		appendNameValue(sb, "Planting Date", pds);
		appendNameValue(sb, "Trait Name Style", t.getTraitNameStyle().name());
		appendNameValue(sb, "Name for Block", t.getNameForBlock());
		appendNameValue(sb, "Name for Plot",  t.getNameForPlot());
		appendNameValue(sb, "Name for Row", t.getNameForRow());
		appendNameValue(sb, "Name for Column", t.getNameForColumn());
		appendNameValue(sb, "Organism Type", t.getOrganismType().name());
		appendNameValue(sb, "Plot Ident", t.getPlotIdentOption().name());
		
		JPanel top = new JPanel(new BorderLayout());
		top.add(new JLabel(sb.toString()), BorderLayout.NORTH);
		
		EntryTableModel<TrialAttribute> ttm = new EntryTableModel<TrialAttribute>(TA_COLUMNS);
		// Sorts the package's own attribute list in place by natural order, and the model then
		// shows that same list.
		Collections.sort(fieldBookWorkPackage.trialInfo.trialAttributes);
		ttm.setData(fieldBookWorkPackage.trialInfo.trialAttributes);
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(SeparatorPanel.create(fieldBookWorkPackage.trialInfo.trialAttributes.size() + " Trial Attributes"), 
				BorderLayout.NORTH);
		
		JTable table = new JTable(ttm);
		table.setAutoCreateRowSorter(true);
		
		TableTransferHandler.initialiseForCopySelectAll(table, true);
		
		panel.add(new JScrollPane(table), BorderLayout.CENTER);
		
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, panel);
		// The top summary gets a quarter of any extra height, the attribute table the rest.
		split.setResizeWeight(0.25);
		
		tabbedPane.addTab("Trial", split);
	}

	/**
	 * Appends one HTML line with both name and value escaped; a null value shows as italic "null",
	 * so "Note" with null gives "<B>Note</B>: <i>null</i><br>".
	 */
	private void appendNameValue(StringBuilder sb, String name, Object value) {
		sb.append("<B>").append(StringUtil.htmlEscape(name)).append("</B>: ");
		if (value == null) {
			sb.append("<i>").append("null").append("</i>");
		}
		else {
			sb.append(StringUtil.htmlEscape(value.toString()));
		}
		sb.append("<br>");
	}

	/**
	 * Builds the Weather tab from the weather package: a traits table with the new-measurement
	 * spinner below it, beside a plot attribute name list when one exists.
	 */
	private void addWeatherTab(WorkPackage wwp, PlotIdentColl pic) {

		// The no-op consumer discards the attribute columns; only the name list is used here.
		JList<String> paNamesList = getPlotAttributeNamesList(wwp,(ec) -> {});

		List<EntryColumn<Trait>> columns = new ArrayList<>();
		
		columns.add(new EntryColumn<Trait>("Name", String.class, Trait::getTraitName));
		columns.add(new EntryColumn<Trait>("Alias", String.class, Trait::getTraitAlias));
		columns.add(new EntryColumn<Trait>("Description", String.class, Trait::getTraitDescription));
		columns.add(new EntryColumn<Trait>("Level", TraitLevel.class, Trait::getTraitLevel));
		columns.add(new EntryColumn<Trait>("Unit", String.class, Trait::getTraitUnit));
		columns.add(new EntryColumn<Trait>("Data Type", TraitDataType.class, Trait::getTraitDataType));
		columns.add(new EntryColumn<Trait>("Val Rule", String.class, Trait::getTraitValRule));
			
		EntryTableModel<Trait> tm = new EntryTableModel<>(columns);
		tm.setData(wwp.traits);
		
		JTable traitsTable = new JTable(tm);
		TableTransferHandler.initialiseForCopySelectAll(traitsTable, true);
		
		int nTraits = wwp.traits.size();
		StringBuilder sb = new StringBuilder();
		int nPlots = wwp.plots.size();
		// Label counts are pluralised except for exactly one, so 1 plot and 3 traits give "1
		// Measurement,  3 Traits".
		sb.append(nPlots).append(" Measurement");
		if (nPlots != 1) sb.append("s");
		sb.append(",  ").append(nTraits).append(" Trait");
		if (nTraits != 1) sb.append("s");
		
		JPanel traitsPanel = new JPanel(new BorderLayout());
		traitsPanel.add(SeparatorPanel.create(sb.toString()), BorderLayout.NORTH);
		traitsPanel.add(new JScrollPane(traitsTable));
		
		// The spinner sits only in this tab, so requesting new weather measurements needs weather
		// data to have loaded.
		traitsPanel.add(Util.hBoxOf(emptyWeatherPlotLabel, emptyWeatherPlotSpinner), BorderLayout.SOUTH);
		
		Component tabComponent;
		if (paNamesList == null) {
			tabComponent = traitsPanel;
		}
		else {
			JPanel paPanel = new JPanel(new BorderLayout());
			paPanel.add(SeparatorPanel.create(paNamesList.getModel().getSize() + " Plot Attributes"), BorderLayout.NORTH);
			paPanel.add(new JScrollPane(paNamesList), BorderLayout.CENTER);
			JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, paPanel, traitsPanel);
			split.setResizeWeight(0.5);
			tabComponent = split;
		}
		
		tabbedPane.addTab("Weather", tabComponent);
	}
	
	/**
	 * Adds only the identifier columns the plot ident collection reports as used, in the fixed
	 * order PlotId, Block, Row, Col.
	 */
	private List<EntryColumn<Plot>> getPlotColumns(PlotIdentColl pic) {

		List<EntryColumn<Plot>> columns = new ArrayList<>();
		if (pic.isUsingUserPlotId()) {
			columns.add(new EntryColumn<Plot>("PlotId", Integer.class, Plot::getUserPlotId));
		}
		if (pic.isUsingPlotBlock()) {
			columns.add(new EntryColumn<Plot>("Block", Integer.class, Plot::getPlotBlock));
		}
		if (pic.isUsingPlotXY()) {
			columns.add(new EntryColumn<Plot>("Row", Integer.class, Plot::getPlotRow));
			columns.add(new EntryColumn<Plot>("Col", Integer.class, Plot::getPlotColumn));
		}
		return columns;
	}
	
	/**
	 * Returns null when the package has no plot attributes; otherwise returns the names in package
	 * order and passes one table column per attribute to the consumer.
	 */
	private JList<String> getPlotAttributeNamesList(WorkPackage wp, Consumer<EntryColumn<Plot>> columns) {
		// Plot Attributes
		JList<String> paNamesList = null;
		if (! Check.isEmpty(wp.trialInfo.plotAttributes)){
			List<String> paNames = new ArrayList<String>();
			for (PlotAttribute pa : wp.trialInfo.plotAttributes) {
				paNames.add(pa.getPlotAttributeName());
				final int paId = pa.getPlotAttributeId();
				
				// Each column finds the first value on the plot whose attribute id matches; a plot
				// with no values or no match shows an empty cell.
				columns.accept(new EntryColumn<Plot>(pa.getPlotAttributeName(), String.class, plot -> {
					List<PlotAttributeValue> list = plot.getPlotAttributeValues();
					if (! Check.isEmpty(list)) {
						Optional<PlotAttributeValue> opt = list.stream()
								.filter(pav -> pav.getAttributeId() == paId)
								.findFirst();
						if (opt.isPresent()) {
							return opt.get().getAttributeValue();
						}
					}
					return null;
				}));
			}
			paNamesList = new JList<>(paNames.toArray(new String[paNames.size()]));
		}
		
		return paNamesList;
	}

	/**
	 * Builds the Plots tab: identifier columns, one column per plot attribute, and a sample count
	 * column when samples exist.
	 */
	private void addPlotsTab(PlotIdentColl pic) {
		List<EntryColumn<Plot>> columns = getPlotColumns(pic);
		
		// columns::add appends the attribute columns after the identifier columns.
		JList<String> paNamesList = getPlotAttributeNamesList(fieldBookWorkPackage,columns::add);

		// Samples
		if (! Check.isEmpty(fieldBookWorkPackage.samples)) {
			if (DEBUG) {
				System.out.println("WorkPackagePanel: wp.samples.size()=" + fieldBookWorkPackage.samples.size());
			}
			// Samples are grouped by plot id and counted; plot ids 7, 7 and 9 give counts {7: 2,
			// 9: 1}.
			Map<Integer,List<SampleImpl>> samplesByPlotId 
				= fieldBookWorkPackage.samples.stream().collect(Collectors.groupingBy(Sample::getPlotId));
			Map<Integer,Integer> sampleCountByPlotId 
				= samplesByPlotId.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().size()));
			// A plot with no samples gets null from the map and shows an empty cell, not 0.
			columns.add(new EntryColumn<Plot>("# Samples", Integer.class, 
					plot -> sampleCountByPlotId.get(plot.getPlotId())));
		}

		EntryTableModel<Plot> plotTableModel = new EntryTableModel<Plot>(columns);
		plotTableModel.setData(fieldBookWorkPackage.plots);

		JPanel plotsPanel = new JPanel(new BorderLayout());
		plotsPanel.add(SeparatorPanel.create(fieldBookWorkPackage.plots.size() + " Plots"), BorderLayout.NORTH);
		JTable table = new JTable(plotTableModel);
		table.setAutoCreateRowSorter(true);
		TableTransferHandler.initialiseForCopySelectAll(table, true);

		
		plotsPanel.add(new JScrollPane(table), BorderLayout.CENTER);

		Component tabComponent;
		if (paNamesList == null) {
			tabComponent = plotsPanel;
		}
		else {
			JPanel paPanel = new JPanel(new BorderLayout());
			paPanel.add(SeparatorPanel.create(paNamesList.getModel().getSize() + " Plot Attributes"), BorderLayout.NORTH);
			paPanel.add(new JScrollPane(paNamesList), BorderLayout.CENTER);
			JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, paPanel, plotsPanel);
			split.setResizeWeight(0.5);
			tabComponent = split;
		}

		tabbedPane.addTab("Plots", tabComponent);
	}

	/**
	 * Flattens the worksheet type to names map into one (type, name) row per worksheet.
	 */
	private void addWorksheetsTab(WorkbookLoadResult wbl) {

		List<Pair<WorksheetType,String>> pairs = new ArrayList<>();
		wbl.worksheets.forEach((worksheetType, list) -> {
			list.forEach(name -> {
				pairs.add(Pair.of(worksheetType, name));
			});
		});
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(SeparatorPanel.create("Worksheets Found"), BorderLayout.NORTH);
		SheetNameMappingTableModel model = new SheetNameMappingTableModel(pairs);
		
		JTable table = new JTable(model);
		panel.add(new JScrollPane(table), BorderLayout.CENTER);
		
		tabbedPane.addTab("Worksheets", panel);
	}

	/**
	 * Builds the Traits tab only when the package has traits; it also fills the shared count maps
	 * that the count columns and the filter read.
	 */
	private void addTraitsTab() {
		
		if (! Check.isEmpty(fieldBookWorkPackage.traits)) {
			// Collectors.toMap throws IllegalStateException if two traits share a trait id.
			Map<Integer, Trait> traitById = 
					fieldBookWorkPackage.traits.stream()
						.collect(Collectors.toMap(Trait::getTraitId,  Function.identity()));
			
			if (! Check.isEmpty(fieldBookWorkPackage.samples)) {
				Map<Integer,Integer> specimenCountByPlotId = new HashMap<>();
				
				for (SampleImpl s : fieldBookWorkPackage.samples) {
					int snum = s.getSpecimenNumber();
					// Only samples whose specimen number marks a specimen are counted; plot-level
					// samples are skipped.
					if (PlotOrSpecimen.isSpecimenNumberForSpecimen(snum)) {
						int plotId = s.getPlotId();
						Integer sc = specimenCountByPlotId.get(plotId);
						if (sc == null) sc = 0;
						sc = sc + 1;
						
						specimenCountByPlotId.put(plotId, sc);
						
						Trait t = traitById.get(s.getTraitId());
						Integer count = specimenCountByTrait.get(t);
						if (count == null) {
							count = 0;
						}
						count = count + 1;
						specimenCountByTrait.put(t, count);
					}
				}
			}
			
			if (! Check.isEmpty(fieldBookWorkPackage.traitInstances)) {
				// Groups trait instances under their trait; instances whose trait is null are left
				// out.
				addToMap(fieldBookWorkPackage.traitInstances, 
						ti -> ti.trait, 
						instancesByTrait);
			}
			// One usage row per package trait, plus a row for any trait found only in a bundle.
			Map<Trait,TraitUsage> map = new HashMap<>();
			fieldBookWorkPackage.traits.forEach(trait -> {
				map.put(trait,  new TraitUsage(trait));
			});
			
			fieldbooksTiat.traitBundles.forEach((bundleName, traitList) -> {
				traitList.forEach(trait -> {
					TraitUsage tu = map.get(trait);
					if (tu == null) {
						tu = new TraitUsage(trait);
						map.put(trait, tu);
					}
					// A trait listed in several bundles collects every bundle name, shown later in
					// the "Used In" column.
					tu.addBundleName(bundleName);
				});
			});
			
			List<TraitUsage> list = new ArrayList<>(map.values());
			// Sorted by TraitUsage.compareTo, which is the order before the user clicks a column
			// header.
			Collections.sort(list);
			
			traitsTableModel.setData(list);
			
			onlyUsedTraitsCheckbox.addActionListener(e -> updateFilter());
			
			JPanel panel = new JPanel(new BorderLayout());
			panel.add(SeparatorPanel.create("Traits Showing: ", showingTraits, onlyUsedTraitsCheckbox), BorderLayout.NORTH);
			
			traitsTable.setAutoCreateRowSorter(true);
			// setAutoCreateRowSorter(true) installs a TableRowSorter, so the cast holds; the
			// sorter must be set before updateFilter uses it.
			traitTableRowSorter = (TableRowSorter<EntryTableModel<Trait>>) traitsTable.getRowSorter();
			traitTableRowSorter.addRowSorterListener(e -> updateTraitsShowing());
			// Setting the filter makes the sorter re-sort and notify its listeners, which also
			// fills the showing-traits label the first time.
			updateFilter();
			
			TableTransferHandler.initialiseForCopySelectAll(traitsTable, true);
			
			panel.add(new JScrollPane(traitsTable), BorderLayout.CENTER);
			
			tabbedPane.addTab("Traits", panel);
		}
	}

	/**
	 * Compares visible rows with model rows; when filtered it shows red text such as "12 of 40",
	 * otherwise just the total in black.
	 */
	private void updateTraitsShowing() {
		int nTableRows = traitsTable.getRowCount();
		int nModelRows = traitsTableModel.getRowCount();
		
		if (nTableRows < nModelRows) {
			showingTraits.setForeground(Color.RED);
			showingTraits.setText(String.format("%d of %d", nTableRows, nModelRows));
		}
		else {
			showingTraits.setForeground(Color.BLACK);
			showingTraits.setText(String.format("%d", nModelRows));
		}
	}

	/**
	 * Copies the checkbox into the flag the filter reads and installs or removes the filter, which
	 * forces the rows to be re-filtered.
	 */
	private void updateFilter() {
		showOnlyUsedTraits = onlyUsedTraitsCheckbox.isSelected();
		if (showOnlyUsedTraits) {
			traitTableRowSorter.setRowFilter(traitTableRowFilter);
		}
		else {
			traitTableRowSorter.setRowFilter(null);
		}
	}
	
	/**
	 * Hands each item with a non-null parent to Util.addListEntry under that parent key; null
	 * parents are skipped.
	 */
	private static <T,U> void addToMap(List<U> ulist, Function<U,T> getParent, Map<T,List<U>> map) {
		for (U u : ulist) {
			T parent = getParent.apply(u);
			if (parent != null) {
				Util.addListEntry(map, parent, u);
			}
		}
	}

	/**
	 * Name and value columns for the trial attribute table.
	 */
	@SuppressWarnings("unchecked")
	EntryColumn<TrialAttribute>[]	TA_COLUMNS = new EntryColumn[]{
		new EntryColumn<>("Name", String.class, TrialAttribute::getTrialAttributeName),
		new EntryColumn<>("Value", String.class, TrialAttribute::getTrialAttributeValue)
	};

	/**
	 * Supplies the text of the Validation column for each trait.
	 */
	private final ValidationExpressionStore veStore = new ValidationExpressionStore();
	
	static class IntEntryColumn<T> extends EntryColumn<T> {
		public IntEntryColumn(String name, Class<?> cclass, Function<T, Object> valuer) {
			super(name, cclass, valuer);
		}
		/**
		 * Returns the value as an int when it is a Number and 0 otherwise, including null; the row
		 * index is not used.
		 */
		public int getIntValue(T entry, int rowIndex) {
			Object v = valuer.apply(entry);
			if (v instanceof Number) {
				return ((Number) v).intValue();
			}
			return 0;
		}
	}
	
	/**
	 * Number of trait instances for the row's trait, 0 when none; the row filter uses it to decide
	 * whether a trait counts as used.
	 */
	private final IntEntryColumn<TraitUsage> instanceCountColumn = new IntEntryColumn<TraitUsage>("# Instances", Integer.class, tu -> {
		List<TraitInstance> list = instancesByTrait.get(tu.trait);
		return list == null ? 0 : list.size();
	});
	private final IntEntryColumn<TraitUsage> specimenCountColumn  = new IntEntryColumn<TraitUsage>("# Specimen Samples", Integer.class, tu -> {
		Integer count = specimenCountByTrait.get(tu.trait);
		return count == null ? 0 : count;
	});
	
	/**
	 * One row of the traits table: a trait plus the names of the bundles it appears in.
	 */
	static class TraitUsage implements Comparable<TraitUsage> {
		Trait trait;
		Set<String> bundleNames = new TreeSet<>();
		String usedIn = null;
		
		TraitUsage(Trait t) {
			this.trait = t;
		}
		
		/**
		 * Traits with no downloaded id sort first, then by ascending id, with ties settled by the
		 * trait's own order; ids null, 5, 2 sort as null, 2, 5.
		 */
		@Override
		public int compareTo(TraitUsage o) {
			Integer id1 = trait.getIdDownloaded();
			Integer id2 = o.trait.getIdDownloaded();
			int diff = 0;
			if (id1 == null) {
				diff = (id2 == null ? 0 : -1);
			}
			else if (id2 == null) {
				diff = 1;
			}
			else {
				diff = id1.compareTo(id2);
			}
			if (diff == 0) {
				diff = trait.compareTo(o.trait);
			}
			return diff;
		}
		
		public void addBundleName(String bn) {
			bundleNames.add(bn);
		}
		
		/**
		 * Joins the bundle names once and caches the text, so names added after the first call do
		 * not show; TreeSet order gives {"B", "A"} as "A,B".
		 */
		public String getUsedIn() {
			if (usedIn == null) {
				usedIn = bundleNames.stream().collect(Collectors.joining(","));
			}
			return usedIn;
		}
		
		public Integer getIdDownloaded() {
			return trait.getIdDownloaded();
		}
		public String getTraitAlias() {
			return trait.getTraitAlias();
		}
		public TraitDataType getTraitDataType() {
			return trait.getTraitDataType();
		}
		public String getTraitDescription() {
			return trait.getTraitDescription();
		}
		public TraitLevel getTraitLevel() {
			return trait.getTraitLevel();
		}
		public String getTraitName() {
			return trait.getTraitName();
		}
		public String getTraitUnit() {
			return trait.getTraitUnit();
		}
	}
	
	/**
	 * Instance initializers run in textual order, so the two count columns above must be declared
	 * before this array or it would hold nulls.
	 */
	@SuppressWarnings("unchecked")
	EntryColumn<TraitUsage>[]	TRAIT_COLUMNS = new EntryColumn[]{
		new EntryColumn<TraitUsage>("Used In", String.class, TraitUsage::getUsedIn),

		new EntryColumn<TraitUsage>("VariableId", Integer.class, TraitUsage::getIdDownloaded),
		new EntryColumn<>("Trait", String.class, TraitUsage::getTraitName),
		new EntryColumn<>("Alias", String.class, TraitUsage::getTraitAlias),
		new EntryColumn<>("Description", String.class, TraitUsage::getTraitDescription),
		new EntryColumn<TraitUsage>("Level", TraitLevel.class, TraitUsage::getTraitLevel),
		new EntryColumn<TraitUsage>("Data Type", TraitDataType.class, TraitUsage::getTraitDataType),
		new EntryColumn<TraitUsage>("Unit", String.class, TraitUsage::getTraitUnit),
		new EntryColumn<TraitUsage>("Validation", String.class, tu -> veStore.getRuleExpression(tu.trait)),
		
		instanceCountColumn,
		specimenCountColumn
	};
	
	/**
	 * Starts true, so the traits table first shows only traits with at least one instance.
	 */
	private boolean showOnlyUsedTraits = true;
	private final JCheckBox onlyUsedTraitsCheckbox = new JCheckBox("Only Used Traits", showOnlyUsedTraits);
	private final JLabel showingTraits = new JLabel();
	private TableRowSorter<EntryTableModel<Trait>> traitTableRowSorter;
	/**
	 * The entry identifier is the model row index, used to fetch that row's usage and its instance
	 * count; with the flag off every row passes.
	 */
	private RowFilter<EntryTableModel<Trait>, Integer> traitTableRowFilter = new RowFilter<EntryTableModel<Trait>, Integer>() {
		@Override
		public boolean include(Entry<? extends EntryTableModel<Trait>, ? extends Integer> entry) {
			if (showOnlyUsedTraits) {
				int rowIndex = entry.getIdentifier();
				TraitUsage tu = traitsTableModel.getEntryAt(rowIndex);
				int count = instanceCountColumn.getIntValue(tu, rowIndex);
				return count > 0;
			}
			return true;
		}
	};

	/**
	 * Created for every panel, but only filled and shown when the package has traits.
	 */
	private final EntryTableModel<TraitUsage> traitsTableModel = new EntryTableModel<>(TRAIT_COLUMNS);
	private final JTable traitsTable = new JTable(traitsTableModel);

	/**
	 * Table model over a list of entries, where each column reads its cell from an entry through
	 * that column.
	 */
	static class EntryTableModel<T> extends AbstractTableModel {

		private final List<EntryColumn<T>> columns;
		private List<T> entries;
		
		@SuppressWarnings("unchecked")
		EntryTableModel(EntryColumn<T>[] columns) {
			// Arrays.asList gives a fixed-size list view of the array.
			this.columns = Arrays.asList(columns);
		}
		
		EntryTableModel(List<EntryColumn<T>> columns) {
			this.columns = columns;
		}
		
		public T getEntryAt(int rowIndex) {
			return entries.get(rowIndex);
		}
		
		/**
		 * Keeps the given list as the rows and tells listeners all data changed; until it is
		 * called the model has zero rows.
		 */
		public void setData(List<T> list) {
			this.entries = list;
			fireTableDataChanged();
		}
		
		@Override
		public int getRowCount() {
			return entries == null ? 0 : entries.size();
		}

		@Override
		public int getColumnCount() {
			return columns.size();
		}
		
		@Override
		public String getColumnName(int column) {
			return columns.get(column).getColumnName();
		}
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return columns.get(columnIndex).getColumnClass();
		}
		
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// Looks up the entry for the row and asks the column for its value.
			return columns.get(columnIndex).getValue(entries.get(rowIndex), rowIndex);
		}
	}
	
	/**
	 * Column definition: name, class used for rendering and sorting, and an optional function
	 * reading the cell from an entry.
	 */
	static class EntryColumn<T> {
		private final String columnName;
		private final Class<?> columnClass;
		
		protected final Function<T, Object> valuer;

		public EntryColumn(String name, Class<?> cclass) {
			this(name, cclass, null);
		}
		
		public EntryColumn(String name, Class<?> cclass, Function<T, Object> valuer) {
			this.columnName = name;
			this.columnClass = cclass;
			this.valuer = valuer;
		}

		public Class<?> getColumnClass() {
			return columnClass;
		}
		
		public String getColumnName() {
			return columnName;
		}
		
		/**
		 * A column without a function always shows an empty cell.
		 */
		public Object getValue(T entry, int rowIndex) {
			return valuer == null ? null : valuer.apply(entry);
		}
	}
}
