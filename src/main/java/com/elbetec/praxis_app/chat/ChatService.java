/*
 * Keeps a local database copy of chat messages in step with a backend: it downloads messages,
 * marks them read and uploads messages written on the device. reloadRX fetches the chat list and
 * updates or inserts each entry in the ChatDao. It gathers the key bundle ids of encrypted
 * entries, fetches each bundle through CryptoService, and decrypts the stored messages with that
 * bundle's key. Decrypted and plain texts are then stored encrypted under the device key held in
 * localSk. syncRX uploads rows that have no server id, encrypting them with the latest key bundle
 * when one is available, and then rewrites each row with the server's id. sync and sync2 wrap
 * syncRX with the syncActive and retrySyncRequired flags, so one upload pass runs at a time and
 * any request made during a pass triggers exactly one more pass.
 */
package com.elbetec.praxis_app.chat;

import io.reactivex.rxjava3.schedulers.Schedulers;

import android.util.Log;

import network.ApiClient;
import network.RequestParams;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.chat.model.Chat;
import com.elbetec.praxis_app.core.database.ChatDao;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.DaoSession;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.CryptoService;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.core.services.crypto.CryptoKeyBundle;
import com.elbetec.praxis_app.utils.ChatAndroidKeystore;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.elbetec.praxis_app.utils.StringHelper;
import com.elbetec.praxis_app.utils.XMLHelper;

import app.core.Response;
import app.core.ServiceLocator;

import app.crypto.AesCrypto;

import de.elbetec.libs.common.RuntimeError;

import java.io.File;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.crypto.SecretKey;

import json.FormValues;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.Scheduler;

import app.storage.PreferenceStore;

import io.reactivex.rxjava3.disposables.Disposable;

import com.elbetec.praxis_app.utils.DateHelper;
import util.Lists;

import xml.FormNode;

public class ChatService {
  /**
   * Preference key for the full-load flag; reloadRX reads it with a default of true and writes
   * false after the first fetch that passes all checks.
   */
  public static final String TOTAL_LOAD = "crlrx_total";
  private static final String TAG = "ChatService";
  /**
   * Set when sync or sync2 is called while a pass is running; cleared and acted on at the end of
   * that pass, so several calls during one pass collapse into a single extra pass.
   */
  private boolean retrySyncRequired = false;
  /**
   * True from the start of a sync pass until its completion or error handler resets it.
   */
  private boolean syncActive = false;
  /**
   * Dedicated single thread on which each sync pass is subscribed.
   */
  private final Scheduler scheduler = Schedulers.from(Executors.newSingleThreadExecutor());
  /**
   * Device key from ChatAndroidKeystore used to encrypt message text at rest; null if it could not
   * be obtained, and every use checks for null and then works with plain text.
   */
  private SecretKey localSk;

  public ChatService() {
    Log.d(TAG, "chat initialized");
    try {
      // Any exception while getting or creating the key leaves localSk null instead of failing
      // construction.
      localSk = ChatAndroidKeystore.getOrCreateKey();
    } catch (Exception e) {
      localSk = null;
    }
  }

  /**
   * Deletes every chat row; exceptions are swallowed, so a failed clean leaves the table as it was
   * without telling the caller.
   */
  public void clean () {
    Log.d(TAG, "deleting all chat messages from database");
    try {
      DaoSession session = DBHolder.getInstance().getDefSession();
      ChatDao chatDao = session.getChatDao();
      // The bulk delete leaves already loaded entities in the session cache, which is why the
      // session is cleared right after.
      chatDao.queryBuilder().buildDelete().executeDeleteWithoutDetachingEntities();
      session.clear();
    } catch (Exception e) {
    }
  }

  /**
   * Returns all stored chats oldest first; on any exception it returns an empty list, which
   * callers cannot tell apart from an empty table.
   */
  public List<Chat> loadAll () {
    Log.d(TAG, "in load All (Chat)");
    try {
      DaoSession session = DBHolder.getInstance().getDefSession();
      ChatDao chatDao = session.getChatDao();
      return chatDao.queryBuilder().orderAsc(ChatDao.Properties.Date).list();
    } catch (Exception e) {
      return new ArrayList<Chat>();
    }
  }

  /**
   * Fire-and-forget wrapper: values, errors and completion are all ignored, and the disposable is
   * kept in the application-wide container.
   */
  public void markReadRemotely (Chat chat) {
    final Disposable disposable = markReadRemotelyRX(chat)
        .subscribeOn(Schedulers.io())
        .observeOn(Schedulers.io())
        .subscribe(
            v -> { },
            err -> { },
            () -> {}
        );
    MyApplication.instance.disposables.add(disposable);
  }

  public Observable markReadRemotelyRX (Chat chat) {
    // The chat travels inside a WAIT response under "chat" so the request helper and the doOnNext
    // below can read it back.
    Response state0 = new Response("start", Response.Status.WAIT);
    state0.set("chat", chat);
    return Observable.just(state0).flatMap(this::applyMarkReadRemotely);
  }

  private ObservableSource applyMarkReadRemotely (Response state1) {
    Chat chat = (Chat) state1.find("chat");
    // The read time is formatted as text in the Europe/Berlin zone and sent as chat[read_at] in a
    // PUT to the chat's remote id.
    String currentTime = DateHelper.format(
        new Date(),
        "dd.MM.yyy HH:mm",
        DateHelper.DEFAULT_LOCALE,
        TimeZone.getTimeZone("Europe/Berlin")
    );
    RequestParams query = new RequestParams();
    query.add("chat[read_at]", currentTime);
    state1.set("request", query);
    return ServiceLocator.getInstance()
        .getService(NetworkingService.class)
        .performBackendRequestWith401ErrorHandling(
            "PUT",
            "patient_api/v1/chats/" + chat.id,
            "new_access_token",
            state1
        )
        .doOnNext(state2 -> {
          // Each emitted state carries the chat under "chat"; its isRead flag is set to 1 and the
          // row is saved.
          Chat readChat = (Chat) state2.find("chat");
          readChat.isRead = 1;
          DBHolder.getInstance()
              .getDefSession()
              .getChatDao()
              .save(readChat);
        });
  }

  public void reloadRemotely (boolean markAll) {
    // Runs reloadRX on the io scheduler; the app event is posted only when the final response has
    // a non-empty newItems list.
    final Disposable disposable = reloadRX(markAll).subscribeOn(Schedulers.io()).subscribe(
        x -> {
          Log.d(TAG, "got message");
          Object newi = ((Response) x).lookup("newItems");
          if(newi instanceof ArrayList){
            ArrayList neti = (ArrayList) newi;
            if (neti.size() > 0) {
              Log.d(TAG, "got new items, firing in-app event");
              ServiceLocator.getInstance().getService(AppMessageService.class).post(
                  new AppMessageEvent("new_chat_messages").type("chat")
              );
            }
          }
        },
        err -> {
          // Errors are logged locally and reported as a Firebase event with the throwable's
          // message.
          Log.e(TAG, "got error:" + ((Throwable) err).getMessage());
          ServiceLocator.getInstance().getService(FirebaseService.class).
                  logEvent("ChatService_reloadRemotely", "error", ((Throwable) err).getMessage());
        },
        () -> {
          Log.d(TAG, "completed");
        }

    );
    MyApplication.instance.disposables.add(disposable);
  }

  public Observable reloadRX (boolean markAll) {
    // The full-load flag is read once, when the chain is built, not when the request runs.
    final boolean total = PreferenceStore.getDefaultPreferences().getBoolean(TOTAL_LOAD, true);
    // One-element array so the lambdas, which need effectively final locals, can record the
    // fetched state for the final map.
    final Response[] fetched = new Response[1];
    return ServiceLocator.getInstance().getService(AccountSource.class)
        .getLastReadyAccount()
        .flatMap(
            account -> ServiceLocator.getInstance()
                .getService(ApiClient.class)
                .observeConnectionState()
                .take(1L)
                .flatMap((state) -> {
                  // Only the current connection state is taken; when offline the account is
                  // dropped, the chain reaches toList with nothing, and the final map still
                  // answers with hasNewChats false.
                  return state.isConnected() ? Observable.just(account) : Observable.empty();
                })
        )
        .flatMap(
            account -> {
              Response state1 = new Response("get_chats");
              state1.set("account", account);
              // The "all" parameter works out as follows: markAll true gives "true"; markAll false
              // with the full-load flag still true gives "true", as on a first run; markAll false
              // with the flag false gives "false".
              String all = (markAll || !total) ? (markAll ? "true" : "false") : "true";
              RequestParams query = new RequestParams().add("all", all);
              state1.set("request", query);
              return ServiceLocator.getInstance()
                  .getService(NetworkingService.class)
                  .performBackendRequestWith401ErrorHandling(
                      "GET",
                      "patient_api/v2/chats",
                      "new_access_token",
                      state1
                  );
            }
        )
        .map(
            response -> {
              // Error states from the request helper pass through unchanged; the following flatMap
              // logs their key and emits nothing.
              if (response.status == Response.Status.ERROR) {
                return response;
              }
              Integer code = (Integer) response.find("code");
              Account account = (Account) response.find("account");
              // Any status code above 200, such as 201 or 204, is treated as an error here.
              if (code > 200) {
                response.status = Response.Status.ERROR;
                return response;
              }
              FormNode xml = (FormNode) response.find("xml");
              if (xml == null) {
                response.status = Response.Status.ERROR;
                response.key = "cannot parse server response";
                return response;
              }
              final Throwable respErr = XMLHelper.responseError(xml);
              if (respErr != null) {
                response.status = Response.Status.ERROR;
                response.key = respErr.getMessage();
                return response;
              }

              response.status = Response.Status.SUCCESS;
              // The full-load flag is cleared only after the response passed every check, and
              // commit writes it synchronously before the entries are processed.
              PreferenceStore.getDefaultPreferences().edit().putBoolean(TOTAL_LOAD, false).commit();
              ChatDao chatDao = DBHolder.getInstance().getDefSession().getChatDao();
              ArrayList<Chat> newItems = new ArrayList<>();
              ArrayList<Chat> updatedItems = new ArrayList<>();
              // Each child of the response root is one chat entry.
              List<FormNode> entries = xml.children();
              Set<Long> keyBundleIds = new HashSet<>();
              for (FormNode entry : entries) {
                // The remote id must be numeric; a non-numeric id throws and ends the whole stream
                // with an error.
                long remoteId = Long.parseLong(entry.childText("id"));
                // An empty read-at element means the message is unread.
                int isRead = entry.childText("read-at").isEmpty() ? 0 : 1;

                Chat chat = null;
                List<Chat> chats = chatDao.queryBuilder()
                    .where(ChatDao.Properties.Id.eq(remoteId))
                    .limit(1)
                    .list();
                // An unknown remote id creates a new row holding only its id, which is filled and
                // saved below and counted in newItems; an existing row counts as updated only when
                // it changes from unread to read.
                if(chats==null || chats.isEmpty()){
                  chat = new Chat();
                  chat.id = remoteId;
                  chatDao.insert(chat);
                  newItems.add(chat);
                } else {
                  chat = chats.get(0);
                  if (isRead == 1) {
                    if (chat.isRead == 0) {
                      updatedItems.add(chat);
                    }
                  }
                }

                // The content, date, read state, author and attachment fields are overwritten from
                // the server for new and existing rows alike.
                chat.text = entry.childText("content");
                Log.d(TAG, "content received");
                chat.date = DateHelper.parse(
                    entry.childText("created-at"),
                    "yyyy-MM-dd'T'HH:mm:ssZZZ"
                );

                chat.isRead = isRead;

                String authorId = entry.childText("author");

                // Any author other than the account's own user id is treated as the doctor, and
                // that author id is stored.
                if (!authorId.equals(account.userId)) {
                  chat.isDoctor = 1;
                  chat.doctorID = authorId;
                } else {
                  chat.isDoctor = 0;
                }

                chat.attachment_name = entry.childText("filename");
                chat.attachment = entry.childText("filepath");
                chat.isDelivered = 1;
                String bundleSID = entry.childText("key_bundle_id");
                // A non-empty key_bundle_id marks the text as ciphertext that stays stored until
                // its bundle is processed; the set holds each bundle id once, however many
                // messages share it.
                if (!bundleSID.isEmpty()) {
                  chat.isEncrypted = true;
                  try {
                    Long bundleId = Long.parseLong(bundleSID);
                    chat.keyBundleId = bundleId;
                    keyBundleIds.add(bundleId);
                  } catch (NumberFormatException e) {
                    // When the id cannot be parsed, the row stays marked encrypted and its
                    // keyBundleId is left as it was.
                    Log.e(TAG, "update: cannot parse key bundle id");
                  }
                } else {
                  chat.isEncrypted = false;
                  chat.keyBundleId = null;
                  // Plain messages have their entities unescaped and are then encrypted with the
                  // device key; if that encryption throws, the plain text is stored.
                  chat.text = StringHelper.unescapeEntities(chat.text);
                  if (localSk != null) {
                    try {
                      chat.text = ChatAndroidKeystore.encrypt(chat.text, localSk);
                    } catch (Exception e) {
                      Log.e(TAG, "update: cannot locally encrypt fromserverunencrypted text");
                    }
                  }
                }

                // Saving right after insert works for new rows because the insert already gave
                // them a database identity.
                chatDao.save(chat);
              }

              // hasNewChats is true when at least one message is new or became read in this fetch.
              if (newItems.isEmpty() && updatedItems.isEmpty()) {
                response.set("hasNewChats", false);
              } else {
                response.set("hasNewChats", true);
              }
              response.set("updatedItems", updatedItems);

              response.set("newItems", newItems);
              response.set("bundle_ids", keyBundleIds);

              return response;
            }
        )
        .flatMap(
            (state) -> {
              // The fetched state is kept for the final collect step; hasNewChats is also copied
              // into every key bundle request.
              fetched[0] = state;
              // hasNewChats is captured here and copied into each bundle request below.
              Boolean hasNewChats = (Boolean) state.find("hasNewChats");
              // On a failed fetch only the key is logged and nothing is emitted, so the collect
              // step receives an empty list.
              if (state.status == Response.Status.SUCCESS) {
                Object bundlesObject = state.lookup("bundle_ids");
                if (bundlesObject instanceof Set<?>) {
                  Set<Long> bundleIds = (Set<Long>) bundlesObject;
                  Log.d(TAG, "update: got bundle ids here");
                  // One getKeyBundle request per distinct bundle id, merged by flatMap so they may
                  // run concurrently; the account is passed along under "acc" for crash reporting.
                  return Observable.fromIterable(bundleIds).flatMap(
                      bundleId -> {
                        Response response = new Response("autocreated", Response.Status.WAIT);
                        response.set("hasNewChats", hasNewChats);
                        response.set("acc", state.find("account"));
                        return (Observable<Response>) ServiceLocator.getInstance()
                            .getService(CryptoService.class)
                            .getKeyBundle(bundleId, response);
                      }
                  );
                }
              } else {
                Log.d(TAG, state.key);
              }
              return Observable.empty();
            }
        )
        .doOnNext((state) -> {
          // The Crashlytics custom keys are reset for each bundle response, so a report shows the
          // state of the bundle processed last.
          FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
          crashlytics.setCustomKey("gotKey", "no");
          crashlytics.setCustomKey("gotBundle", "no");
          Account acc = (Account) state.find("acc");
          if (acc != null) {
            crashlytics.setCustomKey("account", acc.userId);
            if (acc.doctor != null) {
              crashlytics.setCustomKey("doctor", acc.doctor.userID);
            }
          }
          Long bundleId = (Long) state.find("bundle_id");
          // A missing bundle id is reported as -1.
          crashlytics.setCustomKey("bundleId", (bundleId == null ? -1L : (long) bundleId));
          PrivateKey pk = (PrivateKey) state.find(CryptoService.UserType.PATIENT.getPrivateKeyTag());
          // Without the patient private key or the KeystoreService symmetric key, this bundle is
          // skipped and a recoverable error is recorded; its messages stay encrypted until a later
          // reload.
          if (pk == null) {
            RuntimeError e = new RuntimeError(223,"No Private Key", RuntimeError.Severity.RECOVERABLE);
            crashlytics.recordException(e);
            Log.e(TAG, "update: NO private key");
            return;
          }
          Log.d(TAG, "update: got private key");
          KeystoreService ks = ServiceLocator.getInstance().getService(KeystoreService.class);
          if (ks.secureKey == null) {
            RuntimeError e = new RuntimeError(224,"No Symmetric Key", RuntimeError.Severity.RECOVERABLE);
            crashlytics.recordException(e);
            return;
          }
          Log.d(TAG, "update: got symmetric key");

          Object bundleObject = state.lookup("key_bundle");
          // When a key bundle is present, every stored row with that bundle id that is still
          // marked encrypted is decrypted, including rows saved by earlier reloads.
          if (bundleObject instanceof CryptoKeyBundle) {
            crashlytics.setCustomKey("gotBundle", "yes");
            CryptoKeyBundle bundle = (CryptoKeyBundle) bundleObject;
            byte[] key = bundle.getKey();
            if (key != null) {
              crashlytics.setCustomKey("gotKey", "yes");
            }
            DaoSession session = DBHolder.getInstance().getDefSession();
            ChatDao chatDao = session.getChatDao();
            List<Chat> chats = chatDao.queryBuilder()
                .where(
                    ChatDao.Properties.KeyBundleId.eq(bundle.id),
                    ChatDao.Properties.IsEncrypted.eq(true)
                )
                .list();
            Log.d(TAG, "update: found " + chats.size() + " encrypted messages");
            for (Chat ch : chats) {
              // For attachment messages the hex filename is decrypted first, and the row is saved
              // as decrypted once the filename succeeds, whether or not the text does.
              if (! ch.attachment.equals("")) {
                //first decrypt filename
                AesCrypto.PlainText plainText = AesCrypto.decryptHexString(ch.attachment_name, key);
                if (plainText != null) {
                  ch.attachment_name = plainText.toText();
                  ch.isEncrypted = false;
                  chatDao.save(ch);
                } else {
                  Log.e(TAG, "update: cry: got key , but canot decrypt filename ");
                  RuntimeError e = new RuntimeError(222,"Cannot decrypt filename", RuntimeError.Severity.RECOVERABLE);
                  crashlytics.recordException(e);
                }
              }
              if (! ch.text.equals("")) {
                // Decrypted text is encrypted again with the device key before saving; if that
                // fails, the plain text is saved.
                AesCrypto.PlainText plainText = AesCrypto.decryptHexString(ch.text, key);
                if (plainText != null) {
                  ch.text = plainText.toText();
                  ch.isEncrypted = false;
                  if (localSk != null) {
                    try {
                      ch.text = ChatAndroidKeystore.encrypt(ch.text, localSk);
                    } catch (Exception e) {
                      Log.e(TAG, "update: cannot locally encrypt text");
                    }
                  }
                  chatDao.save(ch);
                } else {
                  RuntimeError e = new RuntimeError(222,"Cannot decrypt text", RuntimeError.Severity.RECOVERABLE);
                  crashlytics.recordException(e);
                  Log.e(TAG, "update: cry: got key, but canot decrypt text");
                }
              }
            }
          } else {
            // This also records an error when the response has no key_bundle object at all.
            RuntimeError e = new RuntimeError(222,"Cannot get Key from bundle", RuntimeError.Severity.RECOVERABLE);
            crashlytics.recordException(e);
            Log.e(TAG, "update: cry: cannot get key from bundle");
          }
        })

        .toList()
        .toObservable()
        .doOnNext(
            (updated) -> {
              // Both update events are posted once per reload, whatever the outcome, because
              // toList always emits.
              Log.d(TAG, "finished with " + ((List) updated).size() + " parcels chrenew");
              ServiceLocator.getInstance().getService(AppMessageService.class).post(
                  new AppMessageEvent("chats_updated").type("chat")
              );
              ServiceLocator.getInstance().getService(AppMessageService.class).post(
                  new AppMessageEvent("chat_badges_updated").type("badges")
              );
            }
        )
        .map(
            (list) -> {
              // The result is read from the fetched state, so an empty list (no bundle ids, or a
              // failed fetch) still yields a response.
              Response fetchedState = fetched[0];
              // A fresh SUCCESS response is built; hasNewChats defaults to false when nothing was
              // fetched, and newItems is copied only if present.
              Boolean hasNewChats = fetchedState == null ? null : (Boolean) fetchedState.find("hasNewChats");
              Response response = new Response("notsure", Response.Status.SUCCESS);
              if (hasNewChats == null || !hasNewChats) {
                response.set("hasNewChats", false);
              } else {
                response.set("hasNewChats", true);
              }
              Object newItems = fetchedState == null ? null : fetchedState.lookup("newItems");
              if (newItems != null) {
                response.set("newItems", newItems);
              }
              return response;
            }
        );
  }

  public static String buildDir (Long medKey) {
    // The Long is turned into text by concatenation, so 1234 goes through the string version as
    // "1234".
    return buildDir("" + medKey);
  };

  /**
   * Builds a cache-relative directory path from an id string and creates the directory if missing;
   * the returned path always ends with "/".
   */
  public static String buildDir (String ai) {
    if (ai.length() < 2) {
      // A single character is left-padded with a zero to two characters, so "7" becomes "07" and
      // the path becomes photos/0/7/; an empty string becomes "00".
      ai = String.format("%1$2s", ai).replace(' ', '0');

    }
    String s0 = ai.substring(0, 1);
    String s1 = ai.substring(1, 2);
    String last = (ai.length() > 2 ? ai.substring(2) : "");
    // The first two characters become two levels and the rest one more level, so "12345" gives
    // photos/1/2/345/ and "12" gives photos/1/2/.
    String dirPoint = "photos/" + s0 + "/" + s1 + "/" + (last.isEmpty() ? last : (last + "/"));
    File cpd = new File(PreferenceStore.getCacheFilePath(dirPoint));
    if (!cpd.exists()) {
      cpd.mkdirs();
    }
    return dirPoint;
  }

  /**
   * Observable form of sync: when a pass is running it returns empty and asks for one more pass;
   * otherwise it marks the sync active and returns the pass's result.
   */
  public Observable sync2 () {
    if (syncActive) {
      retrySyncRequired = true;
      Log.d(TAG, "sync is busy, scheduling re-update");
      return Observable.empty();
    } else {
      syncActive = true;
      // The flag is reset on error so that a later call can start a new pass.
      return syncRX().subscribeOn(scheduler).doOnError(err -> syncActive = false).flatMap(
          (item) -> {
            Response state = (Response) item;
            List<Chat> chats = (List<Chat>) state.lookup("chats");
            // The list holds one "ok" or "fail" per attempted upload, so the event fires whenever
            // at least one pending message was tried, whatever the result.
            if (!chats.isEmpty()) {
              if (state.status == Response.Status.SUCCESS) {
                ServiceLocator.getInstance().getService(AppMessageService.class).post(
                    new AppMessageEvent("chats_uploaded").type("chat")
                );
              }
            }
            Log.d(TAG, "sync finished");
            syncActive = false;
            // The retry replaces this result with a fresh sync2 observable; because syncActive was
            // just reset, that call starts a new pass.
            if (retrySyncRequired) {
              retrySyncRequired = false;
              return sync2();
            } else {
              return Observable.just(state);
            }

          }
      );
    }
  }

  /**
   * Subscribing form of sync with the same busy guard; the completion handler resets the flag and
   * starts one more pass if one was asked for.
   */
  public void sync () {
    if (syncActive) {
      retrySyncRequired = true;
      Log.d(TAG, "sync is busy, scheduling re-update");
    } else {
      syncActive = true;
      Disposable task = syncRX().subscribeOn(scheduler).subscribe(
          (item) -> {
            Response state = (Response) item;
            Log.d(TAG, "got message: "+state.key);
            List<Chat> chats = (List<Chat>) state.lookup("chats");
            if (!chats.isEmpty()) {
              if (state.status == Response.Status.SUCCESS) {
                ServiceLocator.getInstance().getService(AppMessageService.class).post(
                    new AppMessageEvent("chats_uploaded").type("chat")
                );
              }
            }
          },
          err -> {
            // On error the flag is reset, but a pending retry request is kept until a later pass
            // completes.
            Log.e(TAG, "got error by sync: "+((Throwable) err).getMessage());
            syncActive = false;
          },
          () -> {
            Log.d(TAG, "sync finished");
            syncActive = false;
            if (retrySyncRequired) {
              retrySyncRequired = false;
              sync();
            }
          }

      );
      MyApplication.instance.disposables.add(task);
    }
  }

  /**
   * Static pipeline that uploads every pending message once; it reaches the device key through the
   * ServiceLocator's ChatService instance.
   */
  private static Observable syncRX() {
    return Observable.just(new Response("start", Response.Status.WAIT))
        .flatMap(
            response -> {
              // The latest key bundle is attached to the start state only when the lookup succeeds
              // and returns one; otherwise every message below is sent unencrypted.
              return ((Observable<Response>) ServiceLocator.getInstance()
                  .getService(CryptoService.class)
                  .getLatestKeyBundle(null))
                  .map(
                      keyBundleResponse -> {
                        if (keyBundleResponse.status == Response.Status.SUCCESS) {

                          CryptoKeyBundle bundle = (CryptoKeyBundle) keyBundleResponse.find("key_bundle");
                          if (bundle != null) {
                            Log.d(TAG, "sync: got crypto key bundle");
                            response.set("key_bundle", bundle);
                          } else {
                            Log.d(TAG, "sync: no crypto keys");
                          }
                        }
                        return response;
                      }
                  );
            }
        )
        .concatMap(
            response -> {
              DBHolder db = DBHolder.getInstance();
              // Rows with id 0 have no server id yet and are the ones to upload; each becomes its
              // own state, carrying the bundle key and id when a bundle was found.
              List<Chat> chats = db.getDefSession().getChatDao()
                  .queryBuilder()
                  .where(ChatDao.Properties.Id.eq(0L)) //remote id is zero at start
                  .orderAsc(ChatDao.Properties.Date) //order by date
                  .list();
              CryptoKeyBundle bundle = (CryptoKeyBundle) response.find("key_bundle");
              return Observable.fromIterable(Lists.map(chats, chat -> {

                Response state0 = new Response("", Response.Status.WAIT);
                state0.set("chat", chat);
                if (bundle != null) {
                  state0.set("key", bundle.getKey());
                  state0.set("key_id", bundle.id);
                }
                return state0;
              }));
            }
        )
        .flatMap(
            state -> {
              Chat chat = (Chat) state.find("chat");

              // States without a chat are skipped.
              if (chat == null) {
                return Observable.empty();
              }
              AccountInfo.getInstance().getCredentials();
              RequestParams query = new RequestParams();


              // A stored mark is JSON; unless it parses to JSON null, its color and title are
              // sent, with empty strings when absent.
              if (!chat.mark.equals("")) {
                FormValues mark = FormValues.parse(chat.mark);
                if (mark.type != FormValues.JsonType.NULL) {
                  String color = mark.getObject("color").optString("");
                  String markTitle = mark.getObject("title").optString("");
                  query.add("chat[mark][color]", color);
                  query.add("chat[mark][title]", markTitle);
                }
              }
              if (!chat.attachment.equals("")) { //we have an attachment
                Log.d(TAG, "sync: got attachment");
                String srcPath = PreferenceStore.getCacheFilePath(chat.attachment);
                File src = new File(srcPath);
                // A pending attachment whose cached file is gone has its row deleted and is never
                // uploaded.
                if (!src.exists()) {
                  Log.d(TAG, "sync: got attachment, but it not exists, deleting chat entry");
                  DBHolder db = DBHolder.getInstance();
                  db.getDefSession().getChatDao().delete(chat);
                  return Observable.empty();
                }
              }

              byte[] keyToEncrypt = (byte[]) state.find("key");
              Long keyBundleId = (Long) state.find("key_id");
              // Encryption is tried only when both the key and the bundle id are present.
              if (keyToEncrypt != null && keyBundleId != null) {
                if (!chat.attachment.equals("")) {
                  Log.d(TAG, "sync: encrypting file ");
                  // The encrypted copy goes to a cache file named after the local uid, replacing
                  // any earlier copy; it is deleted once the server confirms a key bundle id.
                  String srcPath = PreferenceStore.getCacheFilePath("chat_msg_" + chat.uid + ".octetstream");
                  File tgt = new File(srcPath);
                  if (tgt.exists()) {
                    tgt.delete();
                  }
                  String path = PreferenceStore.getCacheFilePath(chat.attachment);
                  File src = new File(path);

                  boolean success = AesCrypto.encryptFile(
                      src,
                      tgt,
                      keyToEncrypt,
                      8192
                  );

                  if (success) {
                    Log.d(TAG, "sync: file encryption success");
                    AesCrypto.CipherPayload cp = AesCrypto.encryptString(chat.attachment_name, keyToEncrypt);
                    if(cp != null){
                      String encryptedFilename = cp.toHexString();
                      // The encrypted file is uploaded under its encrypted hex filename, and empty
                      // content marks the message as an attachment.
                      query.add("chat[document]", new RequestParams.Attachment(srcPath, encryptedFilename ));
                      query.add("chat[content]", "");
                    } else {
                      Log.d(TAG, "sync: cry: cannot encrypt filename");
                      // When the filename cannot be encrypted, the encrypted copy is deleted and
                      // the original attachment is kept. chat[content] stays unset, so the
                      // fallback below sends the original attachment.
                      boolean tgtDeleted = tgt.delete();
                      Log.d(TAG, "sync: cry: tgtDeleted: " + tgtDeleted);
                    }
                  } else {
                    // When file encryption fails, chat[content] stays unset, so the fallback below
                    // uploads the original file.
                    Log.d(TAG, "sync: error by encrypting file");
                    ServiceLocator.getInstance().getService(FirebaseService.class).
                            logEvent("encrypt_file_error", "error", "sync: error by encrypting file in chat");
                  }
                } else {
                  // Stored text is under the device key, so it is decrypted first; if that fails,
                  // the stored text is encrypted as it is.
                  String text = chat.text;
                  if (ServiceLocator.getInstance().getService(ChatService.class).localSk != null) {
                    try {
                      text = ChatAndroidKeystore.decrypt(chat.text,
                          ServiceLocator.getInstance().getService(ChatService.class).localSk);
                    } catch (Exception e) {
                      Log.e(TAG, "error by decrypting local message before encryption for remote server: "+e.getMessage());
                    }
                  }

                  Log.d(TAG, "sync: encrypting plain");

                  AesCrypto.CipherPayload cp = AesCrypto.encryptString(text, keyToEncrypt);

                  if (cp != null) {
                    query.add("chat[content]", cp.toHexString());
                  } else {
                    // When the text cannot be encrypted, chat[content] stays unset, so the
                    // fallback below sends it unencrypted.
                    Log.d(TAG, "sync: got key to encrypt, but symm text encryption fails");
                    ServiceLocator.getInstance().getService(FirebaseService.class).
                            logEvent("encrypt_chat_message_error", "error", "sync: got key to encrypt, but symm text encryption fails");
                  }

                }
                // These two parameters are added whenever a key was present, even if encryption
                // failed above.
                query.add("chat[key_bundle_id]", keyBundleId + "");
                query.add("chat[encrypted]", "true");
              }
              // The fallback runs when there was no bundle or when any encryption step above
              // failed, and it drops the bundle id added above.
              if (!query.hasParam("chat[content]")) { //it can happen when we get error by attachment encryption
                Log.d(TAG, "sync: fallback to unencrypted");
                //no bundle available or fallback to that
                query.remove("chat[key_bundle_id]");
                if (!chat.attachment.equals("")) {
                  query.add("chat[document]", new RequestParams.Attachment(PreferenceStore.getCacheFilePath(chat.attachment), chat.attachment_name));
                  query.add("chat[content]", "");
                } else {
                  String text = chat.text;
                  if (ServiceLocator.getInstance().getService(ChatService.class).localSk != null) {
                    try {
                      text = ChatAndroidKeystore.decrypt(chat.text,
                          ServiceLocator.getInstance().getService(ChatService.class).localSk);
                    } catch (Exception e) {
                      Log.e(TAG, "error by decrypting local message before encryption for remote server: "+e.getMessage());
                    }
                  }
                  query.add("chat[content]", text);
                }
              }


              // The state still holds the chat, so the response mapping below can find it again.
              state.set("request", query.buildMultipartBody());

              Log.d(TAG, "sync: created post request");


              return ServiceLocator.getInstance()
                  .getService(NetworkingService.class)
                  .performBackendRequestWith401ErrorHandling(
                      "POST",
                      "patient_api/v1/chats",
                      "new_access_token",
                      state
                  )
                  .map(
                      s -> {
                        Log.d(TAG, "sync: upload response: "+s.status+" :: "+s.key);
                        // On success the server's id is parsed from the XML; any exception in this
                        // block is logged, and the code checks below then decide the outcome.
                        if (s.status == Response.Status.SUCCESS) {
                          Log.d(TAG, "sync: got upload packet: " + s.key);
                          FormNode x = (FormNode) s.find("xml");
                          try {
                            long mid = Long.parseLong(x.childText("id"));
                            Chat chat2 = (Chat) s.find("chat");
                            Long medKeyUid = chat2.uid;
                            // With a local uid, the original attachment is moved into the buildDir
                            // folder for that uid, and only if no file already sits at the target,
                            // so uid 1234 and "scan.pdf" give photos/1/2/34/scan.pdf.
                            if (medKeyUid != null) {
                              if (!chat2.attachment.equals("")) {
                                //we have to move attachment
                                String sourcePath = PreferenceStore.getCacheFilePath(chat2.attachment);
                                File src = new File(sourcePath);
                                if (src.exists()) {
                                  //take new destination
                                  String destinationPath = ChatService.buildDir(medKeyUid) + chat2.attachment_name;
                                  Log.d(TAG, "sync: att: move destination");

                                  File dst = new File(PreferenceStore.getCacheFilePath(destinationPath));
                                  if (!dst.exists()) {
                                    boolean success = src.renameTo(dst);
                                    if (success) {
                                      chat2.attachment = destinationPath;
                                    } else {
                                      Log.e(TAG, "sync: cannot move file");
                                      ServiceLocator.getInstance().getService(FirebaseService.class).
                                              logEvent("move_file_error", "error", "sync: cannot move file");
                                    }
                                  }
                                }
                              }

                            }
                            DBHolder holder = DBHolder.getInstance();
                            ChatDao chatDao = holder.getDefSession().getChatDao();
                            // Storing the server id in place of 0 means later passes no longer
                            // treat the row as pending.
                            chat2.id = mid;

                            chat2.isDelivered = 1;
                            // Attachment messages are stored with empty text.
                            if (!chat2.attachment.isEmpty()) {
                              chat2.text = "";
                            }
                            Date delivered = DateHelper.parseWithZone(
                                x.childText("created-at"),
                                "yyyy-MM-dd'T'HH:mm:ssZZZ",
                                DateHelper.DEFAULT_LOCALE,
                                DateHelper.DEFAULT_TIME_ZONE
                            );
                            // The server's creation time replaces the local date only when it can
                            // be parsed.
                            if (delivered != null) {
                              chat2.date = delivered;
                            }
                            // A confirmed key_bundle_id is stored, and the encrypted temporary
                            // copy for this uid is deleted.
                            FormNode bundleId = x.child("key_bundle_id");
                            if (bundleId != null) {
                              if (!bundleId.text.isEmpty()) {
                                Long bid = Long.parseLong(bundleId.text);
                                chat2.keyBundleId = bid;
                                //then its good to delete temp file
                                String srcPath = PreferenceStore.getCacheFilePath("chat_msg_" + medKeyUid + ".octetstream");
                                File temppnt = new File(srcPath);
                                if (temppnt.exists()) {
                                  boolean tempdel = temppnt.delete();
                                  if (tempdel) {
                                    Log.d(TAG, "sync: deleted temp file");
                                  } else {
                                    Log.e(TAG, "sync: temp file cannot be deleted");
                                    ServiceLocator.getInstance().getService(FirebaseService.class).
                                            logEvent("delete_temp_file_error", "error", "sync: temp file cannot be deleted");
                                  }
                                }
                              }
                            }
                            if (!x.childText("read-at").isEmpty()) {
                              chat2.isRead = 1;
                            } else {
                              chat2.isRead = 0;
                            }
                            // The server's file path, when given, replaces the local attachment
                            // path.
                            if (!x.childText("filepath").isEmpty()) {
                              chat2.attachment = x.childText("filepath");
                            }
                            chatDao.save(chat2);
                            // After the row is saved, any file still at the cache path of
                            // chat.attachment is deleted.
                            String path = PreferenceStore.getCacheFilePath(chat.attachment);
                            File src = new File(path);
                            if (src.exists()) {
                              boolean del = src.delete();
                              Log.d(TAG, "sync: deleted src file: " + del);
                            }
                            return "ok";
                          } catch (Exception e) {
                            Log.d(TAG, "sync: cannot get message id: " + e.getMessage());
                          }
                        }
                        // A 400 response deletes the pending row for good and posts an event;
                        // other failures leave the row with id 0, so the next pass tries it again.
                        int code = (int) s.find("code");
                        if (code == 400) {
                          Chat chat2 = (Chat) s.find("chat");

                          DBHolder holder = DBHolder.getInstance();
                          ChatDao chatDao = holder.getDefSession().getChatDao();
                          if (chat2 != null) {
                            chatDao.delete(chat2);
                            ServiceLocator.getInstance().getService(AppMessageService.class).post(
                                new AppMessageEvent("chats_uploading_forbidden").type("chat")
                            );
                          }
                        }

                        return "fail";
                      }
                  );
            }
        )
        .toList()
        .toObservable()
        .map(
            (chats) -> {
              Log.d(TAG, "sync: chat upload is finished, items uploaded: "+chats.size());
              return new Response("ok", Response.Status.SUCCESS).set("chats", chats);
            }
        );
  }
}
