/*
 * Shows the locally stored messages in a swipe-to-refresh list. Pulling down reloads messages from
 * the server on an io thread and handles the result on the main thread; the refresh completion
 * callback then rebuilds the list from the local store through show(). show() also runs on resume,
 * after a delete, on every event from MessageSource's subject and on every ready account published
 * by AccountSource. Tapping a row opens MessageActivity, and a long press asks for confirmation
 * before deleting the message. Subscriptions tied to the view go into compositeDisposable, which
 * onDestroyView clears.
 */
package com.elbetec.praxis_app.messages.fragments;

import io.reactivex.rxjava3.subjects.PublishSubject;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.core.Res;

import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.lists.HeaderListinfo;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.views.TabFragment;
import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.messages.MessagesListInfo;
import com.elbetec.praxis_app.messages.activities.MessageActivity;
import com.elbetec.praxis_app.messages.model.Message;

import de.elbetec.libs.layout.LayoutNode;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.core.Observable;

import app.core.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import app.core.ServiceLocator;

public class MyMessagesFragment extends TabFragment {
    private static final String TAG = "msg";
    /**
     * Request code passed when MessageActivity is started for a result.
     */
    private final int SHOW_MESSAGE_REQUEST = 101;
    private SwipeRefreshLayout refreshLayout;
    private ListAdapter adapter = new ListAdapter();
    /**
     * Collects the subscriptions created in onCreateView and by the delete dialog; onDestroyView
     * clears it.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private final PublishSubject reloadTrigger = PublishSubject.create();

    public MyMessagesFragment() {
        tag = "messages";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // The container's context is used, so container must not be null when the view is created.
        refreshLayout = new SwipeRefreshLayout(container.getContext());
        refreshLayout.setColorSchemeResources(R.color.colorBlue, R.color.colorYellowGreen);

        // The refresh layout is the root node; its view is what onCreateView returns at the end.
        LayoutNode contentNode = new LayoutNode(refreshLayout);

        contentNode.setFlexDirection(YogaFlexDirection.COLUMN);

        ListView listView = new ListView(getContext());
        // Zero divider height plus a null divider removes the separators between rows.
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setAdapter(adapter);
        LayoutNode listNode = new LayoutNode(listView);
        listNode.setFlex(1);
        contentNode.appendChild(listNode);

        refreshLayout.setOnRefreshListener(() -> {
            // Reload from the server runs on an io thread, and all callbacks run on the main
            // thread because they touch views and dialogs.
            Disposable sub = ServiceLocator.getInstance().getService(MessageSource.class)
                    .reloadRemotelyRX(false)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(s -> {
                        Log.d(TAG, "success sync: " + s);
                    }, e -> {
                        Log.d(TAG, "error sync: ");
                        // Falls back to the generic server error text when the throwable or its
                        // message is null.
                        String errorMsg = Res.getString("response_server_error");
                        if(e != null) {
                            String m = ((Throwable) e).getMessage();
                            if(m != null) {
                                errorMsg = m;
                            }
                        }

                        // The spinner is stopped before the attachment check, so it stops even
                        // when no dialog can be shown.
                        refreshLayout.setRefreshing(false);

                        // A detached fragment has no activity to build the dialog on, so the error
                        // is then only logged.
                        if(getActivity() == null) {
                            return;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(errorMsg);

                        builder.setPositiveButton(Res.getString("ok"), (d, id) -> d.cancel());
                        builder.show();
                    },
                    () -> {
                        // The list is rebuilt only in this completion callback; the first callback
                        // only logs.
                        Log.d(TAG, "finished sync, stopping refresh layout");
                        refreshLayout.setRefreshing(false);

                        // now reload messages from the database
                        show();
                    });
            // This subscription is held by the application-wide disposables, not by
            // compositeDisposable, so clearing in onDestroyView does not affect it.
            MyApplication.instance.disposables.add(sub);
        });

        listView.setOnItemClickListener((parent, view, position, id) -> {

            ListInfo info = (ListInfo) adapter.getListItem(position);

            // Rows flagged as not clickable, such as the empty-list header, are ignored.
            if(!info.isClickable) {
                return;
            }

            if(info instanceof MessagesListInfo) {
                Message message = ((MessagesListInfo)info).message;

                Intent i = new Intent(getActivity(), MessageActivity.class);

                // The message is identified to MessageActivity only by its uid, under the key
                // extras_message_id.
                i.putExtra("extras_message_id", message.uid);
                startActivityForResult(i, SHOW_MESSAGE_REQUEST);
            }
        });

        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            ListInfo info = (ListInfo) adapter.getListItem(position);

            if(!info.isLongClickable) {
                // Returning false reports the long press as not handled for rows that are not
                // long-clickable.
                return false;
            }

            if(info instanceof MessagesListInfo) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.action_caption_delete_message);
                builder.setPositiveButton(R.string.action_delete, (DialogInterface dialog, int which) -> {
                    // The progress dialog is opened before the delete starts and is dismissed in
                    // both the success and the error callback.
                    ProgressDialog progress = ProgressDialog.show(getContext(), "", Res.getString("progress_delete_message"));

                    Message message = ((MessagesListInfo) info).message;
                    Disposable sub = ServiceLocator.getInstance().getService(MessageSource.class)
                            .deleteMessageRX(message)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(r -> {
                                Log.d(TAG, "successfull return from delete: " + r);
                                progress.dismiss();
                                // After a successful delete, the list is rebuilt from the local
                                // store.
                                show();
                            }, e -> {
                                progress.dismiss();
                                AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(getContext());
                                deleteBuilder.setTitle(Res.getString("dialog_delete_message_failure")).setMessage(((Throwable) e).getMessage()).setPositiveButton(R.string.dialog_ok, null).show();
                            });
                    // The delete subscription is tied to the view through compositeDisposable.
                    compositeDisposable.add(sub);
                });
                builder.setNegativeButton(R.string.action_cancel, (DialogInterface dialog, int which) -> {
                    dialog.cancel();
                });
                builder.show();
            }
            // The long press is consumed for every long-clickable row, even if it is not a message
            // row.
            return true;
        });

        // Every event from MessageSource's subject rebuilds the list from the local store; the
        // event's content itself is not read.
        Disposable disp = ServiceLocator.getInstance().getService(MessageSource.class)
                .getSubject()
                .onErrorReturn(e -> {
                    return new MessageSource.MessageEvent(new ArrayList<Message>(), "error");
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(messageEvent -> {
                    Log.d(TAG, "messages refresh event in fragment");
                    show();
                }, e -> {

                });
        compositeDisposable.add(disp);

        // reload the list whenever a ready account is published
        Disposable disp2 = ServiceLocator.getInstance().getService(AccountSource.class).getSubject()
                .filter(account -> account.isReady)
                .onErrorResumeNext(e -> {
                    return Observable.empty();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Account account) -> {
                    Log.d(TAG, "account event in messages fragment. reload");
                    show();
                }, e -> {
                });
        compositeDisposable.add(disp2);

        return contentNode.view;
    }

    @Override
    public void onDestroyView() {
        // Clears the view-bound subscriptions; the pull-to-refresh subscription is held elsewhere
        // and is not affected.
        compositeDisposable.clear();

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list each time the fragment resumes, including on return from
        // MessageActivity.
        show();
    }

    /**
     * Rebuilds all rows synchronously on the calling thread from MessageSource.loadAll().
     * lastKnownAccount must not be null, because its role is read without a check.
     */
    public void show() {
        List<ListInfo> listItems = new ArrayList<>();
        Account account = ServiceLocator.getInstance().getService(AccountSource.class).lastKnownAccount;
        // The new-message flag is true for any role other than "myself".
        boolean newMessageBtn = !account.role.equals("myself");
        if(!newMessageBtn) {
            // for the own role only in hap with more than one patient
            newMessageBtn = Res.getString("app_var").equals("hap") && account.patients.size() > 1;
        }

        // The time-to-person flag is on only in the ains and hap app variants.
        boolean showTimeToPerson = (Res.getString("app_var").equals("ains") || Res.getString("app_var").equals("hap"));

        Log.d(TAG, "reloading messages from database");
        List<Message> events = ServiceLocator.getInstance().getService(MessageSource.class).loadAll();

        if(events.size() == 0) {
            Log.d(TAG, "no events!");
            // An empty store produces one centred header row with the no_messages text instead of
            // message rows.
            HeaderListinfo listinfo = new HeaderListinfo();
            listinfo.subtitle = Res.getString("no_messages");
            listinfo.setCentered();
            listItems.add(listinfo);
        }
        else {
            Log.d(TAG, "new count: " + events.size());

            for(int i = 0; i < events.size(); i++) {
                Message event = events.get(i);

                // Each message row receives the same two flags computed above.
                MessagesListInfo info = new MessagesListInfo(event, Boolean.valueOf(newMessageBtn),Boolean.valueOf(showTimeToPerson));

                listItems.add(info);
            }
        }
        // The adapter's rows are replaced with the new list, and notifyDataSetChanged makes the
        // ListView redraw them.
        adapter.setItems(listItems);
        adapter.notifyDataSetChanged();
    }
}
