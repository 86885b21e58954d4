/*
 * Builds services for the ServiceLocator, which MyApplication sets up with this factory in
 * onCreate. createService compares the requested class against a fixed list and returns a new
 * instance of the match. Services that need an Android context receive the Application found by
 * getApp. A class not in the list yields null.
 */
package com.elbetec.praxis_app;

import android.app.Application;
import android.util.Log;

import app.core.Res;
import app.core.ServiceLocator;

import com.elbetec.praxis_app.account.AccountPropertiesSource;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.chat.ChatService;
import com.elbetec.praxis_app.coronababy.KinStudiesSource;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.AuthTokenService;
import com.elbetec.praxis_app.core.services.CheckFileTypeService;
import com.elbetec.praxis_app.core.services.CryptoService;
import com.elbetec.praxis_app.core.services.EncryptedSharedPrefService;
import com.elbetec.praxis_app.core.services.LogService;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.signatures.SignaturesService;
import com.elbetec.praxis_app.studies.StudiesService;
import com.elbetec.praxis_app.therapies.models.TherapyFeed;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.elbetec.praxis_app.utils.PasswordStorageHelper;
import com.elbetec.praxis_app.videochat.server.OVSService;

import network.ApiClient;

public class MyServiceFactory implements ServiceLocator.ServiceFactory {

  public MyServiceFactory() {

  }

  /**
   * Prefers MyApplication.instance and falls back to Res.currentApplication when it is still null.
   * Any exception is printed, and whatever was assigned so far is returned, possibly null.
   */
  private Application getApp() {
    Application app = null;

    try {
      app = MyApplication.instance;

      if (app == null) {
        app = Res.currentApplication();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return app;
  }

  private static final String TAG = "app:";

  @Override
  public <T> T createService(Class<T> serviceClass) {
    Log.d(TAG, "creating service: " + serviceClass.getName());

    if (serviceClass == AccountSource.class) {
      return (T) new AccountSource();
    } else if (serviceClass == EncryptedSharedPrefService.class) {
      return (T) new EncryptedSharedPrefService(this.getApp());
    } else if (serviceClass == ApiClient.class) {
      return (T) new ApiClient(this.getApp());
    } else if (serviceClass == FirebaseService.class) {
      return (T) new FirebaseService(this.getApp());
    } else if (serviceClass == PasswordStorageHelper.class) {
      return (T) new PasswordStorageHelper(this.getApp());
    } else if (serviceClass == AccountPropertiesSource.class) {
      return (T) new AccountPropertiesSource();
    } else if (serviceClass == KeystoreService.class) {
      return (T) new KeystoreService();
    } else if (serviceClass == MessageSource.class) {
      return (T) new MessageSource();
    } else if (serviceClass == AppMessageService.class) {
      return (T) new AppMessageService();
    } else if (serviceClass == LogbookSource.class) {
      return (T) new LogbookSource();
    } else if (serviceClass == ChatService.class) {
      return (T) new ChatService();
    } else if (serviceClass == NetworkingService.class) {
      return (T) new NetworkingService();
    } else if (serviceClass == CryptoService.class) {
      return (T) new CryptoService();
    } else if (serviceClass == StudiesService.class) {
      return (T) new StudiesService();
    } else if (serviceClass == KinStudiesSource.class) {
      return (T) new KinStudiesSource();
    } else if (serviceClass == OVSService.class) {
      return (T) new OVSService();
    } else if (serviceClass == SignaturesService.class) {
      return (T) new SignaturesService();
    } else if (serviceClass == TherapyFeed.class) {
      return (T) new TherapyFeed();
    } else if (serviceClass == AuthTokenService.class) {
      return (T) new AuthTokenService();
    } else if (serviceClass == LogService.class) {
      return (T) new LogService();
    } else if (serviceClass == CheckFileTypeService.class) {
      return (T) new CheckFileTypeService(this.getApp());
    }

    // Reached for any unlisted class. MyApplication casts the results and calls methods on them
    // directly, so every class it requests must appear in the list above.
    return null;
  }

}
