package pathparser;

import android.graphics.Path;

/**
 * A parser that can convert a string representing a path into an instance of {@link Path}.
 */
public final class PathParser {
    /**
     * A singleton instance of the parser.
     */
    public static final PathParser INSTANCE = new PathParser();

    private PathParser() {

    }

    /**
     * Parses a string representing a path. If the string cannot be parsed then an empty path is
     * returned.
     *
     * @param svgPath the string representing the path
     * @return the resulting path
     */
    public final Path parsePath(String svgPath) {
        // parsePath never returns null: a null result from the androidx parser becomes a new empty
        // Path.
        Path path = androidx.core.graphics.PathParser.createPathFromPathData(svgPath);
        if (path == null) {
            // Instead of returning null, return an empty path
            return new Path();
        }
        return path;
    }
}
