/*
 * Stores trials, plots, specimens, samples, traits, tags, bundles and media records in SQLite
 * through ORMLite DAOs taken from the sqliteHelper field. initialise() creates that field, and
 * every other method assumes it has already run. Most queries are built with ORMLite query and
 * delete builders on column names, and most SQLExceptions are rethrown as IOException. Visitor
 * methods either stream rows through a CloseableIterator closed in finally, or load a list and
 * stop when the visitor returns false. Writes call the inherited notify methods so listeners hear
 * about additions, changes and removals. Subclasses supply the helper, the concrete Sample type
 * and the per-trial tables to purge, while ItemConsumerHelperImpl and SqliteDemoEntityFactory give
 * import and demo code access to the same helper.
 */
package com.evlarix.kdsmart.db;

import android.util.Log;

import com.evlarix.android.CancelChecker;
import com.evlarix.kdsmart.db.csvio.CsvImportDefinition;
import com.evlarix.kdsmart.db.csvio.CsvImportException;
import com.evlarix.kdsmart.db.csvio.ImportAsHeading;
import com.evlarix.kdsmart.db.csvio.ImportDataProvider;
import com.evlarix.kdsmart.db.csvio.ImportError;
import com.evlarix.kdsmart.db.csvio.MissingHeadersException;
import com.evlarix.kdsmart.db.csvio.ParsedHeadingInfo;
import com.evlarix.kdsmart.db.csvio.PlotIdentCollector;
import com.evlarix.kdsmart.db.demo.DemoEntityFactory;
import com.evlarix.kdsmart.db.entities.KDSmartDbEntity;
import com.evlarix.kdsmart.db.entities.MediaFileRecord;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.PlotIdentOption;
import com.evlarix.kdsmart.db.entities.PlotIdentSummary;
import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.TagBundle;
import com.evlarix.kdsmart.db.entities.TagBundleMember;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitBundle;
import com.evlarix.kdsmart.db.entities.TraitBundleMember;
import com.evlarix.kdsmart.db.entities.TraitDataType;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.TraitNameStyle;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialAttribute;
import com.evlarix.kdsmart.db.ormlite.DatabaseUpgrader;
import com.evlarix.kdsmart.db.ormlite.KDSmartDatabaseUpgrader;
import com.evlarix.kdsmart.db.ormlite.sqlentities.TagPlotUse;
import com.evlarix.kdsmart.db.util.CreateItemException;
import com.evlarix.kdsmart.db.util.ItemConsumerHelper;
import com.evlarix.kdsmart.db.util.PlotIdentSummaryDataPersister;
import com.evlarix.kdsmart.db.util.ProgressReporter;
import com.evlarix.kdsmart.db.util.SampleLocationDataPersister;
import com.evlarix.kdsmart.db.util.SampleOrder;
import com.evlarix.kdsmart.db.util.TrialAddon;
import com.evlarix.kdsmart.db.util.TrialImportPlotItemConsumer;
import com.evlarix.kdsmart.db.util.TrialLayoutDataPersister;
import com.evlarix.kdsmart.kdxs.TrialInfo;
import com.evlarix.util.Check;
import com.evlarix.util.Either;
import com.evlarix.util.Pair;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataPersister;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections15.Bag;
import org.apache.commons.collections15.Closure;
import org.apache.commons.collections15.Factory;
import org.apache.commons.collections15.Predicate;
import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.bag.HashBag;

/**
 * Subclasses must provide createSqlHelper, establishDatabaseInstance, createNewSample and
 * getTrialRemovalInfo. Every query on samples goes through getSampleImplementationClass(), so the
 * concrete Sample table is chosen outside this class.
 */
public abstract class AbstractSqliteKDSmartDatabase extends AbstractKDSmartDatabase {

	/**
	 * When true, clearOutAllDatabaseTables would issue DROP TABLE IF EXISTS and remove the tables
	 * themselves. As false, each table is emptied with DELETE FROM and its schema is kept.
	 */
	private static final boolean TRY_DELETING_ALL_AT_ONCE = false;
	
	public static final String TAG = "ASqliteKDSDB";

	/**
	 * Assigned once in initialise() from createSqlHelper. Every DAO lookup in this class
	 * dereferences it, so none of the query or save methods can run before initialise() succeeds.
	 */
	protected SqliteHelper sqliteHelper;

	/**
	 * Only hands the name and files to the superclass; no database is opened or created until
	 * initialise() runs.
	 */
	protected AbstractSqliteKDSmartDatabase(String dbname, File dbfile, File mediaDir) throws IOException {
		super(dbname, dbfile, mediaDir);
	}

	/**
	 * Called from initialise() with the schema version this class expects. A SQLException thrown
	 * here is turned into DatabaseConstructionException there.
	 */
	public abstract SqliteHelper createSqlHelper(int dbVersion) throws SQLException;
	
	@Override
	public int getDatabaseVersion() {
		// The reported version is the upgrader's constant, not a value read from the file.
		// initialise() compares the file's version against this same constant to decide whether to
		// back up first.
		return KDSmartDatabaseUpgrader.DATABASE_VERSION;
	}

	/**
	 * Supplies blank Sample objects of the subclass's concrete type. addNewSpecimenToPlot and the
	 * CSV import's sample factory both depend on it.
	 */
	protected abstract Sample createNewSample();

	@Override
	public void saveDatabaseState() {
		// NOT NEEDED FOR SQLITE
	}
	
	/**
	 * Everything AFTER we have the databaseFile set-up, but before we have created the database content.
	 */
	protected abstract void establishDatabaseInstance() throws SQLException;

	@Override
	public boolean isValidTrialId(Integer trialId) {
		if (null == trialId) return false;
		// A null id returns false before any query runs. A SQLException also yields false, so a
		// database error and an unknown id look the same to the caller.
		try {
			Dao<Trial,Integer> dao = sqliteHelper.getDao(Trial.class);
			long count = dao.queryBuilder().where().eq("TrialId", trialId).countOf();
			return count > 0;
		} catch (SQLException e) {
			return false;
		}
	}
	
	@Override
	public boolean isValidTraitId(Integer traitId) {
		if (null == traitId) return false;
		// Follows the same rules as isValidTrialId: null or a failed query gives false, and any
		// matching Trait row gives true.
		try {
			Dao<Trait,Integer> dao = sqliteHelper.getDao(Trait.class);
			long count = dao.queryBuilder().where().eq("TraitId", traitId).countOf();
			return count > 0;
		} catch (SQLException e) {
			return false;
		}
	}

	/**
	 * Return Map of sampleGroupId to Set of tagIds.
	 * 
	 * Note - there will be no entry for any sampleGroupId where there are no tags in that group.
	 */
	@Override
	public Map<Integer,Set<Integer>> getTagIdsBySampleGroupIdFor(
			int trialId, int plotId, int specimenNumber,
			SampleGroupChoice sampleGroupChoice) throws IOException {
		
		Map<Integer,Set<Integer>> result = new HashMap<Integer, Set<Integer>>();

		CloseableIterator<TagPlotUse> tagPlotUseIterator = null;
        try {
            Dao<TagPlotUse, ?> dao = sqliteHelper.getDao(TagPlotUse.class);
			// A null choice and ANY_SAMPLE_GROUP run the same query across every sample group.
			// NO_TAGS_SAMPLE_GROUP runs no query at all, so the iterator stays null and the map
			// comes back empty. Any other choice adds a filter on its sampleGroupId.
			if (sampleGroupChoice==null) {
                tagPlotUseIterator = dao.queryBuilder().where()
                        .eq("TrialId", trialId).and()
                        .eq("PlotId", plotId).and()
                        .eq("OrganismNumber", specimenNumber).iterator();
            } else if(!SampleGroupChoice.NO_TAGS_SAMPLE_GROUP.equals(sampleGroupChoice)){
                if(SampleGroupChoice.ANY_SAMPLE_GROUP.equals(sampleGroupChoice)){
                    tagPlotUseIterator = dao.queryBuilder().where()
                            .eq("TrialId", trialId).and()
                            .eq("PlotId", plotId).and()
                            .eq("OrganismNumber", specimenNumber).iterator();
                }else{
                    tagPlotUseIterator = dao.queryBuilder().where()
                            .eq("TrialId", trialId).and()
                            .eq("PlotId", plotId).and()
                            .eq("OrganismNumber", specimenNumber).and()
						.eq("SampleGroupId", sampleGroupChoice.sampleGroupId)
                            .iterator();
                }
            }

			if (tagPlotUseIterator != null) {
				while (tagPlotUseIterator.hasNext()) {
					TagPlotUse tagPlotUse = tagPlotUseIterator.next();
					// Rows are grouped by sample group. For example, the rows (group 0, tag 5),
					// (group 0, tag 7) and (group 2, tag 5) give {0=[5,7], 2=[5]}, and a Set
					// collapses a tag linked twice in one group.
					Set<Integer> set = result.get(tagPlotUse.getSampleGroupId());
					if (set == null) {
						set = new HashSet<>();
						result.put(tagPlotUse.getSampleGroupId(), set);
					}
					set.add(tagPlotUse.getTagId());
				}
			}
		} catch (SQLException e) {
			throw new IOException(e);
		} finally {
			// Closes the iterator whether the loop finishes or a SQLException escapes. A NO_TAGS
			// choice leaves it null, hence the check.
			if (tagPlotUseIterator != null) {
                tagPlotUseIterator.closeQuietly();
			}
		}
		
		return result;
	}

	@Override
	public List<Tag> getComments() throws IOException {
		try {
			// Tags double as comments, so every Tag row is returned, with no filter by trial or
			// plot.
			return sqliteHelper.queryAll(Tag.class);
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	@Override
	public Tag getComment(Integer commentId) throws IOException {
		try {
			return sqliteHelper.queryId(Tag.class, commentId);
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Applies removals first, then inserts links only for new tags not already present in this
	 * sample group, and finally saves the plot or specimen. Each step writes on its own, so a
	 * failure partway keeps the earlier deletions and inserts. plantNumber is stored in the
	 * OrganismNumber column.
	 */
	@Override
	public void setPlotComments(Plot plot, Integer plantNumber, PlotOrSpecimen plotOrSpecimen,
			int sampleGroupId,
			List<Tag> newTags, Set<Tag> removed) throws IOException {

		Dao<TagPlotUse,Object> dao=null;
		try {
			dao = sqliteHelper.getDao(TagPlotUse.class);
		} 
		catch (SQLException e) {
			throw new IOException("No TagPlotUse Dao", e);
		}
		
		// Forget about any that were Removed
		if (!Check.isEmpty(removed)) {
			for (Tag tag : removed) {
				try {
					DeleteBuilder<TagPlotUse, Object> deleteBuilder = dao.deleteBuilder();
				
					// All five keys are matched, so only this tag's link for this plot or specimen
					// in this one sample group is deleted. Links in other groups stay.
					deleteBuilder.where()
						.eq("TrialId", plot.getTrialId()).and()
						.eq("PlotId", plot.getPlotId()).and()
						.eq("OrganismNumber", plantNumber).and()
						.eq("QuickTagId", tag.getTagId()).and()
						.eq("SampleGroupId", sampleGroupId)
						 ;
					deleteBuilder.delete();
				} catch (SQLException e) {
					throw new IOException(makeIdentifier("removing: ", plot, plantNumber, tag), e);
				}
			}
		}
		
		// Sort out the new Tags
		if (newTags != null && ! newTags.isEmpty()) {
			
			// Tracked by id because two different tags may have the same label
			Set<Integer> tagIdsAlreadyInDatabase = new HashSet<>(); 
			
			try {
				// Reads the existing links after the removals above, so a tag both removed and
				// re-added in one call gets a fresh row. For example, existing tags {3,4} with
				// newTags [3,5,6] insert only 5 and 6.
				List<TagPlotUse> allCurrentUses = dao.queryBuilder().where()
					.eq("TrialId", plot.getTrialId()).and()
					.eq("PlotId", plot.getPlotId()).and()
					.eq("OrganismNumber", plantNumber).and()
					.eq("SampleGroupId", sampleGroupId)
					.query();
				
				for (TagPlotUse tpu : allCurrentUses) {
					tagIdsAlreadyInDatabase.add(tpu.getTagId());
				}
			} catch (SQLException e) {
				throw new IOException("Unable to add newTags", e);
			}
			
			// Add in anything which is New for this Plot
			List<Tag> toBeAdded = new ArrayList<>();
			
			for (Tag tag : newTags) {
				// Only tags already in the database are filtered out. A tag listed twice in
				// newTags itself passes this check twice and is inserted twice.
				if (! tagIdsAlreadyInDatabase.contains(tag.getTagId())) {
					toBeAdded.add(tag);
				}
			}
			
			for (Tag c : toBeAdded) {
				TagPlotUse tagPlotUse = new TagPlotUse();
				tagPlotUse.setTagId(c.getTagId());
				tagPlotUse.setPlotId(plot.getPlotId());
				tagPlotUse.setOrganismNumber(plantNumber);
				tagPlotUse.setTrialId(plot.getTrialId());
				tagPlotUse.setSampleGroupId(sampleGroupId);
				try {
					sqliteHelper.createDataEntry(tagPlotUse, TagPlotUse.class);
				} catch (SQLException e) {
					throw new IOException(makeIdentifier("Unable to add Tag usage", plot, plantNumber, c),e);
				}
			}
		}
		
		try {
			// Only sample group 0 stamps the change date. Edits to other groups still save the
			// entity below but keep its previous date.
			if (0==sampleGroupId) {
				plotOrSpecimen.setDateChangedInKDS(new Date());
			}
			
			// Each entity is written through its own DAO. Anything other than a Plot or a Specimen
			// throws IOException, and by then the tag links above have already changed.
			if (plotOrSpecimen instanceof Plot) {
				Dao<Plot,Integer> plotDao = sqliteHelper.getDao(Plot.class);
				plotDao.update((Plot)plotOrSpecimen);
			}
			else if (plotOrSpecimen instanceof Specimen) {
				Dao<Specimen,Integer> specimenDao = sqliteHelper.getDao(Specimen.class);
				specimenDao.update((Specimen)plotOrSpecimen);
			}
			else {
				throw new IOException("Unsupported entity class " + 
						plotOrSpecimen.getClass().getName());
			}
		}
		catch (SQLException e) {
	
			String msg = "Unable to save " + plotOrSpecimen.getClass().getName() +
							"#" + plotOrSpecimen.getEntityId();
			throw new IOException(msg, e);
		}
	}

	/**
	 * Builds the text used in error messages. For example, prefix "removing: ", trial 4, plot 12,
	 * plant 0 and tag 9 give "removing: : Trial#4 Plot#12 Spec#0 Tag#9". The Tag part is left out
	 * when tag is null, and a null plantNumber prints as "null".
	 */
	protected String makeIdentifier(String prefix, Plot plot, Integer plantNumber, Tag tag) {
		StringBuilder sb = new StringBuilder(prefix);
		sb.append(": Trial#").append(plot.getTrialId())
		  .append(" Plot#").append(plot.getPlotId())
		  .append(" Spec#").append(plantNumber)
		  ;
		if (tag != null) {
			sb.append(" Tag#").append(tag.getTagId());
		}
		
		return sb.toString();
	}

	@Override
	public void saveMultipleSamples(Collection<? extends Sample> samples, 
			boolean updateDateChangedInKDS)	throws IOException {
		
		// Saves the samples one at a time. The first failure stops the loop, and samples saved
		// before it stay saved.
		for (Sample s :samples) {
			saveSample(s, updateDateChangedInKDS);
		}
	}
	
	@Override
	public void saveSample(Sample sample) throws IOException {
		saveSample(sample, true);
	}
	
	@Override
	public void saveSample(Sample sample, boolean updateDateChangedInKDS)	throws IOException {
		
		try {
			// The date is stamped only when the flag is set and the sample is also a
			// KDSmartDbEntity. Other Sample implementations are saved with their date unchanged.
			if (updateDateChangedInKDS && sample instanceof KDSmartDbEntity) {
				sample.setDateChangedInKDS(new Date());
			}
			
			// getClass() because sample may be of a subclass that we
			// don't know about.
			sqliteHelper.updateObject(sample.getClass(), sample);
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}
	
	@Override
	public void savePlot(Plot plot, boolean setDateChanged) throws IOException {
		
		try {
			if (setDateChanged) {
				plot.setDateChangedInKDS(new Date());
			}
			sqliteHelper.updateObject(Plot.class, plot);
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}
	
	@Override
	public void saveSpecimen(Specimen specimen, boolean setDateChanged) throws IOException {
		try {
			if (setDateChanged) {
				specimen.setDateChangedInKDS(new Date());
			}
			sqliteHelper.updateObject(Specimen.class, specimen);
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}
	
	@Override
	public void addMultipleTags(List<Tag> tags) throws IOException {
		// An empty list returns before any listener is called. Otherwise each tag is saved without
		// its own notice, and one list-changed notice carries the count.
		if(tags.isEmpty()) {
			return ;
		}
		for( Tag tag : tags ) {
			addOrSaveTag(tag, false);
		}
		notifyTagListChanged(tags.size());
	}

	@Override
	public void addOrSaveTag(Tag tag) throws IOException {
		addOrSaveTag(tag, true);
	}
	
	@Override
	public void addOrSaveTag(Tag tag, boolean notify) throws IOException {
		try {
			// The id is read before createOrUpdate because creation can assign an id. A pre-call
			// id of zero or less is reported as an addition, and any other id as a change.
			int origId = tag.getTagId();
			Dao<Tag, Integer> tagDao = sqliteHelper.getDao(Tag.class);
			tagDao.createOrUpdate(tag);
			if(notify) {
				if(origId <= 0) {
					notifyTagAdded(tag);
				} else {
					notifyTagChanged(tag);
				}
			}
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}
		
	@Override
	public void addMultipleTraits(List<Trait> traits) throws IOException {
		// Unlike addMultipleTags, there is no empty check, so an empty list still sends
		// notifyTraitListChanged(0).
		for( Trait trait : traits ) {
			saveTrait(trait, false, false);
		}
		notifyTraitListChanged(traits.size());
	}
		
	@Override
	public void saveTrait(Trait trait, boolean setDateChanged) throws IOException {
		saveTrait(trait, setDateChanged, true);
	}
	
	@Override
	public void saveTrait(Trait trait, boolean setDateChanged, boolean notify) throws IOException {
		try {
			// Only a trait without an id gets the date stamp. An existing trait saved with
			// setDateChanged true keeps its old date here.
			if(trait.getTraitId() == null && setDateChanged) {
				trait.setDateChangedInKDS(new Date());
			}
			// An id alone does not choose update. If trait 17 has no row yet, queryId returns null
			// and the trait is created instead, announced as added rather than changed.
			if(trait.getTraitId() != null && sqliteHelper.queryId(Trait.class,
					trait.getTraitId()) != null) {
				sqliteHelper.updateObject(Trait.class, trait);
				if(notify) {
					notifyTraitChanged(trait);
				}
			} else {
				sqliteHelper.createDataEntry(trait, Trait.class);
				if(notify) {
					notifyTraitAdded(trait);
				}
			}
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}



	@Override
	public TrialInfo getTrialInfo(int trialId) throws IOException {
		return getTrialInfo(trialId, true);
	}

	@Override
	public TrialInfo getTrialInfo(int trialId, boolean wantLatestSampleDate) throws IOException {
		// An unknown trial gives null rather than an exception. Failures loading attributes or
		// trait ids throw IOException, while problems finding the latest sample date are only
		// logged.
		Trial trial = getTrial(trialId);
		if (trial == null) {
			return null;
		}
		TrialInfo tinfo = new TrialInfo();
		tinfo.trial = trial;
		tinfo.trialAttributes = getAllTrialAttributes(trialId);
		tinfo.plotAttributes = getAllPlotAttributesForTrial(trialId);
		tinfo.trialTraitIds = new ArrayList<Integer>(getTrialTraitIds(trialId));
		
		tinfo.databasePath = getDatabaseFile().getPath();
		tinfo.deviceIdentifier = getDeviceIdentifier();
		tinfo.deviceName = getKdsmartDeviceName();
		tinfo.operatorName = getKdsmartOperatorName();
		
		if (wantLatestSampleDate) {
			Class<? extends Sample> sampleClass = getSampleImplementationClass();
			try {
				Dao<? extends Sample,Integer> sampleDao = sqliteHelper.getDao(sampleClass);
				
				// MAX over MeasureDateTime comes back as raw text, and the code treats it as epoch
				// milliseconds. For example, "86400000" becomes one day after the epoch. A
				// non-numeric value is logged and latestSampleDate stays unset.
				String[] row = sampleDao.queryBuilder().selectRaw("MAX(MeasureDateTime)").where()
							.eq("TrialId", trialId).and().isNotNull("MeasureDateTime").queryRawFirst();
				
				if (row != null && row.length > 0) {
					String maxMeasured = row[0];
					if (maxMeasured != null) {
						// milliseconds 
						try {
							long tmp = Long.parseLong(maxMeasured);
							tinfo.latestSampleDate = new Date(tmp);
						} catch (NumberFormatException e) {
							Log.w(TAG, String.format("getTrialInfo(%d , %s)", trialId, sampleClass.getName()), e);
						}
					}
				}
			} 
			catch (SQLException e) {
				Log.w(TAG, String.format("getTrialInfo(%d , %s)", trialId, sampleClass.getName()), e);
			}
		}
		return tinfo;
	}

	@Override
	public List<Trial> getTrials() throws IOException {
		try {
			return sqliteHelper.queryAll(Trial.class);
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}
	
    @Override
    public int[] getTrialIds() throws IOException {
    	try {
			Dao<Trial,Integer> dao = sqliteHelper.getDao(Trial.class);
			// TrialId values arrive as strings. Null or non-numeric ones are skipped silently, so
			// the array can be shorter than the number of Trial rows.
			GenericRawResults<String[]> rows = dao.queryBuilder().selectColumns("TrialId").queryRaw();
			List<Integer> list = new ArrayList<Integer>();
			for (String[] row : rows) {
				String s = row[0];
				if (s != null) {
					try {
						list.add(Integer.valueOf(s));
					} catch(NumberFormatException ex) {}
				}
			}
			
			int[] result = new int[list.size()];
			// Fills the array from the last index down. The loop direction does not change the
			// order: result[i] still equals list.get(i).
			int index = list.size();
			while (--index >= 0) {
				result[index] = list.get(index);
			}
			return result;
		} catch (SQLException e) {
			throw new IOException(e);
		}
    }
    
	@Override
	public void saveTrial(Trial trial) throws IOException {
		saveTrial(trial, null, true);
	}

	@Override
	public void saveTrial(Trial trial, boolean notify) throws IOException {
		saveTrial(trial, null, notify);
	}
	
	@Override
	public void saveTrial(Trial trial, List<TrialAttribute> attributes, boolean notify) throws IOException {
		try {
			Dao<Trial,?> dao = sqliteHelper.getDao(Trial.class);
			// Whether the trial is new is decided before createOrUpdate, since creation gives it a
			// non-zero id. That id is then read back and used for the attributes.
			boolean newTrial = trial.getTrialId() == 0;
			dao.createOrUpdate(trial);
			if(attributes != null) {
				int trialId = trial.getTrialId();
				Dao<TrialAttribute, ?> dao_ta = sqliteHelper.getDao(TrialAttribute.class);
				for(TrialAttribute ta : attributes) {
					// Attributes with trial id 0 or below are adopted by this trial. For example,
					// once the trial gets id 8, an attribute with id 0 becomes 8, one already at 8
					// is kept, and one at 5 throws. By then the trial and earlier attributes are
					// already written.
					if(ta.getTrialId() != trialId) {
						if(ta.getTrialId() > 0) {
							throw new IOException("Internal error: TrialAttribute '"+
									ta.getTrialAttributeName() + "' already has trialId=" + ta.getTrialId());
						}
						ta.setTrialId(trialId);
					}
					dao_ta.createOrUpdate(ta);
				}
			}
			if(notify) {
				if(newTrial) {
					notifyTrialAdded(trial);
				} else {
					notifyTrialChanged(trial);
				}
			}
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}
	
	@Override
	public Trial getTrial(Integer trialId) throws IOException {
		try {
			return sqliteHelper.queryId(Trial.class, trialId);
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}
	
	@Override
	public Trial findTrialByName(String trialName) throws IOException {
		Trial found = null;
		// Scans every trial and returns the first whose name matches ignoring case, or null when
		// none match.
		for (Trial t : getTrials()) {
			if (trialName.equalsIgnoreCase(t.getTrialName())) {
				found = t;
				break;
			}
		}
		return found;
	}

	/**
	 * Pairs an entity class with the name of the column holding its trial id. removeTrials uses it
	 * to delete each table's rows for one trial.
	 */
	public static class TrialRemovalInfo {
		public final Class<?> entityClass;
		public final String trialIdColumnName;
		public TrialRemovalInfo(Class<?> c, String idColumnName) {
			this.entityClass = c;
			this.trialIdColumnName = idColumnName;
		}
	}
	
	/**
	 * The list order is the deletion order for each trial. Including Trial.class is what lets
	 * removeTrials report a trial id as removed.
	 */
	protected abstract List<TrialRemovalInfo> getTrialRemovalInfo();
	
	@Override
	public List<Integer> removeTrials(int[] trialIds) throws IOException {
		Set<Integer> idsRemoved = new HashSet<Integer>();
		try {
			for (int trialId : trialIds) {
				// The removal list is fetched afresh for every trial id. A SQLException anywhere
				// aborts the remaining work, and listeners are not notified.
				for (TrialRemovalInfo info : getTrialRemovalInfo()) {
					Dao<?,?> dao = sqliteHelper.getDao(info.entityClass);
					// Media files are deleted from disk before their rows go, while the file paths
					// can still be read. The result of file.delete() is ignored, so a file that
					// can't be removed does not stop the purge.
					if (MediaFileRecord.class.equals(info.entityClass)) {
						CloseableIterator<MediaFileRecord> iterator = sqliteHelper.getDao(MediaFileRecord.class).queryBuilder().where()
								.eq("TrialId", trialId).iterator();
						try {
							while (iterator.hasNext()) {
								MediaFileRecord mfr = iterator.next();
								// Remove from filesystem
								File file = new File(mfr.getFilePath());
								if (file.exists()) {
									file.delete();
								}
							}
						}
						finally {
							iterator.closeQuietly();
						}
					}
					DeleteBuilder<?,?> deleteBuilder = dao.deleteBuilder();
					deleteBuilder.where().eq(info.trialIdColumnName, trialId);
					deleteBuilder.delete();
					
					// The id is recorded once the Trial table's delete has run, whether or not a
					// row actually matched. A Set keeps it to one entry even if the list names
					// Trial twice.
					if (Trial.class.isAssignableFrom(info.entityClass)) {
						idsRemoved.add(trialId);
					}
				}
			}
		} catch (SQLException e) {
			throw new IOException(e);
		}
		notifyTrialsRemoved(idsRemoved);
		return new ArrayList<Integer>(idsRemoved);
	}

	@Override
	public Set<Integer> getTrialTraitIds(int trialId) throws IOException {
        Set<Integer> result = new HashSet<Integer>();
        try {
            Dao<TraitInstance,Integer> tiDao = sqliteHelper.getDao(TraitInstance.class);
            // DISTINCT keeps each trait once, even when a trait has several instances in the
            // trial.
            GenericRawResults<String[]> rows = tiDao.queryBuilder().distinct()
                    .selectColumns(
                            "TraitId"
                    ).where()
                    .eq("TrialId", trialId)
                    .queryRaw();
            for (String[] row : rows) {
                result.add(Integer.valueOf(row[0]));
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
        return result;
    }

	@Override
	public Map<Trait, Integer> getSampleCountsByTrait(int trialId) throws IOException {
        return getSampleCountsByTrait(trialId, getSampleImplementationClass());
	}

	@Override
	public Map<Trait, Integer> getSampleCountsByTrait(int trialId, Class<? extends Sample> sampleClass) throws IOException {

        try {
            Map<Integer,Trait> traitMap = getTraitMap();

            Dao<? extends Sample,Integer> dao = sqliteHelper.getDao(sampleClass);
            GenericRawResults<String[]> rows = dao.queryBuilder()
                    .selectColumns(
                            "TraitId"
                    ).where()
                    .eq("TrialId", trialId).queryRaw();
            Bag<Integer> counts = new HashBag<Integer>();

            for (String[] row : rows) {
                try {
                    Integer traitId = Integer.valueOf(row[0]);
                    counts.add(traitId);
                } catch (NumberFormatException e) {
                    // ignore
                }
            }

            Map<Trait,Integer> result = new HashMap<Trait, Integer>();
            for (Integer traitId : counts.uniqueSet()) {
                Trait trait = traitMap.get(traitId);
                if (trait != null) {
                    result.put(trait, counts.getCount(traitId));
                }
            }
            return result;
        }
        catch (SQLException e) {
            throw new IOException(e);
        }
	}

	@Override
	public Set<Trait> getTrialTraits(Integer trialId) throws IOException {
		Set<Trait> result = new HashSet<Trait>();
		// A null trialId gives an empty set. An empty id set skips the query, avoiding an IN
		// clause with no values.
		if (null != trialId) {
			try {
				Set<Integer> traitIds = getTrialTraitIds(trialId);
				if (! traitIds.isEmpty()) {
					Dao<Trait,Integer> traitDao = sqliteHelper.getDao(Trait.class);
					List<Trait> traits = traitDao.queryBuilder().where().in("TraitId", traitIds).query();
					result.addAll(traits);
				}
			} catch (SQLException e) {
				throw new IOException(e);
			}
		}
		return result;
	}

	@Override
	public int getTraitCount() throws IOException {
		try {
			Dao<Trait,?> dao = sqliteHelper.getDao(Trait.class);
			// countOf returns a long, which is cast to int without a range check, unlike
			// getPlotCount.
			return (int) dao.countOf();
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}
	
	@Override
	public List<Trait> getTraits() throws IOException {
		try {
			return sqliteHelper.queryAll(Trait.class);
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	@Override
	public Trait getTrait(Integer traitId) throws IOException {
		try {
			Dao<Trait,Integer> dao = sqliteHelper.getDao(Trait.class);
			// Unlike getTrial, a missing id throws IOException instead of returning null.
			// queryForId returns null for an absent row, which is what triggers the throw.
			Trait result = dao.queryForId(traitId);
			if (result == null) {
				throw new IOException("No Trait with ID="+traitId);
			}
			return result;
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void removeTraitsFromTrial(Trial trial, List<Trait> traits) throws IOException {
		// An empty list returns before any delete or notification. Otherwise only this trial's
		// TraitInstance and Sample rows for those traits are removed, the Trait rows stay, and
		// listeners get a trial-changed notice.
		if (traits.isEmpty()) {
			return ;
		}
		
		try {
			List<Integer> traitIds = new ArrayList<Integer>(traits.size());
			for (Trait trait : traits) {
				traitIds.add(trait.getTraitId());
			}
			
			Dao<TraitInstance,?> tiDao = sqliteHelper.getDao(TraitInstance.class);
			DeleteBuilder<TraitInstance,?> tiDelete = tiDao.deleteBuilder();
			tiDelete.where().eq("TrialId", trial.getTrialId()).and().in(
					"TraitId", traitIds);
			tiDelete.delete();
			
			Dao<? extends Sample,?> sampleDao = sqliteHelper.getDao(getSampleImplementationClass());
			DeleteBuilder<? extends Sample,?> sampleDelete = sampleDao.deleteBuilder();
			sampleDelete.where().eq("TrialId", trial.getTrialId()).and().in(
					"TraitId", traitIds);
			sampleDelete.delete();

			notifyTrialChanged(trial);
		} catch (SQLException e) {
			throw new IOException(e);
		}

	}
	
	@Override
	public void removeTraits(int[] traitIds) throws IOException {
		try {
			Class<? extends Sample> sampleClass = getSampleImplementationClass();
			// For each trait, samples in every trial are deleted first, then all requested Trait
			// rows in one call. Listeners hear only after both steps succeed.
			for (int traitId : traitIds) {
				try {
					Dao<? extends Sample,Integer> dao = sqliteHelper.getDao(sampleClass);
					DeleteBuilder<? extends Sample,Integer> deleteBuilder = dao.deleteBuilder();
					deleteBuilder.where().eq("TraitId", traitId);
					deleteBuilder.delete();
				} catch (SQLException e) {
					Log.w(TAG, "removeTraits", e);
					throw new IOException(e);
				}
			}
			sqliteHelper.deleteRequestedRow(Trait.class, traitIds, "TraitId");
			notifyTraitsRemoved(traitIds);
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Appends to the caller's list rather than returning a new one. Ids that don't parse as
	 * integers are skipped.
	 */
	protected void collectIds(Class<?> clz, String idColumnName, List<Integer> ids) throws SQLException {
		Dao<?,Integer> dao = sqliteHelper.getDao(clz);
		GenericRawResults<String[]> rows = dao.queryBuilder().selectColumns(idColumnName).queryRaw();
		for (String[] row : rows) {
			try {
				ids.add(Integer.valueOf(row[0]));
			} catch (NumberFormatException e) {
				// Skip this one
			}
		}
	}
	
	@Override
	public List<Integer> removeTags(int[] tagIds) throws IOException {
		List<Integer> idsDeleted = new ArrayList<Integer>();
		// Every tag's plot links are deleted before any Tag row, so no link rows remain pointing
		// at the removed tags.
		for (int tagId : tagIds) {
			try {
				Dao<TagPlotUse,Integer> tpudao = sqliteHelper.getDao(TagPlotUse.class);
				DeleteBuilder<TagPlotUse,Integer> deleteBuilder = tpudao.deleteBuilder();
				deleteBuilder.where().eq("QuickTagId", tagId);
				deleteBuilder.delete();
			} catch (SQLException e) {
				Log.w(TAG, "removeTraits", e);
				throw new IOException(e);
			}
		}
		
		try {
			// Only ids that still have a Tag row are returned, but listeners get the full
			// requested array. For example, [4, 99] with no tag 99 returns [4] and notifies with
			// [4, 99].
			for (int tagId : tagIds) {
				if (sqliteHelper.queryId(Tag.class, tagId) != null) {
					idsDeleted.add(tagId);
				}
			}
			
			sqliteHelper.deleteRequestedRow(Tag.class, tagIds, "QuicktagId");
			notifyTagsRemoved(tagIds);
			return idsDeleted;
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	
	@Override
	public Set<String> getPlotTypesForTrial(int trialId) throws IOException {
		
		try {
			Dao<Plot,Integer> dao = sqliteHelper.getDao(Plot.class);
			GenericRawResults<String[]> rows = dao.queryBuilder()
					.distinct()
					.selectColumns("PlotType").where().isNotNull("PlotType").and().eq("TrialId", trialId).queryRaw();
				Set<String> result = new HashSet<String>();
				for (String[] row : rows) {
					String plotType = row[0];
					if (plotType != null && ! plotType.isEmpty()) {
						result.add(plotType);
					}
				}
				return result;
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
	}

	@Override
	public int getPlotCount(Trial trial) throws IOException {
		try {
			Dao<Plot,?> dao = sqliteHelper.getDao(Plot.class);
			long count = dao.queryBuilder().where().eq("TrialId", trial.getTrialId()).countOf();
			// Values beyond the int range throw instead of wrapping round on the cast.
			if (count > Integer.MAX_VALUE) {
				throw new IOException("Too many plots: " + count);
			}
			return (int) count;
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
	}
	
	@Override
	public Either<? extends Throwable,Boolean> visitPlotsForTrial(
			int trialId, 
			SampleGroupChoice sampleGroupIdForTags,
			WithPlotAttributesOption withPlotAttributes,	// Whether to add a List<PlotAttributeValue>
			TrialItemVisitor<Plot> plotVisitor)	{

		// Plot attribute values are loaded only when the option equals WITH_PLOT_ATTRIBUTES. Any
		// other value, including null, leaves them unset.
		final boolean wantPlotAttributes = WithPlotAttributesOption.WITH_PLOT_ATTRIBUTES.equals(withPlotAttributes);

		CloseableIterator<Plot> plotIterator = null;
		
		try {
			// Builds a tag lookup once, so each plot and specimen resolves its tag ids in memory
			// instead of querying the Tag table again.
			Map<Integer,Tag> commentById = new HashMap<Integer, Tag>();
			for (Tag c :getComments()) {
				commentById.put(c.getTagId(), c);
			}

			Map<Integer,PlotAttribute> attributeById = new HashMap<>();
			if (wantPlotAttributes) {
				List<PlotAttribute> plotAttributes = getAllPlotAttributesForTrial(trialId);
				if (!plotAttributes.isEmpty()) {
					for (PlotAttribute pa : plotAttributes) {
						attributeById.put(pa.getPlotAttributeId(),pa);
					}
				}
			}
			
			Dao<Plot,Integer> dao = sqliteHelper.getDao(Plot.class);
			QueryBuilder<Plot, Integer> qb = dao.queryBuilder();
			// The visitor is told the plot count first. reset() then clears the counting query so
			// the same builder can be rebuilt to iterate the rows.
			long count = qb.where().eq("TrialId", trialId).countOf();
			plotVisitor.setExpectedItemCount((int) count);
			qb.reset();
			
			plotIterator = qb.where().eq("TrialId", trialId).iterator();
		
			// Add stuff to each Plot
			while (plotIterator.hasNext()) {
				Plot plot = plotIterator.next();
				
				if (wantPlotAttributes) {
					plot.plotAttributeValues = getPlotAttributeValues(trialId, plot.getPlotId());
					for (PlotAttributeValue pav : plot.plotAttributeValues) {
						PlotAttribute pa = attributeById.get(pav.getAttributeId());
						// A value whose attribute id is missing from the lookup gets a placeholder
						// name. For example, id 12 becomes "PlotAttr#12".
						pav.plotAttributeName = (pa==null? "PlotAttr#"+pav.getAttributeId() : pa.getPlotAttributeName());
					}
				}
				
				// Tags for the Plot itself - the Specimen ones are added in addSpecimensToPlot below
				Map<Integer, Set<Integer>> tagIdsBySampleGroupId = getTagIdsBySampleGroupIdFor(trialId,plot.getPlotId(),
						PlotOrSpecimen.ORGANISM_NUMBER_IS_PLOT,sampleGroupIdForTags);
				Map<Integer, List<Tag>> tagsBySampleGroupId = KDSmartDbUtil.collectComments(commentById, tagIdsBySampleGroupId);
				plot.setTagsUsing(tagsBySampleGroupId);
				
				// add the Specimens (with their tags) to the Plot
				addSpecimensToPlot(trialId,plot,sampleGroupIdForTags,commentById);
				
				// Call return if the visitor wants us to stop
				if (!plotVisitor.consumeItem(plot)) {
					// Returns right(false) when the visitor asks to stop, right(true) after every
					// plot, and left(exception) on a database failure. The finally block closes
					// the iterator on every path.
					return Either.right(Boolean.valueOf(false));
				}
			}
		}
		catch (SQLException e) {
			return Either.left(e);
		}
		catch (IOException e) {
			return Either.left(e);
		}
		finally {
			if (plotIterator != null) {
				plotIterator.closeQuietly();
			}
		}
		
		return Either.right(Boolean.valueOf(true));
	}
	
	@Override
	public Either<? extends Throwable,Boolean> visitPlotAttributesForTrial(
			int trialId, TrialItemVisitor<PlotAttribute> visitor) {

		CloseableIterator<PlotAttribute> iterator = null;
		
		try {
			Dao<PlotAttribute,Integer> dao = sqliteHelper.getDao(PlotAttribute.class);
			QueryBuilder<PlotAttribute, Integer> qb = dao.queryBuilder();
			// Same count-then-reset pattern as visitPlotsForTrial. The visitor learns the expected
			// total before the first item arrives.
			long count = qb.where().eq("TrialId",trialId).countOf();
			visitor.setExpectedItemCount((int)count);
			qb.reset();
						
			iterator = qb.where().eq("TrialId", trialId).iterator();
			while (iterator.hasNext()) {
				if (! visitor.consumeItem(iterator.next())) {
					return Either.right(Boolean.valueOf(false));
				}
			}
		}
		catch (SQLException e) {
			return Either.left(e);
		}
		catch (IOException e) {
			return Either.left(e);
		}
		finally {
			if (iterator != null) {
				iterator.closeQuietly();
			}
		}
		return Either.right(Boolean.valueOf(true));
	}
	
	@Override
	public Either<? extends Throwable,Boolean> visitPlotAttributeValuesForTrial(
			int trialId, TrialItemVisitor<PlotAttributeValue> visitor) {

		CloseableIterator<PlotAttributeValue> iterator = null;
		
		try {
			Dao<PlotAttributeValue,Integer> dao = sqliteHelper.getDao(PlotAttributeValue.class);
			QueryBuilder<PlotAttributeValue, Integer> qb = dao.queryBuilder();
			// Returns right(false) if the visitor stops early, right(true) after all values, and
			// left(exception) on failure.
			long count = qb.where().eq("TrialId",trialId).countOf();
			visitor.setExpectedItemCount((int)count);
			qb.reset();
						
			iterator = qb.where().eq("TrialId", trialId).iterator();
			while (iterator.hasNext()) {
				if (! visitor.consumeItem(iterator.next())) {
					return Either.right(Boolean.valueOf(false));
				}
			}
		}
		catch (SQLException e) {
			return Either.left(e);
		}
		catch (IOException e) {
			return Either.left(e);
		}
		finally {
			if (iterator != null) {
				iterator.closeQuietly();
			}
		}
		return Either.right(Boolean.valueOf(true));
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void visitScoredSamplesForTrait(int traitId, Predicate<Sample> visitor)
			throws IOException {

		CloseableIterator<? extends Sample> iterator = null;
		
		try {
			Dao<? extends Sample,?> sampleDao = sqliteHelper.getDao(getSampleImplementationClass());
			
			// Selects samples for the trait in every trial, skipping any with a null
			// MeasureDateTime, which this class treats as unscored. Errors while closing the
			// iterator are ignored.
			iterator = sampleDao.queryBuilder()
					.where()
					.eq("TraitId", traitId).and()
					.isNotNull("MeasureDateTime")
					.iterator();
			
			while (iterator.hasNext()) {
				Sample sample = iterator.next();
				if (!visitor.evaluate(sample)) break;
			}
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
		finally {
			if (iterator != null) {
				try {
					iterator.close();
				} catch (Exception e) {}
			}
		}
	}

	@Override
	public void visitSamplesForTrial(SampleGroupChoice sampleGroupChoice,
			int trialId,           // Only Samples relating to this trialId will be retrieved
			SampleOrder sampleOrder,       // in what order shall samples be retrieved?
			TrialItemVisitor<Sample> sampleVisitor) // for each Sample... 
					throws IOException {

		CloseableIterator<? extends Sample> iterator = null;
		
		try {
			QueryBuilder<? extends Sample,?> queryBuilder = sqliteHelper.getDao(getSampleImplementationClass()).queryBuilder();
			
			Integer sampleGroupId;
			// Maps the choice to a group filter. Null and KDSMART_SAMPLE_GROUP mean group 0,
			// NO_TAGS_SAMPLE_GROUP means null (no group filter), and anything else uses its own
			// id.
			if (sampleGroupChoice==null || SampleGroupChoice.KDSMART_SAMPLE_GROUP==sampleGroupChoice) {
				sampleGroupId = 0;
			}
			else if (SampleGroupChoice.NO_TAGS_SAMPLE_GROUP==sampleGroupChoice) {
				sampleGroupId = null;  // i.e. match ALL records
			}
			else {
				sampleGroupId = sampleGroupChoice.sampleGroupId;
			}
			
			switch (sampleOrder) {
				case ALL_UNORDERED : {
					// When isRunningOnKdsmart() is true, the group filter is dropped even if an id
					// was chosen, and every sample of the trial is returned.
					if(sampleGroupId != null && !isRunningOnKdsmart()) {
						queryBuilder.where().eq("SampleGroupId", sampleGroupId).and().eq("TrialId", trialId);						
					} else {
						queryBuilder.where().eq("TrialId", trialId);
					}
					break;
				}
			
				// Only plot-level samples (SpecimenNumber equal to ORGANISM_NUMBER_IS_PLOT) are
				// selected, sorted ascending by plot, then trait, then instance number.
				case ONLY_PLOTS_BY_PLOT_ID_THEN_TRAIT_ID_THEN_INSTANCE_NUMBER_ORDER : {
					
					if(sampleGroupId != null && !isRunningOnKdsmart()) {
						queryBuilder.where()
							.eq("SampleGroupId", sampleGroupId).and()
							.eq("TrialId", trialId).and()
							.eq("SpecimenNumber", PlotOrSpecimen.ORGANISM_NUMBER_IS_PLOT);
					} else {
						queryBuilder.where().eq("TrialId", trialId)
						.and().eq("SpecimenNumber", PlotOrSpecimen.ORGANISM_NUMBER_IS_PLOT);
					}
					
					queryBuilder.orderBy("PlotId", true)
						.orderBy("TraitId", true)
						.orderBy("TraitInstanceNumber", true)
						;
					
					break;
				}
					
				// Includes specimen samples too. SpecimenNumber is the last sort key, so within
				// one plot, trait and instance the plot-level sample comes before specimens
				// whenever its number sorts lowest.
				case ALL_BY_PLOT_ID_THEN_TRAIT_ID_THEN_INSTANCE_NUMBER_ORDER_THEN_SPECIMEN_NUMBER : {
					
					if(sampleGroupId != null && !isRunningOnKdsmart()) {
						queryBuilder.where().eq("SampleGroupId", sampleGroupId).and()
						.eq("TrialId", trialId);
					} else {
						queryBuilder.where().eq("TrialId", trialId);
					}
					queryBuilder.orderBy("PlotId", true)
					.orderBy("TraitId", true)
					.orderBy("TraitInstanceNumber", true)
					.orderBy("SpecimenNumber", true)
					;
					break;
				}
				default:
					// Any other SampleOrder throws before a query is run, so the iterator stays
					// null.
					throw new IOException("Unsupported SampleOrder: " + sampleOrder);
			}
			
			iterator = queryBuilder.iterator();
			
			while (iterator.hasNext()) {
				if (!sampleVisitor.consumeItem(iterator.next())) break;   // if we return false, we want to stop processing...
			}
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
		finally {
			if (iterator != null) {
				iterator.closeQuietly();
			}
		}
	}

	@Override
	public void collectTraitInstanceSampleCounts(Collection<TraitInstance> coll, Class<? extends Sample> sampleClass)
			throws IOException {

		// An empty collection throws. All instances must share one trial: ids 5, 5, 6 throw at the
		// third. If the first instance has trial id 0, the next instance's id is taken instead.
		if (coll.isEmpty()) {
			throw new IOException("No Trait Instances");
		}
		int trialId = 0;
		Map<String,TraitInstance> tiByTraitAndInstance = new HashMap<String, TraitInstance>();
		for (TraitInstance ti : coll) {
			if (trialId==0) {
				trialId = ti.getTrialId();
			}
			else {
				if (trialId != ti.getTrialId()) {
					throw new IOException("TrialIds must all be the same");
				}
			}
			String key = KDSmartDbUtil.makeKey(ti);
			tiByTraitAndInstance.put(key, ti);
			// Counts are zeroed before counting, so repeated calls replace the numbers rather than
			// adding to them.
			ti.scoredSampleCount = 0;
		}

		CloseableIterator<? extends Sample> iterator = null;
		try {
			Dao<? extends Sample,Integer> sampleDao = sqliteHelper.getDao(sampleClass);
			iterator = sampleDao.queryBuilder().where().eq("TrialId", trialId)
				.iterator();
			
			while (iterator.hasNext()) {
				Sample sample = iterator.next();
				// Only scored samples count. Each is matched to an instance through the same
				// makeKey used above, and samples for instances outside the collection are
				// ignored.
				if (sample.hasBeenScored()) {
					String key = KDSmartDbUtil.makeKey(sample);
					TraitInstance ti = tiByTraitAndInstance.get(key);
					if (ti != null) {
						++ ti.scoredSampleCount;
					}
				}
			}
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
		finally {
			if (iterator != null) {
				iterator.closeQuietly();
			}
		}
	}
	
	@Override
	public List<TraitInstance> getTraitInstances(int trialId, WithTraitOption withTraitOption) throws IOException {
		try {
			Map<Integer,Trait> traitById = null;
			if (withTraitOption.shouldReturnTraits()) {
				traitById = getTraitMap();
			}
			
			Dao<TraitInstance,?> dao = sqliteHelper.getDao(TraitInstance.class);
			List<TraitInstance> result = dao.queryBuilder().where()
				.eq("TrialId", trialId).query();
			
			for (TraitInstance ti : result) {
				// Traits are attached only when requested, and only where ti.trait is still null,
				// so a trait already set on an instance is kept.
				if (traitById != null) {
					if (ti.trait == null) {
						ti.trait = traitById.get(ti.getTraitId());
					}
				}
			}
			
			return result;
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
	}
	
	@Override
	public Map<Integer, Trait> getTraitMap() throws IOException {
		try {
			Map<Integer,Trait> traitById = new HashMap<Integer,Trait>();
			// Loads every Trait once into an id map. Callers join instances and samples to traits
			// in memory instead of issuing a query per row.
			for (Trait t : sqliteHelper.getDao(Trait.class).queryForAll()) {
				traitById.put(t.getTraitId(), t);
			}
			return traitById;
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void visitTraitInstancesForTrial(int trialId,
			WithTraitOption withTraitOption,
			Predicate<TraitInstance> traitInstanceVisitor) throws IOException {
		
		Map<Integer,Trait> traitById = getTraitMap();
		visitTraitInstancesForTrial(trialId, traitById, withTraitOption.includesCALC(), traitInstanceVisitor);
	}
	
	@Override
	protected void visitTraitInstancesForTrial(
			int trialId, 
			Map<Integer,Trait> traitById,
			boolean wantCALC,
			Predicate<TraitInstance> traitInstanceVisitor) throws IOException {
		
		try {
			List<TraitInstance> list = sqliteHelper.getDao(TraitInstance.class).queryBuilder()
					.where().eq("TrialId", trialId).query();
			
			for (TraitInstance ti : list) {
				if (traitById != null) {
					// Unlike getTraitInstances, a non-null map overwrites ti.trait on every
					// instance. Instances with no trait attached are never treated as CALC.
					ti.trait = traitById.get(ti.getTraitId());
				}
				// With wantCALC false, instances of CALC traits are skipped before the visitor
				// sees them. The visitor returning false ends the walk at once.
				if (!wantCALC && ti.trait != null && TraitDataType.CALC == ti.trait.getTraitDataType()) {
					// Skip it
					continue;
				}
				if (!traitInstanceVisitor.evaluate(ti)) {
					return;
				}
			}
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void visitTagsForTrial(int trialId, Predicate<TagPlotUse> tagPlotUseVisitor) throws IOException {
		
		try {
			// Loads the trial's links into a list first, so the visitor runs with no open cursor.
			List<TagPlotUse> list = sqliteHelper.getDao(TagPlotUse.class).queryBuilder()
					.where().eq("TrialId", trialId).query();
			for (TagPlotUse tPU : list) {
				if (!tagPlotUseVisitor.evaluate(tPU)) return ;
			}
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
	}
    
    @Override
    public void saveTraitInstances(Set<TraitInstance> traitInstances) throws IOException {
        // One timestamp is shared by every new instance in the call. Instances with an id above
        // zero keep their existing date.
        Date now = new Date();
        for (TraitInstance ti : traitInstances) {
            try {
                if (ti.getTraitInstanceId() <= 0) {
                    // Only set dateChangedInKDS if it's a new Instance
                    ti.setDateChangedInKDS(now);
                }
                sqliteHelper.updateObject(TraitInstance.class, ti);
            } catch (SQLException e) {
                throw new IOException(e);
            }
        }
    }
    
    @SuppressWarnings("unchecked")
	@Override
	public void visitTrialMediaFileRecords(SampleGroupChoice sampleGroupChoice,int trialId,
			Predicate<MediaFileRecord> visitor) throws IOException {

		CloseableIterator<MediaFileRecord> iterator = null;
		
		try {
			Dao<MediaFileRecord,?> dao = sqliteHelper.getDao(MediaFileRecord.class);

            // A null choice and ANY_SAMPLE_GROUP both list records from every group. Other choices
            // pass through checkSampleGroupId before filtering on that id.
            if(sampleGroupChoice==null || SampleGroupChoice.ANY_SAMPLE_GROUP==sampleGroupChoice) {
                iterator = dao.queryBuilder().where()
                        .eq("TrialId", trialId).iterator();
            }else{
                int sampleGroupId = KDSmartDbUtil.checkSampleGroupId(sampleGroupChoice);
                iterator = dao.queryBuilder().where()
                        .eq("SampleGroupId", sampleGroupId).and()
                        .eq("TrialId", trialId).iterator();
            }

			while (iterator.hasNext()) {
				MediaFileRecord sample = iterator.next();
				if (!visitor.evaluate(sample)) break;
			}
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
		finally {
			if (iterator != null) {
				try {
					iterator.close();
				} catch (Exception e) {}
			}
		}
	}
    
    @SuppressWarnings("unchecked")
    @Override
    public void visitTrialMediaFileRecords(
        SampleGroupChoice sampleGroupChoice, Trial trial, Plot plot, int specimenNumber,
        Predicate<MediaFileRecord> visitor) throws IOException
    {
        CloseableIterator<MediaFileRecord> iterator = null;
        
        try {
			Dao<MediaFileRecord,?> dao = sqliteHelper.getDao(MediaFileRecord.class);

            // Here only ANY_SAMPLE_GROUP skips the group filter. A null choice, unlike in the
            // trial-wide overload, goes through checkSampleGroupId.
            if(SampleGroupChoice.ANY_SAMPLE_GROUP==sampleGroupChoice) {
                iterator = dao.queryBuilder().where()
                        .eq("TrialId", trial.getTrialId()).and()
                        .eq("PlotId", plot.getPlotId()).and()
                        .eq("SpecimenNumber", specimenNumber).iterator();
            } else {
                int sampleGroupId = KDSmartDbUtil.checkSampleGroupId(sampleGroupChoice);
                iterator = dao.queryBuilder().where()
                        .eq("SampleGroupId", sampleGroupId).and()
                        .eq("TrialId", trial.getTrialId()).and()
                        .eq("PlotId", plot.getPlotId()).and()
                        .eq("SpecimenNumber", specimenNumber).iterator();
            }
            
            while (iterator.hasNext()) {
                MediaFileRecord sample = iterator.next();
                if (!visitor.evaluate(sample)) break;
            }
        }
        catch (SQLException e) {
            throw new IOException(e);
        }
        finally {
			if (iterator != null) {
				try {
					iterator.close();
				} catch (Exception e) {}
			}
        }
	}
	

	/**
	 * Takes a Closure, so every matching record is visited with no early stop. A null plotId means
	 * records for all plots of the trial.
	 */
	@Override
	protected void visitMediaFileRecords(
		SampleGroupChoice sampleGroupChoice, int trialId, Integer plotId, Closure<MediaFileRecord> visitor) throws IOException 
	{
		CloseableIterator<MediaFileRecord> iterator = null;
		try {
			Dao<MediaFileRecord,Integer> dao = sqliteHelper.getDao(MediaFileRecord.class);
			

            if(SampleGroupChoice.ANY_SAMPLE_GROUP==sampleGroupChoice) {
                if(plotId==null) {
                    iterator = dao.queryBuilder().where()
                            .eq("TrialId", trialId).iterator();
                } else {
                    iterator = dao.queryBuilder().where()
                            .eq("TrialId", trialId).and()
                            .eq("PlotId", plotId).iterator();
                }
            } else {
                int sampleGroupId = KDSmartDbUtil.checkSampleGroupId(sampleGroupChoice);
                if (plotId == null) {
                    iterator = dao.queryBuilder().where()
                            .eq("SampleGroupId", sampleGroupId).and()
                            .eq("TrialId", trialId).iterator();
                } else {
                    iterator = dao.queryBuilder().where()
                            .eq("SampleGroupId", sampleGroupId).and()
                            .eq("TrialId", trialId).and()
                            .eq("PlotId", plotId).iterator();
                }
            }
			
			while (iterator.hasNext()) {
				MediaFileRecord mfr = iterator.next();
				visitor.execute(mfr);
			}
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
		finally {
			if (iterator != null) {
                iterator.closeQuietly();
			}
		}
	}

	
	@Override
	public void addMediaFileRecord(MediaFileRecord mfr) throws IOException {
		try {
			// Writes only the row; the file at the record's path is not created or checked here.
			sqliteHelper.createDataEntry(mfr, MediaFileRecord.class);
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void removeMediaFileRecord(MediaFileRecord mfr) throws IOException {
		try {
			// The row is deleted before the file. If the file can't be deleted, that is only
			// logged, so the row stays gone either way.
			sqliteHelper.deleteObject(MediaFileRecord.class, mfr);
			// Remove from filesystem
			File file = new File(mfr.getFilePath());
			if (!file.delete()) {
				Log.w(TAG, "removeMediaFileRecord: failed to delete " + file.getPath());
			}
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * Records trials, traits and tags created during an import so that their "added" notices can
	 * be sent later in one pass. Updates notify at once instead. Each getItemConsumerHelper call
	 * creates a fresh instance with empty lists.
	 */
	private class ItemConsumerHelperImpl implements ItemConsumerHelper {

		/**
		 * These lists only grow. notifyCreatedTTT does not clear them, so calling it twice repeats
		 * every notice.
		 */
		final List<Trial> trialsAdded = new ArrayList<Trial>();
		final List<Trait> traitsAdded = new ArrayList<Trait>();
		final List<Tag>   tagsAdded   = new ArrayList<Tag>();

		ItemConsumerHelperImpl() {
		}
		
		@Override 
		public void notifyCreatedTTT() {
			// Notices go out in a fixed order: all trials, then all traits, then all tags.
			for (Trial trial : trialsAdded) {
				notifyTrialAdded(trial);
			}
			for (Trait trait : traitsAdded) {
				notifyTraitAdded(trait);
			}
			for (Tag tag : tagsAdded) {
				notifyTagAdded(tag);
			}
		}
		
		@Override
		public 
		<T> void createNewItemInDatabase(Class<? extends T> itemClass, T item) throws CreateItemException {
			try {
				sqliteHelper.createDataEntry(item, itemClass);
				
				// isAssignableFrom also counts subclasses. Items of any other class are created
				// but not tracked for notification.
				if (Trial.class.isAssignableFrom(itemClass)) {
					trialsAdded.add((Trial) item);
				}
				else if (Trait.class.isAssignableFrom(itemClass)) {
					traitsAdded.add((Trait) item);
				}
				else if (Tag.class.isAssignableFrom(itemClass)) {
					tagsAdded.add((Tag) item);
				}
			} 
			catch (SQLException e) {
				throw new CreateItemException(e);
			}
		}

		@Override
		public <T> void updateItemInDatabase(Class<T> itemClass, T item) throws IOException {
			try {
				sqliteHelper.updateObject(itemClass, item);

				if (Trial.class.isAssignableFrom(itemClass)) {
					notifyTrialChanged((Trial)item);
				}
				else if (Trait.class.isAssignableFrom(itemClass)) {
					notifyTraitChanged((Trait) item);
				}
				else if (Tag.class.isAssignableFrom(itemClass)) {
					notifyTagChanged((Tag) item);
				}
				
			} catch (SQLException e) {
				throw new IOException(e);
			}
		}

		@Override
		public List<Tag> getAllComments(String label) throws IOException {
			try {
				final List<Tag> result;
				// A null or empty label returns every tag as queried. A non-empty label must match
				// QuicktagLabel exactly.
				if (Check.isEmpty(label)) {
					result = sqliteHelper.queryAll(Tag.class);
				}
				else {
					// Must be an EXACT match
					result = sqliteHelper.getDao(Tag.class).queryBuilder().where()
						.eq("QuicktagLabel", label).query();
					
					Collections.sort(result, new Comparator<Tag>() {
						
						@Override
						public int compare(Tag o1, Tag o2) {
							return o1.getLabel().compareToIgnoreCase(o2.getLabel());
						}
					});
				}
				return result;
			}
			catch (SQLException e) {
				throw new IOException(e);
			}
		}
		
		@Override
		public List<Trait> getAllTraits(String traitName) throws IOException {
			try {
				// A null or empty name returns every trait. Otherwise exact TraitName matches are
				// sorted by Trait's natural ordering.
				if (Check.isEmpty(traitName)) {
					return sqliteHelper.queryAll(Trait.class);
				}
				else {
					List<Trait> traits = sqliteHelper.getDao(Trait.class).queryBuilder().where()
							.eq("TraitName", traitName).query();
					Collections.sort(traits);
					return traits;
				}
			}
			catch (SQLException e) {
				throw new IOException(e);
			}
		}
		

		@Override
		public Either<? extends Throwable, List<Plot>> findPlots(Trial trial, Specimen specimen) {
			try {
				List<Plot> plots = sqliteHelper.getDao(Plot.class).queryBuilder().where()
					.eq("TrialId", trial.getTrialId()).and()
					.eq("PlotRow", specimen.getPlotColumn()).and()
					.eq("PlotColumn", specimen.getPlotRow())
					.query();
				// With its specimens, so that a new one gets the next free number
				for (Plot plot : plots) {
					// Specimens are attached with NO_TAGS_SAMPLE_GROUP and an empty tag map, so no
					// tag queries run during the import lookup. Any failure is returned as left
					// rather than thrown.
					addSpecimensToPlot(trial.getTrialId(), plot, SampleGroupChoice.NO_TAGS_SAMPLE_GROUP, Collections.emptyMap());
				}
				return Either.right(plots);
			} catch (SQLException | IOException e) {
				return Either.left(e);
			}
		}

		@Override
		public void notifyNewTraitsCreated(List<Trait> newTraits) {
			notifyTraitListChanged(newTraits.size());
		}
	}

	@Override
	public ItemConsumerHelper getItemConsumerHelper() {
		return new ItemConsumerHelperImpl();
	}
	
	@Override
	public Pair<Specimen,List<Sample>> addNewSpecimenToPlot(Trial trial, Plot plot, Set<TraitInstance> traitInstances) throws IOException {
		Specimen specimen = new Specimen();
		List<Sample> samples = new ArrayList<Sample>();
		// The new specimen is attached to the plot before saving. Its specimen number is read back
		// afterwards and copied onto each new sample.
		plot.addSpecimen(specimen, true);
		try {
			sqliteHelper.updateObject(Specimen.class, specimen);
			
			// Add a new Sample for each TraitInstance
			for (TraitInstance ti : traitInstances) {
				// A trait missing from an instance is fetched first. If the trait row is gone,
				// getTrait throws IOException after the specimen row is already saved.
				if (ti.trait == null) {
					ti.trait = getTrait(ti.getTraitId());
				}
			
				Sample sample = createNewSample();
				sample.setTrialId(plot.getTrialId());
				sample.setPlotId(plot.getPlotId());
				sample.setSpecimenNumber(specimen.getSpecimenNumber());
				sample.setTraitInstanceNumber(ti.getInstanceNumber());
				sample.setTraitId(ti.getTraitId());
				
				// One blank sample is written per trait instance, keyed by trial, plot, specimen,
				// trait and instance number. Each one is also added to the plot and returned
				// alongside the specimen.
				sqliteHelper.updateObject(getSampleImplementationClass(), sample);
				
				plot.addSample(sample);
				samples.add(sample);
			}
		} catch (SQLException e) {
			throw new IOException(e);
		}

		return new Pair<Specimen,List<Sample>>(specimen, samples);
	}
	
    private void addSpecimensToPlot(
            int        trialId,
            Plot       plot, 
            SampleGroupChoice sampleGroupIdForTags,
            Map<Integer,Tag> tagById)
                throws IOException
    {
        int plotId = plot.getPlotId();
        
        try {
            Dao<Specimen,?> dao = sqliteHelper.getDao(Specimen.class);
            
            List<Specimen> specimens = dao.queryBuilder().where()
                    .eq("TrialId", trialId).and()
                    .eq("PlotId", plot.getPlotId())
                    .query();
            
            if (verboseMode) {
            	Log.d(TAG, "addSpecimensToPlot: trialId=" + trialId
            			+", plotId="+plot.getPlotId()
            			+": count="+specimens.size());
            }
            
            for (Specimen spec : specimens) {
				// For each Specimen, for each SampleGroup
                Map<Integer, Set<Integer>> specimenTagIdsBySampleGroupId = getTagIdsBySampleGroupIdFor(
                		trialId, plotId, spec.getSpecimenNumber(), sampleGroupIdForTags);
                
				Map<Integer,List<Tag>> tagsBySampleGroupId = KDSmartDbUtil.collectComments(tagById, specimenTagIdsBySampleGroupId);
				spec.setTagsUsing(tagsBySampleGroupId);
				
                plot.addSpecimen(spec, false);
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }
	
	@Override
	public boolean getAnySpecimensForTrials(int[] trialIds) throws IOException {
		
		boolean result = false;
		// A null or empty array gives false. Otherwise trials are checked in order, and the first
		// one with any specimen ends the search.
		if (trialIds != null && trialIds.length > 0) {
			try {
				Dao<Specimen,?> dao = sqliteHelper.getDao(Specimen.class);
				
				for (int t : trialIds) {
					long count = dao.queryBuilder().where()
							.eq("TrialId", t).countOf();
					if (count > 0) {
						result = true;
						break;
					}
				}
			}
			catch (SQLException e) {
				throw new IOException(e);
			}
		}
		return result;
	}
	
	@Override
	public int getSpecimenCount(Trial trial) throws IOException {
		try {
			Dao<Specimen,?> dao = sqliteHelper.getDao(Specimen.class);
			long count = dao.queryBuilder().where()
					.eq("TrialId", trial.getTrialId()).countOf();

			// Guards the long-to-int cast the same way as getPlotCount.
			if (count > Integer.MAX_VALUE) {
				throw new IOException("Too many specimens: " + count);
			}
			return (int) count;
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
	}
	
	@Override
	public void visitSpecimensForTrial(
    		int trialId, 
    		Predicate<Specimen> visitor) 
    				throws IOException 
    {
            try {
                Dao<Specimen,?> dao = sqliteHelper.getDao(Specimen.class);
                
                // Loads the whole list before visiting; a false from the visitor ends the walk.
                List<Specimen> specimens = dao.queryBuilder().where()
                        .eq("TrialId", trialId)
                        .query();
                
                for (Specimen spec : specimens) {
					if (!visitor.evaluate(spec)) {
						return ;
					}
                }
            }
            catch (SQLException e) {
                throw new IOException(e);
            }
    }

	@Override
	public void setSpecimenIsAlive(Plot plot, int specimenNumber, boolean plantIsAlive) throws IOException {
		// The specimen number picks either the plot itself or one of its specimens. Alive clears
		// whenDeactivated, and dead sets it to now. The matching DAO then saves it.
		PlotOrSpecimen plotOrSpecimen = plot.getPlotOrSpecimen(specimenNumber);
		plotOrSpecimen.setWhenDeactivated(plantIsAlive ? null : new Date());

		try {
			if (plotOrSpecimen instanceof Plot) {
				sqliteHelper.updateObject(Plot.class, (Plot) plotOrSpecimen);
			}
			else if (plotOrSpecimen instanceof Specimen) {
				sqliteHelper.updateObject(Specimen.class, (Specimen) plotOrSpecimen);
			}
			else {
				throw new IOException("Unsupported class: " + plotOrSpecimen.getClass().getName());
			}
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void addNewTraitBundle(List<Trait> traits, String bundleName) {
		TraitBundle traitBundle = new TraitBundle();	
		traitBundle.setBundleName(bundleName);
		try {
			// The bundle is created first so that it has an id the members can reference. A
			// failure is logged and rethrown unchecked, and members created before it remain.
			sqliteHelper.createDataEntry(traitBundle, TraitBundle.class);
			for (Trait f: traits) {
				TraitBundleMember tm = new TraitBundleMember();
				tm.setBundleId(traitBundle.getBundleId());
				tm.setItemId(f.getTraitId());
				sqliteHelper.createDataEntry(tm, TraitBundleMember.class);
			}
		} catch (SQLException e) {
			Log.e("The exception",e.getMessage(),e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void addNewTagBundle(List<Tag> tags, String bundleName) {
		TagBundle tb = new TagBundle();
		tb.setBundleName(bundleName);
		// Same order as addNewTraitBundle: the bundle row first, so its id can go on each member.
		// A failure is logged and rethrown unchecked.
		try {
			sqliteHelper.createDataEntry(tb, TagBundle.class);
			for (Tag f: tags) {
				TagBundleMember tm = new TagBundleMember();
				tm.setBundleId(tb.getBundleId());
				tm.setItemId(f.getTagId());
				sqliteHelper.createDataEntry(tm, TagBundleMember.class);
			}
		}  catch (SQLException e) {
			Log.e("The exception",e.getMessage(),e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void addTraitsToBundle(List<Trait> traits,TraitBundle bundle) {
		// Each member is inserted separately. The first SQLException is rethrown unchecked, and
		// members inserted before it remain.
		for(Trait t:traits){
			TraitBundleMember tm=new TraitBundleMember();
			tm.setItemId(t.getTraitId());
			tm.setBundleId(bundle.getBundleId());
			try {
				sqliteHelper.createDataEntry(tm, TraitBundleMember.class);
			} catch (SQLException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public void addTagsToBundle(List<Tag> tags, TagBundle tagsBundle) {
		for(Tag t:tags){
			TagBundleMember tm=new TagBundleMember();
			tm.setItemId(t.getTagId());
			tm.setBundleId(tagsBundle.getBundleId());
			try {
				sqliteHelper.createDataEntry(tm, TagBundleMember.class);
			} catch (SQLException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public void removeTagsFromBundle(List<Tag> tags, TagBundle bundle) throws IOException {
		// For each tag, builds a TagBundleMember from the bundle and tag ids and hands it to
		// deleteObject. The first SQLException stops the loop.
		for(Tag t:tags){
			TagBundleMember tm=new TagBundleMember();
			tm.setItemId(t.getTagId());
			tm.setBundleId(bundle.getBundleId());
			try {
				sqliteHelper.deleteObject(TagBundleMember.class, tm);
			} catch (SQLException e) {
				throw new IOException(e);
			}
		}
	}
		
	@Override
	public void removeTraitsFromBundle(List<Trait> traits, TraitBundle bundle) throws IOException {
		// Same pattern as removeTagsFromBundle, using trait ids.
		for(Trait t:traits){
			TraitBundleMember tm=new TraitBundleMember();
			tm.setItemId(t.getTraitId());
			tm.setBundleId(bundle.getBundleId());
			try {
				sqliteHelper.deleteObject(TraitBundleMember.class, tm);
			} catch (SQLException e) {
				throw new IOException(e);
			}
		}
	}
		
	@Override
	public void deleteTraitBundle(TraitBundle bundle) throws IOException {
		try {
			// Only the bundle object itself is passed to deleteObject here.
			sqliteHelper.deleteObject(TraitBundle.class, bundle);
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void deleteTagBundle(TagBundle bundle) throws IOException {
		try {
			sqliteHelper.deleteObject(TagBundle.class, bundle);
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	@Override
	public List<Trait> getTraitsFromBundle(TraitBundle traitBundle) throws IOException {
		List<Trait> traits = new ArrayList<Trait>();
		try {
			Dao<TraitBundleMember, ?> dao = sqliteHelper.getDao(TraitBundleMember.class);
			List<TraitBundleMember> traitMembers =  dao.queryBuilder().where()
					.eq("BundleId", traitBundle.getBundleId())
					.query();
			Dao<Trait, ?> traitDao = sqliteHelper.getDao(Trait.class);
			// Runs one query per member, in member-row order. A member whose trait no longer
			// exists adds nothing, so the list can be shorter than the member count.
			for (TraitBundleMember member: traitMembers) {
				List<Trait> tmp = traitDao.queryBuilder().where().eq(
					"TraitId", member.getItemId()).query();
				traits.addAll(tmp);
			}	
			return traits;
		} catch (SQLException e) {
			throw  new IOException(e);
		}
	}

	@Override
	public List<Tag> getTagsForBundle(TagBundle tagBundle) throws IOException {
		List<Tag> result = new ArrayList<Tag>();
		try {
			Dao<TagBundleMember,?> dao = sqliteHelper.getDao(TagBundleMember.class);
			List<TagBundleMember> tagMembers =  dao.queryBuilder().where().eq(
					"BundleId",tagBundle.getBundleId()).query();
			
			Dao<Tag, ?> commentDao = sqliteHelper.getDao(Tag.class);
			// Same lookup-per-member pattern as getTraitsFromBundle. On failure, the
			// SQLException's message is folded into the IOException text.
			for (TagBundleMember member: tagMembers) {
				List<Tag> tmp = commentDao.queryBuilder()
					.where().eq("QuicktagId", member.getItemId()).query();
				result.addAll(tmp);
			}
		}
		catch (SQLException e) {
			throw new IOException("MissingField "+e.getMessage());
		}

		return result;
	}
	
    @SuppressWarnings("unchecked")
	@Override
    public int visitAllTraitBundles(Predicate<TraitBundle> visitor) throws IOException {
        int count = 0;
        CloseableIterator<TraitBundle> iterator = null;
        try {
            iterator = sqliteHelper.getDao(TraitBundle.class).iterator();
        } catch (SQLException e) {
            throw new IOException(e);
        }
        try {
            while (iterator.hasNext()) {
                // The count rises before each visit, so stopping on the third bundle returns -3,
                // visiting all five returns 5, and no bundles returns 0.
                ++count;
                if (!visitor.evaluate(iterator.next())) {
                    return -count;
                }
            }
        } finally {
            iterator.closeQuietly();
        }
        return count;
    }

	@Override
	public List<Tag> getAllTags() throws IOException {
		 try {
			 Dao<Tag, ?> dao = sqliteHelper.getDao(Tag.class);
			 // Returns every Tag row; a failure becomes an IOException with no message.
			 return dao.queryForAll();
		 } catch (SQLException e) {
			 throw new IOException();
		 }
	}
	
	@Override
	public Either<? extends Throwable,Integer> getTagBundles(Transformer<TagBundle,Either<? extends Throwable,Boolean>> visitor) {
		int count = 0;
		CloseableIterator<TagBundle> iter = null;
		try {
			iter = sqliteHelper.getDao(TagBundle.class).iterator();
			while (iter.hasNext()) {
				++count;
				Either<? extends Throwable,Boolean> tmp = visitor.transform(iter.next());
				// A left from the visitor aborts with that error, right(false) stops with the
				// negated count, and right(true) continues.
				if (tmp.isRight()) {
					if (! tmp.right()) {
						// negative count tells the caller the visitor stopped early
						return Either.right(Integer.valueOf(-count));
					}
				}
				else {
					return Either.left(tmp.left());
				}
			}
		} 
		catch (SQLException e) {
			return Either.left(e);
		}
		finally {
			if (iter != null) {
				// If closing the iterator throws, the finally block's return replaces whatever
				// result was already on its way out.
				try { iter.close(); } catch (Exception e) { return Either.left(e); }
			}
		}
        return Either.right(Integer.valueOf(count));
	}

	@Override
	public void updateTrialInDatabase(Trial trial) throws IOException {
		try {
			// Always stamps the change date before saving, then notifies listeners of the change.
			trial.setDateChangedInKDS(new Date());
			sqliteHelper.updateObject(Trial.class, trial);
			notifyTrialChanged(trial);
		} catch(SQLException e) {
			throw new IOException(e);
		}
	}

	@Override
	public PlotAttributeValue getPlotAttributeValue(int plotAttributeValueId) throws IOException {
		try {
			return sqliteHelper.queryId(PlotAttributeValue.class, plotAttributeValueId);
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	@Override
	public List<PlotAttribute> getAllPlotAttributesForTrial(int trialId) throws IOException {
		try {
			return sqliteHelper.getDao(PlotAttribute.class).queryBuilder().where().eq(
				"TrialId", trialId).query();
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	@Override
	public List<TrialAttribute> getAllTrialAttributes(int trialId) throws IOException {
		try {
			return sqliteHelper.getDao(TrialAttribute.class).queryBuilder().where().eq(
				"TrialId", trialId).query();
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * Unlike the other lookups, a failure here is logged before being rethrown.
	 */
	@Override
	public List<PlotAttributeValue> getPlotAttributeValues(int trialId,int plotId) throws IOException {
		try {
			Dao<PlotAttributeValue,?> dao = sqliteHelper.getDao(PlotAttributeValue.class);
			return dao.queryBuilder().where()
					.eq("TrialId", trialId).and()
					.eq("PlotId", plotId)
					.query();
		}
		catch (SQLException e) {
			Log.e(TAG,"getPlotAttributeValues("+trialId+","+plotId+")", e);
			throw new IOException(e);
		}
	}
	
	
	
	/**
	 * Steps run in a fixed order: ensure the directory exists, register custom field persisters,
	 * create the helper, back up files of another version, then establish the instance. Only after
	 * that is the helper's InitResult read. The persisters are registered first so ORMLite can
	 * resolve those field types when DAOs are built.
	 */
	@Override
	public InitResult initialise() throws DatabaseConstructionException {
		File databaseFile = getDatabaseFile();
		// The parent directory is created only when the database file is missing, and a mkdirs
		// failure aborts construction.
		if(!databaseFile.exists()){
			File databaseDir = databaseFile.getParentFile();
			if(!databaseDir.exists()){
				if(!databaseDir.mkdirs()){
					throw new DatabaseConstructionException("Unable to create directory: "+databaseDir.getPath());
				}
			}
		}
		
		DataPersisterManager.registerDataPersisters(new DataPersister[] {
				TrialLayoutDataPersister.getSingleton(),
				PlotIdentSummaryDataPersister.getSingleton(),
				SampleLocationDataPersister.getSingleton(),
		});
		
		try {
			sqliteHelper = createSqlHelper(KDSmartDatabaseUpgrader.DATABASE_VERSION);
		} catch (SQLException e1) {
			throw new DatabaseConstructionException(e1);
		}
		
		try {
			int databaseVer = sqliteHelper.getCurrentDatabaseVersion(databaseFile);
			// Any other version, including that of an older file, has its files copied aside
			// before establishDatabaseInstance() opens the database.
			if (databaseVer != KDSmartDatabaseUpgrader.DATABASE_VERSION) {
				backupOldDatabaseFiles(databaseFile, databaseVer);
			}
			establishDatabaseInstance();
		} catch (SQLException e) {
			throw new DatabaseConstructionException(e);
		}
		
		InitResult initResult = sqliteHelper.getInitResult();
		// When the InitResult demands it, stored plot visit lists are cleared before the result is
		// returned to the caller.
		if (initResult.isPlotVisitListClearRequired()) {
			removeAllPlotVisitListInfos();
		}
		return initResult;
	}
	
	protected void backupOldDatabaseFiles(File databaseFile, int databaseVer) {
		// With no file yet there is nothing to back up, so a first run with a version mismatch
		// does nothing here.
		if (!databaseFile.exists()){
			return ;
		}
		// Backups go in a sibling directory "OldOrmliteDbs". mkdir is enough because its parent
		// already holds the database file.
		File oldDatabasesDirectory = new File(databaseFile.getParentFile(), "OldOrmliteDbs");
		if (!oldDatabasesDirectory.exists()) {
			if (!oldDatabasesDirectory.mkdir()) {
				throw new DatabaseConstructionException("Unable to create a backup at:" + databaseFile.getPath());
			}
		}

		DatabaseBackupHelper databaseBackupHelper = new DatabaseBackupHelper(this);
		try {
			// The old version goes into the backup suffix; for example, version 12 gives "-12".
			// Backup failures abort initialisation as DatabaseConstructionException.
			databaseBackupHelper.backupToDirectory(oldDatabasesDirectory, "-" + String.valueOf(databaseVer));
		} catch (DatabaseBackupException e) {
			throw new DatabaseConstructionException(e);
		}
	}
	
	
	public Class<?>[] getTableClasses() {
		// clearOutAllDatabaseTables empties tables in this array's order.
		return KDSmartDatabaseUpgrader.TABLE_CLASSES;
	}

	@Override
	protected DemoEntityFactory createDemoEntityFactory() {
		return new SqliteDemoEntityFactory();
	}
	
	/**
	 * Writes demo entities straight through createDataEntry. It remembers tags by label so that
	 * plots and specimens added later can be linked to them, which means tags must be added before
	 * anything that names them.
	 */
	private class SqliteDemoEntityFactory implements DemoEntityFactory {

		SqliteDemoEntityFactory() {
		}

		@Override
		public void addTrial(Trial trial) throws IOException {
			try {
				sqliteHelper.createDataEntry(trial, Trial.class);
			}
			catch (SQLException ex) {
				throw new IOException(ex);
			}
		}

		@Override
		public void updateTrial(Trial trial) throws IOException {
			// Goes through saveTrial, so listeners are notified, unlike addTrial.
			saveTrial(trial);
		}

		@Override
		public void addTrialAttribute(TrialAttribute trialAttribute) throws IOException {
			try {
				sqliteHelper.createDataEntry(trialAttribute, TrialAttribute.class);
			}
			catch (SQLException ex) {
				throw new IOException(ex);
			}
		}

		/**
		 * Keyed by label; a later tag with the same label replaces the earlier one for linking.
		 */
		private final Map<String,Tag> tagByLabel = new HashMap<String, Tag>();
		
		@Override
		public void addTag(Tag tag) throws IOException {
			try {
				// The id is captured before creation so notifyTagAddedOrChanged can tell a new tag
				// from an existing one.
				int origTagId = tag.getTagId();
				
				sqliteHelper.createDataEntry(tag, Tag.class);
                notifyTagAddedOrChanged(origTagId, tag);
				tagByLabel.put(tag.getLabel(), tag);
			}
			catch (SQLException ex) {
				throw new IOException(ex);
			}
		}
		
		@Override
		public void addTrait(Trait trait) throws IOException {
			try {
				Integer origTraitId = trait.getTraitId();
				sqliteHelper.createDataEntry(trait, Trait.class);
                notifyTraitAddedOrChanged(origTraitId, trait);
			}
			catch (SQLException ex) {
				throw new IOException(ex);
			}
		}
		
		@Override
		public List<Trait> getAllTraits() throws IOException {
			try {
				return sqliteHelper.queryAll(Trait.class);
			}
			catch (SQLException ex) {
				throw new IOException(ex);
			}
		}

		@Override
		public void addPlotAttributeValue(PlotAttributeValue plotAttributeValue) throws IOException {
			try {
				sqliteHelper.createDataEntry(plotAttributeValue, PlotAttributeValue.class);
			}
			catch (SQLException ex) {
				throw new IOException(ex);
			}
		}

		@Override
		public PlotAttribute getPlotAttributesForTrialByName(int trialId, String attributeName) throws IOException {
			List<PlotAttribute> plotAttributes = getAllPlotAttributesForTrial(trialId);
			PlotAttribute result = null;
			if(plotAttributes != null) {
				for (PlotAttribute pa : plotAttributes) {
					// Returns the first attribute whose name matches ignoring case, or null when
					// none matches.
					if (attributeName.equalsIgnoreCase(pa.getPlotAttributeName())) {
						result = pa;
						break;
					}
				}
			}
			return result;
		}

		@Override
		public void addPlotAttribute(PlotAttribute plotAttribute) throws IOException {
			try {
				sqliteHelper.createDataEntry(plotAttribute, PlotAttribute.class);
			}
			catch (SQLException ex) {
				throw new IOException(ex);
			}
		}

		@Override
		public void addPlot(Plot plot) throws IOException {
			try {
				sqliteHelper.createDataEntry(plot, Plot.class);
				addTagsFor(plot, plot);
			}
			catch (SQLException ex) {
				throw new IOException(ex);
			}
		}

		@Override
		public void addSpecimen(Plot plot, Specimen specimen) throws IOException {
			try {
				sqliteHelper.createDataEntry(specimen, Specimen.class);
				addTagsFor(plot, specimen);
			}
			catch (SQLException ex) {
				throw new IOException(ex);
			}
		}

		private void addTagsFor(Plot plot, PlotOrSpecimen plotOrSpecimen) {
			// Labels with no remembered tag are skipped. Matches are linked in sample group 0 with
			// nothing removed, and a failure is swallowed so the demo entity remains without its
			// tags.
			Collection<String> tagLabels = plotOrSpecimen.getTagLabels();
			if (!tagLabels.isEmpty()) {
				List<Tag> tags = new ArrayList<Tag>();
				for (String tagLabel : tagLabels) {
					Tag tag = tagByLabel.get(tagLabel);
					if (tag != null) {
						tags.add(tag);
					}
				}
				
				if (!tags.isEmpty()) {
					Set<Tag> removed = null;
					try {
						setPlotComments(plot, plotOrSpecimen.getSpecimenNumber(), plotOrSpecimen, 
								0, tags, removed);
					} 
					catch (IOException ignore) {
					}
				}
			}
		}
		

		@Override
		public List<Tag>getAllTags() throws IOException {
			try {
				return sqliteHelper.queryAll(Tag.class);
			}
			catch (SQLException ex) {
				throw new IOException(ex);
			}
		}
		
		@Override
		public void addSample(Sample sample)  throws IOException {
			try {
				sqliteHelper.createDataEntry(sample, sample.getClass());
			}
			catch (SQLException ex) {
				throw new IOException(ex);
			}
		}

		@Override
		public void addTraitInstance(TraitInstance traitInstance)  throws IOException {
			try {
				sqliteHelper.createDataEntry(traitInstance, TraitInstance.class);
			}
			catch (SQLException ex) {
				throw new IOException(ex);
			}
	     }

		@Override
		public Either<ImportError,ImportTrialResult> loadCsvTrial(
				Trial trial,
				Date importMeasuredDateTime, 
    			final ImportDataProvider importDataProvider, 
				PlotIdentCollector plotIdentCollector, 
				TraitNameStyle traitNameStyle, 
				Pair<String, ImportAsHeading.ImportAs>[] headingMap, 
				CancelChecker cancelChecker, 
				ProgressReporter progressReporter) throws IOException {
			
			try {
				// Reads up to and including the heading row. Trait columns are then indexed by
				// column position so the consumer can find the heading for each data cell.
				final ParsedHeadingInfo<Plot> phi = CsvImportDefinition.IMPORT_TRIAL_AND_PLOTS.readUptoAndScanHeading(importDataProvider);
				Map<Integer,ImportAsHeading> traitImportAsHeadingByColumnIndex = new HashMap<Integer, ImportAsHeading>();
				for (ImportAsHeading iashdg : phi.getImportAsHeadings(ImportAsHeading.ImportAs.TRAIT_FOR_PLOT, ImportAsHeading.ImportAs.TRAIT_FOR_SPECIMEN)) {
					traitImportAsHeadingByColumnIndex.put(iashdg.headingColumnIndex, iashdg);
				}
                
        		Factory<Sample> sampleFactory = new Factory<Sample>() {

					@Override
					public Sample create() {
						return createNewSample();
					}};

				final TrialImportPlotItemConsumer trialImportPlotItemConsumer = createTrialImportPlotItemConsumer(
												trial.getTrialName(),
												importMeasuredDateTime,
												sampleFactory,
												plotIdentCollector,
												traitNameStyle,
												traitImportAsHeadingByColumnIndex,
												cancelChecker, 
												new TrialAddon(null));

                // checkSuccess tells doBatch the batch succeeded only when readRemainingLines
                // returned no ImportError.
                BatchHandler<ImportError> callable = new BatchHandler<ImportError>() {
                    @Override
                    public ImportError call() throws Exception {
                        ImportError err = phi.readRemainingLines(trialImportPlotItemConsumer, progressReporter);
                        return err;
                    }

                    @Override
                    public boolean checkSuccess(ImportError t) {
                        return t == null;
                    }
                };

                Either<Exception,ImportError> either = doBatch(callable);
                ImportError importError;
                if (either.isLeft()) {
                    importError = new ImportError(0, "Unexpected Exception", either.left());
                }
                else {
                    importError = either.right();
                }

				if (importError != null) {
					return Either.left(importError);
				}
				
				ImportTrialResult importTrialResult = trialImportPlotItemConsumer.getImportTrialResult();
				// A null trial means no data line produced a trial; the error reports the total
				// CSV line count.
				if (importTrialResult.trial == null) {
					return Either.left(new ImportError(phi.getTotalCsvLineCount(), "No data lines found"));
				}

				// Add the plotIdentification information to the Trial.
				PlotIdentSummary summary = plotIdentCollector.getPlotIdentSummary();
				PlotIdentOption plotIdentOption = PlotIdentOption.create(summary);
				// Rejects the import when the collected summary supports no plot identification at
				// all, such as no X/Y or plot id values.
				if (PlotIdentOption.NO_X_Y_OR_PLOT_ID == plotIdentOption) {
					return Either.left(new ImportError(0, "No Plot Identification Available (check X,Y values)"));
				}
				
				importTrialResult.trial.setPlotIdentSummary(summary);
				importTrialResult.trial.setPlotIdentOption(plotIdentOption);
				
				try {
					// Update the Trial with all that new plotIdentSummary and plotIdentOption
					saveTrial(importTrialResult.trial);
				} 
				catch (IOException pe) {
					return Either.left(new ImportError(0, "Unable to update Trial", pe));
				}

				// On success, logs the plot and sample counts under the database name before
				// returning the result.
				Log.i(
						getDatabaseName(), 
						"Created " + importTrialResult.plotCount + " Plots, " + 
								importTrialResult.plotSampleCount  + " Plot Samples, " + 
								importTrialResult.specimenSampleCount + " Specimen Samples");
				
				return Either.right(importTrialResult);
			}
			catch (CsvImportException e) {
				return Either.left(new ImportError(0, "Import Failed", e));
			} 
			catch (MissingHeadersException e) {
				return Either.left(new ImportError(0, "Import Failed", e));
			}
		}
	}

	@Override
	protected void clearOutAllDatabaseTables() throws DatabaseConstructionException {
        // Runs inside doBatch and stops at the first failing table. That SQLException is returned
        // rather than thrown, so checkSuccess can see it.
        BatchHandler<SQLException> callable = new BatchHandler<SQLException>() {
            @Override
            public SQLException call() throws Exception {
            	for (Class<?> tableClass : AbstractSqliteKDSmartDatabase.this.getTableClasses()) {
            		Dao<?, ?> dao = sqliteHelper.getDao(tableClass);
            		String sql = TRY_DELETING_ALL_AT_ONCE ? "DROP TABLE IF EXISTS " : "DELETE FROM ";
            		// Each table name comes from DatabaseUpgrader.getTableName. With the flag
            		// false, this builds "DELETE FROM " plus that name.
            		sql += DatabaseUpgrader.getTableName(tableClass);
            		try {
						dao.executeRaw(sql, new String[0]);
                    } catch (SQLException e) {
						return e;
					}
            	}
            	return null;
            }

            @Override
            public boolean checkSuccess(SQLException err) {
                return err == null;
            }
        };

        Either<Exception,SQLException> either = doBatch(callable);
        // Both an exception thrown by doBatch and an error returned from the batch become
        // DatabaseConstructionException.
        if (either.isLeft()) {
            throw new DatabaseConstructionException(either.left());
        }
        SQLException sqlerr = either.right();
        if (sqlerr != null) {
        	throw new DatabaseConstructionException(sqlerr);
        }
	}

}
