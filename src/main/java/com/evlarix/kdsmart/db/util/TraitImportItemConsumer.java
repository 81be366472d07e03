package com.evlarix.kdsmart.db.util;

import com.evlarix.kdsmart.db.csvio.ImportAsInfo;
import com.evlarix.kdsmart.db.csvio.ImportError;
import com.evlarix.kdsmart.db.csvio.ParsedHeadingInfo;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitDataType;
import com.evlarix.kdsmart.db.entities.TraitLevel;
import com.evlarix.util.Check;
import com.evlarix.util.Either;
import com.evlarix.util.Pair;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sorts the traits of a traits CSV into new ones and changed existing ones (matched by name);
 * nothing is written to the database here.
 * <p>
 * A new trait without a data type (or TEXT) takes the one its validation rule implies; a missing
 * level is PLOT. An existing trait takes the alias, description, unit and barcode given, and a
 * new validation rule if that keeps its data type and its values valid (Trait.isCompatibleWith);
 * a TEXT trait without a rule takes any rule, and the data type it implies.
 */
public class TraitImportItemConsumer implements ParsedHeadingInfo.ItemConsumer<Trait> {

	private final String databaseName;
	private final ItemConsumerHelper itemConsumerHelper;
	private final TraitImportTransactions traitTransactions = new TraitImportTransactions();
	private final Set<String> traitNamesSeen = new HashSet<>();

	public TraitImportItemConsumer(String databaseName, ItemConsumerHelper itemConsumerHelper) {
		this.databaseName = databaseName;
		this.itemConsumerHelper = itemConsumerHelper;
	}

	public TraitImportTransactions getTraitTransactions() {
		return traitTransactions;
	}

	@Override
	public void setAllFieldsByName(Map<Class<?>, Map<String, Field>> allFieldsByName) {
	}

	@Override
	public ImportError consumeItem(int lineNumber, Trait trait, ImportAsInfo importAsInfo,
			Map<Integer, String> valueByColumnIndex)
	{
		String traitName = trait.getTraitName();
		if (Check.isEmpty(traitName)) {
			return new ImportError(lineNumber, "Missing Trait Name");
		}
		if (! traitNamesSeen.add(traitName)) {
			return new ImportError(lineNumber, "Duplicate Trait Name", traitName);
		}

		String rule = trait.getTraitValRule();
		TraitDataType ruleDataType = null;
		if (! Check.isEmpty(rule)) {
			Either<String, Pair<TraitDataType, String>> either = TraitDataType.computeTraitDataTypeFromValidationRule(rule);
			if (either.isLeft()) {
				return new ImportError(lineNumber, "Invalid Validation Rule: " + either.left(), rule);
			}
			ruleDataType = either.right().first;
		}

		List<Trait> existing;
		try {
			existing = itemConsumerHelper.getAllTraits(traitName);
		} catch (IOException e) {
			return new ImportError(lineNumber, "Database Problem (" + databaseName + ")", e);
		}
		if (existing.isEmpty()) {
			if (ruleDataType != null && (trait.getTraitDataType() == null || TraitDataType.TEXT == trait.getTraitDataType())) {
				trait.setTraitDataType(ruleDataType);
			}
			else if (trait.getTraitDataType() == null) {
				trait.setTraitDataType(TraitDataType.TEXT);
			}
			if (trait.getTraitLevel() == null) {
				trait.setTraitLevel(TraitLevel.PLOT);
			}
			traitTransactions.traitsToBeAdded.add(trait);
			return null;
		}

		Trait dbTrait = existing.get(0);
		boolean changed = false;
		if (ruleDataType != null && ! rule.equals(dbTrait.getTraitValRule())) {
			if (TraitDataType.TEXT == dbTrait.getTraitDataType() && Check.isEmpty(dbTrait.getTraitValRule())) {
				// e.g. made by a trial import, which knows only the name
				dbTrait.setTraitDataType(ruleDataType);
			}
			else {
				String errmsg = ruleDataType != dbTrait.getTraitDataType()
						? "TraitDataType " + dbTrait.getTraitDataType() + " <> " + ruleDataType
						: dbTrait.isCompatibleWith(trait, false);
				if (errmsg != null) {
					return new ImportError(lineNumber, traitName + ": " + errmsg);
				}
			}
			Trait.updateTraitValRule(dbTrait, trait);
			changed = true;
		}
		if (trait.getTraitAlias() != null && ! trait.getTraitAlias().equals(dbTrait.getTraitAlias())) {
			dbTrait.setTraitAlias(trait.getTraitAlias());
			changed = true;
		}
		if (trait.getTraitDescription() != null && ! trait.getTraitDescription().equals(dbTrait.getTraitDescription())) {
			dbTrait.setTraitDescription(trait.getTraitDescription());
			changed = true;
		}
		if (trait.getTraitUnit() != null && ! trait.getTraitUnit().equals(dbTrait.getTraitUnit())) {
			dbTrait.setTraitUnit(trait.getTraitUnit());
			changed = true;
		}
		if (trait.getBarcode() != null && ! trait.getBarcode().equals(dbTrait.getBarcode())) {
			dbTrait.setBarcode(trait.getBarcode());
			changed = true;
		}
		if (changed) {
			traitTransactions.traitsToBeUpdated.add(dbTrait);
		}
		return null;
	}
}
