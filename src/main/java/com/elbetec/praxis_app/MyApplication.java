/*
 * Runs process-wide startup and tracks whether the app is in the foreground. onCreate loads the
 * theme and translations, installs MyServiceFactory into the ServiceLocator, migrates two stored
 * keys, creates several services early, sets a global Rx error handler and subscribes to
 * AppMessageService events for login, 401 and screen-backlight reactions. Foreground state is set
 * to true in onActivityResumed, which starts NewsScheduler and the periodic sync subscription, and
 * set to false in onTrimMemory, which stops both. Long-lived subscriptions share the disposables
 * composite, which a timer prunes every minute. The class also registers the push token with the
 * backend and wipes local data on clear().
 */
package com.elbetec.praxis_app;

import com.facebook.soloader.SoLoader;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.security.crypto.EncryptedSharedPreferences;

import app.core.CompositeDisposable;
import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;

import app.storage.PreferenceStore;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.Task;
import com.elbetec.praxis_app.account.AccountPropertiesSource;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.chat.ChatService;
import com.elbetec.praxis_app.core.alarmmanager.SchedulerManagerFactory;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.firebase.GcmManager;
import com.elbetec.praxis_app.core.listeners.ScreenListener;
import com.elbetec.praxis_app.core.managers.NewsScheduler;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.AuthTokenService;
import com.elbetec.praxis_app.core.services.CryptoService;
import com.elbetec.praxis_app.core.services.EncryptedSharedPrefService;
import com.elbetec.praxis_app.core.services.LogService;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.doctors.providers.DoctorListProvider;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.signatures.SignaturesService;
import com.elbetec.praxis_app.studies.StudiesService;
import com.elbetec.praxis_app.telemed.TeleMedOVSService;
import com.elbetec.praxis_app.therapies.models.TherapyFeed;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.elbetec.praxis_app.utils.NotificationBuilder;
import com.elbetec.praxis_app.utils.Utils;

import de.elbetec.libs.layout.ThemeManager;

import android.graphics.Typeface;

import network.ApiClient;
import network.RequestParams;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import io.reactivex.rxjava3.schedulers.Schedulers;

import translation.TranslationLoader;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;

import io.reactivex.rxjava3.disposables.Disposable;

public class MyApplication extends Application
    implements ComponentCallbacks2,
    Application.ActivityLifecycleCallbacks {

  /**
   * Static handle assigned at the start of onCreate; getAppContext and MyServiceFactory.getApp
   * read it.
   */
  @Deprecated
  public static MyApplication instance = null;

  private static final String TAG = "app:";

  /**
   * Last push token the backend accepted. It starts empty and is set only after a successful
   * request, so a failed attempt is retried the next time updatePushToken gets the same token.
   */
  private AtomicReference<String> currentPushToken = new AtomicReference<>("");

  /**
   * Cold timer built in onCreate but not subscribed there. Each subscription made in
   * onActivityResumed ticks 15 s later and then every 60 s, calling AppMessageService.sync on an
   * io thread.
   */
  private Observable updatedInfosObservable = null;

  /**
   * Handle to the current sync subscription. It is disposed when the app goes to background and
   * before each resubscribe, so at most one sync timer runs.
   */
  private Disposable updatedInfosDisposable = null;

  @Override
  public void onCreate() {
    // Set before super.onCreate and before any service is created, because services built with a
    // context obtain the Application through this field.
    instance = this;

    super.onCreate();
    Log.d(TAG, "MyApp create");
    ThemeManager.getInstance().loadTheme("light", "theme_light.css");
    ThemeManager.getInstance().selectTheme("light");

    Utils.loadTranslationsFromStringResources(getApplicationContext());

    List<String> translationFiles = new ArrayList<>();
    translationFiles.add("chat_de");
    translationFiles.add("corona_de");
    translationFiles.add("custom_de");
    translationFiles.add("eczema_de");
    translationFiles.add("postcovid_de");
    translationFiles.add("studies_de");

    for (String translation : translationFiles) {
      TranslationLoader.getInstance().load(
        "de",
        "translations/" + translation + ".xml",
        this.getApplicationContext()
      );
    }

    TranslationLoader.getInstance().lang = "de";

    // Must precede every getService call below, since the locator builds services through this
    // factory.
    ServiceLocator.getInstance().factory = new MyServiceFactory();

    EncryptedSharedPrefService instance =
      ((EncryptedSharedPrefService) ServiceLocator
        .getInstance()
        .getService(EncryptedSharedPrefService.class));

    // Both keys are migrated before AuthTokenService and the other services below are first
    // requested.
    instance.migrateKeyFromOldSystem("pa_atas");
    instance.migrateKeyFromOldSystem("pa_rftk");

    FirebaseService firebaseService =
      ((FirebaseService) ServiceLocator
        .getInstance()
        .getService(FirebaseService.class));
    firebaseService.init(this.getApplicationContext());

    //initialize services
    ServiceLocator
      .getInstance()
      .getService(LogbookSource.class);

    ServiceLocator
      .getInstance()
      .getService(SignaturesService.class);

    ServiceLocator
      .getInstance()
      .getService(AuthTokenService.class);

    //init app wide network listener
    Disposable d = ((ApiClient) ServiceLocator
      .getInstance()
      .getService(ApiClient.class))
      .observeConnectionState()
      .take(1)
      .subscribe(
        (ApiClient.ConnectionState s) -> {
          Log.d(TAG, "first network status: " + s.isConnected());
        },
        (Throwable t) -> {
          Log.e(TAG, "error by getting first network status: " + t.getMessage());
        }
      );
    // The take(1) subscription completes after the first state; keeping it in disposables lets the
    // minute watcher prune it once it is disposed.
    this.disposables.add(d);

    // RxJava routes errors here that no subscriber can receive, including those from subscribe()
    // calls without an error consumer, such as the sync timer and the push token request. A null
    // message is replaced so that the Firebase event always has a value.
    RxJavaPlugins.setErrorHandler((Throwable t) -> {
      if (t != null) {
        String msg = t.getMessage();

        if (msg == null) {
          msg = "message is null";
        }

        firebaseService.logEvent(
          "uncaught_rx_error",
          "message",
          msg
        );
        Log.e("app", "got uncaught rx error: " + msg);
      }
    });

    SoLoader.init(this, false);

    // Reference to the Application, used as the context of the re-login notification inside the
    // listener.
    MyApplication thisApp = this;

    ((AppMessageService) ServiceLocator
      .getInstance()
      .getService(AppMessageService.class))
      .getSubject()
      .onErrorReturn(
        (Throwable t) -> {
          // An upstream error is turned into one account event with message "nope", which matches
          // none of the branches below, and the stream then completes, ending this listener.
          Log.e(TAG, "error in app message listener: " + t.getMessage());

          return new AppMessageEvent("nope").type("account");
        }
      ).subscribe((AppMessageEvent e) -> {
      // A fresh login triggers a forced remote reload of messages.
      if (e.type.equals("account") && e.message.equals("logged_in")) {
        ((MessageSource) ServiceLocator
          .getInstance()
          .getService(MessageSource.class))
          .forceReloadRemotely(true);
      }

      // Read on every event. It may be null before any account is known, so each use below checks
      // it for null.
      Account stored =
        ((AccountSource) ServiceLocator
          .getInstance()
          .getService(AccountSource.class))
          .lastKnownAccount;

      // A 401 while the stored account has an empty token counts as an ended session. The user is
      // notified only while the app is in the background.
      if (e.message.equals("401_error")
        && stored != null
        && stored.token.isEmpty()
      ) {
        //report session end
        if (!appInForeground) {
          NotificationBuilder.getInstance()
            .notify(
              "Um weiterhin wichtige Nachrichten von Ihrem Arzt zu erhalten, melden Sie sich bitte erneut an.",
              null,
              thisApp
            );
        }
      }

      // Acts only for a ready account and while the app is in the foreground. "on" starts
      // NewsScheduler and any other message stops it. The isRunning checks prevent a second start
      // or stop.
      if (e.type.equals("screen_backlight")) {
        if (stored != null && stored.isReady) {
          Log.d(TAG, "is service running: " + NewsScheduler.isRunning());

          if (e.message.equals("on")) {
            if (appInForeground) {
              if (!NewsScheduler.isRunning()) {
                Log.d(TAG, "starting service");
                NewsScheduler.start();
              }
            }
          } else {
            if (appInForeground) {
              if (NewsScheduler.isRunning()) {
                Log.d(TAG, "stopping service");
                NewsScheduler.stop();
              }
            }
          }
        }
      }
    }, (Throwable t) -> {
      Log.e(TAG, "error in app message listener: " + t.getMessage());
    }, () -> {

    }, this.disposables);

    final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

    ScreenListener screenListener = new ScreenListener();

    // ScreenListener receives the screen on and screen off broadcasts for as long as this
    // registration lasts.
    registerReceiver(screenListener, intentFilter);

    // Lets onActivityResumed drive the switch to foreground.
    this.registerActivityLifecycleCallbacks(this);

    Typeface.createFromAsset(this.getAssets(), "themes/fonts/MaterialIcons-Regular.ttf");

    SchedulerManagerFactory
      .getInstance()
      .getSchedulerManager(this)
      .restartAll();

    // The sent flag is reset on every process start.
    GcmManager.getInstance().storeRegistrationIsSentToServer(false);

    //initialize disposables watcher

    Observable.interval(
      10,
      60,
      TimeUnit.SECONDS
    ).subscribeOn(Schedulers.computation())
      .onErrorResumeNext((Throwable t) -> {
        // If the timer errors, a single value is emitted so the tick runs once more, and then the
        // watcher completes.
        Log.d("Disposables", "got some error");
        return Observable.just(100L);
      })
      .subscribe((Long l) -> {
        // The first tick comes 10 s after start, then one every 60 s. clearDisposed drops finished
        // subscriptions such as completed push token requests, so the composite does not keep
        // growing.
        Log.d("Disposables", "Tick! elements: " + this.disposables.size());
        this.disposables.clearDisposed();
      }, (Throwable t) -> {
        Log.d("Disposables", "error in watcher: " + t.getMessage());
      }, () -> {
        Log.d("Disposables", "watcher finished");
      }, this.disposables);

    //initialize updated infos observer
    updatedInfosObservable =
      Observable.interval(
        15,
        60,
        TimeUnit.SECONDS
      ).observeOn(Schedulers.io())
        .doOnNext((Long l) ->
          ((AppMessageService) ServiceLocator
            .getInstance()
            .getService(AppMessageService.class))
            .sync()
        ).doOnError((Throwable t) -> {
          // Only logs. The error still ends that subscription, and because onActivityResumed
          // subscribes without an error consumer, the error also reaches the RxJavaPlugins
          // handler.
          Log.d("updatedInfos", "error in watcher: " + t.getMessage());
        });

  }

  @Override
  public void onTerminate() {
    super.onTerminate();
  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);

    if (appInForeground) {
      if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
        Log.d(TAG, "app goes to background");

        appInForeground = false;
        NewsScheduler.stop();

        if (this.updatedInfosDisposable != null) {
          if (!this.updatedInfosDisposable.isDisposed()) {
            this.updatedInfosDisposable.dispose();
          }
        }
      }
    }
  }

  public Boolean isOVSLobbyVisible = false;

  public Boolean isChatVisible = false;

  /**
   * Set to true only in onActivityResumed and to false only in onTrimMemory. Both the
   * screen-backlight handling and the 401 notification depend on it.
   */
  private Boolean appInForeground = false;

  /**
   * Shared container for the app message listener, the first network status, the watcher and push
   * token requests. The watcher subscription is itself stored here.
   */
  public CompositeDisposable disposables = new CompositeDisposable();

  /**
   * Both policies only log violations. The thread policy watches network access and the VM policy
   * enables every check.
   */
  private void doEnableStrictMode() {
    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
      .detectNetwork()   // or .detectAll() for all detectable problems
      .penaltyLog()
      .build());

    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
      .detectAll()
      .penaltyLog()
      .build());
  }

  /**
   * Applies the policies immediately and once more as the first message handled by the calling
   * thread's Looper.
   */
  private void enableStrictMode() {
    doEnableStrictMode();

    new Handler().postAtFrontOfQueue(() -> doEnableStrictMode());
  }

  @Deprecated
  public static Context getAppContext() {
    return instance.getApplicationContext();
  }

  /**
   * Finds this process by matching its pid against the running app processes, and returns an empty
   * string when none matches.
   */
  private String getCurProcessName() {
    Context context = this.getApplicationContext();
    int pid = android.os.Process.myPid();

    ActivityManager manager =
      (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);


    for (ActivityManager.RunningAppProcessInfo activityManager :
      manager.getRunningAppProcesses()) {
      if (activityManager.pid == pid) {
        return activityManager.processName;
      }
    }

    return "";
  }

  /**
   * Format is "Android<release>_<display>, <brand> <model>". For example, release 13, display ABC,
   * brand X and model Y give "Android13_ABC, X Y".
   */
  public static String getDeviceInfo() {
    String ret = "";

    ret += "Android" + Build.VERSION.RELEASE + "_" + Build.DISPLAY + ", ";
    ret += Build.BRAND + " " + Build.MODEL;

    return ret;
  }

  /**
   * The SSLContext result is discarded, so the first block only checks that TLSv1.2 exists.
   * ProviderInstaller updates the security provider through Play services. Every failure is
   * printed, not rethrown.
   */
  private void initializeSSLContext(Context context) {
    try {
      SSLContext.getInstance("TLSv1.2");
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    try {
      ProviderInstaller.installIfNeeded(context);
      Log.d("ssl:", "context installed");
    } catch (GooglePlayServicesRepairableException e) {
      e.printStackTrace();
    } catch (GooglePlayServicesNotAvailableException e) {
      e.printStackTrace();
    }
  }

  /**
   * Only the response key is written to the log file, not the status or payload.
   */
  private void appendResponseToLog(Response r) {
    LogService logService = ((LogService) ServiceLocator
      .getInstance()
      .getService(LogService.class));

    logService.appendToLogFile(r.key);
  }

  /**
   * Returns early when the token equals the last accepted one. Two calls with the same new token
   * before a success both send a request.
   */
  public void updatePushToken(String pushToken) {
    String lastSentPushToken = this.currentPushToken.get();

    if (lastSentPushToken.equals(pushToken)) {
      return;
    }

    // Each call first resolves the app set id, then posts the token, device info and fixed version
    // and type fields. The 401-handling variant of the networking request is used.
    Disposable d = this.getAppSetIdObservable()
      .observeOn(Schedulers.io())
      .flatMap((final String appSetId) -> {

        String deviceDescription = MyApplication.getDeviceInfo();
        RequestParams params = new RequestParams()
          .add("mobile[mobile_token]", pushToken)
          .add("mobile[id_for_vendor]", appSetId)
          .add("mobile[device_info]", deviceDescription)
          .add("mobile[version_info]", "9104")
          .add("mobile[mobile_type]", "1");

        // The request starts in WAIT status and carries the built parameters under "request".
        Response r = new Response("post_push_token", Response.Status.WAIT).set("request", params.build());

        NetworkingService networkingService = ((NetworkingService) ServiceLocator
          .getInstance()
          .getService(NetworkingService.class));

        return networkingService.
          performBackendRequestWith401ErrorHandling(
            "POST",
            "patient_api/v1/mobiles",
            "new_access_token",
            r
          );
      }).doOnNext((Response r) -> {
        // Success records the token and broadcasts it. Any other status broadcasts a failure event
        // that carries the response key.
        if (r.status == Response.Status.SUCCESS) {
          this.currentPushToken.set(pushToken);

          ((AppMessageService) ServiceLocator
            .getInstance()
            .getService(AppMessageService.class))
            .post(new AppMessageEvent("push_token_updated")
              .type("push")
              .desc(pushToken));
        } else {
          ((AppMessageService) ServiceLocator
            .getInstance()
            .getService(AppMessageService.class))
            .post(new AppMessageEvent("cannot_update_push_token")
              .type("push")
              .desc(r.key));
        }
      })
      .doOnError((Throwable t) -> {
        // Logged and reported to Firebase. Because subscribe() has no error consumer, the error
        // then also goes to the RxJavaPlugins handler.
        Log.e(TAG, "error in updatePushToken: " + t.getMessage());
        ((FirebaseService) ServiceLocator
          .getInstance()
          .getService(FirebaseService.class))
          .logEvent(
            "update_push_token",
            "error",
            t.getMessage()
          );
      }).subscribe();

    this.disposables.add(d);
  }

  //emits the app variant, the app set id scope and the app set id joined by underscores
  public Observable<String> getAppSetIdObservable() {

    // Emits exactly one value and completes, or errors if the lookup fails. The isDisposed checks
    // skip delivery after the subscriber has disposed. For example, app_var "v", scope 1 and id
    // "abc" give "v_1_abc".
    return Observable.create((ObservableEmitter<String> e) -> {
      AppSetIdClient appSetIdClient =
        AppSet.getClient(this.getAppContext());

      final Task<AppSetIdInfo> appSetIdInfo = appSetIdClient.getAppSetIdInfo();

      appSetIdInfo.addOnSuccessListener((AppSetIdInfo info) -> {
        if (!e.isDisposed()) {
          //AppSet ID found
          e.onNext(Res.getString("app_var")
            + "_" + info.getScope()
            + "_" + info.getId());

          e.onComplete();
        }
      }).addOnFailureListener((Exception exception) -> {
        if (!e.isDisposed()) {
          e.onError(exception);
        }
      });
    });
  }

  public boolean isAppInForeground() {
    return this.appInForeground;
  }

  /**
   * Stops at the first permission that is not granted and returns false. An empty array returns
   * true.
   */
  public Boolean isPermitted(final String[] permissions) {
    for (String permission : permissions) {
      if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
        Log.d("isPermitted", permission + ": false");

        return false;
      }

      Log.d("isPermitted", permission + ": true");
    }

    return true;
  }

  /**
   * Empties the default and the encrypted preferences, then calls each listed service's clean or
   * clear in turn, ending with AuthTokenService. Both preference clears use apply, so they are
   * written asynchronously.
   */
  public void clear() {
    Log.d(TAG, "in clear");

    SharedPreferences sp =
      PreferenceStore.getDefaultPreferences();

    SharedPreferences.Editor e = sp.edit();

    e.clear().apply();

    EncryptedSharedPreferences ePrefs =
      ((EncryptedSharedPrefService) ServiceLocator
        .getInstance()
        .getService(EncryptedSharedPrefService.class))
        .getInstance();

    // The encrypted store may be unavailable, in which case only the plain preferences are
    // cleared.
    if (ePrefs != null) {
      ePrefs.edit().clear().apply();
    }

    DoctorListProvider.getInstance().clear();

    //message source
    ((MessageSource) ServiceLocator
      .getInstance()
      .getService(MessageSource.class))
      .clean();

    //chat service
    ((ChatService) ServiceLocator
      .getInstance()
      .getService(ChatService.class))
      .clean();

    //logbook source
    ((LogbookSource) ServiceLocator
      .getInstance()
      .getService(LogbookSource.class))
      .clean();

    //ovs logbook source need to be cleaned too
    TeleMedOVSService.cleanOVSLogbook();

    //keystore service
    ((KeystoreService) ServiceLocator
      .getInstance()
      .getService(KeystoreService.class))
      .clean();

    //account properties source
    ((AccountPropertiesSource) ServiceLocator
      .getInstance()
      .getService(AccountPropertiesSource.class))
      .clean();

    //crypto service
    ((CryptoService) ServiceLocator
      .getInstance()
      .getService(CryptoService.class))
      .clear();

    //studies service
    ((StudiesService) ServiceLocator
      .getInstance()
      .getService(StudiesService.class))
      .clean();

    //account source
    ((AccountSource) ServiceLocator
      .getInstance()
      .getService(AccountSource.class))
      .clean();

    //therapy feed
    ((TherapyFeed) ServiceLocator
      .getInstance()
      .getService(TherapyFeed.class))
      .clean();

    //auth token service
    AuthTokenService authTokenService =
      ((AuthTokenService) ServiceLocator
        .getInstance()
        .getService(AuthTokenService.class));

    authTokenService.clean();

  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

  }

  @Override
  public void onActivityStarted(Activity activity) {

  }

  @Override
  public void onActivityResumed(Activity activity) {
    // Only the first resume after a background switch acts; later activity resumes see the flag
    // already set.
    if (!appInForeground) {
      Log.d(TAG, "app goes to foreground");

      appInForeground = true;
      if (!NewsScheduler.isRunning()) {
        NewsScheduler.start();
      }

      // Disposing first keeps a single sync timer. Resubscribing restarts the interval, so the
      // first sync runs 15 s after returning to the foreground.
      if (this.updatedInfosDisposable != null) {
        if (!this.updatedInfosDisposable.isDisposed()) {
          this.updatedInfosDisposable.dispose();
        }
      }

      if (this.updatedInfosObservable != null) {
        this.updatedInfosDisposable =
          this.updatedInfosObservable.subscribe();
      }
    }
  }

  @Override
  public void onActivityPaused(Activity activity) {

  }

  @Override
  public void onActivityStopped(Activity activity) {

  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

  }

  @Override
  public void onActivityDestroyed(Activity activity) {

  }

}
