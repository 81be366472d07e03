package com.evlarix.kdsmart.db;

import com.evlarix.kdsmart.KDSmartApplication;
import com.evlarix.kdsmart.db.csvio.ImportDataProvider;
import com.evlarix.kdsmart.db.csvio.ImportDataProviderFactory;
import com.evlarix.kdsmart.db.demo.DemoDataFactory;
import com.evlarix.kdsmart.db.entities.MediaFileRecord;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.SampleImpl;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialAttribute;
import com.evlarix.kdsmart.db.ormlite.sqlentities.TagPlotUse;
import com.evlarix.util.Either;
import com.j256.ormlite.misc.TransactionManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * The KDSmart database of a desktop JVM: one SQLite file read and written through ORMLite, with
 * SampleImpl as its samples.
 * <pre>
 * KDSmartDatabase db = new SqliteKDSmartDatabase("kdsmart", new File(dir, "kdsmart.db"), new File(dir, "media"));
 * db.initialise();  // creates the file, or opens it and upgrades an older version
 * </pre>
 */
public class SqliteKDSmartDatabase extends AbstractSqliteKDSmartDatabase {

	/** Every table that holds rows of a trial; Trial itself last. */
	private static final List<TrialRemovalInfo> TRIAL_REMOVAL_INFO = Arrays.asList(
			new TrialRemovalInfo(SampleImpl.class, "TrialId"),
			new TrialRemovalInfo(MediaFileRecord.class, "TrialId"),
			new TrialRemovalInfo(TagPlotUse.class, "TrialId"),
			new TrialRemovalInfo(Specimen.class, "TrialId"),
			new TrialRemovalInfo(PlotAttributeValue.class, "TrialId"),
			new TrialRemovalInfo(Plot.class, "TrialId"),
			new TrialRemovalInfo(PlotAttribute.class, "TrialId"),
			new TrialRemovalInfo(TraitInstance.class, "TrialId"),
			new TrialRemovalInfo(TrialAttribute.class, "TrialId"),
			new TrialRemovalInfo(Trial.class, "TrialId"));

	/**
	 * @param name names the database in logs
	 * @param databaseFile need not exist yet
	 * @param mediaStorageDir created when absent
	 */
	public SqliteKDSmartDatabase(String name, File databaseFile, File mediaStorageDir) throws IOException {
		super(name, databaseFile, mediaStorageDir);
	}

	@Override
	public SqliteHelper createSqlHelper(int dbVersion) throws SQLException {
		return new SqliteHelper(getDatabaseFile(), dbVersion);
	}

	@Override
	protected void establishDatabaseInstance() throws SQLException {
		sqliteHelper.establishDatabase(TAG);
	}

	/**
	 * Closes the connection; nothing to close when initialise() failed before opening it.
	 */
	@Override
	public void shutdown() {
		if (sqliteHelper != null) {
			sqliteHelper.close();
		}
	}

	@Override
	protected Sample createNewSample() {
		return new SampleImpl();
	}

	@Override
	public Class<? extends Sample> getSampleImplementationClass() {
		return SampleImpl.class;
	}

	@Override
	protected List<TrialRemovalInfo> getTrialRemovalInfo() {
		return TRIAL_REMOVAL_INFO;
	}

	/**
	 * The demo data files are resources beside DemoDataFactory.
	 */
	@Override
	protected ImportDataProviderFactory getImportDataProviderFactory() {
		return name -> new ImportDataProvider() {
			@Override
			public String getFileName() {
				return name;
			}

			@Override
			public InputStream getInputStream() throws IOException {
				InputStream is = DemoDataFactory.class.getResourceAsStream(name);
				if (is == null) {
					throw new FileNotFoundException(name);
				}
				return is;
			}
		};
	}

	/**
	 * A result refused by checkSuccess, thrown to roll the transaction back.
	 */
	private static class Refused extends Exception {
		final Object result;
		Refused(Object result) {
			this.result = result;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> Either<Exception, T> doBatch(BatchHandler<T> batchHandler) {
		Exception[] thrown = new Exception[1];
		try {
			return Either.right(TransactionManager.callInTransaction(sqliteHelper.getConnectionSource(), () -> {
				T result;
				try {
					result = batchHandler.call();
				} catch (Exception e) {
					thrown[0] = e;
					throw e;
				}
				if (! batchHandler.checkSuccess(result)) {
					throw new Refused(result);
				}
				return result;
			}));
		} catch (SQLException e) {
			if (e.getCause() instanceof Refused) {
				return Either.right((T) ((Refused) e.getCause()).result);
			}
			return Either.left(thrown[0] != null ? thrown[0] : e);
		}
	}

	@Override
	public String getMessageText(MessageId messageId) {
		switch (messageId) {
		case CLEARING_TABLES:     return "Clearing tables";
		case CONSTRUCTING_TRIALS: return "Constructing trials";
		case GATHERING_PLOTS:     return "Gathering plots";
		case GATHERING_SAMPLES:   return "Gathering samples";
		}
		return messageId.name();
	}

	/**
	 * The name of this computer ("localhost" when it has none that resolves).
	 */
	@Override
	public String getDeviceIdentifier() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}

	/**
	 * The device name set in the preferences; null when none is.
	 */
	@Override
	public String getKdsmartDeviceName() {
		return KDSmartApplication.getInstance().getPreferences().getBluetoothDeviceName();
	}

	/**
	 * The user running this program.
	 */
	@Override
	public String getKdsmartOperatorName() {
		return System.getProperty("user.name");
	}

	/**
	 * 0: this is not the KDSmart app, so there is no app version.
	 */
	@Override
	public int getKdsmartVersionCode() {
		return 0;
	}

	/**
	 * True: this database keeps KDSmart's own data (all samples in sample group 0), as the
	 * KdsmartWorkPackageImporter writes it.
	 */
	@Override
	public boolean isRunningOnKdsmart() {
		return true;
	}

	// No listeners on a desktop: the notifications go nowhere.

	@Override
	public void notifyTrialChanged(Trial trial) {
	}

	@Override
	public void notifyTrialAdded(Trial trial) {
	}

	@Override
	protected void notifyTrialsRemoved(Set<Integer> trialIds) {
	}

	@Override
	protected void notifyTrialListChanged(int nChanges) {
	}

	@Override
	protected void notifyTraitChanged(Trait trait) {
	}

	@Override
	protected void notifyTraitAdded(Trait trait) {
	}

	@Override
	protected void notifyTraitsRemoved(int[] traitIds) {
	}

	@Override
	protected void notifyTraitListChanged(int nChanges) {
	}

	@Override
	protected void notifyTagChanged(Tag tag) {
	}

	@Override
	protected void notifyTagAdded(Tag tag) {
	}

	@Override
	protected void notifyTagsRemoved(int[] tagIds) {
	}

	@Override
	protected void notifyTagListChanged(int nChanges) {
	}
}
