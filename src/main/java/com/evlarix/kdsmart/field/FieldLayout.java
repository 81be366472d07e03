package com.evlarix.kdsmart.field;

import com.evlarix.util.ImageId;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A grid of xsize columns by ysize rows. cells is indexed [y][x]; row 0 is the top edge and column
 * 0 the left edge. Cells with nothing in them hold null.
 */
public class FieldLayout<T> {

    public final ImageId imageId;
    public final int xsize;
    public final int ysize;
    public final T[][] cells;

    /**
     * Null unless the layout had to deviate from what was asked for.
     */
    public String warning;

    @SuppressWarnings("unchecked")
    public FieldLayout(Class<T> clazz, ImageId imageId, int nx, int ny) {
        this.imageId = imageId;
        this.xsize = nx;
        this.ysize = ny;
        this.cells = (T[][]) Array.newInstance(clazz, ny, nx);
    }

    public void store_xy(T value, int x, int y) {
        cells[y][x] = value;
    }

    public int[] xIncreasing() {
        return indexes(xsize, true);
    }

    public int[] xDecreasing() {
        return indexes(xsize, false);
    }

    public int[] yIncreasing() {
        return indexes(ysize, true);
    }

    public int[] yDecreasing() {
        return indexes(ysize, false);
    }

    /**
     * The column indexes cut into clumps of up to clumpSize, see {@link #clumps}.
     */
    public List<List<Integer>> xClumpsIncreasing(int clumpSize, boolean serpentine, int reverseParity) {
        return clumps(xIncreasing(), clumpSize, serpentine, reverseParity);
    }

    public List<List<Integer>> xClumpsDecreasing(int clumpSize, boolean serpentine, int reverseParity) {
        return clumps(xDecreasing(), clumpSize, serpentine, reverseParity);
    }

    public List<List<Integer>> yClumpsIncreasing(int clumpSize, boolean serpentine, int reverseParity) {
        return clumps(yIncreasing(), clumpSize, serpentine, reverseParity);
    }

    public List<List<Integer>> yClumpsDecreasing(int clumpSize, boolean serpentine, int reverseParity) {
        return clumps(yDecreasing(), clumpSize, serpentine, reverseParity);
    }

    private static int[] indexes(int size, boolean increasing) {
        int[] result = new int[size];
        for (int i = 0; i < size; ++i) {
            result[i] = increasing ? i : size - 1 - i;
        }
        return result;
    }

    /**
     * Cuts the indexes, in the order given, into clumps of clumpSize (the last may be shorter).
     * Each clump lists its indexes so that the walker's left hand comes first: clump number i is
     * reversed when i % 2 == reverseParity. A zig-zag walk crosses every clump the same way, so
     * without serpentine every clump is treated as clump 0. For example indexes 0..4, clumpSize 2,
     * serpentine, reverseParity 0 give [1,0] [2,3] [4].
     */
    private static List<List<Integer>> clumps(int[] indexes, int clumpSize, boolean serpentine, int reverseParity) {
        List<List<Integer>> result = new ArrayList<List<Integer>>();
        for (int start = 0; start < indexes.length; start += clumpSize) {
            List<Integer> clump = new ArrayList<Integer>();
            for (int i = start; i < Math.min(start + clumpSize, indexes.length); ++i) {
                clump.add(indexes[i]);
            }
            int clumpNumber = serpentine ? result.size() : 0;
            if (clumpNumber % 2 == reverseParity) {
                Collections.reverse(clump);
            }
            result.add(clump);
        }
        return result;
    }
}
