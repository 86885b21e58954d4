/*
 * Renders each enabled fieldset as one padded container holding a FormGroupRow for each field
 * group, and exposes row clicks as a single stream. Every row is recorded in renderedLayouts so
 * that markErrors can later restyle it from its group's validity. Clicks from all rows pass into
 * one shared subject, so a rowClick subscriber sees rows from every fieldset this renderer has
 * rendered.
 */
package com.elbetec.praxis_app.ui.formrenderer;

import android.content.Context;
import android.util.Log;

import com.facebook.yoga.YogaEdge;
import com.elbetec.praxis_app.ui.formrenderer.form.FormGroupRow;

import de.elbetec.libs.forms.FieldGroup;
import de.elbetec.libs.forms.Fieldset;
import de.elbetec.libs.forms.FormRenderer;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import app.core.CompositeDisposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

public class FormOverviewLayoutRenderer extends FormRenderer {
    private static final String TAG = "frm:";
    /**
     * Chooses the styling markErrors uses: markAsError when true, markActive when false, each
     * given the group's validity.
     */
    public boolean markAsErrors = false;

    private final PublishSubject subject = PublishSubject.create();
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public void markErrors() {
        // Nodes of any other type in renderedLayouts are skipped.
        for(LayoutNode n : renderedLayouts){
            if(n instanceof FormGroupRow) {
                FormGroupRow fboi = ((FormGroupRow)n);
                Log.d(TAG, "marking group: "+fboi.group.title+" as filled: "+fboi.group.isValid());
                if(markAsErrors) fboi.markAsError(fboi.group.isValid());
                else fboi.markActive(fboi.group.isValid());
            }
        }
    }

    @Override
    public List<LayoutNode> renderFieldset(Fieldset pFS, Context pContext) {
        List<LayoutNode> items = new ArrayList<>();

        // A disabled fieldset yields an empty list and adds nothing to renderedLayouts.
        if (!pFS.disabled) {
            LayoutNode n = new LayoutNode(pContext);
            n.setPadding(YogaEdge.TOP,DensityUtils.dpToPxInt(10));
            // Only the container is returned; the rows reach the screen as its children.
            items.add(n);
            for (FieldGroup fg : (List<FieldGroup>) pFS.groups) {
                FormGroupRow i = new FormGroupRow(pContext);
                i.groupName = fg.name;
                i.group = fg;
                i.setCaption(fg.title);
                // The row's initial state comes from the group's validity at render time.
                i.markActive(fg.isValid());

                renderedLayouts.add(i);


                // Each row click is re-emitted as a FormGroupRow; the subscription is kept in the
                // composite so it can be disposed with the others.
                Disposable dis = i.onClick().subscribe(pNode -> subject.onNext((FormGroupRow) pNode));
                disposables.add(dis);

                n.appendChild(i);
            }

        }

        return items;
    }

    public Observable<FormGroupRow> rowClick(){
        return subject;
    }
}
