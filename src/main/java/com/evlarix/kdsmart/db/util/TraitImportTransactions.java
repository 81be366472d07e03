package com.evlarix.kdsmart.db.util;

import com.evlarix.kdsmart.db.entities.Trait;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of reading a traits CSV: new traits to add, and existing traits changed by it.
 */
public class TraitImportTransactions {
	public final List<Trait> traitsToBeAdded = new ArrayList<>();
	public final List<Trait> traitsToBeUpdated = new ArrayList<>();
}
