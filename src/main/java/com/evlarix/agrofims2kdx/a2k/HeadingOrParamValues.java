/*
 * Builds a case-insensitive index from spreadsheet names to the constants of one heading or
 * parameter type T, and reports clashes through the supplied error callback as it goes. The
 * constructor fills two structures that are not changed afterwards. typeByLowname answers lookup
 * by normalised name. inputsByType keeps the original spellings grouped per constant, and printOn,
 * forEachEntry and getAllHeadings walk it.
 */
package com.evlarix.agrofims2kdx.a2k;

import com.evlarix.util.Util;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

public class HeadingOrParamValues<T extends HeadingOrParam>  {
    private final Class<T> type;
    /**
     * Keys are normalised names in lower case, so each spelling maps to at most one constant.
     */
    private final Map<String,T> typeByLowname = new HashMap<>();
    private final SortedMap<T,List<String>> inputsByType = new TreeMap<>();
    
    private Function<T,String> getName;
    
    public HeadingOrParamValues(Class<T> type, Function<T,String> getName, SortedMap<T,List<String>> namesByType, Consumer<String> addError) {
        this.type = type;
        this.getName = getName;
        namesByType.forEach((t,list) -> {
            list.forEach(name -> {
                String normalised = Util.removeNonWordChars(name);
                String lowname = normalised.toLowerCase();
                // A name whose normalised lower-case form is already claimed, by this constant or
                // another, is reported and dropped. The first one met in namesByType order keeps
                // it, and the message names the constant that lost rather than the earlier owner.
                if (typeByLowname.containsKey(lowname)) {
                    addError.accept(String.format("%s already specified for sheet name '%s' (as '%s')",
                            getName.apply(t), name, normalised));
                }
                else {
                    typeByLowname.put(lowname, t);
                    Util.addListEntry(inputsByType, t, name);
                }
            });
        });
    }
    
    public void printOn(PrintStream ps, String typeName) {
        ps.println("["+typeName+"]");
        
        inputsByType.forEach((x,list) -> {
            String xname = getName.apply(x);
            list.forEach(i -> {
                ps.println(xname+":"+i);
            });
        });
        
        ps.println();
    }
    
    @Override
    public String toString() {
        return "Mapping<" + type.getSimpleName() + "> : " + typeByLowname.size() + " entries";
    }
    
    public void forEachEntry(BiConsumer<T,String> action) {
        inputsByType.forEach((t,list) ->  list.forEach(s -> action.accept(t, s)));
    }
    
    /**
     * 
     * @param name either sheetName or internalName 
     */
    public T lookup(String name) {
        String normalised = Util.removeNonWordChars(name);
         // Linear scan. Keys are stored in lower case, so equalsIgnoreCase matches the normalised
         // input whatever its case, and null is returned when nothing matches.
         Optional<Map.Entry<String,T>> opt = typeByLowname.entrySet().stream()
                .filter(e -> normalised.equalsIgnoreCase(e.getKey()))
                .findFirst();
        if (opt.isPresent()) {
            return opt.get().getValue();
        }
        return null;
    }

    /**
     * Get the entire set of scanned headings
     * @return - map of T : String[]
     */
    public Map<HeadingOrParam, String[]> getAllHeadings() {
        // Builds a new HashMap and new arrays on each call, so the sorted order of inputsByType is
        // lost in the result.
        Map<HeadingOrParam,String[]> map  = new HashMap<>();
        inputsByType.forEach((gh, list) -> map.put(gh, list.toArray(new String[list.size()])));
        return map;
    }

}
