package com.evlarix.kdsmart.db.util;

import com.evlarix.kdsmart.db.csvio.ImportAsInfo;
import com.evlarix.kdsmart.db.csvio.ImportError;
import com.evlarix.kdsmart.db.csvio.ParsedHeadingInfo;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.util.Check;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Collects the tags (comments) of a tags CSV by line number; the caller checks them against the
 * database and adds them. A line without a label, or repeating an earlier label, is an error.
 */
public class CommentImportItemConsumer implements ParsedHeadingInfo.ItemConsumer<Tag> {

	private final Map<Integer, Tag> possibleNewCommentByLineNumber = new TreeMap<>();
	private final Set<String> labelsSeen = new HashSet<>();

	/**
	 * @param itemConsumerHelper not needed while reading; the caller uses it to add the tags
	 */
	public CommentImportItemConsumer(ItemConsumerHelper itemConsumerHelper) {
	}

	public Map<Integer, Tag> getPossibleNewCommentByLineNumber() {
		return possibleNewCommentByLineNumber;
	}

	@Override
	public void setAllFieldsByName(Map<Class<?>, Map<String, Field>> allFieldsByName) {
	}

	@Override
	public ImportError consumeItem(int lineNumber, Tag tag, ImportAsInfo importAsInfo,
			Map<Integer, String> valueByColumnIndex)
	{
		String label = tag.getLabel();
		if (Check.isEmpty(label)) {
			return new ImportError(lineNumber, "Missing Tag Label");
		}
		if (! labelsSeen.add(label)) {
			return new ImportError(lineNumber, "Duplicate Tag Label", label);
		}
		possibleNewCommentByLineNumber.put(lineNumber, tag);
		return null;
	}
}
