/*
 * Declares the database operations that item-consuming code relies on. These cover generic create,
 * update and delete for any entity class, and lookups of plots, traits, comments, trials and trial
 * bundles. The interface also covers attaching tags to a plot or to a specimen within a plot, and
 * notifications about newly created items. Only the contract is given: create and delete report
 * failure through CreateItemException, and most other calls through IOException.
 */
package com.evlarix.kdsmart.db.util;

import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitBundle;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialBundle;
import com.evlarix.util.Either;

import java.io.IOException;
import java.util.List;

public interface ItemConsumerHelper {
	<T> void createNewItemInDatabase(Class<? extends T> cls, T item) throws CreateItemException;
	<T> void deleteItemFromDatabase(Class<T> cls, T item) throws CreateItemException;
	<T> void updateItemInDatabase(Class<T> cls, T item) throws IOException;
	
	/**
	 * Returns either the plots that were found or the Throwable that stopped the search, instead
	 * of throwing.
	 */
	Either<? extends Throwable,List<Plot>> findPlots(Trial trial, Specimen specimen);
	
	List<Trait> getAllTraits(String trialName) throws IOException;
	/**
	 * Comments come back as Tag objects.
	 */
	List<Tag> getAllComments(String gid) throws IOException;

	void setTagsToPlot(List<Tag> tags, Plot targetPlot, int i) throws IOException;
	/**
	 * Same as setTagsToPlot, but also names the specimen within the plot that takes the tags.
	 */
	void setTagsToPlant(List<Tag> tags, Plot targetPlot, Specimen spec, int i) throws IOException;

	void addTraitsToTraitBundle(TraitBundle tb, List<Trait> traitsForBundle) throws IOException;
	void notifyNewTraitsCreated(List<Trait> traits);
	
	int getTotalItemsAdded();
	
	TrialBundle getIfTrialBundleExists(String newName) throws IOException;
	TrialBundle getAllTrialBundle(String newname) throws IOException;
	Trial findTrialByTrialName(String trialName) throws IOException;
	
	void notifyCreatedTTT();
}
