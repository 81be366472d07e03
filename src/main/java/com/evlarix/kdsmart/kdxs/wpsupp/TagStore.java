/*
 * Keeps an in-memory index from lowercased tag label to database tag, loaded from all tags at
 * construction and updated whenever tags are added, so label lookups ignore case.
 * collectOrCreateNewDbTags resolves an item's labels and adds any unknown one to the database one
 * at a time. addTagsToDatabase copies import tags and adds them in bulk through the import helper.
 */
package com.evlarix.kdsmart.kdxs.wpsupp;

import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.kdxs.WorkPackageImportHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagStore {

    /**
     * Keys are lowercased labels, so labels differing only in case share one entry, and the most
     * recently indexed tag wins.
     */
    final Map<String,Tag> dbTagByLabel = new HashMap<String, Tag>();
    List<Tag> newTags = new ArrayList<Tag>();

    final KDSmartDatabase kdsdb;

    public TagStore(KDSmartDatabase db) throws IOException {
        kdsdb = db;

        for (Tag tag : kdsdb.getAllTags()) {
            dbTagByLabel.put(tag.getLabel().toLowerCase(), tag);
        }
    }

    /**
     * Returns tags in label order. Repeated labels, e.g. "Dry" then "dry", give the same tag
     * twice, since the second lookup finds the tag created for the first.
     */
    public List<Tag> collectOrCreateNewDbTags(PlotOrSpecimen in) throws IOException {
        List<Tag> tags = new ArrayList<Tag>();
        for (String label : in.getTagLabels()) {
            Tag tag = dbTagByLabel.get(label.toLowerCase());
            if (null == tag) {
                tag = addNewTag(label);
            }
            tags.add(tag);
        }
        return tags;
    }

    /**
     * Only label, description and change date are copied. The copies are indexed after the bulk
     * add and replace any existing entry with the same lowercased label.
     */
    public void addTagsToDatabase(WorkPackageImportHelper importHelper,
            List<Tag> importTags) throws IOException {

        List<Tag> tagsToAdd = new ArrayList<Tag>();

        for (Tag importTag : importTags) {
            Tag tag = new Tag();
            tag.setLabel(importTag.getLabel());
            tag.setDescription(importTag.getDescription());
            tag.setDateChangedInKDS(importTag.getDateChangedInKDS());

            tagsToAdd.add(tag);
        }

        importHelper.bulkAddTags(tagsToAdd);

        for (Tag tag : tagsToAdd) {
            dbTagByLabel.put(tag.getLabel().toLowerCase(), tag);
        }
    }

    /**
     * The tag is saved with an empty description before it is indexed, so later lookups of the
     * label find it rather than creating another.
     */
    public Tag addNewTag(String label) throws IOException {
        Tag tag = new Tag();
        tag.setLabel(label);
        tag.setDescription("");
        kdsdb.addOrSaveTag(tag);
        dbTagByLabel.put(tag.getLabel().toLowerCase(), tag);
        return tag;
    }

    public Tag getDbTagByLabel(String label) {
        return dbTagByLabel.get(label.toLowerCase());
    }
}
