/*
 * Converts an agriculture trial Excel workbook into KDX work-package files, either headlessly from
 * the command line or through a Swing window. main parses the arguments into CommandOptions, which
 * may exit early for help, version or bad input, then either starts the GUI on the Swing event
 * thread or calls runCommandLine. runCommandLine loads the sheet-name and heading mappings
 * (built-in or from files), reads the workbook with AgroWorkbookReader, stops on any load errors,
 * and hands the result to writeKdxOutput. writeKdxOutput writes one .kdx file per work package and
 * returns the files written. Help text is built from the CmdOption table, so adding an enum
 * constant also adds it to the usage output.
 */
package com.evlarix.agrofims2kdx;

import com.evlarix.agrofims2kdx.a2k.AgroWorkbookReader;
import com.evlarix.agrofims2kdx.a2k.Mapping;
import com.evlarix.agrofims2kdx.scale.ScaleToValidation;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.kdxs.WorkPackage;
import com.evlarix.kdsmart.kdxs.WorkPackageWriter;
import com.evlarix.util.BlockingPanel;
import com.evlarix.util.Either;
import com.evlarix.util.LogProviderImpl;
import com.evlarix.util.Pair;
import com.evlarix.util.Util;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

public class Agro2KdxMain {

	/**
	 * Marker strings placed inside HELP_LINES; giveHelp replaces each marker with the formatted
	 * table of options in the matching OptionGroup.
	 */
	private static final String OPTION_GROUP_A = "A";
	private static final String OPTION_GROUP_B = "B";

	private static final String AGRO2KDX_NAME = "agrofims2kdx";
	private static final String AGRO2KDX_VERSION = "0.9.3";
	private static final String AGRO2KDX_NAME_AND_VERSION = AGRO2KDX_NAME + " version " + AGRO2KDX_VERSION;

	/**
	 * Printed line by line by giveHelp, in this order: group A options, usage lines, then group B
	 * options.
	 */
	private static final String[] HELP_LINES = {
		OPTION_GROUP_A,
		"",
		"Command line usage:",
		"",
		"java -jar " + AGRO2KDX_NAME + ".jar [options] INPUT",
		"",
		"Command line options:",
		OPTION_GROUP_B
	};

	enum OptionGroup {
		A,
		B;
	}

	/**
	 * Comma-separated names of every WorksheetType except IGNORED, used only in the TYPE_MAP help
	 * text.
	 */
	private static String WS_TYPES = 
		Arrays.asList(WorksheetType.values())
			.stream()
			.filter(ws -> ws != WorksheetType.IGNORED)
			.map(ws -> ws.name())
			.collect(Collectors.joining(", "));
	
	/**
	 * Each option is built from a spec "name" or "name:PARAM". The first help string is printed
	 * beside the option and any further strings are printed as aligned continuation lines.
	 */
	enum CmdOption {
		HELP(OptionGroup.A, "help",	
			"Provide full help message"			// 0
		),
		VERSION(OptionGroup.A, "version",	
			"Print version number then exit"	// 0
		),
		GUI(OptionGroup.A, "gui",		
			"Show the GUI for testing"		// 0
		),
		SCALE_UNIT(OptionGroup.A, "allowScaleUnit",	
			"Let user choose Scale/Unit validation for GUI"		// 0
		),
		
		OUTDIR(OptionGroup.B, "outdir:DIR",	
			"folder for output (defaults to same folder as input file)"
		),
		VERBOSE(OptionGroup.B, "verbose",	
			"show more messages"
		),
		NO_WARNINGS(OptionGroup.B, "noWarnings",	
			"do NOT show warning messages"
		),
	
		HEADING_MAP(OptionGroup.B, "headingmap:FILE",
			"a file containing the heading mappings to use instead of the built-in values"
		),
		TYPE_MAP(OptionGroup.B, "typemap:FILE",
			"a file containing the type mappings to use instead of built-in values",
			"Each line must be of the form:",
			"TYPE:prefixOrName",
			"",
			"where TYPE is one of: " + WS_TYPES,
			"If the 'prefixOrName' part ends with '-' it is used as a prefix (e.g. Crop_Measurements-, Phenology-)",
			"",
			"The TYPE value of " + WorksheetType.CROP_MEASUREMENTS.name() + " means these sheets are expected to have",
			"Plot identifiers and Trait columns (and maybe 'Plot Attributes')",
			"",
			"When comparing names and doing prefix checking,",
			"the characters ',', '_', ' ' (space) and upper/lower case are ignored"
		);
	
		public final OptionGroup group;
		public final String value;
		public final String param;
		public final String[] help;

		/**
		 * Splits the spec at the first colon, so "outdir:DIR" gives value "outdir" and param
		 * "DIR". A colon at position 0 is not treated as a separator (pos > 0), and a spec with no
		 * colon gets an empty param.
		 */
		private CmdOption(OptionGroup group, String spec, String ...help) {
			this.group = group;
			int pos = spec.indexOf(':');
			if (pos > 0) {
				this.value = spec.substring(0, pos);
				this.param = spec.substring(pos+1);
			}
			else {
				this.value = spec;
				this.param = "";
			}
			this.help = help;
		}
		
		/**
		 * Strips one leading '-' and compares case-insensitively. An exact name returns just that
		 * option; otherwise every option whose name starts with the argument is returned. So
		 * "-verb" gives [VERBOSE], "-v" gives [VERSION, VERBOSE] (ambiguous), and "-help" gives
		 * [HELP] even though "headingmap" also starts with "h".
		 */
		public static List<CmdOption> findMatches(String arg) {
			if (arg.startsWith("-")) {
				arg = arg.substring(1).toLowerCase();
			}
			else {
				arg = arg.toLowerCase();
			}
			List<CmdOption> result = new ArrayList<>();
			for (CmdOption opt : values()) {
				// An exact match replaces any prefix matches collected so far and stops the scan.
				// Arrays.asList returns a fixed-size list, which is fine because nothing is added
				// after the break.
				if (opt.value.equalsIgnoreCase(arg)) {
					result = Arrays.asList(opt );
					break;
				}
				if (opt.value.toLowerCase().startsWith(arg)) {
					result.add(opt);
				}
			}
			return result;
		}
		
		/**
		 * True only for options whose spec had a ":PARAM" part; those options consume the
		 * following argument.
		 */
		public boolean hasParam() {
			return null != param && ! param.isEmpty();
		}		
	}
	
	/**
	 * Never returns normally: giveHelp prints the message plus the short usage to stderr and exits
	 * with status 1.
	 */
	private static void errorAndExit(String msg) {
		giveHelp(msg, false);
		
	}

	private static void giveHelpAndExit() {
		giveHelp(null, true);
	}

	/**
	 * With a message, output goes to stderr and the exit status is 1; without one, output goes to
	 * stdout and the status is 0. In both cases the JVM exits at the end.
	 */
	private static void giveHelp(String msg, boolean full) {
		PrintStream ps;
		if (null != msg) {
			System.err.println("?" + msg);
			ps = System.err;
		}
		else {
			ps = System.out;
		}
		
		ps.println();
		ps.println("[" + AGRO2KDX_NAME_AND_VERSION + "]");
		
		Map<OptionGroup,List<CmdOption>> map = Arrays.asList(CmdOption.values()).stream()
				.collect(Collectors.groupingBy(co -> co.group));
		
		Consumer<OptionGroup> showOptionGroup = g -> {
			List<CmdOption> list = map.get(g);
			
			// Column width is the longest name+param+1 in the group. For group B,
			// "headingmap"(10)+"FILE"(4)+1 = 15 is the widest.
			Optional<Integer> opt = list.stream().map(c -> c.value.length() + c.param.length() + 1).collect(Collectors.maxBy(Integer::compare));
			if (opt.isPresent()) {
				int maxlen = opt.get();
				// With maxlen 15 the formats are "-%-19s %s" and "%-20s %s". The extra 1 in fmt2
				// makes up for the leading '-' in fmt1, so continuation lines line up under the
				// first help line.
				String fmt1 = "-%-" + (maxlen + 4) + "s %s";
				String fmt2 = "%-" + (maxlen + 5) + "s %s";
			
				list.forEach(co -> {
					ps.println(String.format(fmt1, co.value + " " + co.param, co.help[0]));
					for (int i = 1; i < co.help.length; ++i) {
						ps.println(String.format(fmt2, "", co.help[i]));
					}
				});
			}
		};
		
		for (String h : HELP_LINES) {
			if (OPTION_GROUP_A.equals(h)) {
				showOptionGroup.accept(OptionGroup.A);
			}
			else if (OPTION_GROUP_B.equals(h)) {
				showOptionGroup.accept(OptionGroup.B);
			}
			else {
				ps.println(h);
			}
		}
		
		// Full help also dumps the built-in sheet-name and heading mappings that apply when
		// -typemap or -headingmap is not given.
		if (full) {
			ps.println();
			ps.println(String.format("If -%s is not provided, the following default settings are used:",
					CmdOption.TYPE_MAP.value));
			ps.println();
			SheetNameMapping.getDefaultMapping().printOn(ps);
			ps.println();
			ps.println(String.format("If -%s is not provided, the following default settings are used:",
					CmdOption.HEADING_MAP.value));
			ps.println();
			HeadingMapping.getDefaultMapping().printOn(ps);
		}
		System.exit(null == msg ? 0 : 1);
	}
	
	/**
	 * Parsed command-line settings. The constructor exits the JVM (via errorAndExit,
	 * giveHelpAndExit or System.exit) on invalid, ambiguous, duplicated or incomplete options and
	 * on a second input file.
	 */
	static class CommandOptions {
		boolean allowScaleUnitInit = false;
		boolean gui = false; // changed to true in constructor if no Console
		boolean warnUnusedTraits = true;
		boolean verbose = false;
		
		String pidAsAttrPrefix = "PID:";
		
		File excelFile = null;
		File sheetMappingFile = null;
		File headingMappingFile = null;
		File outdir = null;

		CommandOptions(String[] args) {

			// Without an attached console (for example, started by double-clicking the jar) the
			// GUI becomes the default, which -nogui can reverse.
			if (null == System.console()) {
				gui = true;
			}
			for (int argidx = 0; argidx < args.length; ++argidx) {
				String argi = args[argidx];
				if (argi.startsWith("-")) {
					// Everything after "--" is left unread, including any input file name that
					// follows it.
					if ("--".equals(argi)) {
						// Stop processing args
						return;
					}
					// Matched literally and case-sensitively, before abbreviation matching,
					// because "nogui" is not a CmdOption.
					if ("-nogui".equals(argi)) {
						gui = false;
						continue;
					}
					
					List<CmdOption> matches = CmdOption.findMatches(argi);
					if (matches.size() <= 0) {
						errorAndExit("Invalid option: " + argi);
						continue;
					}
					if (matches.size() > 1) {
						errorAndExit("Ambiguous option: " + argi);
						continue;
					}
					
					CmdOption opt = matches.get(0);
					// A parameter option consumes the next argument as its value. "-outdir out"
					// leaves argidx on "out", and the outer loop's ++argidx then skips it. A next
					// argument beginning with '-' counts as missing.
					if (opt.hasParam()) {
						++argidx;
						if (argidx >= args.length || args[argidx].startsWith("-")) {
							errorAndExit("missing value for " + argi);
						}
					}
					
					switch(opt) {
					case TYPE_MAP:
						// Giving -typemap, -headingmap or -outdir a second time is rejected rather
						// than overriding the first value.
						if (null != sheetMappingFile) {
							errorAndExit("only one value permitted for " + argi);
						}
						sheetMappingFile = Util.asFile(args[argidx]);
						break;

					case HEADING_MAP:
						if (null != headingMappingFile) {
							errorAndExit("only one value permitted for " + argi);
						}
						headingMappingFile = Util.asFile(args[argidx]);
						break;
						
					case GUI: gui = true;
						break;

					// VERSION and HELP both terminate the JVM, so control never reaches the
					// following case.
					case VERSION:
						System.out.println(AGRO2KDX_NAME_AND_VERSION);
						System.exit(0);
						
					case HELP:
						giveHelpAndExit();
						
					case NO_WARNINGS:
						warnUnusedTraits = false;
						break;
						
					case OUTDIR:	
						if (null != outdir) {
							errorAndExit("only one value permitted for " + argi);
						}
						outdir = Util.asFile(args[argidx]);
						break;
						
					case SCALE_UNIT:
						allowScaleUnitInit = true;
						break;
						
					case VERBOSE:
						verbose = true;
						break;

					default:
						errorAndExit("Unhandled option: " + opt);
						break;
					}
				}
				else {
					// The first non-option argument is the input workbook; any later one is an
					// error.
					if (null == excelFile) {
						excelFile = Util.asFile(argi);
					}
					else {
						errorAndExit("Only one input file supported: " + excelFile);
					}
				}
			}
		}
		
	}
	
	/**
	 * In GUI mode the command-line input file, output folder and mapping files are not used; only
	 * allowScaleUnit is passed on. Command-line mode always ends in System.exit, with status 0
	 * after writing or 1 on any failure.
	 */
	public static void main(String[] args) {

		CommandOptions cmdOptions = new CommandOptions(args);
		
		if (cmdOptions.gui) {
			SwingUtilities.invokeLater(() -> startUI(cmdOptions.allowScaleUnitInit));
		}
		else {
			if (null == cmdOptions.excelFile) {
				errorAndExit("Please supply input file (Excel)");
			}
			if (! Util.EXCEL_FILE_FILTER.accept(cmdOptions.excelFile)) {
				errorAndExit("Not a valid Excel suffix: " + cmdOptions.excelFile.getName());
			}
			
			// By default the output goes next to the input workbook.
			if (null == cmdOptions.outdir) {
				cmdOptions.outdir = cmdOptions.excelFile.getParentFile();
			}
				
			if (cmdOptions.allowScaleUnitInit) {
				System.err.println("%ignoring -allowScaleUnit for command line processing");
			}

			if (cmdOptions.verbose) {
				System.err.println("Processing: " + cmdOptions.excelFile.getPath());
				System.err.println(" to folder: " + cmdOptions.outdir.getPath());
			}	
			// Set before any workbook processing so that later AWT use in this run does not need a
			// display.
			System.setProperty("java.awt.headless", "true");
			Optional<List<File>> optFiles = runCommandLine(cmdOptions);
			if (! optFiles.isPresent()) {
				System.exit(1);;
			}
			List<File> outfiles = optFiles.get();
			// The first path is printed with "Output written to" and any further path (the weather
			// package) on a tab-indented line.
			IntStream.range(0,  outfiles.size()).forEach(i -> {
				File f = outfiles.get(i);
				if (i == 0) {
					System.out.println("Output written to " + f.getPath());
				}
				else {
					System.out.println("\t" + f.getPath());
				}
			});
			
			System.exit(0);
		}
	}

	/**
	 * Returns empty after printing the cause to stderr if a mapping file is unusable, the workbook
	 * cannot be read, the load reports errors, or writing fails. Warnings are printed but do not
	 * stop the output.
	 */
	private static Optional<List<File>> runCommandLine(CommandOptions cmdOptions) {
	
		File excelFile = cmdOptions.excelFile;
		File sheetMappingFile = cmdOptions.sheetMappingFile;
		File headingMappingFile = cmdOptions.headingMappingFile;
		String pidAsAttrPrefix = cmdOptions.pidAsAttrPrefix;
		boolean warnUnusedTraits = cmdOptions.warnUnusedTraits;
		// A null stream means quiet mode; every verbose print below checks for null first.
		PrintStream verbose = cmdOptions.verbose ? System.err : null;
		File outdir = cmdOptions.outdir;
	
		SheetNameMapping sheetMapping = getMapping(sheetMappingFile, 
				SheetNameMapping::getDefaultMapping,
				SheetNameMapping::readFrom);
		if (null == sheetMapping) {
			return Optional.empty();
		}
	
		HeadingMapping headingMapping = getMapping(headingMappingFile, 
				HeadingMapping::getDefaultMapping,
				HeadingMapping::readFrom);
		if (null == headingMapping) {
			return Optional.empty();
		}
	
		if (null != verbose) {
			
			verbose.println("Sheet Name mapping:");
			sheetMapping.forEachEntry((worksheetType,sheetName) -> {
				verbose.println(worksheetType.name() + ": " + sheetName);
			});
			verbose.println("- - -");
			
			verbose.println("Heading mappings");
			headingMapping.printOn(verbose);
			
			verbose.println("- - -");
		}
		
		Pair<WorkbookLoadResult,TrialInfoAndTraits> pair = null;
		try
		{
			// Reading is a two-step process: createfromFile opens the workbook with the sheet
			// mapping and a ScaleToValidation, then readWorkbook applies the heading mapping and
			// the trait-warning setting.
			AgroWorkbookReader wbr = AgroWorkbookReader.createfromFile(excelFile, 
					new ScaleToValidation(),
					sheetMapping,
					verbose);
			
			pair = wbr.readWorkbook(excelFile.getName(), 
					pidAsAttrPrefix, 
					sheetMapping, headingMapping, warnUnusedTraits);
			
		}
		catch (	IOException 
				| AgroWorkbookReader.InvalidWorkbookException e) 
		{
			System.err.println("Problem reading " + excelFile.getPath());
			System.err.println(e.getMessage());
			// Stack traces need both -verbose and the VERBOSE_STACKTRACE system property.
			if (null != verbose && VERBOSE_STACKTRACE) {
				e.printStackTrace(verbose);
			}
			return Optional.empty();
		}
		
		try
		{
			// Any load error aborts before anything is written; warnings alone still let the
			// output go ahead.
			WorkbookLoadResult wlr = pair.first;
			if (! wlr.errors.isEmpty()) {
				wlr.errors.forEach(System.err::println);
				return Optional.empty();
			}
			if (! wlr.warnings.isEmpty()) {
				wlr.warnings.forEach(System.err::println);
			}
			return Optional.of( writeKdxOutput(wlr, outdir) );
		}
		catch (IOException  e) {
			System.err.println("Problem writing output to " + outdir.getPath());
			System.err.println(e.getMessage());
			if (null != verbose && VERBOSE_STACKTRACE) {
				e.printStackTrace(verbose);
			}
			return Optional.empty();
		}
		
	}

	/**
	 * Returns the default mapping when no file is given. Returns null, after printing why to
	 * stderr, if the file cannot be read or the parsed mapping reports errors; callers treat null
	 * as failure.
	 */
	private static <T extends Mapping> T getMapping(File file, Supplier<T> getDefault, Function<File,Either<Exception,T>> readFromFile) {
		
		T mapping = null;
		if (null == file) {
			mapping = getDefault.get();
		}
		else {
			Either<Exception, T> either = readFromFile.apply(file);
			if (either.isLeft()) {
				System.err.println("Problem reading " + file.getPath());
				System.err.println(either.left().getMessage());
			}
			else {
				mapping = either.right();
				if (mapping.hasErrors()) {
					System.err.println("Problem loading " + file.getPath());
					mapping.getErrors().forEach(System.err::println);
					mapping = null;
				}
			}
		}
	
		return mapping;
	}

	/**
	 * The field-book package is always written first, and the weather package is written only when
	 * present, so the list holds one or two files in that order.
	 */
	private static List<File> writeKdxOutput(WorkbookLoadResult wbl, File outdir) throws IOException {

		List<File> outputs = new ArrayList<>();
		outputs.add(writeWorkPackage(wbl.fieldbooksTiat, wbl.fieldBookWorkPackage, outdir));
		if (null != wbl.weatherWorkPackage) {
			outputs.add(writeWorkPackage(wbl.weatherTiat, wbl.weatherWorkPackage, outdir));
		}
		
		return outputs;
	}

	/**
	 * True only when the JVM is started with -DVERBOSE_STACKTRACE=true, because Boolean.getBoolean
	 * reads a system property.
	 */
	private static final boolean VERBOSE_STACKTRACE = Boolean.getBoolean("VERBOSE_STACKTRACE");
	
	/**
	 * The file name comes from the trial name, so a trial "Maize01" is written to
	 * outdir/Maize01.kdx, replacing any existing file of that name. The trait and plot-attribute
	 * lookup maps from the TrialInfoAndTraits are handed to WorkPackageWriter together with
	 * default WriterParams settings.
	 */
	private static File writeWorkPackage(TrialInfoAndTraits tiat, WorkPackage workPackage, File outdir) throws IOException {
		
		String trialName = workPackage.trialInfo.trial.getTrialName();
		
		File outfile = new File(outdir, trialName + ".kdx");

		Map<Integer,Trait> traitById = tiat.traitById;
		Map<Integer,PlotAttribute> paById = tiat.plotAttributeById;
		WorkPackageWriter wpw = new WorkPackageWriter(workPackage, traitById, paById);
		WriterParams params = new WriterParams();
		wpw.write(params.csvOrJson, new LogProviderImpl(), 
				params.emitDownloadedId, params.useISO8601dateFormatForCSV,
				trialName, outfile);
		
		return outfile;
	}

	private static final String AGRO_KDS_IMAGE_RESOURCE = "agrofims2kdx-48.png";
	
	/**
	 * Builds the main window on the Swing event thread. Menu items delegate to actions and setters
	 * on Agro2KdxPanel.
	 */
	private static void startUI(boolean allowScaleUnitInit) {

		// The BlockingPanel is installed as the frame's glass pane and also given to the panel,
		// which lets the panel cover the window.
		BlockingPanel bp = new BlockingPanel();
		Agro2KdxPanel agroPanel = new Agro2KdxPanel(bp, allowScaleUnitInit);

		JMenuBar mb = new JMenuBar();

		JMenu file = new JMenu("File");
		mb.add(file);
		JMenuItem loadExcel = new JMenuItem(agroPanel.getLoadExcelAction());
		file.add(loadExcel);
		JMenuItem loadMapping = new JMenuItem(agroPanel.getLoadMappingAction());
		file.add(loadMapping);
		JMenuItem exit = new JMenuItem(new AbstractAction("Exit") {
			@Override
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});
		file.add(new JSeparator());
		file.add(exit);

		JMenu options = new JMenu("Options");
		mb.add(options);
		// Checkbox starts from the panel's current setting and pushes each change back to the
		// panel.
		JCheckBoxMenuItem mi = new JCheckBoxMenuItem("Warning for Unused Traits", agroPanel.getWarnUnusedTraits());
		mi.addActionListener(e -> agroPanel.setWarnUnusedTraits(mi.isSelected()));
		options.add(mi);

		JCheckBoxMenuItem verboseOption = new JCheckBoxMenuItem("Verbose");
		verboseOption.addActionListener(e -> agroPanel.setVerboseMode(verboseOption.isSelected()));
		options.add(verboseOption);
		
		JFrame frame = new JFrame("Agro 2 KDX v-" + AGRO2KDX_VERSION);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setGlassPane(bp);
		frame.setContentPane(agroPanel);
		frame.setJMenuBar(mb);
		frame.pack();

		frame.setLocationRelativeTo(null);

		// The relative resource name is looked up in Agro2KdxMain's own package on the classpath.
		// A missing or unreadable icon is only reported, and the window still opens.
		InputStream is = Agro2KdxMain.class.getResourceAsStream(AGRO_KDS_IMAGE_RESOURCE);
		if (null != is) {
			try (InputStream in = is) {
				BufferedImage img = ImageIO.read(in);
				frame.setIconImage(img);

				// On macOS the same image is also set as the Dock icon through reflection on
				// com.apple.eawt.Application; any failure there is printed and otherwise ignored.
				if (System.getProperty("os.name").startsWith("Mac OS")) {
					try {
						disableAccessWarnings();
						
						Class<?> c = Class.forName("com.apple.eawt.Application");
						Constructor<?> constructor = c.getConstructor( (Class<?>[]) null );
						Method m = c.getMethod("setDockIconImage", Image.class);
						Object application = constructor.newInstance( (Object[]) null);
						m.invoke(application, img);
					}
					catch (Exception e) {
						System.err.println(e.getMessage());
					}
				}

			} catch (IOException e) {
				System.err.println("Error reading image: " + AGRO_KDS_IMAGE_RESOURCE);
			}
		}
		else {
			System.err.println("Missing resource: " + AGRO_KDS_IMAGE_RESOURCE);
		}

		// Shown only after packing, centring (setLocationRelativeTo(null)) and icon setup are
		// done.
		frame.setVisible(true);

	}
	
	/**
	 * Uses reflection on sun.misc.Unsafe to set the static logger field of
	 * jdk.internal.module.IllegalAccessLogger to null. Any exception, such as on a JDK without
	 * these classes, is swallowed, so the call never fails.
	 */
	public static void disableAccessWarnings() {
		try {
			Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
			Field field = unsafeClass.getDeclaredField("theUnsafe");
			field.setAccessible(true);
			Object unsafe = field.get(null);

			Method putObjectVolatile = unsafeClass.getDeclaredMethod("putObjectVolatile", Object.class, long.class, Object.class);
			Method staticFieldOffset = unsafeClass.getDeclaredMethod("staticFieldOffset", Field.class);

			Class<?> loggerClass = Class.forName("jdk.internal.module.IllegalAccessLogger");
			Field loggerField = loggerClass.getDeclaredField("logger");
			Long offset = (Long) staticFieldOffset.invoke(unsafe, loggerField);
			putObjectVolatile.invoke(unsafe, loggerClass, offset, null);
		} catch (Exception ignored) {
		}
	}



}
