package app.res.idsalt;

public abstract class ResIdsAlt {
    /**
     * Inline initializer from another class's field, resolved when this class is initialized.
     */
    public static final int resourceId = R.drawable.gap_100px;
}
