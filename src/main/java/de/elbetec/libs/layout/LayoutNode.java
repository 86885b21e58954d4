/*
 * Bridges Yoga flexbox layout and Android views. Each node owns one View, child nodes mirror child
 * views, and Yoga's computed frames are written back as width, height and left/top margins. The
 * order of calls is: build the tree with appendChild, run calculateLayout (directly, or through
 * applyToChildren or calculateForActivity), then apply so each view gets its frame. Calling apply
 * without a prior calculation writes whatever Yoga last computed. appendChild and detachChild keep
 * the Yoga child order and the children list in step.
 */
package de.elbetec.libs.layout;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaMeasureFunction;
import com.facebook.yoga.YogaMeasureMode;
import com.facebook.yoga.YogaMeasureOutput;
import com.facebook.yoga.YogaNode;
import com.facebook.yoga.YogaNodeJNIBase;

import java.util.ArrayList;
import java.util.List;

/**
 * A Yoga node with the view it lays out. Child views live in the parent's view (a ViewGroup), and
 * apply() puts each one at its computed place through its layout params. A node made without a
 * view gets a plain container once it meets a context (when it or a child is appended).
 */
public class LayoutNode extends YogaNodeJNIBase {
    /**
     * Null until ensureView creates a container; getContext, setLayerType and setOnClickListener
     * need it to be set.
     */
    public View view;
    /**
     * Mirrors Yoga's child list in the same order; apply and ensureView walk this list, not
     * Yoga's.
     */
    public List<LayoutNode> children = new ArrayList<>();
    /** Set once this node has applied its children. */
    public boolean applied = false;

    /**
     * A node without a view; it gets a RelativeLayout once it is appended to, or below, a node
     * that has a context.
     */
    public LayoutNode() {
        super();
    }

    /**
     * Wraps a given view. A text view (label, field, button) is measured from its text. A
     * LayoutHostView without a node gets this one as its layout, and its onAttachToLayout hook
     * runs once, here.
     */
    public LayoutNode(View view) {
        super();
        this.view = view;
        // Text views get a measure function so Yoga sizes them from their text rather than from
        // styles alone.
        if (view instanceof TextView) {
            canBeDirty();
        }
        // The layout == null check lets the first node built for a host win; wrapping the same
        // host again neither replaces its layout nor repeats the hook.
        if (view instanceof LayoutHostView && ((LayoutHostView) view).layout == null) {
            LayoutHostView host = (LayoutHostView) view;
            host.layout = this;
            host.onAttachToLayout();
        }
    }

    /**
     * Uses a RelativeLayout as the view, so the node is a container from the start.
     */
    public LayoutNode(Context context) {
        this(new RelativeLayout(context));
    }

    /** Runs a block of setter calls on this node. */
    public void configure(java.util.function.Consumer<LayoutNode> setup) {
        setup.accept(this);
    }

    /**
     * Measures a view for Yoga with View.measure, the node's bounds given as measure specs.
     */
    public static class MeasureFunction implements YogaMeasureFunction {
        private final View view;

        public MeasureFunction(View view) {
            this.view = view;
        }

        /**
         * Maps Yoga measure modes one to one onto Android's; an undefined mode becomes UNSPECIFIED
         * with size 0. Floats are truncated, so 120.7 becomes 120.
         */
        private static int spec(float size, YogaMeasureMode mode) {
            if (mode == YogaMeasureMode.EXACTLY) {
                return View.MeasureSpec.makeMeasureSpec((int) size, View.MeasureSpec.EXACTLY);
            } else if (mode == YogaMeasureMode.AT_MOST) {
                return View.MeasureSpec.makeMeasureSpec((int) size, View.MeasureSpec.AT_MOST);
            }
            return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }

        @Override
        public long measure(YogaNode node, float width, YogaMeasureMode widthMode, float height, YogaMeasureMode heightMode) {
            // The view's measured pixels become the node's content size; Yoga may still stretch or
            // clamp it.
            view.measure(spec(width, widthMode), spec(height, heightMode));
            return YogaMeasureOutput.make(view.getMeasuredWidth(), view.getMeasuredHeight());
        }
    }

    /**
     * Adds nothing to MeasureFunction.
     */
    public static class ViewMeasureFunction extends MeasureFunction {
        public ViewMeasureFunction(View view) {
            super(view);
        }
    }

    /**
     * Lets the node be measured from its view, so its size follows the content and dirty() may be
     * called on it.
     */
    public void canBeDirty() {
        // Reads the current view, so call this only once view is set; Yoga accepts a measure
        // function only on a node without children.
        setMeasureFunction(new MeasureFunction(view));
    }

    public void appendChild(LayoutNode child) {
        // Adding at index getChildCount() puts the child last in Yoga, matching the add to
        // children on the next line.
        addChildAt(child, getChildCount());
        children.add(child);
        // The context comes from this node's view, else from the child's. When neither has a view,
        // the views wait until a later append higher up brings a context; ensureView then creates
        // and attaches the whole subtree.
        Context context = view != null ? view.getContext() : child.view != null ? child.view.getContext() : null;
        if (context != null) {
            // Also attaches children that were appended before any context existed.
            ensureView(context);
            child.ensureView(context);
            // The new child is already in children, so ensureView has attached it; the getParent
            // check in attachView makes this repeat a no-op.
            attachView(child);
        }
    }

    /** Appends each node of the list, in order. */
    public void appendChild(List<LayoutNode> nodes) {
        for (LayoutNode node : nodes) {
            appendChild(node);
        }
    }

    /** Gives this subtree containers where views are missing and puts child views in place. */
    private void ensureView(Context context) {
        if (view == null) {
            view = new RelativeLayout(context);
        }
        // Recurses depth first, so every descendant without a view gets a RelativeLayout and is
        // added to its parent's view.
        for (LayoutNode child : children) {
            child.ensureView(context);
            attachView(child);
        }
    }

    private void attachView(LayoutNode child) {
        // Adds only a view that has no parent yet, so a view already placed in another group stays
        // there; a view that is not a ViewGroup gets no child views.
        if (view instanceof ViewGroup && child.view.getParent() == null) {
            ((ViewGroup) view).addView(child.view);
        }
    }

    public void detachChild(LayoutNode child) {
        // Yoga, the list and the view group are each updated under their own guard, so detaching a
        // node that is not a child changes nothing.
        int index = indexOf(child);
        if (index >= 0) {
            removeChildAt(index);
        }
        children.remove(child);
        // Removes the child's view only when it sits in this node's view.
        if (view instanceof ViewGroup && child.view != null && child.view.getParent() == view) {
            ((ViewGroup) view).removeView(child.view);
        }
    }

    public void detachChildren() {
        // Iterates over a copy because detachChild removes from children; looping the list itself
        // would throw ConcurrentModificationException.
        for (LayoutNode child : new ArrayList<>(children)) {
            detachChild(child);
        }
    }

    /**
     * Same as detachChild; the node and its view stay usable for appending elsewhere.
     */
    public void removeChild(LayoutNode child) {
        detachChild(child);
    }

    public void removeChildren() {
        detachChildren();
    }

    /**
     * Returns the live list, and editing it bypasses Yoga and the views, so use appendChild and
     * detachChild instead.
     */
    public List<LayoutNode> getChildren() {
        return children;
    }

    public void applyStyles(String section) {
        ThemeManager.getInstance().applyStyle(view, section);
    }

    /** Puts the view at its computed place and size, then its children. */
    public void apply() {
        // Rounds Yoga's float results, e.g. a width of 99.5 becomes 100.
        applyFrame(Math.round(getLayoutWidth()), Math.round(getLayoutHeight()));
        applyChildren();
    }

    /** As apply(), with the given height for this node's own view. */
    public void applyWithHeight(int height) {
        // Only this node's own height is overridden; children still get their computed frames,
        // which may not fit the given height.
        applyFrame(Math.round(getLayoutWidth()), height);
        applyChildren();
    }

    /**
     * Lays the whole tree out again at its current size, then applies it below the topmost node:
     * a change here may resize this node and its parents too.
     */
    public void applyToChildren() {
        // Starts from the topmost node so a size change here reaches the parents, and reuses the
        // root's last computed width and height.
        LayoutNode top = getTopmostYLayout();
        top.calculateLayout(top.getLayoutWidth(), top.getLayoutHeight());
        // The top node's own view is not framed again, only its descendants.
        top.applyChildren();
    }

    /** Lays this tree out at the given size, then applies the children. */
    public void applyToChildren(int width, int height) {
        // Unlike applyToChildren(), this lays out from this node rather than the topmost one, at
        // an explicit size.
        calculateLayout(width, height);
        applyChildren();
    }

    private void applyChildren() {
        for (LayoutNode child : children) {
            child.apply();
        }
        // Nothing in this class clears the flag, so it marks only that apply has run at least
        // once.
        applied = true;
    }

    private void applyFrame(int width, int height) {
        // A node without a view has nothing to frame, but apply still walks its children.
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view that is not yet in a parent may have no params; margin params are made so the
        // position can be stored.
        if (params == null) {
            params = new ViewGroup.MarginLayoutParams(width, height);
        }
        params.width = width;
        params.height = height;
        // Position is stored only as margins, relative to the parent node as Yoga computes it; if
        // the params type has no margins, only the size is set.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
            margins.leftMargin = Math.round(getLayoutX());
            margins.topMargin = Math.round(getLayoutY());
        }
        view.setLayoutParams(params);
    }

    public void hide() {
        // Display NONE takes the node out of Yoga's layout and GONE hides the view, so both stay
        // in step; the next layout pass closes the gap.
        setDisplay(YogaDisplay.NONE);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public void show() {
        setDisplay(YogaDisplay.FLEX);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lays the tree out again at the size of the activity's content area.
     */
    public void calculateForActivity(android.app.Activity activity) {
        // The content view measures 0 by 0 until Android's first layout pass, so call this after
        // that pass.
        View content = activity.findViewById(android.R.id.content);
        calculateLayout(content.getWidth(), content.getHeight());
    }

    public boolean isHidden() {
        return getDisplay() == YogaDisplay.NONE;
    }

    public View getView() {
        return view;
    }

    public Context getContext() {
        return view.getContext();
    }

    public LayoutNode getParentYLayout() {
        // The cast holds only when every owner in the tree is a LayoutNode; at the root the owner
        // is null.
        return (LayoutNode) getOwner();
    }

    public LayoutNode getTopmostYLayout() {
        LayoutNode node = this;
        // Climbs owners up to the root; called on a root, it returns this node.
        while (node.getOwner() != null) {
            node = (LayoutNode) node.getOwner();
        }
        return node;
    }

    public void setLayerType(int layerType, Paint paint) {
        view.setLayerType(layerType, paint);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }
}
