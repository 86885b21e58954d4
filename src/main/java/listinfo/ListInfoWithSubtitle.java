package listinfo;

import com.elbetec.praxis_app.core.lists.ListInfo;

/**
 * A list row with a title ({@link #name}) and a subtitle, optionally centred.
 */
public class ListInfoWithSubtitle extends ListInfo {
    public String subtitle;
    public Boolean centered = false;

    public ListInfoWithSubtitle(String name, String subtitle) {
        this.name = name;
        this.subtitle = subtitle;
    }
}
