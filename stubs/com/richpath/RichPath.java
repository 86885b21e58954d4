package com.richpath;

import android.graphics.Matrix;
import android.graphics.Path;

import pathparser.PathParser;

/**
 * Stand-in for RichPath (com.richpath, an SVG path library that is not served): a Path made from
 * SVG path data or another path, whose scale and x translation are applied to its geometry, so
 * that drawing and hit tests see the transformed shape.
 */
public class RichPath extends Path {
    private final Path source;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float translationX = 0f;

    public RichPath(String pathData) {
        this(PathParser.INSTANCE.parsePath(pathData));
    }

    public RichPath(Path path) {
        super(path);
        this.source = new Path(path);
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
        update();
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
        update();
    }

    public void setTranslationX(float translationX) {
        this.translationX = translationX;
        update();
    }

    private void update() {
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY);
        matrix.postTranslate(translationX, 0f);
        rewind();
        addPath(source, matrix);
    }
}
