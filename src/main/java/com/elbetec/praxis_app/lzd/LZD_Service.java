/*
 * Builds the service-list entries for diary logbooks and handles taps and long presses on them.
 * getListInfos loads the stored logbooks and decrypts those of type "encrypted" with the keystore
 * key. Each one becomes an entry through its component factory, with the date of its newest
 * undeleted event, and the ones it cannot decrypt collapse into one summary entry. Using the
 * per-patient limit and the allowed types read from resources, it then adds either an auto-create
 * placeholder or a generic add entry, plus a subheader. onItemClick creates or opens logbooks, and
 * onItemLongClick deletes one after the user confirms.
 */
package com.elbetec.praxis_app.lzd;

import io.reactivex.rxjava3.schedulers.Schedulers;

import org.greenrobot.greendao.query.QueryBuilder;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.Fragment;

import app.core.Res;
import app.core.ServiceLocator;

import app.crypto.AesCrypto;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.KeyMissingPopupActivity;
import com.elbetec.praxis_app.core.database.DB;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.lists.ListInfoSubheader;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.services.ServicesFragment;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.elbetec.praxis_app.utils.Utils;

import de.elbetec.libs.common.RuntimeError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Observable;

public class LZD_Service implements ServiceListItem {
    /**
     * Returns patients × allowed types × per-patient limit. For example, limit "2", types "a b"
     * and 3 patients give 3·2·2 = 12. getListInfos treats a result of exactly 1 as the auto-create
     * case, which needs one patient, one type and a limit of 1.
     */
    private int getPossibleLogbooksCount(Account account){
        int logbooks = 1000;
        try{
            // A missing or non-integer resource value makes parseInt throw NumberFormatException,
            // so the default of 1000 stays.
            logbooks = Integer.parseInt(Res.getString("lzd_logbooks_per_patient"));
        } catch (NumberFormatException e){
            // keep default
        }
        String allowed_types = Res.getString("lzd_allowed_manually_types");
        // Splitting on a single space turns consecutive spaces into empty tokens, and each of
        // those also counts as a type here.
        String[] tokeninzed_types = allowed_types.split(" ");

        int possible = 0;

        for (Patient p : account.patients) {
            for (String type : tokeninzed_types) {
                possible += logbooks;
            }
        }
        return possible;
    }

    /**
     * Returns true as soon as any patient/type pair has fewer logbooks than the limit. It returns
     * false when every pair is full or the account has no patients. For example, with limit 1, one
     * patient, types "a b" and one existing logbook of type a, the pair (p, b) has count 0 < 1, so
     * the result is true.
     */
    private boolean isAddingPossible(Account account, List<Logbook> lzds){
        int logbooks = 1000;
        try{
            logbooks = Integer.parseInt(Res.getString("lzd_logbooks_per_patient"));
        } catch (NumberFormatException e){
            // keep default
        }
        String allowed_types = Res.getString("lzd_allowed_manually_types");
        String[] tokeninzed_types = allowed_types.split(" ");

        for (Patient p : account.patients) {
            for (String type : tokeninzed_types) {
                int count = 0;
                for (Logbook lzd : lzds) {
                    Patient pl = lzd.getPatient();
                    // Logbooks without a patient are never counted against any pair.
                    if (pl != null && pl.ID.equals(p.ID) && lzd.type.equals(type)) {
                        ++count;
                    }
                }
                if (count < logbooks) {
                   return true;
                }
            }
        }
        return false;
    }

    protected static final String TAG = "lbs: svc:";
    @Override
    public synchronized List<ListInfo> getListInfos() {
        final String clazzname = getClass().getName();
        List<ListInfo> listInfos = new ArrayList<>();

        // The account may be null. In that case no add entry is offered, patient names are hidden,
        // and every encrypted logbook stays counted as undecryptable.
        Account account = ServiceLocator.getInstance().getService(AccountSource.class).lastKnownAccount;

        List<Logbook> lzds = Logbook.loadLZDLogbooks();

        List<ListInfo> lzd_infos = new ArrayList<>();
        if (! lzds.isEmpty() ) {
            byte[] secCode = ServiceLocator.getInstance().getService(KeystoreService.class).secureKey;
            boolean unknownTypeDetected = false;
            int encryptedFound = 0;
            for (Logbook lzd : lzds) {
                Log.d(TAG, "got lb type: "+lzd.type);
                if (lzd.type.equals("encrypted")){
                    // decrypt, if success create real type
                    AesCrypto.PlainText plainText = AesCrypto.decryptBase64(lzd.metadata,secCode);
                    if (plainText == null || account == null){
                        // decryption load failed
                        ++encryptedFound;
                        continue;
                    }
                    Log.d(TAG, "decrypt successfull");
                    // Replaces the ciphertext with plain text and rebuilds the logbook's fields
                    // for this account before saving it with saveLZD. The factory lookup below
                    // then uses the restored fields.
                    lzd.metadata = plainText.toText();
                    lzd.restoreFromMetadata(account);
                    // non-so secure: save decrypted version
                    lzd.saveLZD();
                }

                // A null factory marks a type this code cannot show. Such a logbook gets no entry
                // and is reported instead.
                LogbookComponentFactory factory = lzd.getComponentFactory();
                if (factory!=null) {
                    LZD_ListInfo lzd_info = factory.getListInfo();
                    lzd_info.icon = "\ue616";
                    lzd_info.logbook = lzd;
                    lzd_info.group = "lzd_services_group";
                    lzd_info.classname = clazzname;
                    lzd_info.isLongClickable = true;
                    lzd_info.last_Entry_text = Res.getString("lzd_lastentry_none");
                    lzd_info.showPatientName = (account != null && account.patients.size() != 0);

                    // Fetches only the newest event of this logbook that is not flagged as locally
                    // deleted, sorted by start descending with a limit of one. Any failure is only
                    // printed, and the text stays at "lzd_lastentry_none".
                    try {
                        QueryBuilder qb = DBHolder.getInstance().getDefSession().getEventDao().queryBuilder();
                        qb
                                .where(
                                        EventDao.Properties.IsLocalDeleted.eq("false"),
                                        EventDao.Properties.Logbook_id.eq(lzd.uid)
                                )
                                .orderDesc(EventDao.Properties.Start)
                                .limit(1);
                        List<Event> events = qb.list();
                        if (!events.isEmpty()) {
                            // Formats the event start as day.month.year, with two-digit day and
                            // month, in the device time zone. last_date keeps that same string.
                            String date = DateHelper.format(events.get(0).start, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
                            lzd_info.last_Entry_text = Res.formatString("lzd_lastentry", new String[]{date});
                            lzd_info.last_date = new String[1];
                            lzd_info.last_date[0] = date;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    lzd_infos.add(lzd_info);
                } else {
                    // COLLECT DATA
                    ServiceLocator.getInstance().getService(FirebaseService.class).logForError("unknown logbook type: "+lzd.type);
                    unknownTypeDetected = true;
                    // exclude them
                }
            }
            // All undecryptable logbooks are merged into one entry that cannot be long-pressed.
            // Its dummy name is formatted from "lzd_got_encrypted" with the count; for example, 3
            // failures pass "3". Tapping it triggers the key check in onItemClick.
            if (encryptedFound != 0) {
                Log.d(TAG, "got encrypted count: "+encryptedFound);
                Logbook encr_dummy = new Logbook();
                encr_dummy.name = Res.formatString("lzd_got_encrypted", new String[]{""+encryptedFound});
                LZD_ListInfo lzd_info = new LZD_ListInfo();
                lzd_info.icon = "\ue616";
                lzd_info.logbook = encr_dummy;
                lzd_info.group = "lzd_services_group";
                lzd_info.classname = clazzname;
                lzd_info.isLongClickable = false;
                lzd_info.encrypted = true;

                lzd_info.last_Entry_text = "";
                lzd_info.showPatientName = false;
                lzd_infos.add(lzd_info);
            }

            // When a type had no factory, each distinct logbook id referenced by any event is
            // logged, followed by one error with code 222.
            if (unknownTypeDetected) {
                // collect data
                List<Map<String, Object>> rows = DB.query("select distinct LOGBOOK_ID from EVENT", new String[0]);
                for (Map<String, Object> row : rows) {
                    String id = (String) row.get("LOGBOOK_ID");
                    if (id != null) {
                        ServiceLocator.getInstance().getService(FirebaseService.class).logForError("lb uid: " + id);
                    }
                }
                ServiceLocator.getInstance().getService(FirebaseService.class).logError(new RuntimeError(222, "errors_by_create_lzd_listinfos"));
            }
        }

        // Zero without an account. Otherwise it is the product from getPossibleLogbooksCount,
        // which decides between auto-create and the add entry.
        int allowd_count = account == null ? 0 : getPossibleLogbooksCount(account);
        Log.d(TAG, "allowed logbooks: "+allowd_count);

        boolean addingPossible = account != null && isAddingPossible(account, lzds);
        Log.d(TAG, "adding logbook possible: "+addingPossible);
        if (addingPossible) {
            // Exactly one possible logbook means a placeholder that creates it on tap. Any other
            // count shows the generic add entry, which onItemClick recognises by the name
            // "lzd_service_name".
            if (allowd_count == 1) {
                // sofort anlegen:
                String allowed_types = Res.getString("lzd_allowed_manually_types");
                String[] tokeninzed_types = allowed_types.split(" ");
                if (tokeninzed_types.length == 1) {
                    String type = tokeninzed_types[0];
                    Log.d(TAG, "type only "+type);

                    // The factory class is derived from the type, so type "x" looks up
                    // "lzd.x.LogbookFactory". A null instance leaves the list without any add
                    // entry.
                    String factoryClassName = "lzd." + type + ".LogbookFactory";
                    LogbookComponentFactory factory = (LogbookComponentFactory) Utils.newInstance(factoryClassName);
                    if (factory != null) {
                        LZD_ListInfo lzd_info = factory.getListInfo();
                        Logbook l = new Logbook();
                        l.type = type;
                        l.name = Res.getString("lzd_type_"+type);
                        lzd_info.icon = "\ue616";
                        // The placeholder has neither uid nor patient. onItemClick fills both when
                        // autoCreate is set.
                        lzd_info.logbook = l; // simple dummy
                        lzd_info.group = "lzd_services_group";
                        lzd_info.classname = clazzname;
                        lzd_info.isLongClickable = false;
                        lzd_info.last_Entry_text = Res.getString("lzd_lastentry_start");
                        lzd_info.showPatientName = false;
                        lzd_info.autoCreate = true;
                        listInfos.add(lzd_info);
                    }
                }
            } else {
                ListInfo listInfo = new ListInfo();
                listInfo.icon = "\ue148";  // + add icon
                listInfo.name = "lzd_service_name";
                listInfo.group = "lzd_services_group";
                listInfo.classname = clazzname;
                listInfos.add(listInfo);
            }
        }

        // The subheader appears only when there are logbook entries and something can also be
        // added.
        if (lzd_infos.size() != 0 && addingPossible) {
            ListInfo subheader = new ListInfoSubheader();
            subheader.icon = "\ue855";
            subheader.name = "lzd_logbook_list";
            subheader.group = "lzd_services_group";
            subheader.classname = clazzname;
            listInfos.add(subheader);
        }
        listInfos.addAll(lzd_infos);


        return listInfos;
    }

    @Override
    public boolean isAllowed() {
        return true;
    }

    @Override
    public void onItemClick(final Fragment fragment, ListInfo listInfo) {
        // For the add entry there are three paths. With one allowed type and one patient the
        // logbook is created immediately. One type with several patients opens patient selection,
        // and several types open type selection. Both selections start for a result with request
        // code 31033.
        if (listInfo.name.equals("lzd_service_name")) {
            Account account = ServiceLocator.getInstance().getService(AccountSource.class).lastKnownAccount;

            String allowed_types = Res.getString("lzd_allowed_manually_types");
            // Here any run of whitespace separates types, so "a  b" yields exactly ["a", "b"].
            String[] tokeninzed_types = allowed_types.split("\\s+"); // split on any whitespace
            if (tokeninzed_types.length == 1) {
                if (account.patients.size() == 1) {
                    // SIMPLEST CASE:
                    String id = Logbook.generateUniqueId();
                    Logbook l = new Logbook();
                    l.uid = id;
                    l.type = tokeninzed_types[0];
                    l.setPatient(account.patients.get(0));
                    l.name = Res.getString("lzd_type_" + tokeninzed_types[0]);
                    l.metadata = "{}"; // no useful metadata:
                    l.saveLZD();
                    // The new logbook is saved locally first and then queued for sync. The list is
                    // redrawn only when the fragment is a ServicesFragment.
                    ServiceLocator.getInstance().getService(LogbookSource.class).scheduleSync(LogbookSource.Type.LOGBOOKS);
                    if (fragment instanceof ServicesFragment) {
                        ((ServicesFragment) fragment).update();
                    }
                } else {
                    Intent slaIntent = new Intent(fragment.getContext(), LZD_SelectPatientActivity.class);
                    slaIntent.putExtra("type",tokeninzed_types[0]);
                    fragment.getActivity().startActivityForResult(slaIntent,31033);
                }
            } else {
                Intent sltIntent = new Intent(fragment.getContext(), LZD_SelectTypeActivity.class);
                fragment.getActivity().startActivityForResult(sltIntent,31033);
            }
        } else {
            // klick on existing logbook
            if (listInfo instanceof  LZD_ListInfo){
                LZD_ListInfo lzdListInfo = (LZD_ListInfo)listInfo;
                // The auto-create placeholder gets a fresh id and the first patient. It is saved
                // and queued for sync, and then opened by its new uid.
                if (lzdListInfo.autoCreate){
                    Account account = ServiceLocator.getInstance().getService(AccountSource.class).lastKnownAccount;
                    String id = Logbook.generateUniqueId();
                    lzdListInfo.logbook.uid = id;
                    lzdListInfo.logbook.setPatient(account.patients.get(0));
                    lzdListInfo.logbook.metadata = "{}"; // no useful metadata:
                    lzdListInfo.logbook.saveLZD();
                    ServiceLocator.getInstance().getService(LogbookSource.class).scheduleSync(LogbookSource.Type.LOGBOOKS);
                    Intent intent = new Intent(fragment.getActivity(), LZD_LogbookActivity.class);
                    intent.putExtra("logbook_id", lzdListInfo.logbook.uid);
                    fragment.startActivity(intent);
                } else {
                    // For the encrypted summary, only the first keystore state is taken and
                    // observed on the main thread. If the key cannot be used, the key-missing
                    // popup opens; otherwise nothing happens.
                    if (lzdListInfo.encrypted){
                        ServiceLocator.getInstance().getService(KeystoreService.class).getSubject().take(1L).observeOn(AndroidSchedulers.mainThread()).subscribe(e -> {
                            if (!e.canBeUsed()){
                                fragment.startActivity(new Intent(fragment.getContext(), KeyMissingPopupActivity.class));
                            }
                        });
                    } else {
                        Intent intent = new Intent(fragment.getActivity(), LZD_LogbookActivity.class);
                        intent.putExtra("logbook_id", lzdListInfo.logbook.uid);
                        fragment.startActivity(intent);
                    }

                }
            }
        }
    }

    @Override
    public void onItemLongClick(final Fragment fragment, ListInfo listInfo) {
        // Only LZD_ListInfo entries can be deleted. The generic add entry and the subheader are
        // ignored.
        if (listInfo instanceof LZD_ListInfo){
            // MUST CONFIRM:
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());


            builder
                    .setMessage(Res.getString("lzd_confirm_logbook_deletion"))
                    .setPositiveButton(Res.getString("yes"), (dialog, id) -> {
                        Log.d(TAG, "confirm deletion");
                        dialog.dismiss();

                        ProgressDialog progressDialog = ProgressDialog.show(fragment.getActivity(), "",
                                Res.getString("lzd_logbook_delete_progress"));
                        LZD_ListInfo lzdListInfo = (LZD_ListInfo)listInfo;
                        if (lzdListInfo.logbook!=null) {
                            LogbookSource logbookSource = ServiceLocator.getInstance().getService(LogbookSource.class);
                            Observable<Logbook> actionDel;
                            // With a non-empty remote id, the server delete runs first and the
                            // logbook it emits is then deleted locally. If the server call fails,
                            // the local delete never runs and the error dialog is shown instead.
                            if (lzdListInfo.logbook.remote_id != null && !lzdListInfo.logbook.remote_id.equals("")) {
                                Log.d(TAG, "deleting remotely");
                                // remote delete
                                actionDel = logbookSource.deleteLogbookRX(lzdListInfo.logbook).flatMap(l -> logbookSource.deleteLocal(l));
                            } else {
                                Log.d(TAG, "deleting only local");
                                // local delete
                                actionDel = logbookSource.deleteLocal(lzdListInfo.logbook);
                            }
                            // delete
                            actionDel.subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(value -> {
                                        progressDialog.dismiss();
                                        ((ServicesFragment) fragment).update();
                                    }, throwable -> {
                                        progressDialog.dismiss();
                                        AlertDialog.Builder builderError = new AlertDialog.Builder(fragment.getActivity());
                                        builderError.setTitle(Res.getString("dialog_delete_diary_error"));
                                        builderError.setMessage(throwable.getMessage());
                                        builderError.setPositiveButton(Res.getString("ok"), (dialog1, id1) -> {
                                            dialog1.dismiss();
                                        });
                                        builderError.show();
                                    }, () -> {
                                        Log.d(TAG, "delete logbook finished");
                                    });
                        }
                    })
                    .setNegativeButton(Res.getString("cancel"), (dialog, id) -> {
                        dialog.cancel();
                    })
                    .show();
        }
    }

}
