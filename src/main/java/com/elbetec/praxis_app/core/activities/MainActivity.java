/*
 * Sends the user to the next screen and removes itself. onResume reads the last known account from
 * the service locator, picks TabActivity or LaunchActivityII, copies any incoming extras onto the
 * new intent and finishes.
 */
package com.elbetec.praxis_app.core.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;

import app.core.ServiceLocator;

/**
 * The launcher: an account that is ready goes on to the tabs, everyone else to the start screen
 * (registration or login). Notifications open the app here too; their extras go on with it.
 * It routes once resumed, when MyApplication counts the app as in the foreground: the account's
 * first load (no token yet) is then not taken for a session that ended in the background.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();

        Account account = ServiceLocator.getInstance().getService(AccountSource.class).lastKnownAccount;
        // A null account and an account that is not ready both go to LaunchActivityII.
        Class<?> next = account != null && account.isReady ? TabActivity.class : LaunchActivityII.class;

        Intent intent = new Intent(this, next);
        // Extras are copied only when present; a plain launch has none.
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        // finish() takes the launcher off the back stack, so Back from the next screen does not
        // land here and route again.
        finish();
    }
}
