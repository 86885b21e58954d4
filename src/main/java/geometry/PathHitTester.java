/*
 * Tests in two steps: a cheap bounding-box check, then an exact test that rasterises the path into
 * a Region.
 */
package geometry;

import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

/**
 * Tells whether a point lies inside the filled area of a path.
 */
public class PathHitTester {
    /**
     * The class holds no state, so one shared instance is enough; both fields name it.
     */
    public static final PathHitTester INSTANCE = new PathHitTester();
    public static final PathHitTester instance = INSTANCE;

    public boolean hitTest(Path path, float x, float y) {
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        if (!bounds.contains(x, y)) {
            return false;
        }
        // The clip is the bounds rounded outward, so no part of the path is cut off.
        Region clip = new Region((int) Math.floor(bounds.left), (int) Math.floor(bounds.top),
                (int) Math.ceil(bounds.right), (int) Math.ceil(bounds.bottom));
        Region region = new Region();
        region.setPath(path, clip);
        // Coordinates are truncated to whole pixels, e.g. (10.9, 5.2) tests pixel (10, 5).
        return region.contains((int) x, (int) y);
    }
}
