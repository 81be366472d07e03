/*
 * Places each imported specimen into the trial plot found for it and saves it, counting successes.
 * consumeItem asks the shared helper for the specimen's plots and accepts only exactly one. Any
 * other outcome, or a creation failure, returns an ImportError for that line, while null means the
 * specimen was stored.
 */
package com.evlarix.kdsmart.db.util;

import com.evlarix.kdsmart.db.csvio.ImportAsInfo;
import com.evlarix.kdsmart.db.csvio.ImportError;
import com.evlarix.kdsmart.db.csvio.ParsedHeadingInfo;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.util.Either;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public class SpecimenImportItemConsumer implements ParsedHeadingInfo.ItemConsumer<Specimen> {

	private final Trial trial;
	private final ItemConsumerHelper itemConsumerHelper;
	
	public int specimenCount = 0;
	
	public SpecimenImportItemConsumer(Trial trial, ItemConsumerHelper itemConsumerHelper) {
		this.trial = trial;
		this.itemConsumerHelper = itemConsumerHelper;
	}

	
	public int getSpecimenCount() {
		return specimenCount;
	}
	
	/**
	 * Field lookups are not needed here, so this does nothing.
	 */
	@Override
	public void setAllFieldsByName(Map<Class<?>, Map<String, Field>> allFieldsByName) {
	}

	
	@Override
	public ImportError consumeItem(int lineNumber, Specimen specimen, ImportAsInfo importAsInfo,
			Map<Integer, String> valueByColumnIndex) {

		// A failed plot lookup comes back as the left side of the Either, not as an exception.
		try {
			Either<? extends Throwable,List<Plot>> either = itemConsumerHelper.findPlots(trial, specimen);
			if (either.isRight()) {

				List<Plot> plots = either.right();
				Plot plot;
				switch (plots.size()) {
					case 0:
						// The message gives column before row.
						String msg = String.format("No Plots at %d,%d for Trial '%s'", 
								specimen.getPlotColumn(), specimen.getPlotRow(), trial.getTrialName());
						return new ImportError(lineNumber, msg);
						
					// Ids are set and the specimen is attached to the plot before it is written,
					// and the count rises only after the write returns.
					case 1:
						plot = plots.get(0);
						specimen.setPlotId(plot.getPlotId());
						specimen.setTrialId(trial.getTrialId());
						plot.addSpecimen(specimen, true);
						itemConsumerHelper.createNewItemInDatabase(Specimen.class, specimen);
						++specimenCount;
						break;
						
					default:
						msg = String.format("Multiple Plots(=%d) found %d,%d for Trial '%s'", 
								plots.size(),
								specimen.getPlotColumn(), specimen.getPlotRow(), trial.getTrialName());
						return new ImportError(lineNumber, msg);
				}
			}
			else {
				return new ImportError(lineNumber, "Can't find plots", either.left());
			}
			
		} catch (CreateItemException e) {
			return new ImportError(lineNumber, "Database Problem", e);
		}
		return null;
	}

}
