/*
 * Reads Apache POI worksheets (tags, field books and weather) and turns their rows into tags,
 * plots, plot attribute values and trait samples held in a TrialInfoAndTraits. On every sheet the
 * first non-null row is taken as the heading row and each later row as data. The first field-book
 * sheet processed on an instance records itself and its plot-identifier headings in fields that
 * later field-book sheets are checked against, and the weather sheet refuses to run until that has
 * happened. collectPlotAndTraitInfo splits a data row into plot-identifier integers, plot
 * attribute values and trait values, which processFieldbookPlot or processWeatherPlot then store.
 * Problems go to a WorkbookLoadResult or an ErrorReporter rather than being thrown.
 */
package com.evlarix.agrofims2kdx.a2k;

import com.evlarix.agrofims2kdx.ColumnType;
import com.evlarix.agrofims2kdx.ColumnTypeAnalyser;
import com.evlarix.agrofims2kdx.HeadingMapping;
import com.evlarix.agrofims2kdx.PlotIdHeading;
import com.evlarix.agrofims2kdx.PlotIdentColl;
import com.evlarix.agrofims2kdx.SheetNameMapping;
import com.evlarix.agrofims2kdx.TraitInstanceAndSpecimenNumber;
import com.evlarix.agrofims2kdx.TrialInfoAndTraits;
import com.evlarix.agrofims2kdx.WorkPackageFactory;
import com.evlarix.agrofims2kdx.WorkbookLoadResult;
import com.evlarix.agrofims2kdx.WorksheetType;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.PlotIdentOption;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitNameAndInstanceParser;
import com.evlarix.kdsmart.db.entities.TraitNameStyle;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialAttribute;
import com.evlarix.kdsmart.kdxs.TrialInfo;
import com.evlarix.util.Either;
import com.evlarix.util.ExcelUtil;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.privozo.util.Check;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Holds state across calls, so one instance must see the master field-book sheet before any other
 * field-book or weather sheet.
 */
public class WorkSheetProcessor {
    /**
     * Null until the first processFieldBookWorksheet call reads a heading row; after that it names
     * the master sheet in messages and is the reference sheet when later sheets' plot attributes
     * are checked.
     */
    private Sheet firstFieldBook;
    /**
     * Plot-identifier headings of the master sheet; later field-book sheets must carry the same
     * set of headings.
     */
    private List<PlotIdHeading> firstSheetPlotIdHeadings;
    /**
     * One parser, built from the trait name style, is handed to every ColumnTypeAnalyser this
     * instance creates.
     */
    private final TraitNameAndInstanceParser parser;
    private final String pidAsAttrPrefix;

    WorkSheetProcessor(TraitNameStyle tns, String attrPrefix) {
        parser = new TraitNameAndInstanceParser(tns);
        this.pidAsAttrPrefix = attrPrefix;
    }

    /**
     * Needs exactly one LABEL and one DESCRIPTION heading; each data row with both values becomes
     * a Tag keyed by its lower-cased label in tiat.tagByLowname.
     */
    public void processTagsWorksheet(HeadingMapping headingMapping, Sheet worksheet, WorkbookLoadResult wbl, TrialInfoAndTraits tiat, PrintStream verbose) {
        String sheetIdent = "Worksheet(" + worksheet.getSheetName() + ")";
        if (null != verbose) {
            verbose.println();
            verbose.println("===== " + sheetIdent + " =====");
        }

        // getLastRowNum is the zero-based index of the last row, so adding one gives a count; rows
        // in between may still be null and are skipped.
        int nRows = worksheet.getLastRowNum() + 1;

        String labelHdg = null;
        int labelColidx = -1;

        String descHdg = null;
        int descColidx = -1;

        // Stays null until the first non-null row, which marks that row as the heading row.
        Set<TagHeading> missing = null;

        for (int ridx = 0; ridx < nRows; ++ridx) {
            final Row row = worksheet.getRow(ridx);
            if (row == null) {
                continue;
            }

            if (missing == null) {
                missing = new HashSet<>(Arrays.asList(TagHeading.values()));
                int nCells = row.getLastCellNum() + 1;
                for (int cidx = 0; cidx < nCells; ++cidx) {
                    Cell cell = row.getCell(cidx);
                    if (cell == null) {
                        continue;
                    }
                    String hdg = ExcelUtil.getCellStringValue(row, cidx).trim();
                    if (Check.isEmpty(hdg)) {
                        continue;
                    }
                    
                    // Headings the mapping does not recognise only raise a warning, and their
                    // column is never read.
                    TagHeading th = headingMapping.lookupTagHeading(hdg);
                    if (th != null) {
                        switch (th) {
                            case LABEL:
                                missing.remove(TagHeading.LABEL);
                                // The first column with a LABEL heading wins; any later one is
                                // reported as a duplicate and not read.
                                if (labelColidx < 0) {
                                    labelColidx = cidx;
                                    labelHdg = hdg;
                                }
                                else {
                                    wbl.addError(worksheet, row, cidx, "Duplicate " + TagHeading.LABEL + ": '" + hdg + "'");
                                }
                                break;
                                
                            case DESCRIPTION:
                                missing.remove(TagHeading.DESCRIPTION);
                                if (descColidx < 0) {
                                    descColidx = cidx;
                                    descHdg = hdg;
                                }
                                else {
                                    wbl.addError(worksheet, row, cidx, "Duplicate " + TagHeading.DESCRIPTION + ": '" + hdg + "'");
                                }
                                break;
                            
                            // Only LABEL and DESCRIPTION belong on this sheet, so any other tag
                            // heading gets a warning and its column is ignored.
                            default:
                                wbl.addWarning(worksheet, row, cidx, "SNH_001: " + th.name() + ": Please report this to developers");
                                break;
                        }
                    }
                    else {
                        wbl.addWarning(worksheet, row, cidx, "Ignored heading '" + hdg + "'");
                    }
                }
                
                // Whatever is still in the set was never seen, e.g. a sheet with only a label
                // heading reports the description heading as missing.
                if (! missing.isEmpty()) {
                    wbl.addError(worksheet, ridx, headingMapping.missingAsMessage(missing, ", ", "Missing ", ""));
                }
                
                // Checks every error held by the load result, not only this sheet's, so errors
                // from earlier sheets also stop the data rows from being read.
                if (! wbl.errors.isEmpty()) {
                    return;
                }
                
                continue;  // go get actual data
            }
            
            // Both column indexes are set here, since a missing heading would have caused the
            // return above.
            String label = ExcelUtil.getCellStringValue(row, labelColidx).trim();
            String description = ExcelUtil.getCellStringValue(row, descColidx).trim();
            
            // Rows with no label are skipped; a warning is raised only when a description is
            // present, so fully blank rows pass silently.
            if (Check.isEmpty(label)) {
                if (! Check.isEmpty(description)) {
                    wbl.addWarning(worksheet, row, labelColidx, "Empty '" + labelHdg + "'");
                }
                continue;
            }
            
            if (Check.isEmpty(description)) {
                wbl.addWarning(worksheet, row, descColidx, "Empty '" + descHdg + "'");
                continue;
            }
            
            // Labels are compared without case, so "Soil" after "soil" is an error and the first
            // tag is kept.
            if (tiat.tagByLowname.containsKey(label.toLowerCase())) {
                wbl.addError(worksheet, row, labelColidx,
                        "Duplicate value '" + label + "' found for heading '" + labelHdg + "'");
            }
            else {
                Tag tag = new Tag();
                // Ids follow insertion order starting at 1, e.g. the third distinct label gets id
                // 3.
                tag.setTagId(tiat.tagByLowname.size() + 1);
                tag.setLabel(label);
                tag.setDescription(description);
                
                tiat.tagByLowname.put(label.toLowerCase(), tag);
            }
        }
        
        return;
    }
    
    /**
     * 
     * @param sheetnames
     * @param fieldbooksTiat
     * @param weatherTiat -- new TrialInfoAndTraits instance
     * @param weather
     */
    public void processWeatherWorksheet(
                    SheetNameMapping sheetnames,
                    TrialInfoAndTraits fieldbooksTiat,
                    TrialInfoAndTraits weatherTiat,
                    Sheet weather,
                    ErrorReporter errors,
                    PrintStream verbose) {

        // Taken before any weather attributes are added; used below to offset the ids of the
        // copied trial attributes.
        final int fbTrialAttributesCount = fieldbooksTiat.trialInfo.trialAttributes.size();
        // Weather plots are identified by plot id alone, which is why plot-identifier columns are
        // rejected below.
        weatherTiat.trialInfo.trial.setPlotIdentOption(PlotIdentOption.PLOT_ID);

        String sheetIdent = "Worksheet(" + weather.getSheetName() + ")";
        if (null != verbose) {
            verbose.println();
            verbose.println("===== " + sheetIdent + " =====");
        }

        // The weather trial borrows its name and attributes from the field books, so at least one
        // field-book sheet must have been processed first.
        if (null == firstFieldBook) {
            errors.addError("No FieldBooks processed before '" + weather.getSheetName() + "'");
            return;
        }

        Set<Integer> emptyHeadingColIdx = new HashSet<>();

        ColumnTypeAnalyser columnTypeAnalyser = null;

        boolean firstDataRow = true;

        PlotIdentColl plotIdentCollector = new PlotIdentColl();

        // Baseline so that only errors added by this sheet's heading analysis stop the loop.
        int errorCount = errors.getErrorCount();

        int nRows = weather.getLastRowNum() + 1;

        for (int ridx = 0; ridx < nRows; ++ridx) {
            final Row row = weather.getRow(ridx);
            if (row == null) {
                continue;
            }

            if (columnTypeAnalyser == null) {
                // The heading row is analysed without a plot-ident collector, because weather
                // plots are created one per data row.
                columnTypeAnalyser = ColumnTypeAnalyser.createForWeather(weatherTiat, pidAsAttrPrefix, parser);
                columnTypeAnalyser.analyseColumnHeadings(weather, true, row,
                        emptyHeadingColIdx, null, errors, verbose);

                if (null != verbose) {
                    columnTypeAnalyser.report(sheetIdent, verbose);
                }

                // Weather sheets may not carry plot-identifier columns.
                if (columnTypeAnalyser.hasFieldBookColumns(ColumnType.FieldBookColumnType.PLOT_IDENTIFIER)) {
                    errors.addError(row, "Plot Identifiers not supported for Weather");
                }

                plotIdentCollector.setUsingPlotId();

                if (! columnTypeAnalyser.hasFieldBookColumns(ColumnType.FieldBookColumnType.TRAIT)) {
                    errors.addError(row, "No Traits found");
                }

                // Heading errors end the row loop; the trial is then left unfinished because the
                // final block needs a zero error count.
                if (errors.getErrorCount() > errorCount) {
                    break;
                }
                
                
                // Adjust the weatherTiat so that only used traits are in the map.
                final Set<Integer> usedTraitIds = columnTypeAnalyser.getPaOrTiByCidx().values().stream()
                    .filter(Either::isRight)
                    .map(e -> e.right().traitInstance.getTraitId())
                    .collect(Collectors.toSet());
                
                // Traits known to weatherTiat but used by no column are dropped, together with
                // their required instance counts; e.g. ids {1,2,3} with columns using 1 and 3
                // remove trait 2.
                final Set<Integer> traitIdsToRemove = new HashSet<>();
                traitIdsToRemove.addAll(weatherTiat.traitById.keySet());
                traitIdsToRemove.removeAll(usedTraitIds);
                
                traitIdsToRemove.forEach(id -> {
                    Trait removed = weatherTiat.traitById.remove(id);
                    if (null != removed) {
                        weatherTiat.instanceCountsRequiredByTrait.remove(removed);
                    }
                });
                
                continue;
            }

            // Plot identifiers are not required, since each weather row becomes a new plot.
            PlotAndTraitInfo pati = collectPlotAndTraitInfo(row, errors, false,
                        columnTypeAnalyser.getColumnTypeByCidx(),
                        columnTypeAnalyser.getPaOrTiByCidx());
            
            // The first data row that yields no trait values stops the reading of the sheet, and
            // the remaining rows are not processed.
            if (pati.traitInstances.isEmpty()) {
                if (! firstDataRow) {
                    errors.addError(row, "Unexpectedly Missing TraitInstances");
                    break;
                }
                firstDataRow = false;
                errors.addWarning(row, "Ignoring data from " + ExcelUtil.asCellReference(weather, row) + " onwards");
                break;
            }

            processWeatherPlot(weatherTiat, weather, row, pati, plotIdentCollector, errors);
        }

        // Finishes the trial only when the reporter holds no errors at all, including any recorded
        // before this call.
        if (errors.getErrorCount() <= 0) {
            // Set up the PlotIdentColl for the weatherTiat TrialInfoAndTraits.
            weatherTiat.setPlotIdentColl(plotIdentCollector);

            // We also set the name and the nameForPlot value for the new trial.
            final TrialInfo trialInfo = weatherTiat.trialInfo;

            Trial trial = trialInfo.trial;

            // The trial name joins the field-book trial name and the weather sheet's input name,
            // e.g. "T1" and "Weather" give "T1-Weather".
            String suffix = sheetnames.getInputNameFor(WorksheetType.WEATHER);
            trial.setTrialName(fieldbooksTiat.trialInfo.trial.getTrialName() + "-" + suffix );

            trial.setNameForPlot("Measurement");

            int trialId = trial.getTrialId();

            // Copies each field-book trial attribute under the weather trial's id; the new id is
            // the weather list's current size plus the field-book count, so with three field-book
            // attributes and an empty weather list the ids are 3, 4 and 5.
            fieldbooksTiat.trialInfo.trialAttributes.forEach(ta -> {
                TrialAttribute new_ta = new TrialAttribute();
                new_ta.setTrialId(trialId);
                new_ta.setTrialAttributeId(trialInfo.trialAttributes.size() + fbTrialAttributesCount);
                new_ta.setTrialAttributeName(ta.getTrialAttributeName());
                new_ta.setTrialAttributeValue(ta.getTrialAttributeValue());
                trialInfo.trialAttributes.add(new_ta);
            });

            // Plot attributes come from every column that maps to a plot attribute.
            trialInfo.plotAttributes = columnTypeAnalyser.getPaOrTiByCidx().values().stream()
                        .filter(Either::isLeft)
                        .map(e -> e.left())
                        .collect(Collectors.toList());

            // A list, not a set, so a trait with several instance columns appears once per column.
            trialInfo.trialTraitIds = columnTypeAnalyser.getPaOrTiByCidx().values().stream()
                    .filter(Either::isRight)
                    .map(e -> e.right())
                    .map(tisn -> tisn.traitInstance.getTraitId())
                    .collect(Collectors.toList());
        }
    }


    private void processWeatherPlot(final TrialInfoAndTraits weatherTiat, final Sheet weather,
                    final Row row,
                    PlotAndTraitInfo pati,
                    final PlotIdentColl plotIdentCollector,
                    final ErrorReporter errors) {

        // One plot is added per data row.
        Plot plot = weatherTiat.addPlot(weather, row, null, 1);

        // A non-null string from the collector means the plot was rejected; its attribute values
        // and samples are then not stored.
        String error = plotIdentCollector.addPlot(plot);
        if (error != null) {
            errors.addError(error);
        }
        else {
            pati.plotAttributes.forEach(p -> weatherTiat.addPlotAttributeValue(weather, row, plot, p.pa, p.value));

            maybeCreateSamples(pati, weatherTiat, weather, row, plot, errors);
        }
    }

    /**
     * This effectively scans the worksheet for:
     * Plot Identifiers
     * Plot Attibutes
     * Traits
     * and collects the Plot identifiers into the returned PlotIdentColl.
     * 
     * @param tiat
     * @param fieldBook
     * @param errors
     * @param verbose
     */
    public PlotIdentColl processFieldBookWorksheet(
                    final TrialInfoAndTraits tiat,
                    final Sheet fieldBook,
                    ErrorReporter errors,
                    PrintStream verbose) {

        // Option held by the trial before this sheet. While the trial's option still equals it,
        // each row overwrites it; once a row has changed it, later rows must agree, e.g. entry
        // PLOT_ID, row one gives PLOT_ID_THEN_XY, and a row giving PLOT_ID then stops the sheet
        // with an error.
        final PlotIdentOption defaultedPlotIdentOption = tiat.trialInfo.trial.getPlotIdentOption();

        String sheetIdent = "Worksheet(" + fieldBook.getSheetName() + ")";
        if (null != verbose) {
            verbose.println();
            verbose.println("===== " + sheetIdent + " =====");
        }

        PlotIdentColl plotIdentCollector = new PlotIdentColl();

        // The headings are read from the 1st row.
        // The type of PlotIdentifiers is set once we encounter the 1st plot.
        ColumnTypeAnalyser columnTypeAnalyser = null;

        // The 1st a.k.a. MASTER sheet is used to set the 'master' Plots.
        //
        // Other Field-book Sheets are checked against those Plots.
        boolean firstSheet = (null == firstFieldBook);

        Set<Integer> emptyHeadingColIdx = new HashSet<>();

        int nRows = fieldBook.getLastRowNum() + 1;
        for (int ridx = 0; ridx < nRows; ++ridx) {
            final Row row = fieldBook.getRow(ridx);
            if (row == null) {
                continue;
            }

            if (columnTypeAnalyser == null) {
                // Baseline so that only errors raised while reading this sheet's headings abort
                // it.
                final int errorCount = errors.getErrorCount();

                columnTypeAnalyser = ColumnTypeAnalyser.createForFieldbook(tiat, pidAsAttrPrefix, parser);

                columnTypeAnalyser.analyseColumnHeadings(fieldBook, false, row,
                                emptyHeadingColIdx, plotIdentCollector, errors, verbose);

                if (null != verbose) {
                    columnTypeAnalyser.report(sheetIdent, verbose);
                }

                // The first sheet to get here becomes the master and must define at least one
                // plot-identifier heading.
                if (firstFieldBook == null) {
                    firstFieldBook = fieldBook;
                    firstSheetPlotIdHeadings = columnTypeAnalyser.getPlotIdHeadings();
                    if (firstSheetPlotIdHeadings.isEmpty()) {
                        errors.addError(row, "No Plot Identifiers provided");
                    }
                }
                else {
                    List<PlotIdHeading> thisSheetPlotIdHeadings = columnTypeAnalyser.getPlotIdHeadings();
                    // Compared as sets in both directions, so order is ignored: [PLOT, ROW]
                    // matches [ROW, PLOT], but [PLOT] does not match [PLOT, COL].
                    if (! thisSheetPlotIdHeadings.containsAll(firstSheetPlotIdHeadings)
                            ||
                        ! firstSheetPlotIdHeadings.containsAll(thisSheetPlotIdHeadings)) {

                        errors.addError(row, "Plot Identifiers differ from Sheet '"
                                        + firstFieldBook.getSheetName() + "'");
                    }
                }

                // Heading errors end this sheet at once; the collector is returned with no plots.
                if (errors.getErrorCount() > errorCount) {
                    return plotIdentCollector;
                }

                continue;
            }

            // Plot identifiers are required here, so a row without any is reported by the
            // collector.
            PlotAndTraitInfo pati = collectPlotAndTraitInfo(row, errors, true,
                        columnTypeAnalyser.getColumnTypeByCidx(),
                        columnTypeAnalyser.getPaOrTiByCidx());

            // Rows with no valid identifier values add no plot; their errors were already reported
            // while collecting.
            if (! pati.plotIdentValues.isEmpty()) {
                Either<String,PlotIdentOption> either = pati.plotIdentOptionFromValues();
                if (either.isLeft()) {
                    errors.addError(row, either.left());
                }
                else {
                    final PlotIdentOption pio = either.right();
                    final PlotIdentOption trialPio = tiat.trialInfo.trial.getPlotIdentOption();
                    if (trialPio != null && trialPio != defaultedPlotIdentOption) {
                        if (null != pio && trialPio != pio) {
                            errors.addError(row, "PlotIdentOption is different (" + trialPio + " <> " + pio);
                            return plotIdentCollector;
                        }
                    }
                    else {
                        tiat.trialInfo.trial.setPlotIdentOption(pio);
                    }
                    // Runs only after the row's plot-ident option has been accepted.
                    processFieldbookPlot(firstSheet, tiat, fieldBook, row, pati, plotIdentCollector, errors);
                }
            }
        }

        return plotIdentCollector;
    }

    private void maybeCreateSamples(
            PlotAndTraitInfo pati,
            TrialInfoAndTraits tiat,
            Sheet fieldBook,
            Row row,
            Plot plot,
            ErrorReporter errors) {
        
        // Samples are created from each trait value only while this static factory flag is false;
        // otherwise the row adds no samples here.
        if (! WorkPackageFactory.SAMPLES_AND_SPECIMENS_FROM_N_MEASURES_PER_SEASON) {
            pati.traitInstances.forEach(tivp -> {
                tiat.addTISample(fieldBook, row, plot, tivp.tisn, tivp.value, errors::addError);
            });
        }
    }

    /**
     * On the master sheet each row creates a plot; on later sheets the row must match a master
     * plot by identifier values, and its attribute values are checked against the master sheet
     * instead of stored.
     */
    private void processFieldbookPlot(boolean firstSheet,
                                    TrialInfoAndTraits fieldbookTiat,
                                    final Sheet fieldBook,
                                    final Row row,
                                    PlotAndTraitInfo pati,
                                    PlotIdentColl plotIdentCollector,
                                    ErrorReporter errors) {

        if (firstSheet) {
            Plot plot = fieldbookTiat.addPlot(fieldBook, row, pati.plotIdentValues);

            String error = plotIdentCollector.addPlot(plot);
            if (error != null) {
                errors.addError(error);
            }
            else {
                pati.plotAttributes.forEach(p -> fieldbookTiat.addPlotAttributeValue(fieldBook, row, plot, p.pa, p.value));

                maybeCreateSamples(pati, fieldbookTiat, fieldBook, row, plot, errors);
            }
            return;
        }

        // A null result means no master plot has these identifier values.
        Plot plot = fieldbookTiat.checkPlot(fieldBook, row, pati.plotIdentValues);
        if (plot == null) {
            errors.addError(row, "cannot find corresponding Plot in Sheet '" + firstFieldBook.getSheetName() + "'");
        }
        else {
            // Registering the matched plot in this sheet's collector can still fail, e.g. when the
            // same identifiers occur on two rows.
            String error = plotIdentCollector.addPlot(plot);
            if (error != null) {
                errors.addError(error);
            }
            else {
                // The column index travels with each value so that mismatches can be reported at
                // the right cell.
                pati.plotAttributes.forEach(p -> fieldbookTiat.checkPlotAttributeValue(firstFieldBook, fieldBook,
                        row, plot, p.pa, p.value, p.colidx,
                        errors::addError));

                maybeCreateSamples(pati, fieldbookTiat, fieldBook, row, plot, errors);
            }
        }
    }

    /**
     * A plot attribute with its raw cell text and source column index.
     */
    class PAvaluePos {
        public final PlotAttribute pa;
        public final String value;
        public final int colidx;
        PAvaluePos(PlotAttribute t, String v, int c) {
            pa = t;
            value = v;
            colidx = c;
        }
    }

    /**
     * A trait instance (with specimen number) with its raw cell text and source column index.
     */
    class TIvaluePos {
        public final TraitInstanceAndSpecimenNumber tisn;
        public final String value;
        public final int colidx;
        TIvaluePos(TraitInstanceAndSpecimenNumber tisn, String v, int c) {
            this.tisn = tisn;
            this.value = v;
            this.colidx = c;
        }
    }

    /**
     * Parsed contents of one data row; the linked map keeps plot-identifier headings in column
     * order, and a later column with the same heading overwrites the earlier value.
     */
    class PlotAndTraitInfo {
        Map<PlotIdHeading,Integer> plotIdentValues = new LinkedHashMap<>();
        List<PAvaluePos> plotAttributes = new ArrayList<>();
        List<TIvaluePos> traitInstances = new ArrayList<>();

        /**
         * Construct a PlotIdentOption based on keys in <code>plotIdentValues</code>
         * @return the PlotIdentOption, or an error message if a required heading is missing
         */
        public Either<String,PlotIdentOption> plotIdentOptionFromValues() {
            // Decides from the headings present: plot id only gives PLOT_ID; plus column gives
            // PLOT_ID_THEN_X; plus row gives PLOT_ID_THEN_Y; plus both gives PLOT_ID_THEN_XY; a
            // block heading needs both column and row and gives BLOCK_BXY, otherwise the first
            // missing one is reported.
            final Set<PlotIdHeading> keys = plotIdentValues.keySet();
            // Tests whether any present heading satisfies the given predicate.
            Predicate<Predicate<PlotIdHeading>> keysContains = pred -> {
                return keys.stream().anyMatch(pred);
            };

            // Without a plot-id heading no option can be chosen, whatever else is present.
            if (! keysContains.test(PlotIdHeading::isPlotId)) {
                return Either.left("Missing " + PlotIdHeading.PLOT.headingValue);
            }

            if (keysContains.test(PlotIdHeading::isBlockId)) {
                if (! keysContains.test(PlotIdHeading::isCol)) {
                    return Either.left("Missing " + PlotIdHeading.COL.headingValue);
                }
                else if (! keysContains.test(PlotIdHeading::isRow)) {
                    return Either.left("Missing " + PlotIdHeading.ROW.headingValue);
                }
                return Either.right(PlotIdentOption.BLOCK_BXY);
            }

            if (keysContains.test(PlotIdHeading::isCol)) {
                if (keysContains.test(PlotIdHeading::isRow)) {
                    return Either.right(PlotIdentOption.PLOT_ID_THEN_XY);
                }
                return Either.right(PlotIdentOption.PLOT_ID_THEN_X);
            }
            else if (keysContains.test(PlotIdHeading::isRow)) {
                return Either.right(PlotIdentOption.PLOT_ID_THEN_Y);
            }
            return Either.right(PlotIdentOption.PLOT_ID);
        }
    }

    /**
     * Walks every cell of the row; columns with no known type are skipped, plot-identifier cells
     * are parsed as integers, and the rest are kept as text for the plot-attribute and trait
     * entries built at the end.
     */
    private PlotAndTraitInfo collectPlotAndTraitInfo(
                    final Row row,
                    ErrorReporter errors,
                    boolean plotIdentRequired,
                    final Map<Integer,ColumnType> columnTypeByCidx,
                    final Map<Integer, Either<PlotAttribute,TraitInstanceAndSpecimenNumber>> paOrTiByCidx
                    ) {

        PlotAndTraitInfo pati = new PlotAndTraitInfo();

        int nCells = row.getLastCellNum() + 1;
        boolean anyErrors = false;

        Map<Integer,String> nonPlotIdentValueByColIdx = new HashMap<>();

        for (int cidx = 0; cidx < nCells; ++cidx) {
            // Cells with no value still need a call here; a missing map entry below later becomes
            // an empty string.
            String cv = ExcelUtil.getCellStringValue(row, cidx);

            if (columnTypeByCidx.containsKey(cidx)) {
                ColumnType ctype = columnTypeByCidx.get(cidx);

                Optional<PlotIdHeading> opt_pihdg = ctype.getPlotIdHeading();
                if (opt_pihdg.isPresent()) {
                    if (! Check.isEmpty(cv)) {
                        PlotIdHeading pihdg = opt_pihdg.get();
                        try {
                            // Integer.valueOf accepts only a plain integer: "12" gives 12, while
                            // "12.0" or " 12" throws and is reported as invalid.
                            pati.plotIdentValues.put(pihdg, Integer.valueOf(cv));
                            // A plot-identifier column that also maps to a plot attribute keeps
                            // its text so that the attribute gets the value too.
                            if (!anyErrors && paOrTiByCidx.containsKey(cidx)) {
                                nonPlotIdentValueByColIdx.put(cidx, cv);
                            }
                        }
                        catch (NumberFormatException e) {
                            // One bad identifier marks the whole row as failed, so no attribute or
                            // trait entries are built for it.
                            anyErrors = true;
                            errors.addError(row, cidx, "Invalid " + pihdg.headingValue + " '" + cv + "'");
                        }
                    }
                    continue;
                }

                // Ignorable columns contribute nothing to the row.
                if (! ctype.isIgnoreable()) {
                    if (! anyErrors) {
                        nonPlotIdentValueByColIdx.put(cidx, cv);
                    }
                }
            }
        }

        // A row with no identifier values is an error only where identifiers are required, i.e. on
        // field-book sheets.
        if (pati.plotIdentValues.isEmpty()) {
            if (plotIdentRequired) {
                anyErrors = true;
                errors.addError(row, "No PlotIdentifiers");
            }
            if (! nonPlotIdentValueByColIdx.isEmpty() && plotIdentRequired) {
                errors.addWarning(row, "No Plot Attributes or Traits");
            }
        }

        // Entries are built for every mapped column, with an empty string where the row gave no
        // value, so each data row yields the same number of entries.
        if (! anyErrors) {
            for (Integer colidx : paOrTiByCidx.keySet()) {
                String value = nonPlotIdentValueByColIdx.get(colidx);
                if (value == null) {
                    value = "";
                }
                Either<PlotAttribute, TraitInstanceAndSpecimenNumber> e = paOrTiByCidx.get(colidx);
                // Columns mapped to null are skipped.
                if (e == null) {
                    continue;
                }

                if (e.isLeft()) {
                    pati.plotAttributes.add(new PAvaluePos(e.left(), value, colidx.intValue()));
                }
                else {
                    TraitInstanceAndSpecimenNumber tisn = e.right();
                    pati.traitInstances.add(new TIvaluePos(tisn, value, colidx.intValue()));
                }
            }
        }

        return pati;
    }
}
