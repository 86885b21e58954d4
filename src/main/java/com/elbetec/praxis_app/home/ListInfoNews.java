/*
 * A news row: it creates a NewsCell and hands itself to the cell to be drawn.
 */
package com.elbetec.praxis_app.home;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.home.views.NewsCell;

import java.util.Date;

/**
 * A news row of the home tab; a tap opens the article by its {@link #uid}.
 */
public class ListInfoNews extends ListInfo {
    /**
     * Null until set; the other fields start with empty text and the time of creation.
     */
    public Long uid;
    public String title = "";
    public String image = "";
    public Date date = new Date();

    public ListInfoNews() {
        type = "news";
    }

    @Override
    public View createView(ViewGroup parent) {
        return new NewsCell(parent.getContext());
    }

    @Override
    public void setupView(View view) {
        // Views of any other class are left as they are.
        if (view instanceof NewsCell) {
            ((NewsCell) view).setNews(this);
        }
    }
}
