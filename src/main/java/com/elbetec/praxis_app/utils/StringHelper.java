/*
 * Static text helpers. One turns plain text with newlines and bare URLs, www addresses or email
 * addresses into a Spanned with clickable anchors. The rest pad, capitalise, check substrings,
 * unescape entities and read a whole reader into one String.
 */
package com.elbetec.praxis_app.utils;

import linkify.Linkify;
import linkify.LinkExtractor;
import linkify.LinkSpan;
import linkify.LinkType;

import android.text.Html;
import android.text.Spanned;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.EnumSet;

public class StringHelper {
    private static final String TAG = "StringHelper";

    public static Spanned detectLinks(String text) {
        text = nl2br(text);
        Iterable<LinkSpan> links = LinkExtractor.builder().setLinkTypes(java.util.EnumSet.of(LinkType.URL, LinkType.WWW, LinkType.EMAIL)).build().extractLinks(text);
        return htmlDecode(Linkify.linkify(text, links, (match, buffer, string) -> {
            CharSequence url2 = buffer.subSequence(match.getBeginIndex(), match.getEndIndex());
            int checkHrefStart = match.getBeginIndex() - 6;

            if (checkHrefStart >= 0) {
                String checkHref = buffer.subSequence(checkHrefStart, match.getBeginIndex()).toString();
                if (checkHref.equals("href=\"") || checkHref.equals("href='")) {
                    string.append(url2);
                    return;
                }
            }

            string.append("<a href=\"");
            if (match.getType() == LinkType.EMAIL) {
                string.append("mailto:");
            }
            if (match.getType() == LinkType.WWW) {
                string.append("http://");
            }
            string.append(url2);
            string.append("\">");
            string.append(url2);
            string.append("</a>");
        }));
    }

    public static Spanned htmlDecode(String html) {
        // The two-argument fromHtml needs API 24 or later.
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * True only when every entry occurs somewhere in inputString; an empty array gives true, since
     * a count of 0 equals the length 0.
     */
    public static Boolean matchAllOccurences(String inputString, String[] substrings) {
        int count = 0;
        for (String substring : substrings) {
            if (inputString.contains(substring)) {
                count++;
            }
        }
        return (count == substrings.length);
    }

    public static String nl2br(String text) {
        return text.replace("\n", "<br>");
    }

    /**
     * Prepends padLength minus the current length copies of padding; longer strings come back
     * unchanged, never truncated. Example: padLeft("7", '0', 3) gives "007".
     */
    public static String padLeft(String string, char padding, int padLength) {
        StringBuffer sb = new StringBuffer();
        if (string.length() < padLength) {
            for (int i = string.length(); i < padLength; i++) {
                sb.append(padding);
            }
        }
        return sb.append(string).toString();
    }

    /**
     * Adds the platform line separator after every line, the last included, so any non-empty
     * result ends with a separator.
     */
    public static String readString(InputStreamReader reader) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(reader);
        StringBuilder stringBuilder = new StringBuilder();

        String ls = System.getProperty("line.separator");

        String line;
        while ((line = bufferedReader.readLine()) != null) {
            stringBuilder.append(line);
            stringBuilder.append(ls);
        }

        Utils.close(bufferedReader, TAG);

        return stringBuilder.toString();
    }

    /**
     * Uppercases only the first character, using the default locale; null and empty strings are
     * returned as given.
     */
    public static String ucfirst(String string) {
        if (string == null || string.length() <= 0) {
            return string;
        }

        return string.substring(0, 1).toUpperCase() + string.substring(1);
    }

    /**
     * &amp; is replaced after &lt; and &gt;, so "&amp;lt;" becomes "&lt;" and not "<".
     */
    public static String unescapeEntities(String string) {
        return string.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").replace("&quot;", "\"");
    }
}
