/*
 * Supplies the insurances list to ListVariantsActivity. refreshSource loads insurances on an IO
 * thread and handles the result on the main thread. An optional one-time exclusion list is
 * applied, and the result is stored twice: backupList is the full set and insurancesList is the
 * current view. doFilter narrows the view from the backup, and getDataMap turns the view into
 * id-keyed entries. After a load, a failed load, or excludes, the activity is notified through
 * onSourceReady.
 */
package com.elbetec.praxis_app.form.control.list;

import io.reactivex.rxjava3.schedulers.Schedulers;

import android.util.Log;

import com.elbetec.praxis_app.account.model.Insurance;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class InsurancesSource extends Source {
    private String TAG = "InsuranceSource";

    private List<Insurance> backupList = new ArrayList<Insurance>();
    private List<Insurance> insurancesList = new ArrayList<Insurance>();

    public List<String> exclusions;

    public InsurancesSource() {
        this.serializable = false;
    }

    private void onInsurancesReceived(List<Insurance> insurances) {
        Log.d("ins:", "got insurances in source before exclusion: " + insurances.size());

        // The exclusions are used for one load only and then reset to null, so a later refresh
        // keeps every insurance.
        if ((exclusions != null) && (!exclusions.isEmpty())) {
            Log.d("ins:", "got insurances in source exclusions " + exclusions.toString());
            List<Insurance> filtered = insurances.stream().filter(outerIns -> !exclusions.contains(outerIns.id)).collect(Collectors.toList());
            insurances = filtered;
            exclusions = null;
        }

        Log.d("ins:", "got insurances in source after exclusion: " + insurances.size());
        // These are two separate copies, so replacing or filtering insurancesList never changes
        // backupList.
        this.insurancesList = new ArrayList<>(insurances);
        this.backupList = new ArrayList<>(insurances);
        if (this.activity != null) {
            ListVariantsActivity listVariantsActivity = (ListVariantsActivity) this.activity.get();
            if (listVariantsActivity != null) {
                listVariantsActivity.onSourceReady();
            }
        }
    }

    @Override
    public void refreshSource() {
        // On an error the activity is still notified, and both lists keep their previous contents.
        Insurance.getObservable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this::onInsurancesReceived, throwable -> {
            Log.e(TAG, "loading insurances failed", throwable);
            if (this.activity != null) {
                ListVariantsActivity listVariantsActivity = (ListVariantsActivity) this.activity.get();
                if (listVariantsActivity != null) {
                    listVariantsActivity.onSourceReady();
                }
            }
        });
    }

    public void excludes(List<String> exclusions) {
        // This filters the current view, which may already be text-filtered, not the backup.
        // backupList then becomes the same list object, so later doFilter calls only search this
        // result.
        List<Insurance> filtered = this.insurancesList.stream().filter(ins -> !exclusions.contains(ins.id)).collect(Collectors.toList());
        this.insurancesList = filtered;
        this.backupList = this.insurancesList;

        if (this.activity != null) {
            ListVariantsActivity listVariantsActivity = (ListVariantsActivity) this.activity.get();
            if (listVariantsActivity != null) {
                listVariantsActivity.onSourceReady();
            }
        }
    }

    @Override
    public int getCount() {
        return insurancesList.size();
    }

    @Override
    public void doFilter(String filterText) {
        // With an empty backup the method returns early and leaves insurancesList unchanged.
        if (backupList.isEmpty()) return;

        List<Insurance> filteredList = new ArrayList<>();

        // finding all matching items
        String[] tokens = filterText.trim().toLowerCase(Locale.GERMANY).split("[/, ]+");
        Iterator<Insurance> i = backupList.iterator();
        String name;
        while (i.hasNext()) {
            Insurance insurance = i.next();
            // An insurance with a null name never appears in a filtered result.
            if (insurance.name==null) continue;
            name = insurance.name.toLowerCase(Locale.GERMANY);
            boolean all_matched = true;
            for (String token: tokens) {
                // Every token must appear somewhere in the name, in any order, so "bayern aok"
                // matches "AOK Bayern".
                all_matched = name.contains(token);
                if (!all_matched) break;
            }
            if (all_matched) filteredList.add(insurance);
        }

        this.insurancesList = filteredList;
    }


    @Override
    public Map<String, String> getDataMap() {
        Map<String, String> result = new LinkedHashMap<>();
        for (Insurance i: this.insurancesList) {
            // The key joins id and both flags. For example, id "12", not private, with a BKK
            // contract gives "12_false_true". A repeated key keeps its first position and takes
            // the later name.
            result.put(i.id + "_" + i.isPrivate + "_" + i.isBKKContract, i.name);
        }
        return result;
    }
}
