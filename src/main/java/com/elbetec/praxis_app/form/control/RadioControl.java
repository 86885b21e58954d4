/*
 * Shows a radio field as a caption beside a vertical list of RadioListItem rows built from the
 * field's source. setField creates the rows once and wires each click to store the chosen value on
 * the field, publish the chosen caption on changedFieldsObservable and update the checks. It then
 * checks the row whose value equals the field's value. setField itself never calls onNext, so
 * subscribers hear only about clicks.
 */
package com.elbetec.praxis_app.form.control;

import io.reactivex.rxjava3.subjects.PublishSubject;

import android.content.Context;

import app.core.Res;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.form.control.radio.RadioListItem;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.RadioField;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import java.util.ArrayList;

public class RadioControl extends Control {
    public RadioControl(Context context) {
        super(context);
    }

    protected ArrayList<RadioListItem> items = new ArrayList<>();

    protected LayoutTextLabel captionLbl;

    protected LayoutNode itemsContainer;

    @Override
    protected void createUI() {
        super.createUI();

        LayoutNode node = getLayout();
        node.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        node.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(10));
        node.setFlexDirection(YogaFlexDirection.ROW);
        // Children align to the top, so the caption stays level with the first option when the
        // list is taller than the caption.
        node.setAlignItems(YogaAlign.FLEX_START);

        captionLbl = new LayoutTextLabel(getContext());
        captionLbl.setWidth(DensityUtils.dpToPxInt(100));
        captionLbl.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(10));
        captionLbl.applyStyles("label.black");
        node.appendChild(captionLbl);

        itemsContainer = new LayoutNode(getContext());
        node.appendChild(itemsContainer);

        itemsContainer.setFlexDirection(YogaFlexDirection.COLUMN);
        itemsContainer.setAlignItems(YogaAlign.STRETCH);
        itemsContainer.setFlex(1f);
        // The negative vertical margin pulls the item list 4dp into the control's top and bottom
        // padding.
        itemsContainer.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(-4));
    }

    @Override
    public void setField(Field field) {
        super.setField(field);

        // A field named risk_patient hides the caption, and the flexing container then takes the
        // whole row width.
        if(field.name.equals("risk_patient")){
            captionLbl.setDisplay(YogaDisplay.NONE);
        }
        else{
            String caption = field.getCaption();
            captionLbl.setText(caption);
        }


        if (field instanceof RadioField) {
            RadioField rfield = (RadioField) field;
            if (rfield.source != null) {
                // Rows are built only on the first setField that has a source. Later calls reuse
                // those rows and only update which one is checked.
                if (items.size() == 0) {
                    for (String itemValue : rfield.source) {
                        RadioListItem item = new RadioListItem(getContext());
                        itemsContainer.appendChild(item.getLayout());
                        if(rfield.useValues){
                            // With useValues, the caption is a resource key made by putting the
                            // item value in place of #1# in translateFormat. For example, the
                            // format x_#1# with value a gives the key x_a, which Res then
                            // resolves.
                            item.setCaption(Res.getString(rfield.translateFormat.replace("#1#", itemValue)));
                        }
                        else{
                            item.setCaption(itemValue);
                        }

                        item.value = itemValue;
                        item.setOnClickListener(v -> {
                            RadioListItem selected = (RadioListItem) v;
                            for (RadioListItem itm : items) {
                                // The clicked row ends up checked and every other row unchecked.
                                // The field's value is written before the caption is published, so
                                // subscribers already see the new value.
                                if (itm.equals(selected)) {
                                    this.field.value = itm.value;
                                    changedFieldsObservable.onNext(selected.caption);
                                    itm.setChecked(true);
                                }
                                else {
                                    itm.setChecked(false);
                                }
                            }
                        });
                        items.add(item);
                    }
                }
                for (RadioListItem item : items) {
                    // The checked state follows the field's value by string equality, so a value
                    // that matches no item leaves every row unchecked.
                    item.setChecked(rfield.value.equals(item.value));
                }
            }
        }
    }
    
    /**
     * A raw PublishSubject that emits the clicked item's caption; only subscribers present at that
     * moment receive it.
     */
    public PublishSubject changedFieldsObservable = PublishSubject.create();
}
