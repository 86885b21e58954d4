/*
 * Base view for one logbook screen, with hooks that subclasses override for refreshing, menu
 * items, option clicks, state saving and CSV content. exportDiaryToCsv asks for confirmation and
 * then loads all events of the logbook on an I/O thread. It hands them to getCsvParcel, and on the
 * main thread either toasts the error key or shares the returned file through a chooser. The base
 * getCsvParcel always returns an error, so a file is exported only where a subclass supplies one.
 */
package com.elbetec.praxis_app.lzd;

import io.reactivex.rxjava3.schedulers.Schedulers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.core.Res;
import app.core.Response;

import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;

import de.elbetec.libs.layout.LayoutHostView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Observable;

public class LZD_View extends LayoutHostView {
    protected static final String TAG = "LZD_View";

    /**
     * Describes one options-menu entry for the hosting activity: its caption, id and icon.
     */
    public class MenuItemDesc {
        public String caption;
        public int id;
        public Drawable icon;
    }

    /**
     * These are weak references, so the view does not keep the logbook or the activity alive.
     * getLogbook and getLogbookActivity return null once either has been collected.
     */
    public WeakReference<Logbook> logbook;
    public WeakReference<LZD_LogbookActivity> logbookActivity;

    public LZD_View(Logbook logbook, LZD_LogbookActivity lba) {
        super(lba);
        this.logbook = new WeakReference<>(logbook);
        logbookActivity = new WeakReference<>(lba);
        // Android saves and restores a view's state only when the view has an id. A fixed id
        // together with saving enabled makes that happen for this view.
        this.setId(100550);
        setSaveEnabled(true);
    }

    public void refresh() {
        Log.d(TAG, "lzd_view refresh called");
    }

    /**
     * The base view returns no entries, and subclasses supply their own.
     */
    public List<MenuItemDesc> getOptionMenuItems() {
        List<MenuItemDesc> list = new ArrayList<>();
        return list;
    }

    protected boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "clicked in menu: " + item.getItemId());

        // Returning false leaves the click unconsumed.
        return false;
    }

    public void restoreState(String savedState) {
        Log.d(TAG, "lzd: restoring state from: " + savedState);
    }

    // optional
    public String saveState() {
        return null;
    }

    protected void exportDiaryToCsv() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(Res.getString("lzd_export_confirmation"));
        builder.setTitle(Res.getString("lzd_export_confirmation_title"));
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {

            ProgressDialog progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage("Tagebuch als CSV exportieren. Bitte warten...");
            progressDialog.setCancelable(false); // disable dismiss by tapping outside of the dialog
            progressDialog.show();

            Observable
                    .just("export_diary")
                    .subscribeOn(Schedulers.io())
                    .map(
                            s -> {
                                // Get diary entries from database.
                                List<Event> data = DBHolder.getInstance().getDefSession().getEventDao().queryBuilder().where(EventDao.Properties.Logbook_id.eq(getLogbook().uid)).list();
                                if (data.isEmpty()) {
                                    return new Response("no_entry_to_export", Response.Status.ERROR);
                                }

                                return getCsvParcel(data);
                            })
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(i -> {
                        Response response = (Response) i;
                        progressDialog.dismiss();
                        if (response.status == Response.Status.ERROR) {
                            showToast(response.key);
                        } else {
                            // A success response is expected to carry the File under "csv_file".
                            // The file is exposed through the FileProvider authority, and the
                            // receiving app gets read permission on the URI.
                            File csvFile = (File) response.find("csv_file");

                            Uri fileUri = FileProvider.getUriForFile(getContext(), "com.elbetec.praxis_app.kin.fileprovider", csvFile);

                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/csv");
                            intent.putExtra(Intent.EXTRA_STREAM, fileUri);

                            // The subject combines the logbook name with the patient's full name,
                            // or with the stored patientName when no patient object is set.
                            intent.putExtra(Intent.EXTRA_SUBJECT, logbook.get().name + " - " + (logbook.get().getPatient() != null ? logbook.get().getPatient().getFullName() : logbook.get().patientName));
                            intent.putExtra(Intent.EXTRA_TEXT, "Bitte öffnen Sie die exportierte Datei mit einer Anwendung, die csv-Dateien öffnen kann, z. B. CSV-Datei-Viewer, MS-Excel oder Google Tabellen, und im UTF-8-Standard. damit die Umlaute und Sonderzeichen korrekt angezeigt werden können.");
                            // NEW_TASK is set because the chooser is started from the view's
                            // context rather than directly from an activity.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

                            try
                            {
                                Intent chooser = Intent.createChooser(intent, "CSV-Datei öffnen/freigeben mit...");
                                getContext().startActivity(chooser);
                            }
                            catch (ActivityNotFoundException e)
                            {
                                // This toast is shown when no installed app accepts the share
                                // intent.
                                showToast("Keine Anwendung zum Anzeigen von CSV-Dateien.");
                            }
                        }
                    })
                    .doOnError(t -> {
                        // Errors dismiss the progress dialog and toast the message. The subscribe
                        // handlers are empty because all the work happens in doOnNext and
                        // doOnError.
                        progressDialog.dismiss();
                        Throwable throwable = (Throwable) t;
                        showToast(throwable.getMessage());
                    }).subscribe(i -> {}, t -> {});
        });
        builder.show();
    }


    protected Response getCsvParcel(List<Event> question_data) {
        // The base implementation always fails, so subclasses must return a response holding
        // "csv_file".
        return new Response("getCsvParcel_not_yet_implemented", Response.Status.ERROR);
    }

    protected void showToast(String s) {
        Toast.makeText(getContext(), s, Toast.LENGTH_SHORT).show();
    }

    protected Logbook getLogbook() {
        // Returns null once the logbook has been garbage-collected.
        return logbook.get();
    }

    protected LZD_LogbookActivity getLogbookActivity() {
        return logbookActivity.get();
    }

}
