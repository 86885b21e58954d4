/*
 * Tracks whether a touch stays within the view's bounds, calling onDown and onUp for press
 * visuals. On release inside, it fires click listeners and publishes itself on a lazily created
 * subject. The bounds are captured at DOWN in parent coordinates and checked on each MOVE.
 */
package de.elbetec.libs.layout;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;

import io.reactivex.rxjava3.subjects.PublishSubject;

/**
 * ThemedTouchView adds state management to the view. One can implement
 * the behavior via two methods [onDown, onUp]
 */
public class ThemedTouchView extends LayoutHostView {
    private static final String TAG = "Theme";
    private volatile PublishSubject subject;
    private Rect rect;
    private Boolean isInside = false;

    /**
     * Created on the first call with double-checked locking on the volatile field. Releases before
     * that first call publish nothing.
     */
    public PublishSubject onClick() {
        if (subject == null) {
            synchronized (this) {
                if (subject == null) {
                    subject = PublishSubject.create();
                }
            }
        }
        return subject;
    }


    public ThemedTouchView(Context context) {
        super(context);
    }

    public void onDown() {
       Log.d(TAG, "onDown");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int eventAction = event.getAction();

        if (eventAction == MotionEvent.ACTION_DOWN) {
            isInside = true;
            onDown();
            // Bounds are stored in parent coordinates at press time, so MOVE compares against
            // where the view was when the touch began.
            rect = new Rect(this.getLeft(), this.getTop(), this.getRight(), this.getBottom());
        } else if (eventAction == MotionEvent.ACTION_UP) {
            // finger is lifted
            onUp();

            // isInside is not reset on release; the next DOWN sets it again.
            if (isInside) {
                if (hasOnClickListeners()) {
                    callOnClick();
                }
                if (subject != null) {
                    subject.onNext(this);
                }
            }
        } else if (eventAction == MotionEvent.ACTION_CANCEL) {
            isInside = false;
            onUp();
        } else if (eventAction == MotionEvent.ACTION_MOVE) {
            // finger drags over the this area
            var motionX = this.getLeft() + (int) event.getX();
            var motionY = this.getTop() + (int) event.getY();

            Boolean eventInside = rect != null && rect.contains(motionX, motionY);

            if (eventInside) {
                // down if previously outside
                if (!isInside) {
                    onDown();
                }

                isInside = true;
            } else {
                // send action_up so that any visual changes done in onDown
                // can be undone
                if (isInside) {
                    onUp();
                }

                isInside = false;
            }
        }
        // Consumes every event, so MOVE, UP and CANCEL keep arriving after DOWN.
        return true;
    }

    public void onUp() {
        Log.d(TAG, "onUp");
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
