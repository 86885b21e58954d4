/*
 * Keeps the local greenDAO message table in step with the backend notifications endpoint and
 * exposes each remote action as an RxJava Observable. A reload first waits for a ready account and
 * a single connection-state reading. It then pushes messages flagged as locally deleted and
 * fetches the notifications XML, which is parsed and upserted in transactional batches while
 * MessageEvent objects go out on a shared PublishSubject. Finally it compares the server total
 * with the local count and, on a mismatch, empties the table and refetches everything. The
 * per-message actions send a PUT with a "property" value to the same notifications/{id} path and
 * update local flags when the request succeeds. A keystore key obtained at construction encrypts
 * titles, content and attachments before they are stored; without it they are stored as plain
 * text.
 */
package com.elbetec.praxis_app.messages;

import io.reactivex.rxjava3.subjects.PublishSubject;

import android.util.Log;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.MessageDao;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.messages.model.Message;
import com.elbetec.praxis_app.utils.ChatAndroidKeystore;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.XMLHelper;

import network.ApiClient;
import network.RequestParams;

import org.greenrobot.greendao.database.Database;

import xml.FormNode;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.SecretKey;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * The parser looks itself up through ServiceLocator to get the key, so the instance registered
 * there is the one whose key encrypts attachments. Each instance holds one reload subscription and
 * one event subject.
 */
public class MessageSource {

    private static final String TAG = "msg:";

    /**
     * Payload pushed on the subject after parsing. Its type is "new" when the list holds messages
     * that had no stored uid before saving. Otherwise it is "updated" with an empty list.
     */
    public static class MessageEvent {
        public List<Message> messages;
        public String type;
        public MessageEvent(List<Message> messages, String type) {
            this.messages = messages;
            this.type = type;
        }
    }

    /**
     * Subscription of the latest forceReloadRemotely call, kept so that a new forced reload can
     * cancel one that is still running.
     */
    private Disposable reloadDisposable;
    /**
     * Null when the keystore call failed; the encryption steps in the parser test for null and
     * then keep the text unencrypted.
     */
    private SecretKey localSk;

    public MessageSource() {
        Log.d(TAG, "MessageSource initialized");
        // A keystore failure must not break construction, so any exception leaves the key null and
        // messages are later stored unencrypted.
        try {
            localSk = ChatAndroidKeystore.getOrCreateKey();
        } catch (Exception ignore) {
            localSk = null;
        }
    }

    public SecretKey getLocalSk() {
        return localSk;
    }

    /**
     * Fire-and-forget reload. Errors are only logged to Logcat and Firebase, never passed to the
     * caller.
     */
    public void forceReloadRemotely(boolean force_all) {
        // A reload still in progress is reported to Firebase as "busy" and then disposed, so at
        // most one reload subscription from this method is alive at a time.
        if(reloadDisposable != null && !reloadDisposable.isDisposed()) {
            ServiceLocator.getInstance().getService(FirebaseService.class).logEvent(
                    "error_msg_force_remote", "message", "busy"
            );
            reloadDisposable.dispose();
        }
        reloadDisposable = reloadRemotelyRX(force_all).subscribe(result -> {
            Log.d(TAG, "result in force reload: " + result);
        }, error -> {
            // Both a null Throwable and a Throwable without a message end up as an empty string,
            // so the Firebase event and the log line never carry null.
            String message = "";
            if(error != null) {
                message = ((Throwable) error).getMessage();
                if(message == null) {
                    message = "";
                }
            }
            ServiceLocator.getInstance().getService(FirebaseService.class).logEvent(
                    "error_msg_force_remote", "message", message
            );
            Log.e(TAG, "error in force reload: " + message);
        }, () -> {
            Log.d(TAG, "finished in force reload");
        });
    }

    /**
     * Hot stream of MessageEvent objects. As a PublishSubject it only delivers events emitted
     * after a subscriber attaches, so a late subscriber misses the events of earlier parses.
     */
    private PublishSubject subject = PublishSubject.create();
    public PublishSubject getSubject() {
        return subject;
    }

    /**
     * Primary entry point to fetch the newest messages from backend
     */
    public Observable reloadRemotelyRX(boolean force_all) {
        Log.d(TAG, "rx: performing reload messages... all? " + force_all);
        // Each account from getLastReadyAccount is paired with the latest connection state, which
        // is sampled once via take(1). withLatestFrom drops any account that arrives before a
        // state is known. When offline, the Response becomes ERROR and carries the localized
        // no-internet key.
        return ServiceLocator.getInstance().getService(AccountSource.class)
                .getLastReadyAccount()
                .withLatestFrom(
                    ServiceLocator.getInstance().getService(ApiClient.class)
                            .observeConnectionState()
                            .take(1),
                    (a, r) -> {
                        Response res = new Response("", Response.Status.SUCCESS).set("account", a);
                        if(!r.isConnected()) {
                            res.status = Response.Status.ERROR;
                            res.key = Res.getString("error_no_internet_connection");
                        }
                        return res;
                    }
                )
                .flatMap(res -> {
                    // An ERROR (offline) Response maps to an empty Observable, so that account
                    // produces no request, no error and no value downstream.
                    Observable<Response> res_obs = Observable.empty();
                    if (res.status == Response.Status.SUCCESS) {
                        Log.d(TAG, "rx: got account by reload messages, networking works too");
                        // Local deletions are pushed before the fetch, so messages flagged
                        // isDeleted are removed on the server before the list comes back. The sync
                        // result is discarded and the original Response, still holding the
                        // account, is passed on.
                        res_obs = syncDeletedMessagesRX("unknown")
                                .map((deleted) -> {
                                    Log.d(TAG, "sync deleted finished, result: " + deleted);
                                    return res;
                                });
                    }
                    return res_obs;
                })
                .flatMap(item -> {
                    Response res = (Response) item;
                    Account account = res.find("account");
                    String user_id = account.userId;
                    // The request reuses the same Response object; force_all goes out as the text
                    // "true" or "false" in the "all" parameter.
                    res.set("request", new RequestParams()
                            .add("all", force_all ? "true" : "false")
                            .build());
                    Log.d(TAG, "rx: starting fetch messages network request");
                    // The Response emitted by this call is read by the next step for its status
                    // and its "xml" entry.
                    return ServiceLocator.getInstance().getService(NetworkingService.class)
                            .performBackendRequestWith401ErrorHandling(
                                    "GET",
                                    "patient_api/v2/notifications",
                                    "new_access_token",
                                    res
                            );
            })
            .flatMap(res -> {
                // -1 marks a failed request; the next step turns any negative value into FALSE, so
                // no count comparison and no refetch happen.
                Observable<Integer> res_obs = Observable.just((Integer) (-1));
                if (res.status == Response.Status.SUCCESS) {
                    FormNode node = res.find("xml");
                    // Emits the server's "total" after storing the messages, or errors when the
                    // XML is missing or reports an error; that error ends this reload chain.
                    res_obs = parseResponsePullparserRX(node);
                }
                return res_obs;
            })
            .map((parsed) -> {
                Integer new_parsed = (Integer) parsed;
                // Compares the server total with the number of local rows not flagged deleted.
                // Example: server 40 and local 38 gives TRUE, while 40 and 40 gives FALSE. A total
                // that failed to parse stays 0, so any stored rows count as a mismatch.
                if(new_parsed < 0)  {
                    return Boolean.FALSE;
                }
                Log.d(TAG, "rx: got server quantity: " + new_parsed);
                long localCount = DBHolder.getInstance().getDefSession().getMessageDao().queryBuilder()
                        .where(MessageDao.Properties.IsDeleted.eq(Boolean.FALSE))
                        .count();
                Log.d(TAG, "rx: local quantity: " + localCount);
                if(new_parsed != localCount)
                {
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            })
            .flatMap((changed) -> {
                // On a mismatch during a partial fetch, every row is deleted and the chain
                // restarts with force_all set to true. Inside that call the condition is false, so
                // it never recurses further. Otherwise the constant "ook" is emitted.
                if(changed && !force_all) {
                    DBHolder.getInstance().getDefSession().getMessageDao().queryBuilder().buildDelete().executeDeleteWithoutDetachingEntities();
                    return reloadRemotelyRX(true);
                }
                return Observable.just((String) "ook");
            });
    }


    public Observable deleteMessageRX(Message msg) {
        // Waits for the first ready account on AccountSource's subject and checks connectivity
        // once. It then sends a PUT with property=cancel. Because of onErrorReturn at the end, the
        // returned Observable emits a value instead of ending with an error.
        return ServiceLocator.getInstance().getService(AccountSource.class)
            .getSubject()
            .filter(a -> a.isReady)
            .take(1)
            .map((a) -> {
                // kid_id is added only for a non-empty patient_id; the confirm, received and read
                // requests follow the same rule.
                RequestParams params = new RequestParams().add("property", "cancel");
                if(msg.patient_id != null && !msg.patient_id.isEmpty()) {
                    params.add("kid_id", msg.patient_id);
                }
                return (Object) params;
            })
            .flatMap((params) -> {
                Log.d(TAG, "rx: got account by delete message");
                return ServiceLocator.getInstance().getService(ApiClient.class)
                    .observeConnectionState()
                    .take(1)
                    .map((r) -> {
                        Log.d(TAG, "got reachability: " + r.isConnected());
                        // Throwing inside map turns being offline into onError, which
                        // onErrorReturn below handles by marking the message deleted locally.
                        if(!r.isConnected()) {
                            Log.e(TAG, "no internet by delete message, emitting error");
                            // raise error
                            throw new RuntimeException(Res.getString("error_no_internet_connection"));
                        }
                        return (Object) params;
                    });
            })
            .flatMap((params) -> {
                Log.d(TAG, "rx: starting delete message network request");
                Response res2 = new Response("delete_notification");
                res2.set("request", ((RequestParams) params).build());
                return ((NetworkingService) ServiceLocator.getInstance()
                    .getService(NetworkingService.class))
                    .performBackendRequestWith401ErrorHandling(
                        "PUT",
                        "patient_api/v1/notifications/" + msg.message_id,
                        "new_access_token",
                        res2
                    );
            })
            .map(res -> {
                Integer code = res.find("code");
                // A 2xx code upgrades the status to SUCCESS. Only an explicit ERROR status raises,
                // so any other status, such as WAIT, still leads to the local row being deleted.
                if(code >= 200 && code <= 299) {
                    res.status = Response.Status.SUCCESS;
                }
                if(res.status == Response.Status.ERROR) {
                    // raise error
                    throw new RuntimeException(res.key);
                }
                // The row is removed from the database only after the server accepted the cancel
                // request.
                DBHolder.getInstance().getDefSession().getMessageDao().delete(msg);
                return (Object) "ok";
            })
            .onErrorReturn((error) -> {
                Log.d(TAG, "got error by trying to delete message, mark message as deleted in db: " +
                        error.getMessage());
                // Flagging instead of deleting hides the row from loadAll and from the local
                // count. The next syncDeletedMessagesRX still finds it through IsDeleted and
                // retries the server request.
                msg.isDeleted = Boolean.TRUE;
                DBHolder.getInstance().getDefSession().getMessageDao().save(msg);
                return (Object) "ok #2";
            });
    }

    /**
     * submit confirm
     *
     * this functiom will not do changes even if it offline
     * @param msg message to answer
     * @param confirm_text text to confirm. can be null
     */
    public Observable confirmRemotely(Message msg, String confirm_text) {
        // The Response starts in WAIT, so the message is marked confirmed only when a 2xx code
        // arrives or the networking call itself set SUCCESS.
        return ServiceLocator.getInstance().getService(AccountSource.class)
            .getLastReadyAccount()
            .map((a) -> new Response("confirm_notif", Response.Status.WAIT))
            .flatMap((res) -> {
                RequestParams params = new RequestParams().add("property", "confirmed");
                if(msg.patient_id != null && !msg.patient_id.isEmpty()) {
                    params.add("kid_id", msg.patient_id);
                }
                // An empty confirm text is treated like null and not sent.
                if(confirm_text != null && !confirm_text.isEmpty()) {
                    params.add("confirm_text", confirm_text);
                }
                res.set("request", params.build());
                return ((NetworkingService) ServiceLocator.getInstance()
                    .getService(NetworkingService.class))
                    .performBackendRequestWith401ErrorHandling(
                        "PUT",
                        "patient_api/v1/notifications/" + msg.message_id,
                        "new_access_token",
                        res
                    );
            })
            .doOnNext((res) -> {
                // doOnNext passes the Response on unchanged, so subscribers see the final status
                // and can tell success from failure themselves.
                Integer code = res.find("code");
                if(code >= 200 && code <= 299) {
                    res.status = Response.Status.SUCCESS;
                }
                if(res.status == Response.Status.SUCCESS) {
                    msg.isConfirmed = Boolean.TRUE;
                    DBHolder.getInstance().getDefSession().getMessageDao().save(msg);
                }
            });
    }

    public Observable markAsReceivedRX(Message msg) {
        // Sends property=pushed and returns the networking Response as is. Nothing is checked or
        // stored here, so the caller has to inspect the status.
        return ServiceLocator.getInstance().getService(AccountSource.class)
            .getLastReadyAccount()
            .map((a) -> new Response("mark_notif_as_received", Response.Status.WAIT))
            .flatMap((res) -> {
                RequestParams params = new RequestParams().add("property", "pushed");
                if(msg.patient_id != null && !msg.patient_id.isEmpty()) {
                    params.add("kid_id", msg.patient_id);
                }
                res.set("request", params.build());
                return ((NetworkingService) ServiceLocator.getInstance()
                        .getService(NetworkingService.class)
                ).performBackendRequestWith401ErrorHandling(
                        "PUT",
                        "patient_api/v1/notifications/" + msg.message_id,
                        "new_access_token",
                        res
                );
        });
    }


    public Observable markReadRX(Message msg) {
        // Every ready Account emitted by the subject triggers a request. observeOn moves the
        // request setup and the later database save onto the io scheduler.
        return ServiceLocator.getInstance().getService(AccountSource.class)
            .getSubject()
            .observeOn(Schedulers.io())
            .filter(a -> ((Account) a).isReady)
            .flatMap(a -> {
                RequestParams params = new RequestParams().add("property", "read");
                if(msg.patient_id != null && !msg.patient_id.isEmpty()) {
                    params.add("kid_id", msg.patient_id);
                }
                Response res2 = new Response("delete_notification");
                res2.set("request", params.build());
                return ((NetworkingService) ServiceLocator.getInstance()
                        .getService(NetworkingService.class)
                ).performBackendRequestWith401ErrorHandling(
                        "PUT",
                        "patient_api/v1/notifications/" + msg.message_id,
                        "new_access_token",
                        res2
                );
            })
            .flatMap(res -> {
                Integer code = res.find("code");
                if (code >= 200 && code <= 299) {
                    res.status = Response.Status.SUCCESS;
                }
                // Unlike deleteMessageRX, an ERROR reaches the subscriber as an Observable error,
                // and the read flag is set and saved only on success.
                if (res.status == Response.Status.ERROR) {
                    return Observable.error(new RuntimeException(res.key));
                }
                msg.isRead = Boolean.TRUE;
                DBHolder.getInstance().getDefSession().getMessageDao().save(msg);
                return Observable.just(new Response("ok", Response.Status.SUCCESS));
            });
    }

    /**
     * Sync deleted messages locally to remote.
     * we will probably never return error from deleteMessageRX
     */
    private Observable syncDeletedMessagesRX(String results) {
        Log.d(TAG, "rx: syncing deleted locally messages. previous state: " + results);
        // Emits the given results string unchanged when no row is flagged; otherwise it emits
        // "all_deleted" once every flagged message has gone through deleteMessageRX.
        return ServiceLocator.getInstance().getService(AccountSource.class)
            .getLastReadyAccount()
            .subscribeOn(Schedulers.io())
            .flatMap((account) -> {
                List<Message> msgs_raw = DBHolder.getInstance().getDefSession().getMessageDao().queryBuilder()
                        .where(MessageDao.Properties.IsDeleted.eq(Boolean.TRUE))
                        .list();
                // An empty flagged list returns immediately, so no delete requests are sent.
                if(msgs_raw.size() == 0) {
                    Log.d(TAG, "nothing to delete");
                    return Observable.just((String) results);
                }
                // flatMap runs the deletes concurrently, and count() waits until all of them
                // complete. Since deleteMessageRX falls back to "ok #2" instead of failing, the
                // count includes failures as well as server-accepted deletions.
                return Observable.fromIterable(msgs_raw)
                    .flatMap((msg) -> {
                        Log.d(TAG, "rx: deleting single message from server: " +
                                ((Message) msg).message_id + ":" + ((Message) msg).patient_id
                        );
                        return deleteMessageRX((Message) msg);
                    })
                    .count()
                    .toObservable()
                    .map((deleted) -> {
                        Log.d(TAG, "rx: deleted " + deleted + " elements");
                        return (Object) "all_deleted";
                    });
            });
    }

    public List<Message> loadAll() {
        // we will ignore deleted messages
        try {
            // Newest first by date, with ties ordered by descending message_id; any database
            // failure yields an empty list instead of throwing.
            return DBHolder.getInstance().getDefSession().getMessageDao().queryBuilder()
                    .where(MessageDao.Properties.IsDeleted.eq(Boolean.FALSE))
                    .orderDesc(MessageDao.Properties.Date, MessageDao.Properties.Message_id)
                    .list();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public void clean() {
        Log.d(TAG, "deleting all messages from database");
        try {
            // Every row is removed, including rows still flagged isDeleted, so
            // syncDeletedMessagesRX no longer finds them; any failure is swallowed.
            DBHolder.getInstance().getDefSession().getMessageDao().queryBuilder().buildDelete().executeDeleteWithoutDetachingEntities();
        } catch (Exception ignore) {}
    }

    /**
     * parse the notifications xml, store the messages in db and emit the total count from server
     */
    private Observable parseResponsePullparserRX(final FormNode root) {
        // Runs as one map over the root on the thread that delivers the response. A null root or
        // an error reported by XMLHelper.responseError is logged to Firebase and thrown, which
        // surfaces as onError. Otherwise the server total is emitted.
        return Observable.just(root)
            .map((rootElement) -> {
                Throwable error = null;
                int totalEntries = 0;
                if (rootElement != null) {
                    error = XMLHelper.responseError(rootElement);
                    if (error == null) {
                        try {
                            // A non-numeric total leaves totalEntries at 0, which reloadRemotelyRX
                            // then compares as a real count.
                            totalEntries = Integer.parseInt(rootElement.getValue("total"));
                        } catch (NumberFormatException ignored) {
                        }

                        List<FormNode> messages = rootElement.getChildren("notification");
                        List<Message> rawMessages = new ArrayList<>();
                        // The key joins message_id and patient_id with a colon. For example, id 17
                        // with patient "A5" gives "17:A5", and with no kid_id it gives "17:null".
                        // A notification repeating a key already seen in this response is skipped
                        // entirely.
                        HashSet<String> idPatientSet = new HashSet<>(); // combined ids of messages to identify unique ones.

                        MessageDao dao = DBHolder.getInstance().getDefSession().getMessageDao();
                        // Notifications without an id node, or with an id that is not a number,
                        // are skipped, because the id is part of the lookup key.
                        for (FormNode m : messages) {
                            Message msg = new Message();
                            try {
                                FormNode node = m.getChild("id");
                                if (node != null) {
                                    msg.message_id = Long.parseLong(node.text);
                                } else {
                                    Log.e(TAG, "message skipped as it has no id Node");
                                    continue;
                                }
                            } catch (NumberFormatException ex) {
                                Log.e(TAG, "message skipped as cannot parse id");
                                continue;
                            }
                            FormNode kid = m.getChild("kid");
                            if (kid != null) {
                                FormNode kidId = kid.getChild("kid_id");
                                if (kidId != null) {
                                    msg.patient_id = kidId.text;
                                }
                            }
                            String idPatientCombined = msg.message_id + ":" + msg.patient_id;
                            if(!idPatientSet.contains(idPatientCombined)) {
                                idPatientSet.add(idPatientCombined);
                                // Reusing the stored entity keeps its uid and its local flags such
                                // as isDeleted, so the save below updates that row. Fields absent
                                // from the XML keep their stored values.
                                Message existingMessage = (Message) dao.queryBuilder()
                                        .where(
                                                MessageDao.Properties.Message_id.eq(msg.message_id),
                                                MessageDao.Properties.Patient_id.eq(msg.patient_id)
                                        )
                                        .limit(1)
                                        .unique();
                                if(existingMessage != null) {
                                    msg = existingMessage;
                                }

                                FormNode name = m.getChild("name");
                                if (name != null) {
                                    String nameString = name.text;
                                    // The title is encrypted only when a key exists and the text
                                    // is non-empty; if encryption fails, the plain title is
                                    // stored.
                                    if(localSk != null && nameString != null && !nameString.isEmpty()) {
                                        try {
                                            nameString = ChatAndroidKeystore.encrypt(nameString, localSk);
                                        } catch (Exception ignore) {
                                            Log.e(TAG, "cannot locally encrypt message title");
                                        }
                                    }
                                    msg.name = nameString;
                                }
                                FormNode employee = m.getChild("employee");
                                if (employee != null) {
                                    msg.doctor_id = employee.text;
                                } else { // try to restore doctor from existing account
                                    AccountSource accounts = ((AccountSource)ServiceLocator.getInstance()
                                            .getService(AccountSource.class));
                                    msg.doctor_id = accounts.lastKnownAccount.doctor.userID;
                                }
                                FormNode content = m.getChild("content");
                                if (content != null) {
                                    String contentString = content.text;
                                    if(contentString != null) {
                                        // The "&#13;" sequence is removed before encryption, so
                                        // stored content never contains it; empty content is
                                        // stored without encryption.
                                        contentString = contentString.replace("&#13;", "");
                                        if(localSk != null && !contentString.isEmpty()) {
                                            try {
                                                contentString = ChatAndroidKeystore.encrypt(contentString, localSk);
                                            } catch (Exception ignore) {
                                                Log.e(TAG, "cannot locally encrypt message title");
                                            }
                                        }
                                        msg.content = contentString;
                                    }
                                }
                                FormNode type = m.getChild("notification_type");
                                if (type != null) {
                                    msg.type = type.text;
                                }
                                FormNode isRead = m.getChild("read");
                                if (isRead != null) {
                                    // The flag is true only for the exact text "1" or "true"; any
                                    // other text sets it false.
                                    msg.isRead = isRead.text.equals("1") || isRead.text.equals("true");
                                }
                                FormNode isConfirmable = m.getChild("confirmable");
                                // Confirmation fields are read only for confirmable notifications.
                                // For other notifications, isConfirmable, isConfirmed and
                                // confirmText keep their current values.
                                if (isConfirmable != null && (isConfirmable.text.equals("1") || isConfirmable.text.equals("true"))) {
                                    msg.isConfirmable = Boolean.TRUE;
                                    FormNode isConfirmed = m.getChild("confirmed");
                                    if (isConfirmed != null) {
                                        msg.isConfirmed = isConfirmed.text.equals("1") || isConfirmed.text.equals("true");
                                    }
                                    FormNode confirmText = m.getChild("confirm_text");
                                    if (confirmText != null) {
                                        msg.confirmText = confirmText.text;
                                    }
                                }
                                FormNode attachmentsXml = m.getChild("attachments");
                                if (attachmentsXml != null) {
                                    // The whole attachments node is kept as XML text, and it is
                                    // stored only when it contains at least one "<attachment "
                                    // element. The key comes from the MessageSource registered in
                                    // ServiceLocator, not from this instance's field.
                                    String attachmentsXmlStr = attachmentsXml.toString();
                                    if (attachmentsXmlStr.contains("<attachment ")) {
                                        MessageSource ms = ServiceLocator.getInstance().getService(MessageSource.class);
                                        SecretKey sk = ms.getLocalSk();
                                        if (sk != null) {
                                            try {
                                                attachmentsXmlStr = ChatAndroidKeystore.encrypt(attachmentsXmlStr, sk);
                                            } catch (Exception ignore) {
                                                Log.e(TAG, "cannot locally encrypt attachments");
                                            }
                                        }
                                        msg.rawAttachments = attachmentsXmlStr;
                                    }
                                }
                                FormNode date = m.getChild("sent_at");
                                if (date != null) {
                                    // The sent_at text is read with the pattern "dd.MM.yyyy HH:mm"
                                    // as Berlin local time, using a POSIX US-English locale so the
                                    // parsing does not depend on the device settings.
                                    msg.date = DateHelper.parse(
                                            date.text,
                                            "dd.MM.yyyy HH:mm",
                                            DateHelper.locale_en_US_POSIX,
                                            DateHelper.timezone_Berlin
                                    );
                                }
                                if(kid != null) {
                                    FormNode patientLastName = kid.getChild("kid_last_name");
                                    FormNode patientFirstName = kid.getChild("kid_first_name");
                                    if(patientFirstName != null && patientLastName != null) {
                                        msg.patientName = (patientFirstName + " " + patientLastName).trim();
                                    }
                                }
                                FormNode appointment = m.getChild("appointment");
                                if (appointment != null) {
                                    // A non-numeric appointment id is ignored, but an
                                    // appointment_date already set from "start" is kept.
                                    try {
                                        FormNode appointment_date_node = appointment.getChild("start");
                                        if (appointment_date_node != null) {
                                            String appointment_date = appointment_date_node.text;
                                            msg.appointment_date = appointment_date;
                                        }
                                        FormNode appointment_node = appointment.getChild("id");
                                        if (appointment_node != null) {
                                            String appointment_uuid = appointment_node.text;
                                            msg.appointment_id = Long.parseLong(appointment_uuid);
                                        }
                                    } catch (NumberFormatException ignored) {
                                    }
                                }
                                rawMessages.add(msg);
                                // A flush happens as soon as the buffer passes 100 entries, so
                                // each batch is written in its own transaction and listeners get
                                // "new" events along the way. Example: 250 unique notifications
                                // flush at 101 and at 202, and the remaining 48 are saved after
                                // the loop.
                                if(rawMessages.size() > 100) {
                                    // flush messages to db
                                    List<Message> newMessages = new ArrayList<>();
                                    Database database = dao.getDatabase();
                                    database.beginTransaction();
                                    try {
                                        for (Message recentSaved: rawMessages) {
                                            // A uid of null or 0 means the row was never stored.
                                            // The test runs before save, so it sees the state
                                            // before the save.
                                            if(recentSaved.uid == null || recentSaved.uid == 0) {
                                                newMessages.add(recentSaved);
                                            }
                                            dao.save(recentSaved);
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "cannot insert or update message: " + e.getMessage());
                                    } finally {
                                        // The transaction is marked successful in finally, so rows
                                        // saved before an exception are committed and the rest of
                                        // that batch is not saved.
                                        database.setTransactionSuccessful();
                                        database.endTransaction();
                                    }
                                    Log.d(TAG, "processed: " + rawMessages.size() + " messages, new: " + newMessages.size());
                                    rawMessages = new ArrayList<>();
                                    if(newMessages.size() > 0) {
                                        // Only flushed batches that contain new rows produce an
                                        // event here; a batch of pure updates emits nothing until
                                        // the end.
                                        subject.onNext(new MessageEvent(newMessages, "new"));
                                    }
                                }
                            }
                        }

                        List<Message> newMessages = new ArrayList<>();
                        if(rawMessages.size() > 0) {
                            Database database = dao.getDatabase();
                            database.beginTransaction();
                            try {
                                for (Message recentSaved: rawMessages) {
                                    if(recentSaved.uid == null) {
                                        newMessages.add(recentSaved);
                                    }
                                    dao.save(recentSaved);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "cannot insert or update message #2: " + e.getMessage());
                            } finally {
                                database.setTransactionSuccessful();
                                database.endTransaction();
                            }
                        }
                        // The final event is "new" with the last batch's new rows, or "updated"
                        // with an empty list when that batch had none. This holds even when
                        // earlier flushes emitted "new" or the response held no notifications.
                        if(newMessages.size() > 0) {
                            subject.onNext(new MessageEvent(newMessages, "new"));
                        } else {
                            subject.onNext(new MessageEvent(newMessages, "updated"));
                        }
                        Log.d(TAG, "finally processed: " + rawMessages.size() + " messages, new: " + newMessages.size());
                    }
                } else {
                    error = new RuntimeException("cannot_parse_messages_xml");
                }
                if(error != null) {
                    // A missing error message is reported to Firebase as "empty"; the rethrow
                    // turns the failure into onError for reloadRemotelyRX.
                    String errorFormatted = error.getMessage();
                    if(errorFormatted == null) {
                        errorFormatted = "empty";
                    }
                    ServiceLocator.getInstance().getService(FirebaseService.class).logEvent(
                            "error_by_parse_messages", "message", errorFormatted
                    );
                    throw error;
                }
                // The count that reloadRemotelyRX compares with the local non-deleted rows.
                return (Object) totalEntries;
        });
    }


}
