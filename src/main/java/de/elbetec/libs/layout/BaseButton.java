package de.elbetec.libs.layout;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import app.core.CompositeDisposable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import touch.TouchView;

public abstract class BaseButton extends LayoutNode {


    protected static final String TAG = "btn:";
    private boolean isPressed = false;
    private boolean longPressFired = false;
    private final TouchView touchView;
    protected boolean isBusy = false;
    protected boolean isDisabled = false;
    public CompositeDisposable disposables = new CompositeDisposable();

    public BaseButton(Context context) {
        super(new TouchView(context));
        // The view passed to the superclass is kept with its concrete type so its event subject
        // can be reached.
        touchView = (TouchView) this.view;
    }

    /**
     * Core stream of all press-related events.
     */
    private Observable pressStream() {
        // Each call builds a new chain on the view's subject, so every subscriber gets its own
        // filters and its own visual updates.
        return touchView
                .getSubject()
                // Ignore events if button is busy or disabled
                .filter(event -> isPressAllowed((TouchView.TouchEvent) event))
                // Update visual states based on action
                .doOnNext(event -> handlePressEvent((TouchView.TouchEvent) event));
    }

    /**
     * Checks if interaction is allowed based on current state.
     */
    private boolean isPressAllowed(TouchView.TouchEvent event) {
        return !isBusy && !isDisabled;
    }

    /**
     * Handles visual state transitions for the button.
     */
    private void handlePressEvent(TouchView.TouchEvent event) {
        // Checked again because busy can be set by a click handler between events.
        if (isBusy) return;
        TouchView.TouchAction action = event.action;
        if (action == TouchView.TouchAction.DOWN) {
            if (!isPressed) {
                isPressed = true;
                setOn();
            }
        } else if (action != TouchView.TouchAction.CANCEL
                && action != TouchView.TouchAction.UP
                && action != TouchView.TouchAction.LONG) {
            // A move toggles the pressed look as the finger crosses the bounds, without emitting a
            // click.
            if (action == TouchView.TouchAction.MOVE) {
                if (event.isInside && !isPressed) {
                    isPressed = true;
                    setOn();
                } else if (!event.isInside && isPressed) {
                    isPressed = false;
                    setOff();
                }
            }
        } else if (isPressed) {
            isPressed = false;
            setOff();
        }
    }

    /**
     * Standard logic for a 'Click': touch released while finger is inside bounds.
     */
    private static boolean isReleaseInside(TouchView.TouchEvent event) {
        return event.action == TouchView.TouchAction.UP && event.isInside;
    }

    private BaseButton asButton(TouchView.TouchEvent event) {
        return this;
    }

    /**
     * Emits the button at most once while busy; the flag stays set until setBusy(false) is called.
     */
    private ObservableSource runBusyAction(BaseButton btn) {
        if (isBusy) {
            return Observable.empty();
        }
        setBusy(true);
        return Observable.just(btn);
    }

    /**
     * Determines if the current action should be interpreted as a long press.
     *
     * <p>The logic supports two trigger conditions:</p>
     * <ol>
     *     <li>When the {@link TouchView} has already switched to {@link TouchView.TouchAction#LONG}.</li>
     *     <li>A fallback: if the pointer has been down for longer than 1000 ms.</li>
     * </ol>
     *
     * @param event the incoming touch event containing timing and action information
     * @return {@code true} if the event should be treated as a long press trigger
     */
    private static boolean isLongPress(TouchView.TouchEvent event) {
        if (event.action == TouchView.TouchAction.LONG) {
            return true;
        }

        // Fallback: Check duration if ACTION_LONG wasn't triggered yet
        long duration = SystemClock.uptimeMillis() - event.motionEvent.getDownTime();
        // Example: an event 1200 ms after the down time counts as a long press.
        return duration > 1000;
    }

    private BaseButton asLongPressButton(TouchView.TouchEvent event) {
        return this;
    }

    /**
     * Lets a long press through once per gesture; a new DOWN starts a new gesture.
     */
    private boolean takeLongPress(TouchView.TouchEvent event) {
        if (event.action == TouchView.TouchAction.DOWN) {
            longPressFired = false;
        }
        if (longPressFired || !isLongPress(event)) {
            return false;
        }
        longPressFired = true;
        return true;
    }


    /**
     * Triggered when the button is released inside its bounds.
     */
    public Observable onClick() {
        return pressStream()
                .filter(event -> isReleaseInside((TouchView.TouchEvent) event) && !longPressFired)
                .map(event -> asButton((TouchView.TouchEvent) event));
    }

    /**
     * Triggered when the button is released inside its bounds
     * but executed only if it's not busy; marks the button as busy.
     */
    public Observable onClickWithBusyCheck() {
        // Later clicks are dropped until the caller clears the busy flag.
        return onClick()
                .flatMap(btn -> runBusyAction((BaseButton) btn));
    }

    /**
     * Triggered when a long press is detected (>1s).
     */
    public Observable onLongClick() {
        return pressStream()
                .filter(event -> takeLongPress((TouchView.TouchEvent) event))
                .map(event -> asLongPressButton((TouchView.TouchEvent) event));
    }

    public void setBusy(boolean busy) {
        this.isBusy = busy;
    }


    public void disable() {
        isDisabled = true;
        setDisabled();
    }

    public void enable() {
        isDisabled = false;
        setEnabled();
    }

    public void setOn() {
        Log.d(TAG, "on!");
    }

    public void setOff() {
        Log.d(TAG, "off!");
    }

    public void setEnabled() {
        Log.d(TAG, "enabled!");
    }

    public void setDisabled() {
        Log.d(TAG, "disabled!");
    }
}
