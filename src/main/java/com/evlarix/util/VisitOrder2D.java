/*
 * Enumerates ways to walk a two-dimensional layout of parcels: each constant pairs a starting
 * Origin with a direction leading away from that corner, a one-way (zigzag) or two-way
 * (serpentine) Traversal, and the ImageId of its preview. The constructor reduces the direction to
 * an Orientation and builds a readable display name, edge tests delegate to Origin, and findMatch
 * maps any OrOrTr triple of origin, orientation and traversal back to a constant.
 */
package com.evlarix.util;

public enum VisitOrder2D implements OrOrTr {
    LL_UP_SERPENTINE(
            UpDownLeftRight.UP,
            Origin.LOWER_LEFT,
            Traversal.TWO_WAY,
            ImageId.TWOWAY_LL_UP
    ),
    LL_UP_ZIGZAG(
            UpDownLeftRight.UP,
            Origin.LOWER_LEFT,
            Traversal.ONE_WAY,
            ImageId.ONEWAY_LL_UP
    ),
    LL_RIGHT_SERPENTINE(
            UpDownLeftRight.RIGHT,
            Origin.LOWER_LEFT,
            Traversal.TWO_WAY,
            ImageId.TWOWAY_LL_RIGHT
    ),
    LL_RIGHT_ZIGZAG(
            UpDownLeftRight.RIGHT,
            Origin.LOWER_LEFT,
            Traversal.ONE_WAY,
            ImageId.ONEWAY_LL_RIGHT
    ),
    UL_DOWN_SERPENTINE(
            UpDownLeftRight.DOWN,
            Origin.UPPER_LEFT,
            Traversal.TWO_WAY,
            ImageId.TWOWAY_UL_DOWN
    ),
    UL_DOWN_ZIGZAG(
            UpDownLeftRight.DOWN,
            Origin.UPPER_LEFT,
            Traversal.ONE_WAY,
            ImageId.ONEWAY_UL_DOWN
    ),
    UL_RIGHT_SERPENTINE(
            UpDownLeftRight.RIGHT,
            Origin.UPPER_LEFT,
            Traversal.TWO_WAY,
            ImageId.TWOWAY_UL_RIGHT
    ),
    UL_RIGHT_ZIGZAG(
            UpDownLeftRight.RIGHT,
            Origin.UPPER_LEFT,
            Traversal.ONE_WAY,
            ImageId.ONEWAY_UL_RIGHT
    ),
    UR_DOWN_SERPENTINE(
            UpDownLeftRight.DOWN,
            Origin.UPPER_RIGHT,
            Traversal.TWO_WAY,
            ImageId.TWOWAY_UR_DOWN
    ),
    UR_DOWN_ZIGZAG(
            UpDownLeftRight.DOWN,
            Origin.UPPER_RIGHT,
            Traversal.ONE_WAY,
            ImageId.ONEWAY_UR_DOWN
    ),
    UR_LEFT_SERPENTINE(
            UpDownLeftRight.LEFT,
            Origin.UPPER_RIGHT,
            Traversal.TWO_WAY,
            ImageId.TWOWAY_UR_LEFT
    ),
    UR_LEFT_ZIGZAG(
            UpDownLeftRight.LEFT,
            Origin.UPPER_RIGHT,
            Traversal.ONE_WAY,
            ImageId.ONEWAY_UR_LEFT
    ),
    LR_UP_SERPENTINE(
            UpDownLeftRight.UP,
            Origin.LOWER_RIGHT,
            Traversal.TWO_WAY,
            ImageId.TWOWAY_LR_UP
    ),
    LR_UP_ZIGZAG(
            UpDownLeftRight.UP,
            Origin.LOWER_RIGHT,
            Traversal.ONE_WAY,
            ImageId.ONEWAY_LR_UP
    ),
    LR_LEFT_SERPENTINE(
            UpDownLeftRight.LEFT,
            Origin.LOWER_RIGHT,
            Traversal.TWO_WAY,
            ImageId.TWOWAY_LR_LEFT
    ),
    LR_LEFT_ZIGZAG(
            UpDownLeftRight.LEFT,
            Origin.LOWER_RIGHT,
            Traversal.ONE_WAY,
            ImageId.ONEWAY_LR_LEFT),
    ;

    /**
     * Fields are final and set once per constant; origin, orientation and traversal together form
     * the OrOrTr view that findMatch compares.
     */
    public final Origin origin;
    public final Orientation orientation;
    public final Traversal traversal;
    public final ImageId imageId;
    public final String displayName;

    /**
     * Orientation is HORIZONTAL when UpDownLeftRight.isHorizontal says so and VERTICAL otherwise;
     * the direction itself is kept only inside displayName.
     */
    VisitOrder2D(UpDownLeftRight upDownLeftRight,
                 Origin origin,
                 Traversal traversal,
                 ImageId iid) {
        this.origin = origin;
        this.orientation = upDownLeftRight.isHorizontal() ? Orientation.HORIZONTAL : Orientation.VERTICAL;
        this.traversal = traversal;
        this.imageId = iid;

        // traversal is assigned above, so isSerpentine already sees it here; e.g. LL_UP_ZIGZAG
        // gets the name "Zigzag,UP from LOWER_LEFT".
        StringBuilder sb = new StringBuilder();
        sb.append(isSerpentine() ? "Serpentine,":"Zigzag,");
        sb.append(upDownLeftRight.name());
        sb.append(" from ").append(origin.name());

        this.displayName = sb.toString();
    }

    public boolean isLeftEdge() {
        return origin.isLeftEdge();
    }

    public boolean isRightEdge() {
        return origin.isRightEdge();
    }

    public boolean isTopEdge() {
        return origin.isTopEdge();
    }

    public boolean isBottomEdge() {
        return origin.isBottomEdge();
    }

    /**
     * Intended for use in a layout that is VERTICAL
     * Case starts from the top of the layout and proceeds down
     */
    public boolean isDownwards() {
        // False whenever orientation is HORIZONTAL, even from an upper corner; for a VERTICAL
        // order it is true from UPPER_LEFT or UPPER_RIGHT and false from either lower corner.
        boolean result = false;
        if (Orientation.VERTICAL == orientation) {
            result = Origin.UPPER_LEFT == origin || Origin.UPPER_RIGHT == origin;
        }
        return result;
    }

    /**
     * Intended for use in a layout that is VERTICAL
     * Case starts from the bottom of the layout and proceeds up
     */
    public boolean isUpwards() {
        // Mirror of isDownwards: for a VERTICAL order it is true from LOWER_LEFT or LOWER_RIGHT,
        // so at most one of the two is true, and both are false for HORIZONTAL orders.
        boolean result = false;
        if (Orientation.VERTICAL == orientation) {
            result = Origin.LOWER_LEFT == origin || Origin.LOWER_RIGHT == origin;
        }
        return result;
    }

    /**
     * isSerpentine and isZigZag are complements, as Traversal has only ONE_WAY and TWO_WAY.
     */
    public boolean isSerpentine() {
        return Traversal.TWO_WAY == traversal;
    }

    public boolean isZigZag() {
        return Traversal.ONE_WAY == traversal;
    }

    /**
     * Returns displayName instead of the constant name, so string conversion and list displays
     * show the readable text.
     */
    @Override
    public String toString() {
        return displayName;
    }

    @Override
    public Origin getOrigin() {
        return origin;
    }

    @Override
    public Orientation getOrientation() {
        return orientation;
    }

    @Override
    public Traversal getTraversal() {
        return traversal;
    }

    /**
     * Scans values in declaration order and returns the first constant whose origin, orientation
     * and traversal equal those of oot, or defaultValue if none does. oot and all three of its
     * getters must return non-null, since equals is called on them; the default is returned as
     * given, even when null.
     */
    static public VisitOrder2D findMatch(OrOrTr oot, VisitOrder2D defaultValue) {
        VisitOrder2D result = defaultValue;

        final Origin origin = oot.getOrigin();
        final Orientation orientation = oot.getOrientation();
        final Traversal traversal = oot.getTraversal();
        for (VisitOrder2D vo : VisitOrder2D.values()) {
            if (origin.equals(vo.getOrigin())
                    && orientation.equals(vo.getOrientation())
                    && traversal.equals(vo.getTraversal())) {
                result = vo;
                break;
            }
        }

        return result;
    }

}
