/*
 * Extends the sign-in form with an explanation and a prefilled e-mail; a successful login runs the
 * inherited onLoggedIn.
 */
package com.elbetec.praxis_app.account.activities;

import android.os.Bundle;

import app.core.Res;
import app.core.ServiceLocator;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.services.EncryptedSharedPrefService;
import com.facebook.yoga.YogaEdge;

import de.elbetec.libs.layout.DensityUtils;

/**
 * Sign-in again after the session ended (no token, or its refresh was refused): shows why
 * (extra pa_logout_reason), offers the stored e-mail, and returns to the tabs after login.
 */
public class ReloginActivity extends LoginActivity {

    public static final String EXTRA_REASON = "pa_logout_reason";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Res.getString("relogin"));

        infoLabel.setText(Res.getString("relogin_info"));
        // The bottom margin separates the explanation from the e-mail field below it.
        infoLabel.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(10));

        String reason = getIntent().getStringExtra(EXTRA_REASON);
        if (reason != null && !reason.isEmpty()) {
            // A reason x shows the resource logout_reason_x when it exists, else x itself, in the
            // error label.
            showError(Res.hasKey("logout_reason_" + reason) ? Res.getString("logout_reason_" + reason) : reason);
        }

        String email = ServiceLocator.getInstance().getService(EncryptedSharedPrefService.class)
                .getSecureString(AccountSource.CURRENT_EMAIL_TAG, "");
        emailInput.setText(email);
    }
}
