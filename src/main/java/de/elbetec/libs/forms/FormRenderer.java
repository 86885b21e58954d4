/*
 * Base for turning a Form2 into Yoga layout nodes. renderForm asks the subclass's renderFieldset
 * for each fieldset and joins the results. Error marking, error clearing and visibility refresh go
 * to those rendered layouts that implement ErrorMarkable or VisibilityAware. The two error calls
 * then re-apply the layout from the root node, if one was set and is still reachable.
 */
package de.elbetec.libs.forms;

import android.content.Context;
import android.util.Log;

import com.facebook.yoga.YogaNodeJNIBase;

import de.elbetec.libs.layout.LayoutNode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class FormRenderer {
    /**
     * Held weakly, so getRootView returns null once the node has been garbage-collected.
     */
    protected WeakReference<LayoutNode> rootView;

    /**
     * The error and visibility calls walk this list and skip layouts that implement neither
     * interface.
     */
    protected List<LayoutNode> renderedLayouts = new ArrayList<>();

    public FormRenderer() {}

    public interface ErrorMarkable {
        void clearErrrors();
        void markErrors();
    }

    public interface VisibilityAware {
        void applyFieldsVisibility();
    }

    public void markErrors() {
        markErrors(true);
    }

    public void markErrors(boolean activateAll) {
        for (LayoutNode layout : renderedLayouts) {
            if (layout instanceof ErrorMarkable) {
                ((ErrorMarkable) layout).markErrors();
            }
        }

        // applyToChildren runs once from the root after all layouts are marked, not once per
        // layout.
        LayoutNode root = getRootView();
        if (root != null) {
            root.applyToChildren();
        }
    }

    public void applyFields(boolean issue, boolean changes) {

    }

    public void applyFieldsVisibility() {
        for (LayoutNode layout : renderedLayouts) {
            if (layout instanceof VisibilityAware) {
                ((VisibilityAware)layout).applyFieldsVisibility();
            }
        }
    }

    public void clearErrors() {
        for (LayoutNode layout : renderedLayouts) {
            if (layout instanceof ErrorMarkable) {
                ((ErrorMarkable)layout).clearErrrors();
            }
        }

        LayoutNode root = getRootView();
        if (root != null) {
            root.applyToChildren();
        }
    }

    @Deprecated
    public LayoutNode createFormLayouts(Form2 form, Context context) {
        return null;
    }

    public void forceRedraw() {
        // only the owner of the first rendered layout is redrawn
        for (LayoutNode layout : renderedLayouts) {
            YogaNodeJNIBase parent = layout.getOwner();
            // If the first layout's owner is not a LayoutNode, nothing is redrawn.
            if (parent instanceof LayoutNode) {
                Log.d("frm:", "applying to children");
                ((LayoutNode) parent).applyToChildren();
            }
            break;
        }
    }

    public LayoutNode getRootView() {
        if (rootView != null) {
            return rootView.get();
        }
        return null;
    }

    public abstract List renderFieldset(Fieldset fieldset, Context context);

    /**
     * Nodes follow the order of the form's fieldsets, and each fieldset's nodes stay together.
     */
    public List<LayoutNode> renderForm(Form2 form, Context context) {
        List<LayoutNode> nodes = new ArrayList<>();

        for (Fieldset fieldset : (List<Fieldset>)form.getFieldsets()) {
            nodes.addAll(renderFieldset(fieldset, context));
        }

        return nodes;
    }

    public List<LayoutNode> renderGroup(FieldGroup group, Context context) {
        return new ArrayList<>();
    }

    public void setRootView(LayoutNode rootView) {
        this.rootView = new WeakReference<>(rootView);
    }
}
