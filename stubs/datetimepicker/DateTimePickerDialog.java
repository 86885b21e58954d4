/*
 * Builds a dialog with a date picker above a time picker and hides either whole picker when none
 * of its display flags is set. On OK it passes the picked date and time to the listener. Seconds
 * and milliseconds are always zero because getDate clears the Calendar first.
 */
package datetimepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Stand-in for the date-and-time picker dialog library that form/control/DateTimeControl uses
 * (obfuscated in the first commit, not served on Maven Central). A builder whose display shows
 * the platform date and time pickers in a dialog and hands the chosen Date to the listener on OK.
 */
public class DateTimePickerDialog {

    public interface DisplayListener {
        void onDisplayed(DateTimePicker picker);
    }

    public interface Listener {
        void onDateSelected(Date date);
    }

    /**
     * The picker view: a date picker above a time picker, each shown when the builder asks for
     * any of its parts.
     */
    public static class DateTimePicker extends LinearLayout {
        public final DatePicker datePicker;
        public final TimePicker timePicker;

        public DateTimePicker(Context context) {
            super(context);
            setOrientation(VERTICAL);
            datePicker = new DatePicker(context);
            timePicker = new TimePicker(context);
            addView(datePicker);
            addView(timePicker);
        }

        public void setDefaultDate(Date date) {
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            timePicker.setHour(c.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(c.get(Calendar.MINUTE));
        }

        public Date getDate() {
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                    timePicker.getHour(), timePicker.getMinute());
            return c.getTime();
        }
    }

    public static class Builder {
        private final Context context;
        private boolean years, month, daysOfMonth, days, hours, minutes, amPm;
        private int mainColor;
        private String title;
        private DisplayListener displayListener;
        private Listener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder displayYears(boolean show) { years = show; return this; }
        public Builder displayMonth(boolean show) { month = show; return this; }
        public Builder displayDaysOfMonth(boolean show) { daysOfMonth = show; return this; }
        public Builder displayHours(boolean show) { hours = show; return this; }
        public Builder displayAmPm(boolean show) { amPm = show; return this; }
        public Builder displayMinutes(boolean show) { minutes = show; return this; }
        public Builder displayDays(boolean show) { days = show; return this; }
        public Builder mainColor(int color) { mainColor = color; return this; }
        public Builder title(String title) { this.title = title; return this; }
        public Builder displayListener(DisplayListener l) { displayListener = l; return this; }
        public Builder listener(Listener l) { listener = l; return this; }

        public AlertDialog display() {
            DateTimePicker picker = new DateTimePicker(context);
            picker.datePicker.setVisibility(years || month || daysOfMonth || days ? LinearLayout.VISIBLE : LinearLayout.GONE);
            picker.timePicker.setVisibility(hours || minutes ? LinearLayout.VISIBLE : LinearLayout.GONE);
            picker.timePicker.setIs24HourView(!amPm);
            if (displayListener != null) {
                displayListener.onDisplayed(picker);
            }
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setView(picker)
                    .setPositiveButton(android.R.string.ok, (d, which) -> {
                        if (listener != null) {
                            listener.onDateSelected(picker.getDate());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
            dialog.show();
            // AlertDialog.getButton only returns the button once the dialog is shown, so the
            // colour is set after show.
            if (mainColor != 0) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(mainColor);
            }
            return dialog;
        }
    }
}
