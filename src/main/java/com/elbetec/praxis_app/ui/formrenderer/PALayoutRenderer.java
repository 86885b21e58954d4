/*
 * Renders a fieldset either as a page per field group with a dot bar above, or, for one or no
 * groups, as a single block of all its fields. Each node is recorded in renderedLayouts, and
 * applyFields forwards only to FieldGroupBlock instances found there.
 */
package com.elbetec.praxis_app.ui.formrenderer;

import android.content.Context;
import android.util.Log;

import com.elbetec.praxis_app.ui.formrenderer.form.DotBar;
import com.elbetec.praxis_app.ui.formrenderer.form.FieldGroupBlock;
import com.elbetec.praxis_app.ui.formrenderer.form.PagedView;

import de.elbetec.libs.forms.Fieldset;
import de.elbetec.libs.forms.FormRenderer;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;

import java.util.ArrayList;
import java.util.List;

public class PALayoutRenderer extends FormRenderer {
    private static final String TAG = "frm:";

    @Override
    public void applyFields(boolean pForce, boolean pAnimate) {
        // DotBar and PagedView entries are skipped here; only a flat FieldGroupBlock receives
        // applyFields.
        for(LayoutNode n : renderedLayouts){
            if(n instanceof FieldGroupBlock)
                ((FieldGroupBlock)n).applyFields(pForce,pAnimate);
        }
    }

    @Override
    public List<LayoutNode> renderFieldset(Fieldset pFS, Context pContext) {
        List<LayoutNode> items = new ArrayList<>();

        //Paged Fieldset:
        if(pFS.groups.size()>1) {
            Log.d(TAG, "fieldset has "+pFS.groups.size()+" groups, "+pFS.fields.size()+" fields");
            DotBar dotBar = new DotBar(pFS.groups.size(), pContext);
            dotBar.applyStyles(".darkBar");
            // Fixed 36dp height, with a 4dp elevation so the bar casts a shadow over the pages.
            dotBar.setHeight(DensityUtils.dpToPxInt(36));
            dotBar.view.setElevation(DensityUtils.dpToPxInt(4));
            items.add(dotBar);
            renderedLayouts.add(dotBar);

            PagedView groupPager = new PagedView(pFS, pContext);
            // The dot bar listens to page changes, so its state follows swipes in the pager.
            groupPager.getViewPager().addOnPageChangeListener(dotBar);
            renderedLayouts.add(groupPager);

            // The dot bar is added before the pager, so it sits above it.
            items.add(groupPager);
        }

        //Fieldset ohne Gruppen:
        else{
            Log.d(TAG,"fieldset has NO groups, "+pFS.fields.size()+" fields");
            FieldGroupBlock fieldsBlock = new FieldGroupBlock(pFS.fields, pContext);
            // Flex 1 lets the block fill the height left in its parent.
            fieldsBlock.setFlex(1);
            renderedLayouts.add(fieldsBlock);
            items.add(fieldsBlock);
        }

        return items;
    }
}
