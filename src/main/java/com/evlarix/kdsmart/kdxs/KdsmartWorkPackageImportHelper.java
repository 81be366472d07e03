/*
 * KDSmart-side import helper that makes plain SampleImpl samples and finds each trial's attachment
 * folder in media storage. It leaves println and printError to subclasses.
 */
package com.evlarix.kdsmart.kdxs;

import com.evlarix.android.Util;
import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.SampleImpl;

import java.io.File;

public abstract class KdsmartWorkPackageImportHelper extends AbstractWorkPackageImportHelper {
	
	public KdsmartWorkPackageImportHelper(KDSmartDatabase kdsdb) {
		super(kdsdb);
	}

	@Override
	public Sample createEmptySample() {
		return new SampleImpl();
	}
	
	
	@Override
	public File getAttachmentsFolder(int trialId) throws PackageImportException {
		// The folder cannot be used unless external storage is mounted and writable, so the import
		// stops here with a PackageImportException.
		if (!Util.isExternalStorageMounted(true)) {
			throw new PackageImportException("External Storage is not mounted and writable");
		}
		// For example, trial 42 maps to "Attachments-42" under the database's media storage
		// directory.
		return new File(kdSmartDatabase.getMediaStorageDir(), "Attachments-" + trialId);
	}
	
}
