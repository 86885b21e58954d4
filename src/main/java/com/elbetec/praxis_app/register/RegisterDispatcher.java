/*
 * Runs the registration flow as an ordered list of step names taken from the "registration_steps"
 * resource. Each step maps to an Intent for the screen that handles it. That Intent carries the
 * step name as "current_step", so the screen can pass it back to activityForNextStep. One
 * process-wide instance also keeps a key-value map that registration screens share through
 * setValue and getValue, and clear resets it.
 */
package com.elbetec.praxis_app.register;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elbetec.praxis_app.account.activities.ChooseRoleActivity;
import com.elbetec.praxis_app.settings.activities.SettingsDoctorActivity;
import com.elbetec.praxis_app.settings.activities.SettingsDoctorGroupsActivity;
import com.elbetec.praxis_app.settings.activities.SettingsPersonalDataActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RegisterDispatcher {

    private final static String TAG = "RegisterDispatcher";
    /**
     * Values collected across registration steps, keyed by caller-chosen strings; nothing here
     * copies or checks them.
     */
    private Map<String, Object> data = new HashMap<>();

    // singleton
    private RegisterDispatcher() {
    }

    public static RegisterDispatcher getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Holder idiom: the JVM creates the instance lazily and thread-safely when getInstance first
     * touches this class.
     */
    private static class InstanceHolder {
        public final static RegisterDispatcher instance = new RegisterDispatcher();
    }

    private String nextStep(String currentStep) {
        ArrayList<String> steps = getAllSteps();
        // indexOf returns -1 for an unknown step, so an unknown name yields index 0, the first
        // step. For the last step, the index equals the list size, and get throws
        // IndexOutOfBoundsException.
        int nextStepIndex = steps.indexOf(currentStep) + 1;
        return steps.get(nextStepIndex);
    }
    public Intent activityForFirstStep(Context context) {
        ArrayList<String> steps = getAllSteps();
        // If the resource is missing, the list is empty and get(0) throws
        // IndexOutOfBoundsException.
        String step = steps.get(0);
        return activityForStep(context, step);
    }

    public Intent activityForNextStep(Context context, String currentStep) {
        String step = nextStep(currentStep);
        return activityForStep(context, step);
    }


    public Intent activityForStep(Context context, String step) {
        Intent intent = null;
        // A step name with no matching case leaves intent null, so the method returns null with no
        // extras.
        switch (step) {
            case "personalData":
                intent = new Intent(context, SettingsPersonalDataActivity.class);
                // Lets the personal data settings screen tell a registration visit from a normal
                // settings visit.
                intent.putExtra("from_registration", true);

                break;
            case "doctorGroup":
                intent = new Intent(context, SettingsDoctorGroupsActivity.class);
                break;

            case "doctor":
                intent = new Intent(context, SettingsDoctorActivity.class);
                // Starts the doctor screen with an empty group value.
                intent.putExtra("GRUPPE", "");
                break;

            case "role":
                intent = new Intent(context, ChooseRoleActivity.class);
                break;
        }

        if (intent != null) {
            // The receiving screen hands this name back to activityForNextStep to advance.
            intent.putExtra("current_step", step);
        }
        return intent;
    }

    public void clear() {
        // Swaps in a fresh map, dropping every value stored during the flow.
        data = new HashMap<>();
    }


    public ArrayList<String> getAllSteps() {

        final ArrayList<String> steps = new ArrayList<>();

        String stepString = app.core.Res.getString("registration_steps");
        // A null resource gives an empty list instead of an exception.
        if (stepString != null) {
            // Splits on runs of whitespace, so "personalData   role" gives ["personalData",
            // "role"].
            steps.addAll(Arrays.asList(stepString.split("\\s+")));
        }

        Log.d("reg:", "got registration steps: " + steps);

        return steps;
    }

    public Object getValue(String key) {
        return data.get(key);
    }

    public void setValue(String key, Object value) {
        data.put(key, value);
    }
}
