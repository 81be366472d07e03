/*
 * Tracks the smallest and largest ints added to it, prints and parses as "[min,max]", and iterates
 * the covered values forwards or backwards. An empty range is marked by min > max, which holds
 * from the MAX_VALUE/MIN_VALUE start until the first add. The first flag makes that add set both
 * bounds. Equality compares only the bounds, not the name.
 */
package com.evlarix.kdsmart.scoring;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IntRange {

    /**
     * Groups 1 and 2 capture the minimum and maximum. RAW_PATTERN_STRING is the same text without
     * groups.
     */
    private static final String PATTERN_STRING = "\\[(-?\\d+),(-?\\d+)\\]";

    public static final String RAW_PATTERN_STRING = "\\[-?\\d+,-?\\d+\\]";

    transient boolean first = true;
    private int min = Integer.MAX_VALUE;
    private int max = Integer.MIN_VALUE;
    private final String name;

    /**
     * Integer.MIN_VALUE prints as 11 characters, so this is 5 + 11 + 1 + 11 + 1 = 29.
     */
    public static final int MAX_SERIALISATION_LENGTH;

    static {
        int maxIntegerStringLength = String.valueOf(Integer.MIN_VALUE).length(); // 1 for the '-' sign
        MAX_SERIALISATION_LENGTH = 5 /* '[', ',',']' + 1 for the '-' for each number */
                + maxIntegerStringLength + 1 + maxIntegerStringLength + 1 /* sign on each integer */;
    }

    public IntRange() {
        this("no-name");
    }

    public IntRange(String n) {
        this.name = n;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof IntRange)) return false;
        IntRange other = (IntRange) o;
        return (min == other.min) && (max == other.max);
    }

    /**
     * For example, adding 5, 2 and 9 gives [2,9].
     */
    public void add(int v) {
        if (first) {
            max = v;
            min = v;
            first = false;
        }
        else {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
    }

    @Override
    public String toString() {
        return "["+min+","+max+"]";
    }

    public static String serialise(IntRange ir) {
        return ir.toString();
    }

    /**
     * The pattern is anchored, so text with anything around "[a,b]" gives an empty range named
     * "no-name". "[-3,7]" gives min -3 and max 7. "[5,1]" parses but counts as empty because min >
     * max. Digits beyond int range make Integer.valueOf throw NumberFormatException.
     */
    public static IntRange deserialise(String input) {
        IntRange result = new IntRange();

        Pattern pattern = Pattern.compile("^"+PATTERN_STRING+"$");
        Matcher m = pattern.matcher(input);
        if (m.matches()) {
            result.min = Integer.valueOf(m.group(1));
            result.max = Integer.valueOf(m.group(2));
            result.first = false;
        }
        return result;
    }

    public void reset() {
        first = true;
        max = Integer.MIN_VALUE;
        min = Integer.MAX_VALUE;
    }

    /**
     * For example, [2,9] has size 9 - 2 + 1 = 8.
     */
    public int getRangeSize() {
        if (isEmpty()) {
            return 0;
        }
        return max - min + 1;
    }

    public int getMinimum() { return min; }
    public int getMaximum() { return max; }

    public boolean isEmpty() {
        return min > max; // this is the case if the range hasn't been added to
    }

    /**
     * A range starting at 1 prints as "[1,9]". Others print with a size, e.g. "[2..9]=8".
     */
    public String getDescription() {
        if (isEmpty()) {
            return ":empty";
        }
        if (min==1) {
            return toString();
        }
        return "["+min+".."+max+"]="+getRangeSize();
    }

    public boolean contains(int v) {
        boolean result = false;
        if (!isEmpty()) {
            result = (min <= v) && (v <= max);
        }
        return result;
    }

    /**
     * Each iterator starts from the current minimum and checks the live maximum. An empty range
     * yields nothing, since it starts at MAX_VALUE against a MIN_VALUE maximum.
     */
    public Iterable<Integer> forward() {
        return new Iterable<Integer>() {
            @Override
            public Iterator<Integer> iterator() {
                return new ForwardIterator(name);
            }
        };
    }

    /**
     * Counts down from the maximum to the minimum inclusive, e.g. 9, 8, … 2 for [2,9].
     */
    public Iterable<Integer> reverse() {
        return new Iterable<Integer>() {
            @Override
            public Iterator<Integer> iterator() {
                return new ReverseIterator(name);
            }
        };
    }

    class ForwardIterator implements Iterator<Integer> {

        int value;

        ForwardIterator(String name) {
            value = min;
        }

        @Override
        public boolean hasNext() {
            return value <= max;
        }

        @Override
        public Integer next() {
            Integer result = value++;
            return result;
        }

        @Override
        public void remove() {
            // Values are computed, not stored, so there is nothing to remove.
            throw new UnsupportedOperationException();
        }
    }

    class ReverseIterator implements Iterator<Integer> {

        int value;

        ReverseIterator(String name) {
            value = max;
        }

        @Override
        public boolean hasNext() {
            return value >= min;
        }

        @Override
        public Integer next() {
            Integer result = value--;
            return result;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

}
