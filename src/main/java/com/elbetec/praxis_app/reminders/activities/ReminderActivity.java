/*
 * Detail screen for one stored reminder alarm, looked up by the "reminder_entry_id" extra. It
 * shows the alarm's text and full description. A toolbar button calls the account's doctor when a
 * phone number is known. The bottom button, after confirmation, removes the entry from its parent
 * reminder, saves the reminders and closes the screen. Layout runs on the shared root node,
 * recalculated on the first pass and on each size change.
 */
package com.elbetec.praxis_app.reminders.activities;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.core.ServiceLocator;
import app.core.Res;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Doctor;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.reminders.managers.ReminderManager;
import com.elbetec.praxis_app.reminders.models.ReminderAlarm;
import com.elbetec.praxis_app.ui.GreenButton;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.IconButton;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

public class ReminderActivity extends ToolbarActivity {

    static final String TAG = "ReminderActivity";

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IconButton callBtn = new IconButton(this);
        callBtn.applyCaptionStyles(".whiteColored");
        callBtn.setCaption("\uE0CD");
        // Reads the last known account at tap time, so the call goes to whichever doctor is
        // current then. Without a doctor or a phone number, the tap does nothing.
        callBtn.setOnClickListener(v -> {
            AccountSource accountSource = ServiceLocator.getInstance().getService(AccountSource.class);
            Account account = accountSource.lastKnownAccount;
            if (account.doctor != null && account.doctor.hasPhone()) {
                Doctor.call(this, account.doctor.phone);
            }
        });

        toolbar.addRightButton(callBtn.getLayout());


        // --- UI

        SwipeRefreshLayout ptr = new SwipeRefreshLayout(this);
        ptr.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark);
        LayoutNode pullToRefresh = new LayoutNode(ptr);
        pullToRefresh.setFlex(1);
        pullToRefresh.setFlexDirection(YogaFlexDirection.COLUMN);
        pullToRefresh.setAlignItems(YogaAlign.STRETCH);
        // The pull-to-refresh container wraps the content column, but no refresh listener is set
        // on it.
        pullToRefresh.setOverflow(YogaOverflow.SCROLL);
        root.appendChild(pullToRefresh);


        LayoutNode listContent = new LayoutNode(this);
        pullToRefresh.appendChild(listContent);
        listContent.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        listContent.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(20));


        LayoutTextLabel checkupName = new LayoutTextLabel(this);
        listContent.appendChild(checkupName);
        checkupName.applyStyles("label.header1");

        LayoutTextLabel checkupDesc = new LayoutTextLabel(this);
        listContent.appendChild(checkupDesc);
        checkupDesc.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(12));
        checkupDesc.applyStyles(".colleague");

        GreenButton deleteBtn = new GreenButton(this);
        final LayoutNode deleteBtnContainer = new LayoutNode(deleteBtn);
        // The button is attached to root, not to the content column, so it sits below the
        // scrolling area.
        root.appendChild(deleteBtnContainer);
        // The caption comes from "reminder_entry_check", though the button runs the delete
        // confirmation.
        deleteBtn.setCaption(Res.getString("reminder_entry_check"));
        deleteBtnContainer.setMinHeight(DensityUtils.dpToPxInt(48));

        // --- DATA

        final int id = getIntent().getIntExtra("reminder_entry_id", 0);
        ReminderManager reminderManager = ReminderManager.instance;
        final ReminderAlarm entry = reminderManager.getEntry(id);
        // If no entry matches, both labels stay empty, and confirming the delete does nothing.
        if (entry != null) {
            checkupDesc.setText(entry.getFullText());
            checkupName.setText(entry.getText());
        }

        // show menu
        AccountSource accountSource = ServiceLocator.getInstance().getService(AccountSource.class);
        Account account = accountSource.lastKnownAccount;
        // Refreshes the options menu only when a doctor with a phone number is known.
        if (account.doctor != null && account.doctor.hasPhone()) {
            // show call menu
            invalidateOptionsMenu();
        }

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // delete?
                AlertDialog.Builder builder = new AlertDialog.Builder(ReminderActivity.this);
                builder.setTitle(R.string.app_entry_delete);
                builder.setMessage(R.string.app_dialog_reminderEntryDelete);

                builder.setPositiveButton(R.string.app_answer_delete, (dialog, which) -> {
                    // yes
                    if (entry != null) {
                        // The entry deletes itself through its parent reminder. Saving right away
                        // persists the change before the screen closes.
                        entry.getParent().removeEntry(entry);
                        ReminderManager.instance.saveReminders();
                        ReminderActivity.this.finish();
                    }
                });
                // Cancel just dismisses the dialog.
                builder.setNegativeButton(R.string.app_answer_cancel, null);
                builder.show();

            }
        });

        // Hooks up the size callbacks that drive the layout passes below.
        attachLayoutListeners();

        addContentView(root.view, new YogaLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(final int width, final int height) {
        super.onFirstLayoutPass(width, height);
        // Yoga computes positions for the given size, and apply pushes them onto the views.
        // Without this nothing is positioned.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(final int width, final int height) {
        super.onLayoutChange(width, height);
        // Recalculates and reapplies the layout after every size change.
        root.calculateLayout(width, height);
        root.apply();
    }
}
