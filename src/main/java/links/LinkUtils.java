package links;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Makes the links of a TextView clickable. A listener, when set, is asked first on each link
 * click; when it returns false the link opens as usual.
 */
public class LinkUtils extends LinkMovementMethod {

    public interface OnLinkClickListener {
        boolean onClick(TextView textView, String url);
    }

    private OnLinkClickListener onLinkClickListener;

    public static LinkUtils makeLinksClickable(TextView textView) {
        LinkUtils method = new LinkUtils();
        textView.setMovementMethod(method);
        return method;
    }

    public LinkUtils setOnLinkClickListener(OnLinkClickListener onLinkClickListener) {
        this.onLinkClickListener = onLinkClickListener;
        return this;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && onLinkClickListener != null) {
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            if (links.length > 0 && onLinkClickListener.onClick(widget, links[0].getURL())) {
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
