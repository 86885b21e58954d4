/*
 * A plain holder for one drawing element. type starts empty, path stays null until it is set, and
 * properties starts as an empty map.
 */
package com.elbetec.praxis_app.lzd.rheuma.locationspicker.svg;

import com.richpath.RichPath;

import java.util.HashMap;
import java.util.Map;

/**
 * One element of an SVG-like drawing: its type (button, link, shape, lb), its path and its other
 * attributes (val, val_m, uid, lid, ...).
 */
public class SVGPath {
    public String type = "";
    public RichPath path;
    public Map<String, String> properties = new HashMap<>();
}
