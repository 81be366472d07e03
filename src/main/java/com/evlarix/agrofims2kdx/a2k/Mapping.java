/*
 * Lets a mapping report whether building it produced errors, and list them.
 */
package com.evlarix.agrofims2kdx.a2k;

import java.util.List;

public interface Mapping {
    public boolean hasErrors();
    public List<String> getErrors();
}
