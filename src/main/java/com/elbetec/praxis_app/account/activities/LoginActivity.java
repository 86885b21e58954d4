/*
 * Builds a scrolling form whose fields are appended to pageNode in call order, with an info label,
 * an error label, the action button and a forgot-password link. Subclasses override three hooks:
 * buttonCaptionKey for the caption, login for the action and onLoggedIn for success. login checks
 * the fields locally, then runs AccountSource.login on an I/O thread and handles its Response on
 * the main thread. Every message goes through showError so the label is laid out again. The fields
 * and labels exist only after onCreate has run.
 */
package com.elbetec.praxis_app.account.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.ui.GreenButton;
import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.android.YogaLayout;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import json.FormValues;

/**
 * Sign-in with e-mail and password (AccountSource.login: token, account, push token), then the
 * tabs. A missing field or the server's refusal is shown on the screen; "forgot password" opens
 * PasswordResetActivity.
 */
public class LoginActivity extends ToolbarActivity {

    protected LayoutNode pageNode;
    protected EditText emailInput;
    protected EditText passwordInput;
    protected LayoutNode passwordNode;
    protected LayoutTextLabel errorLabel;
    /** Text above the fields (empty here; ReloginActivity says why a new sign-in is needed). */
    protected LayoutTextLabel infoLabel;
    protected LayoutTextLabel forgot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Res.getString("login"));

        // The form sits in a ScrollView that takes all remaining height, so a form taller than the
        // screen can scroll.
        LayoutNode sv = new LayoutNode(new ScrollView(this));
        sv.setFlex(1);
        root.appendChild(sv);
        pageNode = new LayoutNode(this);
        pageNode.setPadding(YogaEdge.ALL, DensityUtils.dpToPxInt(20));
        sv.appendChild(pageNode);

        infoLabel = new LayoutTextLabel(this);
        infoLabel.applyStyles("label.black");
        pageNode.appendChild(infoLabel);

        // addInput appends in call order, so the e-mail field sits above the password field; only
        // the password node is kept, so subclasses can hide it.
        emailInput = (EditText) addInput(Res.getString("login_email"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS).view;
        passwordNode = addInput(Res.getString("login_password"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput = (EditText) passwordNode.view;

        errorLabel = new LayoutTextLabel(this);
        errorLabel.applyStyles("label.red");
        errorLabel.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(10));
        pageNode.appendChild(errorLabel);

        GreenButton loginBtn = new GreenButton(this);
        // Read through a hook so subclasses can give the same button another caption.
        loginBtn.setCaption(Res.getString(buttonCaptionKey()), false);
        LayoutNode btn = loginBtn.getLayout();
        btn.setAlignSelf(YogaAlign.CENTER);
        btn.setWidthPercent(100);
        btn.setHeight(DensityUtils.dpToPxInt(46));
        btn.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(20));
        pageNode.appendChild(btn);
        // The click calls login through dynamic dispatch, so an override in a subclass runs
        // instead.
        btn.view.setOnClickListener(v -> login());

        forgot = new LayoutTextLabel(this);
        forgot.setText(Res.getString("login_password_forgotten"));
        forgot.applyStyles("label.colored.centered");
        forgot.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(20));
        pageNode.appendChild(forgot);
        forgot.view.setOnClickListener(v -> startActivity(new Intent(this, PasswordResetActivity.class)));

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    protected String buttonCaptionKey() {
        return "login";
    }

    protected LayoutNode addInput(String hint, int inputType) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setInputType(inputType);
        input.setSingleLine(true);
        LayoutNode node = new LayoutNode(input);
        node.canBeDirty();
        node.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(10));
        pageNode.appendChild(node);
        return node;
    }

    /**
     * A null message shows as empty text. dirty marks the label so its new height is measured. The
     * layout is redone only when the root already has a width; otherwise the first layout pass
     * will include the change.
     */
    protected void showError(String message) {
        errorLabel.setText(message == null ? "" : message);
        errorLabel.dirty();
        if (root.view.getWidth() > 0) {
            root.calculateLayout(root.view.getWidth(), root.view.getHeight());
            root.apply();
        }
    }

    protected void login() {
        // Only the e-mail is trimmed: spaces can be part of a password.
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (email.isEmpty() || password.isEmpty()) {
            showError(Res.getString("login_fields_required"));
            return;
        }
        // An old error is cleared before the request so it does not stay beside the busy
        // indicator.
        showError("");
        showBusy();
        disposables.add(ServiceLocator.getInstance().getService(AccountSource.class)
                .login(email, password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    hideBusy();
                    Response response = (Response) r;
                    // Any non-success status is a refusal, shown with the server's own text where
                    // there is one.
                    if (response.status == Response.Status.SUCCESS) {
                        onLoggedIn();
                    } else {
                        showError(serverMessage(response));
                    }
                }, e -> {
                    hideBusy();
                    // A throwable without a message leaves the error label empty.
                    showError(((Throwable) e).getMessage());
                }));
    }

    /** The tabs, as a new task. */
    protected void onLoggedIn() {
        Intent intent = new Intent(this, TabActivity.class);
        // Clearing the task removes this screen and whatever opened it, so Back from the tabs does
        // not return to sign-in.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /** The server's own text: the OAuth error description, else the response's message. */
    static String serverMessage(Response response) {
        FormValues json = response.find("json");
        // A JSON null body is skipped, as well as a missing one.
        if (json != null && json.type != FormValues.JsonType.NULL) {
            // For a body like {"error":"invalid_grant","error_description":"D"} this gives D; a
            // body without the field, or with an empty one, falls through to response.key.
            String description = json.getObject("error_description").optString("");
            if (!description.isEmpty()) return description;
        }
        return response.key;
    }

    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);
        root.calculateLayout(w, h);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int w, int h) {
        super.onLayoutChange(w, h);
        root.calculateLayout(w, h);
        root.apply();
    }
}
