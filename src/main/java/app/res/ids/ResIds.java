/*
 * Exposes one drawable resource id as a constant, set in a static initializer.
 */
package app.res.ids;

import com.elbetec.praxis_app.R;

public abstract class ResIds {
    public static final int resourceId;

    static {
        resourceId = R.drawable.technology_100px;
    }
}
