/*
 * Declares only part of Yoga's YogaNode, which also offers setData and getData, a baseline
 * function and style getters such as getWidth, so code calling those does not compile against this
 * stub.
 */
package com.facebook.yoga;

/** A layout node (stand-in for Yoga's abstract YogaNode; the layout is in YogaNodeJNIBase). */
public abstract class YogaNode {
    public abstract void reset();

    public abstract int getChildCount();

    public abstract YogaNode getChildAt(int i);

    public abstract void addChildAt(YogaNode child, int i);

    public abstract YogaNode removeChildAt(int i);

    public abstract int indexOf(YogaNode child);

    public abstract YogaNode getOwner();

    public abstract YogaNode getParent();

    public abstract void calculateLayout(float width, float height);

    public abstract void dirty();

    public abstract void setMeasureFunction(YogaMeasureFunction measureFunction);

    public abstract void setFlexDirection(YogaFlexDirection flexDirection);

    public abstract void setJustifyContent(YogaJustify justifyContent);

    public abstract void setAlignItems(YogaAlign alignItems);

    public abstract void setAlignSelf(YogaAlign alignSelf);

    public abstract void setAlignContent(YogaAlign alignContent);

    public abstract void setPositionType(YogaPositionType positionType);

    public abstract void setWrap(YogaWrap wrap);

    public abstract void setOverflow(YogaOverflow overflow);

    public abstract void setDisplay(YogaDisplay display);

    public abstract YogaDisplay getDisplay();

    public abstract void setFlex(float flex);

    public abstract void setFlexGrow(float flexGrow);

    public abstract void setFlexShrink(float flexShrink);

    public abstract void setMargin(YogaEdge edge, float margin);

    public abstract void setPadding(YogaEdge edge, float padding);

    public abstract void setPosition(YogaEdge edge, float position);

    public abstract void setPositionPercent(YogaEdge edge, float percent);

    public abstract void setWidth(float width);

    public abstract void setWidthPercent(float percent);

    public abstract void setWidthAuto();

    public abstract void setMinWidth(float minWidth);

    public abstract void setMaxWidth(float maxWidth);

    public abstract void setMaxWidthPercent(float percent);

    public abstract void setHeight(float height);

    public abstract void setHeightPercent(float percent);

    public abstract void setHeightAuto();

    public abstract void setMinHeight(float minHeight);

    public abstract void setAspectRatio(float aspectRatio);

    public abstract float getLayoutX();

    public abstract float getLayoutY();

    public abstract float getLayoutWidth();

    public abstract float getLayoutHeight();
}
