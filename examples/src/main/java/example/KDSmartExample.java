/*
 * Opens or creates an SQLite KDSmart database under DIR, runs the one command named by the second
 * argument, and calls shutdown in a finally block. Every command runs after initialise, and most
 * end by printing results to standard output. The helpers share the NO_PROGRESS updater, the trial
 * lookup that refuses unknown names, and result, which unwraps an import's Either or ends the
 * program. The serve command also starts a local HTTP listener and blocks on a latch until the
 * server reports a disconnect.
 */
package example;

import android.content.Context;

import com.evlarix.kdsmart.KDSmartApplication;
import com.evlarix.kdsmart.db.ImportTrialResult;
import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.KDSmartDatabase.WithPlotAttributesOption;
import com.evlarix.kdsmart.db.PlotsAndTraitInstances;
import com.evlarix.kdsmart.db.SampleGroupChoice;
import com.evlarix.kdsmart.db.SqliteKDSmartDatabase;
import com.evlarix.kdsmart.db.TrialExportParams;
import com.evlarix.kdsmart.db.csvio.CsvImportDefinition;
import com.evlarix.kdsmart.db.csvio.FileImportDataProvider;
import com.evlarix.kdsmart.db.csvio.ImportAsHeading;
import com.evlarix.kdsmart.db.csvio.ImportAsHeading.ImportAs;
import com.evlarix.kdsmart.db.csvio.ImportError;
import com.evlarix.kdsmart.db.csvio.ParsedHeadingInfo;
import com.evlarix.kdsmart.db.csvio.PlotIdentCollector;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.SampleImpl;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitNameStyle;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.util.ExportOutputHelper;
import com.evlarix.kdsmart.db.util.HeadingChecker;
import com.evlarix.kdsmart.db.util.ProgressUpdater;
import com.evlarix.kdsmart.db.util.TraitImportTransactions;
import com.evlarix.kdsmart.db.util.TrialAddon;
import com.evlarix.kdsmart.db.util.TrialImportPlotItemConsumer;
import com.evlarix.kdsmart.field.FieldLayout;
import com.evlarix.kdsmart.field.FieldLayoutUtil;
import com.evlarix.kdsmart.field.GradientChoice;
import com.evlarix.kdsmart.kdxs.DatabaseKDX2S_Api;
import com.evlarix.kdsmart.kdxs.Kds2xServer_v1;
import com.evlarix.kdsmart.kdxs.KdsmartWorkPackageImportHelper;
import com.evlarix.kdsmart.kdxs.KdsmartWorkPackageImporter;
import com.evlarix.kdsmart.kdxs.PackageImportException;
import com.evlarix.kdsmart.kdxs.WorkPackage;
import com.evlarix.kdsmart.kdxs.WorkPackageReader;
import com.evlarix.kdsmart.scoring.NextUnscoredSampleRowFinder;
import com.evlarix.kdsmart.scoring.PlotVisitGroup;
import com.evlarix.kdsmart.scoring.PlotVisitList;
import com.evlarix.kdsmart.scoring.PlotVisitListBuilder;
import com.evlarix.kdsmart.scoring.PlotVisitListInfo;
import com.evlarix.kdsmart.scoring.PlotsPerGroup;
import com.evlarix.kdsmart.scoring.setup.PlotVisitListBuildParams;
import com.evlarix.kdsmart.util.ImportExportOption;
import com.evlarix.util.Either;
import com.evlarix.util.Pair;
import com.evlarix.util.VisitOrder2D;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the jobs of the KDSmart library on the database DIR/kdsmart.db (created when absent):
 * <pre>
 * KDSmartExample DIR                         what the database holds
 * KDSmartExample DIR demo                    fill it with the demo trials, traits and tags
 * KDSmartExample DIR import-trial NAME CSV   import a trial CSV as trial NAME
 * KDSmartExample DIR import-traits CSV       add new and update changed traits
 * KDSmartExample DIR import-tags CSV         add tags
 * KDSmartExample DIR import-specimens TRIAL CSV
 * KDSmartExample DIR import-kdx KDX          import a work package (e.g. one the converter wrote)
 * KDSmartExample DIR export TRIAL OUTDIR     plot and specimen CSVs and the trial's .kdx
 * KDSmartExample DIR visit TRIAL [ORDER [PLOTS_PER_GROUP]]   visit order, then score and find the next
 * KDSmartExample DIR layout TRIAL            the trial's field layout
 * KDSmartExample DIR delete TRIAL
 * KDSmartExample DIR serve PORT              serve the database on 127.0.0.1:PORT until a client disconnects
 * </pre>
 * For serve, a small listener on 127.0.0.1 stands in for the KDXchange side: the server tells it
 * that it has started, and requests must come from 127.0.0.1 with the printed serial.
 */
public class KDSmartExample {

	/**
	 * Passed wherever the library asks for a progress updater: it never asks to cancel and ignores
	 * every progress call, since the command line shows no progress.
	 */
	static final ProgressUpdater NO_PROGRESS = new ProgressUpdater() {
		@Override public boolean isCancelRequested() { return false; }
		@Override public void setMax(int count) { }
		@Override public void setProgress(int count) { }
		@Override public void startProgressSection(String msg) { }
	};

	/**
	 * args[0] is the directory and args[1] the command, defaulting to "show". Later arguments are
	 * read by fixed index without a length check, so a missing one ends in
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage: KDSmartExample DIR [demo | import-trial NAME CSV | import-traits CSV | import-tags CSV"
					+ " | import-specimens TRIAL CSV | import-kdx KDX | export TRIAL OUTDIR | visit TRIAL [ORDER [PLOTS_PER_GROUP]]"
					+ " | layout TRIAL | delete TRIAL | serve PORT]");
			System.exit(1);
		}
		File dir = new File(args[0]);
		// The database file and the media folder both sit under DIR.
		KDSmartDatabase db = new SqliteKDSmartDatabase("kdsmart", new File(dir, "kdsmart.db"), new File(dir, "media"));
		try {
			db.initialise();
			String command = args.length > 1 ? args[1] : "show";
			// The application context is passed to the importers, and importTrial uses it to
			// render heading names in its error message.
			Context context = KDSmartApplication.getInstance();
			switch (command) {
			case "show":
				show(db);
				break;
			case "demo":
				db.populateWithDemoData(true, NO_PROGRESS);
				show(db);
				break;
			case "import-trial":
				importTrial(db, context, args[2], new File(args[3]));
				break;
			case "import-traits":
				// result ends the program on an ImportError, so tt always holds the transactions
				// of a successful import.
				TraitImportTransactions tt = result(db.importTraitsFile(context, new File(args[2]), null));
				System.out.println("Traits added: " + tt.traitsToBeAdded.size() + ", updated: " + tt.traitsToBeUpdated.size());
				break;
			case "import-tags":
				System.out.println("Tags added: " + result(db.importTagsFile(context, new File(args[2]), null)));
				break;
			case "import-specimens":
				System.out.println("Specimens added: "
						+ result(db.importSpecimensFile(context, new File(args[3]), trial(db, args[2]), null)));
				break;
			case "import-kdx":
				importKdx(db, new File(args[2]));
				break;
			case "export":
				export(db, trial(db, args[2]), new File(args[3]));
				break;
			case "visit":
				// ORDER and PLOTS_PER_GROUP are enum constant names, so an unknown name throws
				// IllegalArgumentException. Without ORDER, visit gets null and picks an order from
				// the trial layout. Without PLOTS_PER_GROUP, it uses ONE.
				visit(db, trial(db, args[2]),
						args.length > 3 ? VisitOrder2D.valueOf(args[3]) : null,
						args.length > 4 ? PlotsPerGroup.valueOf(args[4]) : PlotsPerGroup.ONE);
				break;
			case "layout":
				layout(db, trial(db, args[2]));
				break;
			case "serve":
				serve(db, Integer.parseInt(args[2]));
				break;
			case "delete":
				// The trial is removed by its id, and show then lists what remains.
				db.removeTrials(new int[] { trial(db, args[2]).getTrialId() });
				show(db);
				break;
			default:
				System.err.println("Unknown command: " + command);
				// System.exit stops the JVM at once, and the finally block below does not run on
				// this path or on result's exit.
				System.exit(1);
			}
		} finally {
			// Runs when the command returns normally or throws.
			db.shutdown();
		}
	}

	/**
	 * Turns a null from findTrialByName into IllegalArgumentException, so callers never receive
	 * null; the exception leaves main after shutdown.
	 */
	static Trial trial(KDSmartDatabase db, String name) throws IOException {
		Trial trial = db.findTrialByName(name);
		if (trial == null) {
			throw new IllegalArgumentException("No trial named " + name);
		}
		return trial;
	}

	/** The right value, or the ImportError on standard error and exit 1. */
	static <T> T result(Either<ImportError, T> either) {
		if (either.isLeft()) {
			System.err.println(either.left());
			System.exit(1);
		}
		// Reached only when isLeft was false, because System.exit does not return.
		return either.right();
	}

	static void show(KDSmartDatabase db) throws IOException {
		System.out.println("Database " + db.getDatabaseFile() + " (version " + db.getDatabaseVersion() + ")");
		for (Trait trait : db.getTraits()) {
			System.out.println("Trait: " + trait.getTraitName() + " " + trait.getTraitDataType()
					+ (trait.getTraitValRule() == null ? "" : " " + trait.getTraitValRule()));
		}
		for (Tag tag : db.getAllTags()) {
			System.out.println("Tag: " + tag.getLabel() + " " + tag.getDescription());
		}
		System.out.println("Lockdown: " + (KDSmartApplication.getInstance().getPreferences().isLockdownModeActive() ? "on" : "off"));
		for (Trial trial : db.getTrials()) {
			int samples = 0;
			// A trial's sample total is the sum of its per-trait counts; for example, counts {3,
			// 5} print samples=8.
			for (int n : db.getSampleCountsByTrait(trial.getTrialId()).values()) {
				samples += n;
			}
			System.out.println("Trial: " + trial.getTrialName()
					+ ": plots=" + db.getPlotCount(trial)
					+ ", specimens=" + db.getSpecimenCount(trial)
					+ ", traits=" + db.getTrialTraitIds(trial.getTrialId()).size()
					+ ", samples=" + samples);
		}
	}

	/**
	 * Scans the CSV's headings, refuses it when a required one is missing, checks the headings
	 * and the first data line, then imports it.
	 */
	static void importTrial(KDSmartDatabase db, Context context, String name, File csv) throws Exception {
		// phi holds the scanned headings and the first data line and stays open. It is handed to
		// the import at the end, so each refusal path below closes it by hand.
		ParsedHeadingInfo<Plot> phi = CsvImportDefinition.IMPORT_TRIAL_AND_PLOTS.readUptoAndScanHeading(
				new FileImportDataProvider(csv));
		Map<ImportAs, List<ImportAsHeading>> headingsByImportAs = new HashMap<>();
		for (ImportAsHeading h : phi.getImportAsHeadings()) {
			// Groups the headings by their chosen ImportAs so the checks below can test which
			// kinds are present.
			headingsByImportAs.computeIfAbsent(h.importAsChosen, k -> new ArrayList<>()).add(h);
		}
		// A PLOT_ID heading is enough by itself; otherwise both PLOT_COLUMN and PLOT_ROW are
		// needed. For example, a file with column, row and height headings passes, but a column
		// heading without a row heading stops at PLOT_ROW.
		if (! headingsByImportAs.containsKey(ImportAs.PLOT_ID)) {
			for (ImportAs required : new ImportAs[] { ImportAs.PLOT_COLUMN, ImportAs.PLOT_ROW }) {
				if (! headingsByImportAs.containsKey(required)) {
					phi.close();
					// result with a left value exits, so at most one missing heading is reported.
					result(Either.left(new ImportError(phi.getHeadingLineNumber(),
							"Missing required heading: " + required.getString(context))));
				}
			}
		}
		Map<Integer, String> firstLine = new HashMap<>();
		String[] values = phi.getFirstDataLineValues();
		for (int i = 0; i < values.length; ++i) {
			firstLine.put(i, values[i]);
		}
		// Keys are lower-cased trait names. When two traits differ only in case, the later one
		// replaces the earlier.
		Map<String, Trait> traitByLowcaseName = new HashMap<>();
		for (Trait trait : db.getTraits()) {
			traitByLowcaseName.put(trait.getTraitName().toLowerCase(), trait);
		}
		HeadingChecker checker = new HeadingChecker(context, TraitNameStyle.NO_INSTANCES, ImportAsHeading.L1Chk::name,
				traitByLowcaseName, firstLine, new HashMap<>(), headingsByImportAs);
		// When the checker refuses the file, its traits message is printed as the reason and the
		// program exits with status 1.
		if (! checker.getCanEnableImport(new HashMap<>())) {
			phi.close();
			System.err.println(checker.getTraitsMessage());
			System.exit(1);
		}
		// The collector is set up from the scanned headings before the import consumes phi.
		PlotIdentCollector plotIdentCollector = new PlotIdentCollector(context);
		plotIdentCollector.initialiseUsing(phi);
		// The cancel check is () -> false, so the import is never cancelled. An ImportError ends
		// the program through result.
		TrialImportPlotItemConsumer consumer = result(db.importTrialOnBackGroundThread(name, new Date(),
				SampleImpl::new, plotIdentCollector, TraitNameStyle.NO_INSTANCES, phi, () -> false, null,
				new TrialAddon(null)));
		ImportTrialResult r = consumer.getImportTrialResult();
		System.out.println("Imported trial " + r.trial.getTrialName() + ": plots=" + r.plotCount
				+ ", trait instances=" + consumer.getTrialAddon().traitInstances.size()
				+ ", plot samples=" + r.plotSampleCount + ", specimen samples=" + r.specimenSampleCount
				+ ", new traits=" + r.traitsAdded.size());
	}

	static void importKdx(KDSmartDatabase db, File kdx) throws Exception {
		// The helper's two overrides send the importer's messages to standard output and errors to
		// standard error.
		KdsmartWorkPackageImporter importer = new KdsmartWorkPackageImporter(db, new KdsmartWorkPackageImportHelper(db) {
			@Override public void println(Object message) { System.out.println(message); }
			@Override public void printError(Object message) { System.err.println(message); }
		});
		WorkPackage wp;
		try {
			wp = importer.importFile(kdx);
		} catch (PackageImportException e) {
			System.err.println("Not imported: " + e.getMessage());
			System.exit(1);
			// Never reached after exit; the return only lets the compiler see that wp is assigned
			// below.
			return;
		}
		System.out.println("Imported trial " + wp.databaseTrial.getTrialName()
				+ " (" + wp.errors.size() + " errors, " + wp.warnings.size() + " warnings)");
	}

	static void export(KDSmartDatabase db, Trial trial, File outdir) throws Exception {
		// The result of mkdirs is ignored, so an existing folder is accepted.
		outdir.mkdirs();
		TrialExportParams params = new TrialExportParams();
		params.trial = trial;
		params.destinationFolder = outdir;
		// One params object serves both passes, and only exportFor changes: first CSV, then the
		// KDXPLORE work package.
		for (ImportExportOption exportFor : new ImportExportOption[] { ImportExportOption.CSV, ImportExportOption.KDXPLORE }) {
			params.exportFor = exportFor;
			// out.first is the name of the file written in outdir, and out.second is the sample
			// count.
			Pair<String, Long> out = db.exportTrialDetails(db.getDatabaseVersion(), SampleGroupChoice.KDSMART_SAMPLE_GROUP,
					params, ExportOutputHelper.FOR_FILES, null);
			System.out.println("Wrote " + new File(outdir, out.first) + " (" + out.second + " samples)");
			if (exportFor == ImportExportOption.KDXPLORE) {
				// The KDXPLORE file is read back and its report is printed; the zip file is closed
				// afterwards.
				WorkPackage back = new WorkPackageReader().read(new File(outdir, out.first));
				back.report(new PrintWriter(System.out, true));
				back.zipFile.close();
			}
		}
	}

	/**
	 * Builds the visit list in the given order (or the trial layout's own), prints it, scores the
	 * current plot's first sample and shows the next unscored one. The list's settings are saved
	 * and read back.
	 */
	static void visit(KDSmartDatabase db, Trial trial, VisitOrder2D order, PlotsPerGroup plotsPerGroup) throws IOException {
		PlotsAndTraitInstances pati = db.collectPlotsFor(trial, SampleGroupChoice.KDSMART_SAMPLE_GROUP,
				WithPlotAttributesOption.WITHOUT_PLOT_ATTRIBUTES, NO_PROGRESS);
		PlotVisitListBuildParams params = new PlotVisitListBuildParams(trial.getTrialId());
		// Given no order, VisitOrder2D.findMatch derives one from the trial layout, with
		// LL_RIGHT_SERPENTINE as its second argument.
		params.visitOrder = order != null ? order : VisitOrder2D.findMatch(trial.getTrialLayout(), VisitOrder2D.LL_RIGHT_SERPENTINE);
		params.plotsPerGroup = plotsPerGroup;
		PlotVisitList pvl = new PlotVisitListBuilder(pati).create(trial, params, GradientChoice.DEFAULT_GRADIENT_CHOICE);
		System.out.println("Visit order " + params.visitOrder + ", " + plotsPerGroup + " plot(s) per group:");
		for (PlotVisitGroup group : pvl.getPlotVisitGroups()) {
			StringBuilder sb = new StringBuilder("  ");
			for (Plot plot : group.getPlots()) {
				// A null slot in a group prints as [ -- ]; each plot prints its user id and its
				// column,row position.
				sb.append(plot == null ? "[ -- ]" : "[" + plot.getUserPlotId() + " at " + plot.getPlotColumn() + "," + plot.getPlotRow() + "]");
			}
			System.out.println(sb);
		}
		Plot current = pvl.getCurrentPlot();
		// Scores only when there is a current plot with at least one sample; the sample scored is
		// the first the plot's iterator yields.
		if (current != null && current.iterator().hasNext()) {
			Sample sample = current.iterator().next();
			// Both the value and the measure time are set before saveSample stores them.
			sample.setTraitValue("1");
			sample.setMeasureDateTime(new Date());
			db.saveSample(sample);
			System.out.println("Scored plot " + current.getUserPlotId() + " trait#" + sample.getTraitId() + " = 1");
			// The search starts from the sample just scored; a null result means no unscored
			// sample is left.
			NextUnscoredSampleRowFinder.UnscoredSampleSearchResult next =
					new NextUnscoredSampleRowFinder(pvl).findNextScoreRequiredSample(sample, null);
			System.out.println(next == null ? "No unscored sample left"
					: "Next unscored: plot " + pvl.getCurrentPlot().getUserPlotId() + " trait#" + next.sample.getTraitId());
		}
		// Saves the list's settings, then reads them back by trial id to show what was stored.
		db.savePlotVisitListInfo(new PlotVisitListInfo(pvl));
		PlotVisitListInfo info = db.getPlotVisitListInfo(trial.getTrialId());
		System.out.println("Saved visit list read back: " + info.visitOrder + ", " + info.plotsPerGroup);
	}

	static void layout(KDSmartDatabase db, Trial trial) throws IOException {
		PlotsAndTraitInstances pati = db.collectPlotsFor(trial, SampleGroupChoice.KDSMART_SAMPLE_GROUP,
				WithPlotAttributesOption.WITHOUT_PLOT_ATTRIBUTES, NO_PROGRESS);
		// The grid is indexed cells[y][x], and empty cells are null.
		FieldLayout<Plot> grid = FieldLayoutUtil.createFieldLayout(trial, pati.plots);
		System.out.println("Field layout of " + trial.getTrialName() + " (plot ids, top row first):");
		for (int y = 0; y < grid.ysize; ++y) {
			StringBuilder sb = new StringBuilder();
			for (int x = 0; x < grid.xsize; ++x) {
				Plot plot = grid.cells[y][x];
				// Each cell is right-aligned in five characters; for example, plot 12 prints as
				// three spaces then 12, and an empty cell prints as a dot.
				sb.append(String.format("%5s", plot == null ? "." : String.valueOf(plot.getUserPlotId())));
			}
			System.out.println(sb);
		}
	}

	static void serve(KDSmartDatabase db, int port) throws Exception {
		// Port 0 lets the system choose a free port. The listener answers every request with 200
		// and a length of -1, meaning no body.
		HttpServer kdxchange = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		kdxchange.createContext("/", exchange -> {
			System.out.println("KDXchange stand-in got " + exchange.getRequestURI());
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, -1);
			exchange.close();
		});
		kdxchange.start();
		// Counted down only by the disconnected callback; the await below blocks serve until then.
		CountDownLatch disconnected = new CountDownLatch(1);
		// The same serial goes to the server, to the connect request and into the printed URL that
		// clients must use.
		String serial = db.getDeviceIdentifier();
		Kds2xServer_v1 server = new Kds2xServer_v1(new Kds2xServer_v1.StateChangeListener() {
			@Override public void stateChanged(Object source, Kds2xServer_v1.ServiceState state) { System.out.println("Server " + state); }
			@Override public void report(String info, Throwable why) { System.out.println(info + (why == null ? "" : ": " + why)); }
			@Override public void disconnected(String why) { System.out.println("Disconnected: " + why); disconnected.countDown(); }
		}, serial);
		server.setKdx2sApi(new DatabaseKDX2S_Api(db, KDSmartApplication.getInstance().getPreferences()));
		String kdxchangeUrl = "http://127.0.0.1:" + kdxchange.getAddress().getPort();
		// Before the server starts, a GET sends the connect request to the listener; the device
		// name falls back to "desktop" when the database has none.
		new URL(kdxchangeUrl + new Kds2xServer_v1.ConnectRequest(serial, db.getKdsmartDeviceName() == null ? "desktop" : db.getKdsmartDeviceName(),
				"desktop", db.getKdsmartOperatorName()).asRequestString()).openStream().close();
		server.startServer("127.0.0.1", port, "127.0.0.1", kdxchange.getAddress().getPort(), "example");
		// The serial is URL-encoded so it can be pasted into a query string as is.
		System.out.println("Serving http://127.0.0.1:" + port + "/ ; add ?serial=" + URLEncoder.encode(serial, "UTF-8")
				+ " to each request, e.g. /get/trials/?serial=... ; /disconnect?serial=...&why=done ends it");
		disconnected.await();
		// The listener stops only after the disconnect, with no delay.
		kdxchange.stop(0);
	}
}
