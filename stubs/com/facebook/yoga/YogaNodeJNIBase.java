package com.facebook.yoga;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Yoga's native library: the served com.facebook.yoga:yoga needs libyoga.so, which
 * cannot load on this machine. This is a small pure-Java flexbox with the members the app calls.
 * Each container lays its children out on one line along its flex direction (row or column),
 * with justify and align, margins, padding, fixed and percent sizes, min/max sizes, flex
 * grow/shrink ({@code flex n} grows by n from a zero basis on a line of definite length; a node
 * without a main size of its own is as long as its content), aspect ratio, relative offsets and
 * absolute position, display NONE (the node and its subtree get no size), measured leaves
 * (measure function) and scroll overflow (children unbounded along the main axis). Wrap and
 * alignContent are stored, but there is only ever one line. Sizes are in pixels, not rounded.
 */
public class YogaNodeJNIBase extends YogaNode {
    private static final int LEFT = 0, TOP = 1, RIGHT = 2, BOTTOM = 3;
    private static final int EDGES = YogaEdge.values().length;
    /** Bumped by each calculateLayout; measure results of an older pass are not reused. */
    private static int pass;

    private YogaNodeJNIBase owner;
    private final List<YogaNodeJNIBase> nodes = new ArrayList<>();
    private YogaMeasureFunction measureFunction;

    private YogaFlexDirection flexDirection;
    private YogaJustify justifyContent;
    private YogaAlign alignItems;
    private YogaAlign alignSelf;
    private YogaAlign alignContent;
    private YogaPositionType positionType;
    private YogaWrap wrap;
    private YogaOverflow overflow;
    private YogaDisplay display;
    private float flex;
    private float flexGrow;
    private float flexShrink;
    private float aspectRatio;
    /** By YogaEdge ordinal; NaN is unset. */
    private float[] margin;
    private float[] padding;
    private float[] position;
    private boolean[] positionIsPercent;
    /** Index 0 is the width, 1 the height; NaN is auto. */
    private float[] size;
    private boolean[] sizeIsPercent;
    private float[] minSize;
    private float[] maxSize;
    private boolean maxWidthIsPercent;

    private float layoutX;
    private float layoutY;
    private float layoutWidth;
    private float layoutHeight;

    /** Entries of {w, h, availW, availH, resultW, resultH} found in pass cachePass. */
    private final List<float[]> cache = new ArrayList<>();
    private int cachePass = -1;

    public YogaNodeJNIBase() {
        reset();
    }

    /**
     * Children and owner are kept here, while Yoga refuses to reset a node that still has children
     * attached or is still attached to an owner.
     */
    @Override
    public void reset() {
        measureFunction = null;
        flexDirection = YogaFlexDirection.COLUMN;
        justifyContent = YogaJustify.FLEX_START;
        alignItems = YogaAlign.STRETCH;
        alignSelf = YogaAlign.AUTO;
        alignContent = YogaAlign.FLEX_START;
        positionType = YogaPositionType.RELATIVE;
        wrap = YogaWrap.NO_WRAP;
        overflow = YogaOverflow.VISIBLE;
        display = YogaDisplay.FLEX;
        flex = Float.NaN;
        flexGrow = Float.NaN;
        flexShrink = Float.NaN;
        aspectRatio = Float.NaN;
        margin = unset(EDGES);
        padding = unset(EDGES);
        position = unset(EDGES);
        positionIsPercent = new boolean[EDGES];
        size = unset(2);
        sizeIsPercent = new boolean[2];
        minSize = unset(2);
        maxSize = unset(2);
        maxWidthIsPercent = false;
        layoutX = layoutY = layoutWidth = layoutHeight = 0;
    }

    private static float[] unset(int n) {
        float[] a = new float[n];
        java.util.Arrays.fill(a, Float.NaN);
        return a;
    }

    // --- tree

    @Override
    public int getChildCount() {
        return nodes.size();
    }

    @Override
    public YogaNodeJNIBase getChildAt(int i) {
        return nodes.get(i);
    }

    @Override
    public void addChildAt(YogaNode child, int i) {
        // A node with a measure function may take children in this stub, and measure then ignores
        // its function. Yoga rejects children on a node that has a measure function.
        YogaNodeJNIBase c = (YogaNodeJNIBase) child;
        if (c.owner != null) {
            throw new IllegalStateException("Child already has an owner, it must be removed first.");
        }
        nodes.add(i, c);
        c.owner = this;
    }

    @Override
    public YogaNodeJNIBase removeChildAt(int i) {
        YogaNodeJNIBase c = nodes.remove(i);
        c.owner = null;
        return c;
    }

    @Override
    public int indexOf(YogaNode child) {
        return nodes.indexOf(child);
    }

    @Override
    public YogaNodeJNIBase getOwner() {
        return owner;
    }

    @Override
    public YogaNodeJNIBase getParent() {
        return owner;
    }

    // --- style

    @Override
    public void dirty() {
        // Nothing is kept between passes, so there is nothing to invalidate.
    }

    @Override
    public void setMeasureFunction(YogaMeasureFunction measureFunction) {
        this.measureFunction = measureFunction;
    }

    @Override
    public void setFlexDirection(YogaFlexDirection flexDirection) {
        this.flexDirection = flexDirection;
    }

    @Override
    public void setJustifyContent(YogaJustify justifyContent) {
        this.justifyContent = justifyContent;
    }

    @Override
    public void setAlignItems(YogaAlign alignItems) {
        this.alignItems = alignItems;
    }

    @Override
    public void setAlignSelf(YogaAlign alignSelf) {
        this.alignSelf = alignSelf;
    }

    @Override
    public void setAlignContent(YogaAlign alignContent) {
        this.alignContent = alignContent;
    }

    @Override
    public void setPositionType(YogaPositionType positionType) {
        this.positionType = positionType;
    }

    @Override
    public void setWrap(YogaWrap wrap) {
        this.wrap = wrap;
    }

    @Override
    public void setOverflow(YogaOverflow overflow) {
        this.overflow = overflow;
    }

    @Override
    public void setDisplay(YogaDisplay display) {
        this.display = display;
    }

    @Override
    public YogaDisplay getDisplay() {
        return display;
    }

    @Override
    public void setFlex(float flex) {
        this.flex = flex;
    }

    @Override
    public void setFlexGrow(float flexGrow) {
        this.flexGrow = flexGrow;
    }

    @Override
    public void setFlexShrink(float flexShrink) {
        this.flexShrink = flexShrink;
    }

    @Override
    public void setMargin(YogaEdge edge, float value) {
        margin[edge.ordinal()] = value;
    }

    @Override
    public void setPadding(YogaEdge edge, float value) {
        padding[edge.ordinal()] = value;
    }

    @Override
    public void setPosition(YogaEdge edge, float value) {
        position[edge.ordinal()] = value;
        positionIsPercent[edge.ordinal()] = false;
    }

    @Override
    public void setPositionPercent(YogaEdge edge, float percent) {
        position[edge.ordinal()] = percent;
        positionIsPercent[edge.ordinal()] = true;
    }

    @Override
    public void setWidth(float width) {
        setSize(0, width, false);
    }

    @Override
    public void setWidthPercent(float percent) {
        setSize(0, percent, true);
    }

    @Override
    public void setWidthAuto() {
        setSize(0, Float.NaN, false);
    }

    @Override
    public void setMinWidth(float minWidth) {
        minSize[0] = minWidth;
    }

    @Override
    public void setMaxWidth(float maxWidth) {
        maxSize[0] = maxWidth;
        maxWidthIsPercent = false;
    }

    @Override
    public void setMaxWidthPercent(float percent) {
        maxSize[0] = percent;
        maxWidthIsPercent = true;
    }

    @Override
    public void setHeight(float height) {
        setSize(1, height, false);
    }

    @Override
    public void setHeightPercent(float percent) {
        setSize(1, percent, true);
    }

    @Override
    public void setHeightAuto() {
        setSize(1, Float.NaN, false);
    }

    @Override
    public void setMinHeight(float minHeight) {
        minSize[1] = minHeight;
    }

    @Override
    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    private void setSize(int axis, float value, boolean percent) {
        size[axis] = value;
        sizeIsPercent[axis] = percent;
    }

    // --- results

    @Override
    public float getLayoutX() {
        return layoutX;
    }

    @Override
    public float getLayoutY() {
        return layoutY;
    }

    @Override
    public float getLayoutWidth() {
        return layoutWidth;
    }

    @Override
    public float getLayoutHeight() {
        return layoutHeight;
    }

    // --- layout

    /**
     * Lays the tree out in a box of width x height (NaN: unbounded). A node without a size of its
     * own takes the box less its margins, as Yoga does.
     */
    @Override
    public void calculateLayout(float width, float height) {
        pass++;
        float[] box = {width, height};
        float[] own = new float[2];
        for (int a = 0; a < 2; a++) {
            float margins = marginStart(a) + marginEnd(a);
            own[a] = clamp(a, styledSize(a, box[a]), box[a]);
            if (Float.isNaN(own[a])) {
                own[a] = clamp(a, box[a] - margins, box[a]);
            }
            box[a] -= margins;
        }
        float[] found = measure(own[0], own[1], box[0], box[1]);
        layoutX = marginStart(0) + relativeOffset(0, width);
        layoutY = marginStart(1) + relativeOffset(1, height);
        place(found[0], found[1]);
    }

    private static boolean known(float v) {
        return !Float.isNaN(v);
    }

    private static float orZero(float v) {
        return Float.isNaN(v) ? 0 : v;
    }

    /** The edge's own value, else its axis value (HORIZONTAL/VERTICAL), else ALL; or -1. */
    private static int edgeIndex(float[] values, int side) {
        // START and END values are never read, so they have no effect in this stub. Yoga maps them
        // to LEFT or RIGHT by the layout direction.
        int axis = (side == LEFT || side == RIGHT) ? YogaEdge.HORIZONTAL.ordinal() : YogaEdge.VERTICAL.ordinal();
        for (int i : new int[]{side, axis, YogaEdge.ALL.ordinal()}) {
            if (known(values[i])) {
                return i;
            }
        }
        return -1;
    }

    private float marginStart(int axis) {
        int i = edgeIndex(margin, axis == 0 ? LEFT : TOP);
        return i < 0 ? 0 : margin[i];
    }

    private float marginEnd(int axis) {
        int i = edgeIndex(margin, axis == 0 ? RIGHT : BOTTOM);
        return i < 0 ? 0 : margin[i];
    }

    private float paddingStart(int axis) {
        int i = edgeIndex(padding, axis == 0 ? LEFT : TOP);
        return i < 0 ? 0 : padding[i];
    }

    private float paddingEnd(int axis) {
        int i = edgeIndex(padding, axis == 0 ? RIGHT : BOTTOM);
        return i < 0 ? 0 : padding[i];
    }

    /** A position inset (percent of base) for the side, or NaN. */
    private float inset(int side, float base) {
        int i = edgeIndex(position, side);
        if (i < 0) {
            return Float.NaN;
        }
        return positionIsPercent[i] ? base * position[i] / 100 : position[i];
    }

    private float relativeOffset(int axis, float base) {
        float lead = inset(axis == 0 ? LEFT : TOP, base);
        if (known(lead)) {
            return lead;
        }
        float trail = inset(axis == 0 ? RIGHT : BOTTOM, base);
        return known(trail) ? -trail : 0;
    }

    private float styledSize(int axis, float base) {
        return sizeIsPercent[axis] ? base * size[axis] / 100 : size[axis];
    }

    private float maxOf(int axis, float base) {
        return axis == 0 && maxWidthIsPercent ? base * maxSize[0] / 100 : maxSize[axis];
    }

    /** Bounds a size by max, then min (min wins); NaN stays NaN. */
    private float clamp(int axis, float value, float base) {
        if (Float.isNaN(value)) {
            return value;
        }
        float max = maxOf(axis, base);
        if (known(max) && value > max) {
            value = max;
        }
        if (known(minSize[axis]) && value < minSize[axis]) {
            value = minSize[axis];
        }
        return Math.max(value, 0);
    }

    private float grow() {
        if (known(flexGrow)) {
            return flexGrow;
        }
        return known(flex) && flex > 0 ? flex : 0;
    }

    private float shrink() {
        if (known(flexShrink)) {
            return flexShrink;
        }
        return known(flex) && flex < 0 ? -flex : 0;
    }

    private YogaAlign alignIn(YogaNodeJNIBase parent) {
        return alignSelf != YogaAlign.AUTO ? alignSelf : parent.alignItems;
    }

    /**
     * The node's size: w and h where given, else found from the content within availW/availH
     * (NaN: unbounded).
     */
    private float[] measure(float w, float h, float availW, float availH) {
        if (known(aspectRatio)) {
            if (known(w) && !known(h)) {
                h = w / aspectRatio;
            } else if (!known(w) && known(h)) {
                w = h * aspectRatio;
            }
        }
        if (known(w) && known(h)) {
            return new float[]{w, h};
        }
        // Results are reused only within one calculateLayout, so a measure function runs again on
        // every pass. Yoga keeps measurements across passes until a node is dirtied.
        if (cachePass != pass) {
            cache.clear();
            cachePass = pass;
        }
        float[] key = {w, h, availW, availH};
        for (float[] e : cache) {
            if (Float.compare(e[0], w) == 0 && Float.compare(e[1], h) == 0
                    && Float.compare(e[2], availW) == 0 && Float.compare(e[3], availH) == 0) {
                return new float[]{e[4], e[5]};
            }
        }
        float[] found;
        if (measureFunction != null && nodes.isEmpty()) {
            found = measureLeaf(w, h, availW, availH);
        } else {
            found = flexLayout(w, h, availW, availH, false);
        }
        cache.add(new float[]{key[0], key[1], key[2], key[3], found[0], found[1]});
        return found;
    }

    private float[] measureLeaf(float w, float h, float availW, float availH) {
        float[] given = {w, h};
        float[] avail = {availW, availH};
        float[] inner = new float[2];
        YogaMeasureMode[] modes = new YogaMeasureMode[2];
        for (int a = 0; a < 2; a++) {
            float pad = paddingStart(a) + paddingEnd(a);
            if (known(given[a])) {
                inner[a] = Math.max(0, given[a] - pad);
                modes[a] = YogaMeasureMode.EXACTLY;
            } else if (known(avail[a])) {
                inner[a] = Math.max(0, avail[a] - pad);
                modes[a] = YogaMeasureMode.AT_MOST;
            } else {
                inner[a] = Float.NaN;
                modes[a] = YogaMeasureMode.UNDEFINED;
            }
        }
        long out = measureFunction.measure(this, inner[0], modes[0], inner[1], modes[1]);
        return new float[]{
                known(w) ? w : YogaMeasureOutput.getWidth(out) + paddingStart(0) + paddingEnd(0),
                known(h) ? h : YogaMeasureOutput.getHeight(out) + paddingStart(1) + paddingEnd(1)};
    }

    /** Gives this node its final size and lays out its subtree. */
    private void place(float w, float h) {
        layoutWidth = w;
        layoutHeight = h;
        flexLayout(w, h, w, h, true);
    }

    private void collapse() {
        layoutX = layoutY = layoutWidth = layoutHeight = 0;
        for (YogaNodeJNIBase c : nodes) {
            c.collapse();
        }
    }

    /**
     * One flex line: sizes the children along the main axis (basis, then grow or shrink), then
     * across it (fixed, stretched or measured). With perform set, the children are placed and
     * laid out; the result is this node's size either way.
     */
    private float[] flexLayout(float w, float h, float availW, float availH, boolean perform) {
        int main = flexDirection == YogaFlexDirection.ROW ? 0 : 1;
        int cross = 1 - main;
        float[] given = {w, h};
        float[] avail = {availW, availH};
        float[] pad = new float[2];
        float[] inner = new float[2];
        float[] innerAvail = new float[2];
        for (int a = 0; a < 2; a++) {
            pad[a] = paddingStart(a) + paddingEnd(a);
            inner[a] = given[a] - pad[a];
            innerAvail[a] = known(given[a]) ? inner[a] : avail[a] - pad[a];
        }
        boolean scroll = overflow == YogaOverflow.SCROLL;

        List<YogaNodeJNIBase> flow = new ArrayList<>();
        for (YogaNodeJNIBase c : nodes) {
            if (c.display == YogaDisplay.NONE) {
                if (perform) {
                    c.collapse();
                }
            } else if (c.positionType != YogaPositionType.ABSOLUTE) {
                flow.add(c);
            }
        }
        int n = flow.size();
        float[] basis = new float[n];
        float[] mainSize = new float[n];
        float[] crossSize = new float[n];
        float used = 0;
        float totalGrow = 0;
        float totalShrink = 0;
        for (int i = 0; i < n; i++) {
            YogaNodeJNIBase c = flow.get(i);
            // A flex child starts from zero only where the line has a definite length; in a node
            // sized by its content it counts with its content.
            float b = known(c.flex) && c.flex > 0 && known(inner[main]) ? 0 : c.styledSize(main, inner[main]);
            if (!known(b)) {
                b = c.measureIn(this, Float.NaN, fixedCross(c, inner, cross), inner, innerAvail, main, scroll)[main];
            }
            basis[i] = c.clamp(main, b, inner[main]);
            used += basis[i] + c.marginStart(main) + c.marginEnd(main);
            totalGrow += c.grow();
            totalShrink += c.shrink() * basis[i];
        }

        float mainInner = inner[main];
        if (!known(mainInner)) {
            // Without a main size of its own a node is as long as its content (within min/max):
            // the space it is offered is no free space for its flex children.
            mainInner = used;
            float own = clamp(main, mainInner + pad[main], Float.NaN);
            mainInner = own - pad[main];
        }
        float free = mainInner - used;
        float usedFinal = 0;
        for (int i = 0; i < n; i++) {
            YogaNodeJNIBase c = flow.get(i);
            float m = basis[i];
            if (free > 0 && totalGrow > 0) {
                m += free * c.grow() / totalGrow;
            } else if (free < 0 && totalShrink > 0) {
                m += free * c.shrink() * basis[i] / totalShrink;
            }
            mainSize[i] = c.clamp(main, m, inner[main]);
            usedFinal += mainSize[i] + c.marginStart(main) + c.marginEnd(main);
            float cs = fixedCross(c, inner, cross);
            if (!known(cs)) {
                cs = c.measureIn(this, mainSize[i], Float.NaN, inner, innerAvail, main, scroll)[cross];
            }
            crossSize[i] = c.clamp(cross, cs, inner[cross]);
        }

        float crossInner = inner[cross];
        if (!known(crossInner)) {
            crossInner = 0;
            for (int i = 0; i < n; i++) {
                YogaNodeJNIBase c = flow.get(i);
                crossInner = Math.max(crossInner, crossSize[i] + c.marginStart(cross) + c.marginEnd(cross));
            }
            crossInner = clamp(cross, crossInner + pad[cross], Float.NaN) - pad[cross];
            // Children that stretch take the cross size found from their siblings.
            for (int i = 0; i < n; i++) {
                YogaNodeJNIBase c = flow.get(i);
                if (c.alignIn(this) == YogaAlign.STRETCH && !known(c.styledSize(cross, crossInner))) {
                    crossSize[i] = c.clamp(cross, crossInner - c.marginStart(cross) - c.marginEnd(cross), crossInner);
                }
            }
        }
        float[] result = new float[2];
        result[main] = known(given[main]) ? given[main] : mainInner + pad[main];
        result[cross] = known(given[cross]) ? given[cross] : crossInner + pad[cross];
        if (!perform) {
            return result;
        }

        float lead = paddingStart(main);
        float between = 0;
        float remaining = mainInner - usedFinal;
        // Justify shifts children only when space is left over. With overflowing children, CENTER
        // and FLEX_END act as FLEX_START here, while Yoga still offsets them by the negative free
        // space.
        if (remaining > 0) {
            switch (justifyContent) {
                case CENTER:
                    lead += remaining / 2;
                    break;
                case FLEX_END:
                    lead += remaining;
                    break;
                case SPACE_BETWEEN:
                    between = n > 1 ? remaining / (n - 1) : 0;
                    break;
                case SPACE_AROUND:
                    between = remaining / n;
                    lead += between / 2;
                    break;
                default:
                    break;
            }
        }
        float pos = lead;
        for (int i = 0; i < n; i++) {
            YogaNodeJNIBase c = flow.get(i);
            float[] at = new float[2];
            float[] sz = new float[2];
            pos += c.marginStart(main);
            at[main] = pos;
            float crossFree = crossInner - crossSize[i] - c.marginStart(cross) - c.marginEnd(cross);
            YogaAlign align = c.alignIn(this);
            at[cross] = paddingStart(cross) + c.marginStart(cross)
                    + (align == YogaAlign.CENTER ? crossFree / 2 : align == YogaAlign.FLEX_END ? crossFree : 0);
            sz[main] = mainSize[i];
            sz[cross] = crossSize[i];
            c.layoutX = at[0] + c.relativeOffset(0, inner[0]);
            c.layoutY = at[1] + c.relativeOffset(1, inner[1]);
            c.place(sz[0], sz[1]);
            pos += mainSize[i] + c.marginEnd(main) + between;
        }
        for (YogaNodeJNIBase c : nodes) {
            if (c.display != YogaDisplay.NONE && c.positionType == YogaPositionType.ABSOLUTE) {
                placeAbsolute(c, result);
            }
        }
        return result;
    }

    /** The child's cross size when it is fixed by its style or by stretching; else NaN. */
    private float fixedCross(YogaNodeJNIBase c, float[] inner, int cross) {
        float cs = c.styledSize(cross, inner[cross]);
        if (!known(cs) && c.alignIn(this) == YogaAlign.STRETCH && known(inner[cross])) {
            cs = inner[cross] - c.marginStart(cross) - c.marginEnd(cross);
        }
        return c.clamp(cross, cs, inner[cross]);
    }

    /** Measures this child of parent with the given main and cross sizes (NaN: from content). */
    private float[] measureIn(YogaNodeJNIBase parent, float mainSize, float crossSize, float[] inner,
                              float[] innerAvail, int main, boolean scroll) {
        int cross = 1 - main;
        float[] sz = new float[2];
        float[] avail = new float[2];
        sz[main] = mainSize;
        sz[cross] = crossSize;
        avail[main] = scroll ? Float.NaN : innerAvail[main] - marginStart(main) - marginEnd(main);
        avail[cross] = innerAvail[cross] - marginStart(cross) - marginEnd(cross);
        for (int a = 0; a < 2; a++) {
            float max = maxOf(a, inner[a]);
            if (known(max) && !(avail[a] <= max)) {
                avail[a] = max;
            }
        }
        return measure(sz[0], sz[1], avail[0], avail[1]);
    }

    /** Absolute children sit at their insets inside the parent's box, sized by style or insets. */
    private void placeAbsolute(YogaNodeJNIBase c, float[] box) {
        float[] sz = new float[2];
        float[] lead = new float[2];
        float[] trail = new float[2];
        for (int a = 0; a < 2; a++) {
            lead[a] = c.inset(a == 0 ? LEFT : TOP, box[a]);
            trail[a] = c.inset(a == 0 ? RIGHT : BOTTOM, box[a]);
            sz[a] = c.styledSize(a, box[a]);
            if (!known(sz[a]) && known(lead[a]) && known(trail[a])) {
                sz[a] = box[a] - lead[a] - trail[a] - c.marginStart(a) - c.marginEnd(a);
            }
            sz[a] = c.clamp(a, sz[a], box[a]);
        }
        float[] found = c.measure(sz[0], sz[1],
                box[0] - c.marginStart(0) - c.marginEnd(0), box[1] - c.marginStart(1) - c.marginEnd(1));
        float[] at = new float[2];
        for (int a = 0; a < 2; a++) {
            found[a] = c.clamp(a, found[a], box[a]);
            if (known(lead[a])) {
                at[a] = lead[a] + c.marginStart(a);
            } else if (known(trail[a])) {
                at[a] = box[a] - trail[a] - found[a] - c.marginEnd(a);
            } else {
                at[a] = paddingStart(a) + c.marginStart(a);
            }
        }
        c.layoutX = at[0];
        c.layoutY = at[1];
        c.place(found[0], found[1]);
    }
}
