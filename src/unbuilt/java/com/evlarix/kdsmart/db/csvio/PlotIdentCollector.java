/*
 * Validates the plot identifiers on each imported row and gathers value ranges for a summary. The
 * identifiers checked are plot id, column, row, block and barcode. The constructor caches display
 * names for the headings. initialiseUsing or the setUsing methods then switch identifiers on.
 * collectPlotIdentifiers is called once per row and records ids, positions and barcodes in sets
 * that persist between calls, so duplicates are caught across rows. It returns the first problem
 * as an ImportError, or null. getPlotIdentSummary is called afterwards to turn the accumulated
 * ranges into a PlotIdentSummary.
 */
package com.evlarix.kdsmart.db.csvio;

import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotIdentSummary;
import com.evlarix.kdsmart.scoring.IntRange;
import com.evlarix.util.Check;
import com.evlarix.util.LogProvider;
import com.evlarix.util.XYPos;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * No shown code clears the sets or ranges, so every row checked against one instance counts toward
 * the same duplicate detection and summary.
 */
public class PlotIdentCollector {

	/**
	 * Only ERROR_IF_BARCODE_PROBLEM enables the missing-barcode and duplicate-barcode errors. With
	 * NO_BARCODE_CHECK_ERROR the short-circuit means barcodes are never added to
	 * uniquePlotBarcodes either.
	 */
	public enum BarcodeCheck {
		ERROR_IF_BARCODE_PROBLEM,
		NO_BARCODE_CHECK_ERROR;

		boolean wantCheck() {
			return this == ERROR_IF_BARCODE_PROBLEM;
		}
	}

    
	/**
	 * Plot ids are collected across all trials, not per trial, and this set also supplies the plot
	 * id range for the summary.
	 */
	private final Set<Integer> uniquePlotIds = new HashSet<>();
	/**
	 * Used only when block mode is off; the same position may appear once in each trial name.
	 */
	private final Map<String,Set<XYPos>> uniqueXYpositionsByTrialName = new HashMap<>();
	/**
	 * Keyed by block number alone, so in block mode the trial name plays no part in position
	 * uniqueness.
	 */
	private final Map<Integer,Set<XYPos>> blockUniqueXYPos = new HashMap<>();
	/**
	 * Barcodes are shared by the block and non-block paths; only non-empty barcodes reach this
	 * set, because an empty one returns an error first.
	 */
	private final Set<String> uniquePlotBarcodes = new HashSet<>();

    private final String TAG = "PlotIdentCollector";

    /**
     * The column and row ranges grow with every row whose column or row is in use. The block range
     * grows only when block, column and row are all at least 0.
     */
    private final IntRange xColumnRange = new IntRange();
    private final IntRange yRowRange = new IntRange();
    private final IntRange blockRange = new IntRange();

	/**
	 * A barcode alone does not set this, so a row with only a barcode heading gets "No Plot
	 * Identifiers used".
	 */
	private boolean anyPlotIdentifiers;
    private boolean usingPlotId;
    private boolean usingPlotX;
    private boolean usingPlotY;
    private boolean usingPlotBarcode;
    private boolean usingPlotBlock;

    final private Map<ImportAsHeading.ImportAs,String> importAsNames = new HashMap<>();

	/**
	 * The regex strips a leading run of asterisks plus one space from each resource string, so "**
	 * Plot Id" is stored as "Plot Id".
	 */
	public PlotIdentCollector(ImportAsResourceIdProvider resPro) {
        for (ImportAsHeading.ImportAs ias : ImportAsHeading.ImportAs.PLOT_BLOCK_PLOT_ID_COLUMN_AND_ROW_PLOT_BARCODE) {
            String s = ias.getString(resPro);
            importAsNames.put(ias, s.replaceAll("^\\*+ ",""));
        }
	}

	/**
	 * Block mode needs column and row too. initialiseUsing can set the block flag on its own, and
	 * then this returns false.
	 */
	public boolean isUsingPlotBlock() {
	    return usingPlotBlock && usingPlotX && usingPlotY;
    }

	/**
	 * Flags are only ever set to true, never reset. Chosen values other than the five listed match
	 * no case and are ignored.
	 */
	public void initialiseUsing(ParsedHeadingInfo<Plot> phi) {
        List<ImportAsHeading> importAsHeadings = phi.getImportAsHeadings(
                ImportAsHeading.ImportAs.PLOT_BLOCK_PLOT_ID_COLUMN_AND_ROW_PLOT_BARCODE);

        for (ImportAsHeading iashdg : importAsHeadings) {
            switch(iashdg.importAsChosen) {
                case PLOT_BLOCK:
                    usingPlotBlock = true;
                    break;
                case PLOT_ID:
                    usingPlotId = true;
                    break;
                case PLOT_COLUMN:
                    usingPlotX  = true;
                    break;
                case PLOT_ROW:
                    usingPlotY = true;
                    break;
                case PLOT_BARCODE:
                    usingPlotBarcode = true;
                    break;
            }
        }
        // Recomputed from the flags here, leaving the barcode out as the setters do.
        anyPlotIdentifiers = usingPlotId | usingPlotX | usingPlotY | usingPlotBlock;
    }

    public void setUsingPlotBarcode() {
        usingPlotBarcode  = true;
    }

	public void setUsingPlotId() {
        usingPlotId = true;
        anyPlotIdentifiers = true;
    }

	public void setUsingPlotX() {
        usingPlotX = true;
        anyPlotIdentifiers = true;
    }

	public void setUsingPlotY() {
        usingPlotY = true;
        anyPlotIdentifiers = true;
    }

	/**
	 * Choosing block also turns on column and row, since the block path refuses to run without
	 * both.
	 */
	public void setUsingPlotBlock() {
        usingPlotBlock = true;
        usingPlotX = true;
        usingPlotY = true;
        anyPlotIdentifiers = true;
    }

    /**
     * Checks run in a fixed order: block position and barcode, plot id uniqueness, range
     * collection, then barcode and per-trial position checks outside block mode. The first failure
     * is returned. Sets updated earlier in the same call keep their entries even when a later
     * check rejects the row.
     */
    public ImportError collectPlotIdentifiers(int lineNumber, Plot plot, String uniqueTrialName, BarcodeCheck barcodeCheck, LogProvider logPro)
	{
        if (!anyPlotIdentifiers || plot==null) {
            return new ImportError(lineNumber, "No Plot Identifiers used");
        }

		Integer userPlotId = null;
		Integer x = null;
		Integer y = null;

		final String barcode = plot.getBarcode();
		// In block mode this path does the barcode checks; the non-block barcode checks below are
		// guarded by !usingPlotBlock.
		if (usingPlotBlock) {

            if (!(usingPlotX && usingPlotY)) {
                return new ImportError(lineNumber, "No X and Y for Block");
            }

            int x1 = plot.getPlotColumn();
            int y1 = plot.getPlotRow();
            int blockNumberInt = plot.getPlotBlock();

            // If block, column or row is below 0, every block check is skipped, including the
            // barcode checks, and the row continues to the plot id and range steps.
            if ( (blockNumberInt > -1) && (x1 > -1) && (y1 > -1)) {
                blockRange.add(blockNumberInt);

                XYPos xy = new XYPos(x1, y1);
                // Each block's position set is created the first time that block number appears.
                Set<XYPos> setOfUniqueXY = blockUniqueXYPos.get(blockNumberInt);
                if (setOfUniqueXY == null) {
                    setOfUniqueXY = new HashSet<XYPos>();
                    blockUniqueXYPos.put(blockNumberInt, setOfUniqueXY);
                }

                // An empty barcode gives a restart warning whose value string is "position:block".
                if (barcodeCheck.wantCheck() && usingPlotBarcode && Check.isEmpty(barcode)) {
                    String barcodeHeading = headingOrDefault(ImportAsHeading.ImportAs.PLOT_BARCODE,"Barcode");
                    String plotColumnHeading = headingOrDefault(ImportAsHeading.ImportAs.PLOT_COLUMN,"Column");
                    String plotRowHeading = headingOrDefault(ImportAsHeading.ImportAs.PLOT_ROW,"Row");

                    String barcodeMessage = String.format(
                            "%s for %s,%s: %s , Block %d is not defined",
                            barcodeHeading,
                            plotColumnHeading, plotRowHeading,
                            xy.toString(),
                            blockNumberInt);

                    String valueString = xy.toString() + ":" + blockNumberInt;
                    logPro.e(TAG, barcodeMessage);
                    return ImportError.createRestartWarniing(lineNumber, barcodeMessage, valueString);

                } else if (barcodeCheck.wantCheck() && usingPlotBarcode
                        && !uniquePlotBarcodes.add(barcode)) {

                    String barcodeHeading = headingOrDefault(ImportAsHeading.ImportAs.PLOT_BARCODE,"Barcode");
                    String plotColumnHeading = headingOrDefault(ImportAsHeading.ImportAs.PLOT_COLUMN,"Column");
                    String plotRowHeading = headingOrDefault(ImportAsHeading.ImportAs.PLOT_ROW,"Row");

                    String barcodeMessage = String.format(
                            "Duplicate %s '%s' for: %s,%s %s , Block %d",
                            barcodeHeading, barcode,
                            plotColumnHeading, plotRowHeading,
                            xy.toString(),
                            blockNumberInt);

                    String valueString = xy.toString() + ":" + blockNumberInt;
                    logPro.e(TAG, barcodeMessage);
                    return ImportError.createRestartWarniing(lineNumber, barcodeMessage, valueString);
                }

                // Positions only need to be unique within one block: (2,3) in block 1 and (2,3) in
                // block 2 are both accepted.
                if (!setOfUniqueXY.add(xy)) {
                    String plotColumnHeading = headingOrDefault(ImportAsHeading.ImportAs.PLOT_COLUMN,"Column");
                    String plotRowHeading = headingOrDefault(ImportAsHeading.ImportAs.PLOT_ROW,"Row");

                    String msg = String.format(
                            "Duplicate (%s,%s): %s for Block %d",
                            plotColumnHeading, plotRowHeading,
                            xy.toString(),
                            blockNumberInt);
                    logPro.e(TAG, msg);
                    return new ImportError(lineNumber, msg, xy.toString());
                }
            }
        }

		// A null plot id is neither checked nor added, so several rows may omit it.
		if (usingPlotId) {
			userPlotId = plot.getUserPlotId();
			if (userPlotId != null && ! uniquePlotIds.add(userPlotId)) {
				return new ImportError(lineNumber,
						"Duplicate " + importAsNames.get(ImportAsHeading.ImportAs.PLOT_ID) + ": '" + userPlotId
								+ "' for X=" + plot.getPlotColumn() + " Y=" + plot.getPlotRow() );

			}

		}

		if (usingPlotX) {
			x = plot.getPlotColumn();
			xColumnRange.add(x);
		}

		if (usingPlotY) {
			y = plot.getPlotRow();
			yRowRange.add(y);
		}

		// Despite its name, this is true when the barcode is empty and barcode checks apply
		// outside block mode.
		boolean plotBarcodeDefined =
                barcodeCheck.wantCheck() && usingPlotBarcode && !usingPlotBlock && Check.isEmpty(barcode);
        if (plotBarcodeDefined) {
			String barcodeHeading = headingOrDefault(ImportAsHeading.ImportAs.PLOT_BARCODE,"Barcode");
            String plotColumnHeading = headingOrDefault(ImportAsHeading.ImportAs.PLOT_COLUMN,"Column");
            String plotRowHeading = headingOrDefault(ImportAsHeading.ImportAs.PLOT_ROW,"Row");

			StringBuilder sb = new StringBuilder()

					.append(barcodeHeading).append(" for: ");

            if (x != null) {
                sb.append(plotColumnHeading).append(" ").append(x);
                if (y!=null) sb.append(",");
            }
            if (y != null) {
                sb.append(plotRowHeading).append(" ").append(y);
            }
			if (usingPlotId) {
				sb.append(" for Plot Id").append(plot.getUserPlotId());
			}

			sb.append(" is not defined");

			String barcodeMessage = sb.toString() ;
			// No separator is placed before the plot id here. With x=3, y=null and no id the value
			// is "3,".
			String valueString = ((x != null) ? x : "") + "," + ((y != null) ? y : "")
					+ ((plot.getUserPlotId() != null) ? plot.getUserPlotId() : "");
			logPro.e(TAG, barcodeMessage);
			return ImportError.createRestartWarniing(lineNumber, barcodeMessage, valueString);

		} else {
			// The add is reached only when the earlier conditions hold, so barcodes are recorded
			// only while checks are on.
			boolean plotBarcodeNotUnique =
					barcodeCheck.wantCheck() && usingPlotBarcode && !usingPlotBlock && !uniquePlotBarcodes.add(barcode);

            if (plotBarcodeNotUnique) {

				StringBuilder sb = new StringBuilder()

						.append("Duplicate (").append(importAsNames.get(ImportAsHeading.ImportAs.PLOT_BARCODE)).append(" ").append(barcode).append(" for: ")
						.
								append( (x!=null) ? importAsNames.get(ImportAsHeading.ImportAs.PLOT_COLUMN) :"")
								.append(" ")
								.append( (x!=null) ? (x + ",") : "")


						.
								append( (y!=null) ? importAsNames.get(ImportAsHeading.ImportAs.PLOT_ROW) :"")
								.append(" ")
						.
								append( (y!=null) ? String.valueOf(y) : "")
								.append(usingPlotId ? "for Plot Id" : "")
						.
								append(usingPlotId ? plot.getUserPlotId() : "")
						.
								append(")");
				String barcodeMessage = sb.toString();
				// A comma separates the row and the plot id, so x=3, y=5 and id 12
				// give "3,5,12".
				String valueString = ((x != null) ? x : "")  + "," + ((y != null) ? y : "")  + "," + ((plot.getUserPlotId() != null) ? plot.getUserPlotId() : "");
				logPro.e(TAG, barcodeMessage);
				return ImportError.createRestartWarniing(lineNumber, barcodeMessage, valueString);
			}
		}

        // Positions are checked per trial name, so (4,7) may appear once in trial A and once in
        // trial B, but a second (4,7) in trial A fails.
        if ( (!usingPlotBlock) && (x != null) && (y != null)) {
            XYPos xypos = new XYPos(x,y);
            Set<XYPos> posInTrial = uniqueXYpositionsByTrialName.get(uniqueTrialName);
            if (posInTrial == null) {
                posInTrial = new HashSet<XYPos>();
                uniqueXYpositionsByTrialName.put(uniqueTrialName, posInTrial);
            }
            if ( ! posInTrial.add(xypos)) {
                StringBuilder sb = new StringBuilder()
                        .append("Duplicate (").append(importAsNames.get(ImportAsHeading.ImportAs.PLOT_COLUMN)).append(",")
                                .append(importAsNames.get(ImportAsHeading.ImportAs.PLOT_ROW)).append(")")
                        .append(" In Trial ").append(uniqueTrialName).append(": ").append(xypos);
                if (usingPlotId) {
                    sb.append(" for userPlotId=").append(userPlotId);
                }
                String msg = sb.toString();
                String valueString = x+","+y;
                logPro.e(TAG, msg);
                return new ImportError(lineNumber, msg, valueString);
            }
        }

        // Null means the row passed every enabled check.
        return null;
    }

    /**
     * Returns defaultValue whenever Check.isEmpty judges the cached heading name empty.
     */
    private String headingOrDefault(ImportAsHeading.ImportAs importAs, String defaultValue ) {
	    String heading = importAsNames.get(importAs);
	    return Check.isEmpty(heading) ? defaultValue : heading;
    }

    /**
     * The argument, not usingPlotBlock, picks the block or column-and-row variant. The id range is
     * rebuilt from the unique ids each time this is called.
     */
    public PlotIdentSummary getPlotIdentSummary(boolean isBlockSelected) {
		IntRange plotIdentRange = new IntRange();
        for (Integer id : uniquePlotIds) {
            plotIdentRange.add(id);
        }

        if (isBlockSelected) {
            return PlotIdentSummary.createForBlock(plotIdentRange, blockRange);

        } else {

            return PlotIdentSummary.createForXY(plotIdentRange, xColumnRange, yRowRange);
        }
	}
}
