/*
 * Turns each touch on this layout into a TouchEvent pushed to subscribers of getSubject.
 * onTouchEvent sorts events by their masked action and tracks whether the finger is still within
 * bounds. On DOWN it schedules longPress, which emits LONG unless UP or CANCEL removes it first.
 */
package touch;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

/**
 * A container that turns its touches into a stream of events: DOWN, MOVE and UP (each telling
 * whether the finger is inside the bounds), CANCEL, and LONG once the finger has been held down
 * for the long-press time. A release inside also performs a click.
 */
public class TouchView extends RelativeLayout {
    public enum TouchAction {
        DOWN, MOVE, UP, CANCEL, LONG
    }

    public static class TouchEvent {
        public final TouchAction action;
        public final boolean isInside;
        public final MotionEvent motionEvent;

        public TouchEvent(TouchAction action, boolean isInside, MotionEvent motionEvent) {
            this.action = action;
            this.isInside = isInside;
            this.motionEvent = motionEvent;
        }
    }

    /**
     * Subscribers get only the events emitted after they subscribe; nothing is replayed.
     */
    private final PublishSubject<TouchEvent> subject = PublishSubject.create();
    /**
     * A copy of the DOWN event that this view recycles in endGesture; it is non-null only while a
     * gesture is running, so longPress can tell a live press from an ended one.
     */
    private MotionEvent downEvent;
    private boolean inside;
    private final Runnable longPress = () -> {
        if (downEvent != null) {
            subject.onNext(new TouchEvent(TouchAction.LONG, inside, downEvent));
        }
    };

    public TouchView(Context context) {
        super(context);
    }

    public Observable<TouchEvent> getSubject() {
        return subject;
    }

    /**
     * Coordinates are relative to this view, and the edges count as inside: x equal to getWidth()
     * passes, while x of -1 does not.
     */
    private boolean isInside(MotionEvent event) {
        return event.getX() >= 0 && event.getY() >= 0 && event.getX() <= getWidth() && event.getY() <= getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                inside = true;
                // The copy is needed because the system may reuse the passed event once this call
                // returns, and LONG reports the copy later.
                downEvent = MotionEvent.obtain(event);
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                subject.onNext(new TouchEvent(TouchAction.DOWN, true, event));
                break;
            case MotionEvent.ACTION_MOVE:
                inside = isInside(event);
                subject.onNext(new TouchEvent(TouchAction.MOVE, inside, event));
                break;
            case MotionEvent.ACTION_UP:
                endGesture();
                inside = isInside(event);
                subject.onNext(new TouchEvent(TouchAction.UP, inside, event));
                if (inside) {
                    performClick();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                endGesture();
                subject.onNext(new TouchEvent(TouchAction.CANCEL, false, event));
                break;
            default:
                break;
        }
        // Returning true, even for DOWN, keeps the rest of the gesture (MOVE, UP, CANCEL) coming
        // to this view.
        return true;
    }

    private void endGesture() {
        removeCallbacks(longPress);
        if (downEvent != null) {
            downEvent.recycle();
            downEvent = null;
        }
    }
}
