/*
 * Exposes a single drawable resource id as a public constant.
 */
package app.res.idsalt;

import com.elbetec.praxis_app.R;

public abstract class ResIdsAlt {
    public static final int resourceId = R.drawable.gap_100px;
}
