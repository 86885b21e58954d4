/*
 * Shared base of the screens: it holds the layout tree, the toolbar, the wait dialog and the
 * subscriptions. onCreate must run first, because it creates root and the toolbar that subclasses
 * build on. The layout listener keeps the last reported content size in layoutWidth and
 * layoutHeight and turns layout passes into the two size callbacks. onDestroy tears down the
 * dialog, that listener and the subscriptions in one place.
 */
package com.elbetec.praxis_app.core.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.ui.YToolbar;

import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaFlexDirection;

import app.core.CompositeDisposable;
import de.elbetec.libs.layout.LayoutNode;

/**
 * Base of the app's screens: a code-built layout tree ({@link #root}) with the toolbar as its
 * first child. A screen appends its content to root, adds root.view as its content view and calls
 * {@link #attachLayoutListeners()}; the first layout pass of the window then reports the content
 * size to {@link #onFirstLayoutPass(int, int)}, every later change of that size to
 * {@link #onLayoutChange(int, int)}. Subscriptions in {@link #disposables} end with the screen.
 */
public class ToolbarActivity extends AppCompatActivity {

    /** Log tag of the screen: its class name. */
    protected final String TAG = getClass().getSimpleName();

    public LayoutNode root;
    public YToolbar toolbar;
    public CompositeDisposable disposables = new CompositeDisposable();

    private ProgressDialog busyDialog;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * -1 means no size has been reported yet; the listener tests this to tell the first pass from
     * later ones.
     */
    private int layoutWidth = -1;
    private int layoutHeight = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        root = new LayoutNode(this);
        root.setFlexDirection(YogaFlexDirection.COLUMN);

        toolbar = new YToolbar(this);
        // The toolbar's back button acts like the system Back key.
        toolbar.setBackClickListener(this::onBackPressed);
        root.appendChild(toolbar);
    }

    /** Takes the toolbar out of the layout. */
    public void hideToolbar() {
        // YogaDisplay.NONE drops the toolbar from the layout calculation, and GONE hides its
        // Android view.
        toolbar.setDisplay(YogaDisplay.NONE);
        toolbar.view.setVisibility(View.GONE);
    }

    /**
     * Listens to the layout passes of the window's content area: the first pass with a size calls
     * onFirstLayoutPass, each later pass with another size calls onLayoutChange.
     */
    public void attachLayoutListeners() {
        final View content = findViewById(android.R.id.content);
        // A repeated call replaces the old listener instead of adding a second one, so each pass
        // is reported once. The stored size is kept, so a listener attached after the first pass
        // reports only changes.
        if (layoutListener != null) {
            content.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        layoutListener = () -> {
            int w = content.getWidth();
            int h = content.getHeight();
            // Passes with a zero size (not yet measured) or with the size already reported are
            // skipped. For example, 1080x1920 first calls onFirstLayoutPass, 1920x1080 after a
            // rotation calls onLayoutChange, and a further 1920x1080 pass does nothing.
            if (w <= 0 || h <= 0 || (w == layoutWidth && h == layoutHeight)) {
                return;
            }
            boolean first = layoutWidth < 0;
            // The size is stored before the callback runs, so a layout pass that the callback
            // itself triggers sees an unchanged size and returns.
            layoutWidth = w;
            layoutHeight = h;
            if (first) {
                onFirstLayoutPass(w, h);
            } else {
                onLayoutChange(w, h);
            }
        };
        content.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /** The content area got its first size; screens lay root out here. */
    protected void onFirstLayoutPass(int layoutWidth, int layoutHeight) {
    }

    /** The content area changed its size (rotation, keyboard, ...). */
    protected void onLayoutChange(int layoutWidth, int layoutHeight) {
    }

    public void showBusy() {
        // No title and an empty message.
        showBusy(null, "");
    }

    /** Shows a modal wait dialog (only one at a time). */
    public void showBusy(String title, String message) {
        // While a dialog is showing, only its message changes; the title of a second call is not
        // applied.
        if (isBusy()) {
            busyDialog.setMessage(message);
            return;
        }
        busyDialog = ProgressDialogHelper.show(this, message);
        if (title != null) {
            busyDialog.setTitle(title);
        }
    }

    public boolean isBusy() {
        return busyDialog != null && busyDialog.isShowing();
    }

    public void hideBusy() {
        // Does nothing when there is no dialog. Setting the field to null lets the next showBusy
        // build a new dialog.
        if (busyDialog != null) {
            ProgressDialogHelper.dismiss(busyDialog);
            busyDialog = null;
        }
    }

    /** False once the screen is finishing or destroyed (no dialogs then). */
    public boolean isRunning() {
        return !isFinishing() && !isDestroyed();
    }

    /** Ends the wait dialog and shows the message with an OK button. */
    public void showAlert(String title, String message) {
        hideBusy();
        // No dialog is built once the screen is finishing, because its window is going away.
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        // OK has no listener; pressing it just closes the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /** Asks for the permissions; the answer comes to onRequestPermissionsResult with requestCode. */
    public void requestPermissionsOld(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    @Override
    protected void onDestroy() {
        // This runs before super.onDestroy, so the dialog closes while its window still exists and
        // the listener is removed from a live view tree.
        hideBusy();
        if (layoutListener != null) {
            findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            layoutListener = null;
        }
        // Ends every subscription the screen added, so none outlives it.
        disposables.dispose();
        super.onDestroy();
    }
}
