/*
 * A row defined only by a fixed icon glyph, a name key and a group key, with no view methods of
 * its own.
 */
package com.elbetec.praxis_app.home;

import com.elbetec.praxis_app.core.lists.ListInfo;

/**
 * The podcast row of the services tab ("kin" variant); a tap opens the podcast's website.
 */
public class ListInfoPodCast extends ListInfo {
    public ListInfoPodCast() {
        icon = "\ue029";
        name = "service_podcast_name";
        group = "info_services_group";
    }
}
