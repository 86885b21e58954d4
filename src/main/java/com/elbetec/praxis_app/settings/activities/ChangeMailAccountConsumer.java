package com.elbetec.praxis_app.settings.activities;

import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.ui.GreenButton;

import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Captures the views, form and code needed by SettingsChangeMailActivity.bindAccount so the
 * account update can run later, when the Consumer callback delivers an Account.
 */
public final class ChangeMailAccountConsumer implements Consumer {
    public final SettingsChangeMailActivity activity;

    public final Form form;

    public final LayoutTextLabel label;

    public final LayoutNode layout;

    public final LayoutNode layout1;

    public final LayoutNode layout2;

    public final LayoutTextLabel label1;

    public final LayoutTextLabel label2;

    public final LayoutTextLabel label3;

    public final LayoutNode layout3;

    public final LayoutNode layout4;

    public final int code;

    public final GreenButton button;

    public final LayoutTextLabel label4;

    public final LayoutNode layout5;

    public ChangeMailAccountConsumer(
        SettingsChangeMailActivity activity,
        Form form,
        LayoutTextLabel label,
        LayoutNode layout,
        LayoutNode layout1,
        LayoutNode layout2,
        LayoutTextLabel label1,
        LayoutTextLabel label2,
        LayoutTextLabel label3,
        LayoutNode layout3,
        LayoutNode layout4,
        int code,
        GreenButton button,
        LayoutTextLabel label4,
        LayoutNode layout5
    ) {
        this.activity = activity;
        this.form = form;
        this.label = label;
        this.layout = layout;
        this.layout1 = layout1;
        this.layout2 = layout2;
        this.label1 = label1;
        this.label2 = label2;
        this.label3 = label3;
        this.layout3 = layout3;
        this.layout4 = layout4;
        this.code = code;
        this.button = button;
        this.label4 = label4;
        this.layout5 = layout5;
    }

    /**
     * The incoming object is cast to Account without a check, so passing any other type throws
     * ClassCastException. Every captured field is forwarded in constructor order, and
     * bindAccount's parameter order must stay in step with it.
     */
    @Override
    public final void accept(Object account) {
        this.activity.bindAccount(
            this.form,
            this.label,
            this.layout,
            this.layout1,
            this.layout2,
            this.label1,
            this.label2,
            this.label3,
            this.layout3,
            this.layout4,
            this.code,
            this.button,
            this.label4,
            this.layout5,
            (Account)account
        );
    }
}
