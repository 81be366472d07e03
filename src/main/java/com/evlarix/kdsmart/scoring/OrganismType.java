/*
 * Each constant ties an organism kind to four Android resource ids: a label string, an icon for
 * the live state, an icon for the dead state, and the id of the radio button that selects it.
 */
package com.evlarix.kdsmart.scoring;

import com.evlarix.kdsmart.R;

public enum OrganismType {
    GENERIC(R.string.organism_type_generic, R.drawable.ic_organism_life_live, R.drawable.ic_organism_life_dead, R.id.organism_type_generic),
    PLANT(R.string.organism_type_plant, R.drawable.ic_organism_leaf_live, R.drawable.ic_organism_leaf_dead, R.id.organism_type_plant),
    MAIZE(R.string.organism_type_maize, R.drawable.ic_organism_maize_live, R.drawable.ic_organism_maize_dead, R.id.organism_type_maize),
    WHEAT(R.string.organism_type_wheat, R.drawable.ic_organism_wheat_live, R.drawable.ic_organism_wheat_dead, R.id.organism_type_wheat),
    DNA(R.string.organism_type_dna, R.drawable.ic_organism_dna_live, R.drawable.ic_organism_dna_dead, R.id.organism_type_dna),
    ;

    public final int stringResourceId;
    public final int drawableIdLive;
    public final int drawableIdDead;
    /**
     * Unlike the other three fields, this comes from R.id, so it names a view in a layout rather
     * than a string or drawable to load.
     */
    public final int radioButtonId;

    OrganismType(int resid, int live, int dead, int viewId) {
        stringResourceId = resid;
        drawableIdLive = live;
        drawableIdDead = dead;
        radioButtonId = viewId;
    }
}
