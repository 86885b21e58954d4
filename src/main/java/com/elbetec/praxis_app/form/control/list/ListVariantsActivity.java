/*
 * Shows a pickable list for one form field and sends the chosen value or values back to the caller
 * with RESULT_FIRST_USER. The entries come from a JSON string array in the intent or from a Source
 * class created by name, which loads on its own and calls back through onSourceReady. Toolbar text
 * filters the Source, and SourceAdapter then rebuilds its rows from it. A single pick returns
 * after a short delay, while multiple picks return through a Save button. When adding is allowed,
 * every exit path also returns the serialized, possibly edited list.
 */
package com.elbetec.praxis_app.form.control.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ListView;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.utils.Utils;

import app.core.Res;
import json.JsonConverter;
import de.elbetec.libs.layout.LayoutNode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class ListVariantsActivity extends ToolbarActivity {

    private static final String TAG = "lbs: ListField";

    /**
     * Set by the "source" extra or the "listSourceClass" extra; if both are present, the
     * class-based one replaces the string one because it is handled later.
     */
    private Source listSource;
    private SourceAdapter adapter;
    private String fieldName = "";
    private Boolean canAdd = false;
     /**
      * Shown only while a class-based source loads; onSourceReady dismisses it.
      */
     ProgressDialog progressDialog;

    /**
     * The adapter is created here so that it already exists when onCreate configures it.
     */
    public ListVariantsActivity() {
        super();
        adapter = new SourceAdapter();
    }

    @Override
    public void onBackPressed()
    {
        Log.d(TAG, "back pressed");
        // With adding allowed, the result carries the field name and the serialized list, so items
        // added or deleted here reach the caller even when nothing was picked; otherwise no result
        // is set.
        if (canAdd) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("field", fieldName);
            if (listSource != null) {
                returnIntent.putExtra("updatedlist", listSource.getSerializedSource());
            }
            setResult(Activity.RESULT_FIRST_USER, returnIntent);
            finish();
        }
        else
        {
            finish();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if (intent.hasExtra("pickerTitle")) {
            toolbar.setTitle(intent.getStringExtra("pickerTitle"));
        }

        String filterTitle = intent.getStringExtra("filterTitle");
        if (filterTitle !=null) {
            toolbar.setSearchHint(filterTitle);
        }

        // Each text change filters the source and rebuilds the rows; clearing the text also takes
        // focus away from the search field.
        toolbar.setOnTextChangedListener(text -> {
            if (listSource == null) return;
            listSource.doFilter(text);
            adapter.notifyDataSetChanged();


            if (text.equals("")) toolbar.clearFocus();
        });


        // Dividers are removed, and an empty StateListDrawable is used as the selector, so rows
        // get no default press highlight.
        ListView listView = new ListView(this);
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setCacheColorHint(0);
        listView.setSelector(new StateListDrawable());

        // Flex 1 lets the list fill the space the root Yoga layout leaves below the toolbar.
        LayoutNode listNode = new LayoutNode(listView);
        listNode.setFlex(1f);
        root.appendChild(listNode);


        fieldName = intent.getStringExtra("field");
        canAdd = intent.getBooleanExtra("canAdd", false);

        // Tells the adapter whether to append the input row for new entries.
        adapter.canAdd = canAdd;

        if (intent.hasExtra("source")) {
            // The JSON array is copied into an ArrayList so that StringsSource gets a resizable
            // list to add to and remove from.
            String[] sourceArr = (String[]) new JsonConverter().fromJson(intent.getStringExtra("source"), String[].class);
            listSource = new StringsSource(new ArrayList<String>(Arrays.asList(sourceArr)));
            ((StringsSource)listSource).setSplitSeparator(intent.getStringExtra("splitSeparator"));

            adapter.setListSource(listSource);
        }

        if (intent.hasExtra("listSourceClass")) {
            // The weak reference lets the source call onSourceReady without keeping a finished
            // activity alive; it is set before refreshSource so that the callback has a target.
            listSource = (Source) Utils.newInstance(intent.getStringExtra("listSourceClass"));
            adapter.setListSource(listSource);
            listSource.activity = new WeakReference<>(this);
            progressDialog = ProgressDialog.show(this, "", Res.getString("progress_dialog_generic_message"));
            listSource.refreshSource();
        }

        String captionString = intent.getStringExtra("listCaption");
        String subcaptionString = intent.getStringExtra("listSubcaption");
        // The caption is applied only if listCaption is present; the subcaption may stay null.
        if (captionString != null )
        {
            listSource.caption = captionString;
            listSource.subcaption = subcaptionString;
        }

        if (intent.hasExtra("prefix"))
        {
            // The resource key is prefix + field name + "_add_label"; for example, prefix "form_"
            // and field "allergies" look up "form_allergies_add_label".
            adapter.addFieldPlaceHolder = Res.getString(intent.getStringExtra("prefix") + fieldName + "_add_label");

        }
        adapter.isMultiple = intent.getBooleanExtra("isMultiple", false);

        // In multiple mode a fixed hint replaces the subcaption, the "values" JSON array seeds the
        // selection, and Save returns the selected keys as JSON.
        if (adapter.isMultiple) {

            listSource.subcaption = Res.getString("multiple_select_allowed");
            String[] valuesArr = (String[]) new JsonConverter().fromJson(intent.getStringExtra("values"), String[].class);
            HashSet valuesMap = new HashSet(Arrays.asList(valuesArr));
            adapter.setCurrents(valuesMap);
            //TOOLBAR
            YToolbarTextButton saveBtn = new YToolbarTextButton(this);
            saveBtn.setCaption(Res.getString("save"));
            saveBtn.setOnClickListener(view -> {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("field", fieldName);
                returnIntent.putExtra("values", new JsonConverter().toJson(adapter.getSelectedValues(), HashSet.class));
                if (canAdd) {
                    returnIntent.putExtra("updatedlist", listSource.getSerializedSource());
                }
                setResult(Activity.RESULT_FIRST_USER, returnIntent);
                finish();
            });
            toolbar.addRightButton(saveBtn);
        }
        else
        {
            adapter.setCurrent(intent.getStringExtra("value"));
        }
        // Only checkable rows react; setCurrent toggles a key in multiple mode and replaces the
        // selection in single mode.
        listView.setOnItemClickListener((adapterView, v, i, l) -> {
            ListInfo listInfo = adapter.getListItem(i);
            if (listInfo instanceof CheckableListInfo ) {
                CheckableListInfo info = (CheckableListInfo)listInfo;
                adapter.setCurrent(info.key);
                if (!adapter.isMultiple) {

                    // The single-pick result is posted 100 ms later, so the rebuilt row shows its
                    // new check state before the activity finishes.
                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("field", fieldName);
                        returnIntent.putExtra("value", info.key);
                        returnIntent.putExtra("caption", info.name);
                        if (canAdd) {
                            returnIntent.putExtra("updatedlist", listSource.getSerializedSource());
                        }
                        setResult(Activity.RESULT_FIRST_USER, returnIntent);
                        finish();
                    }, 100);
                }
            }
        });
        // Deletion is offered only for checkable rows when adding is allowed; returning true
        // consumes the long press.
        listView.setOnItemLongClickListener((adapterView, v, i, l) -> {
            ListInfo lInfo = adapter.getListItem(i);
            if(lInfo instanceof  CheckableListInfo && canAdd)
            {
                CheckableListInfo info = (CheckableListInfo)lInfo;
                AlertDialog.Builder builder = new AlertDialog.Builder(ListVariantsActivity.this);
                builder.setTitle(Res.getString("nlist_delete_confirm_title"));
                builder.setMessage(Res.getString("nlist_delete_confirm_text"));
                builder.setPositiveButton(R.string.dialog_delete, (dialog, which) -> {
                    adapter.removeItem(info.key);
                    dialog.cancel();
                });
                builder.setNegativeButton(R.string.dialog_cancel, (dialog, which) -> {
                    dialog.cancel();
                });
                builder.show();
                return true;
            }
            else {
                return false;
            }
        });

        listView.setAdapter(adapter);
        attachLayoutListeners();
        // -1 by -1 makes the root fill the window in both directions.
        addContentView(root.view, new YogaLayout.LayoutParams(-1, -1));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int windowWidth, int keyboardHeight) {
        super.onLayoutChange(windowWidth, keyboardHeight);
        root.calculateLayout(windowWidth, keyboardHeight);
        root.apply();
    }

    /**
     * Can be called from any thread because the work is posted to the main looper; the dismiss is
     * skipped once the activity is finishing or destroyed.
     */
    public void onSourceReady()
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            if ( progressDialog!=null && progressDialog.isShowing() && !isFinishing() && !isDestroyed()) {
                progressDialog.dismiss();
            }
            adapter.notifyDataSetChanged();
            // Sources with more than 20 entries get the search bar, and the layout is then
            // recalculated at the current root size.
            if (listSource != null && listSource.getCount() > 20) {
                toolbar.showSearchBar();
                root.calculateLayout(root.getLayoutWidth(), root.getLayoutHeight());
                root.apply();
            }

            invalidateOptionsMenu();
        });
    }

}
