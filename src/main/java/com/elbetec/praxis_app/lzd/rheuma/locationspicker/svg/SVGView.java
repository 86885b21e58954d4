/*
 * Loads an SVG-like asset and turns each top-level element into an SVGPath, which subclasses draw
 * and hit-test. The constructor reads the asset and parses it. For each child element it takes the
 * type attribute and builds the geometry from a path's d attribute or from a circle's cx, cy and
 * r. Every other attribute is kept as a property under a lowercased key. paths is filled once, at
 * construction.
 */
package com.elbetec.praxis_app.lzd.rheuma.locationspicker.svg;

import android.content.Context;
import android.graphics.Path;
import android.view.View;

import com.richpath.RichPath;

import xml.FormNode;
import app.storage.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SVGView extends View
{
    protected List<SVGPath> paths = new ArrayList<SVGPath>();

    public SVGView(Context context, String svgFile)
    {
        super(context);

        String svg = PreferenceStore.readAppAsset(svgFile);

        FormNode layoutXml = FormNode.parse(svg);

        // If parsing fails, paths stays empty, so subclasses have nothing to draw or hit-test.
        if(layoutXml != null)
        {
            for (FormNode child : layoutXml.children)
            {
                SVGPath p = new SVGPath();
                // Each child element is added whatever its tag; only path and circle elements
                // receive geometry in this constructor.
                this.paths.add(p);

                String name = child.tag.toLowerCase();
                Map<String, String> ppp = new HashMap<>();

                for (Map.Entry<String,String> attr : child.attributes.entrySet())
                {
                    String key = attr.getKey().toLowerCase();
                    String value = attr.getValue();

                    // Attribute keys are lowercased first, so "Type" and "TYPE" also set the type;
                    // all other keys are stored in lowercase as well.
                    if(key.equals("type"))
                    {
                        p.type = value;
                    }
                    else if(key.equals("d") && name.equals("path"))
                    {
                        p.path = new RichPath(value);
                    }
                    else
                    {
                        ppp.put(key, value);
                    }
                }

                p.properties = ppp;

                // Circle geometry is read from the collected properties, so cx, cy and r must be
                // present and numeric or parseFloat throws. They are removed afterwards so that
                // only non-geometry properties remain.
                if(name.equals("circle"))
                {
                    Path path = new Path();
                    path.addCircle(
                            Float.parseFloat(p.properties.get("cx")),
                            Float.parseFloat(p.properties.get("cy")),
                            Float.parseFloat(p.properties.get("r")), Path.Direction.CW);
                    p.path = new RichPath(path);

                    p.properties.remove("cx");
                    p.properties.remove("cy");
                    p.properties.remove("r");
                }
            }
        }
    }
}
