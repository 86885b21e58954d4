package text;

import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

/**
 * Makes the web addresses, mail addresses and phone numbers in a label's text tappable links.
 */
public class TextStyler {

    /** Links of the kinds in the mask (android.text.util.Linkify's bits: web, mail, phone, map). */
    public static void styleText(TextView textView, int linkMask) {
        if (Linkify.addLinks(textView, linkMask)) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public static void apply(int linkMask, TextView textView) {
        styleText(textView, linkMask);
    }

    /** Web, mail and phone links. */
    public static void apply(TextView textView) {
        styleText(textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
    }
}
