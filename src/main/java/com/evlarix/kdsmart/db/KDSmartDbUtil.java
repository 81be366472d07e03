package com.evlarix.kdsmart.db;

import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.TraitValue;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KDSmartDbUtil {

	/**
	 * The id of the one sample group a choice names: null means KDSmart's group 0. The wildcard
	 * choices (negative ids) name no single group and are refused.
	 */
	public static int checkSampleGroupId(SampleGroupChoice sampleGroupChoice) {
		if (sampleGroupChoice == null) {
			return SampleGroupChoice.KDSMART_SAMPLE_GROUP.sampleGroupId;
		}
		if (sampleGroupChoice.sampleGroupId < 0) {
			throw new IllegalArgumentException("Not a single sample group: " + sampleGroupChoice.sampleGroupId);
		}
		return sampleGroupChoice.sampleGroupId;
	}

	/**
	 * Turns tag ids into tags, group by group; ids with no tag in commentById are dropped.
	 */
	public static Map<Integer, List<Tag>> collectComments(Map<Integer, Tag> commentById,
			Map<Integer, Set<Integer>> tagIdsBySampleGroupId)
	{
		Map<Integer, List<Tag>> result = new HashMap<>();
		for (Map.Entry<Integer, Set<Integer>> entry : tagIdsBySampleGroupId.entrySet()) {
			List<Tag> tags = new ArrayList<>();
			for (Integer tagId : entry.getValue()) {
				Tag tag = commentById.get(tagId);
				if (tag != null) {
					tags.add(tag);
				}
			}
			result.put(entry.getKey(), tags);
		}
		return result;
	}

	/**
	 * "traitId/instanceNumber", e.g. "12/2"; a sample and its trait instance give the same key.
	 */
	public static String makeKey(TraitInstance ti) {
		return ti.getTraitId() + "/" + ti.getInstanceNumber();
	}

	public static String makeKey(Sample sample) {
		return sample.getTraitId() + "/" + sample.getTraitInstanceNumber();
	}

	/**
	 * Reads a DATE trait value from an import file as "yyyy-MM-dd" or "yyyy/MMM/dd".
	 * @return null when it is in neither form
	 */
	public static Date parseImportDate(String value) {
		for (DateFormat df : new DateFormat[] { TraitValue.getTraitValueDateFormat(), new SimpleDateFormat("yyyy/MMM/dd") }) {
			df.setLenient(false);
			try {
				return df.parse(value);
			} catch (ParseException e) {
				// try the next form
			}
		}
		return null;
	}
}
