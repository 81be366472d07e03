/*
 * Operations a consumer of items calls on its host: create and update items of a given class,
 * fetch all traits and comments, find plots for a trial and specimen, and send notifications after
 * creation. findPlots returns failure inside its Either instead of throwing.
 */
package com.evlarix.kdsmart.db.util;

import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.util.Either;

import java.io.IOException;
import java.util.List;

public interface ItemConsumerHelper {
    <T> void createNewItemInDatabase(Class<? extends T> clz, T newItem) throws CreateItemException;
    void notifyCreatedTTT();
    void notifyNewTraitsCreated(List<Trait> newTraits);
    List<Trait> getAllTraits(String orderBy) throws IOException;
    List<Tag> getAllComments(String columnName) throws IOException;
    Either<? extends Throwable,List<Plot>> findPlots(Trial trial, Specimen specimen);

    <T> void updateItemInDatabase(Class<T> clz, T item) throws IOException;
}
