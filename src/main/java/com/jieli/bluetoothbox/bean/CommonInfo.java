/*
 * Plain holder for one selectable entry. All three constructors lead to the four-argument one,
 * which defaults the icon to null and the selection to false. Selection can only be set at
 * construction, since there is no setter for it.
 */
package com.jieli.bluetoothbox.bean;

import android.graphics.drawable.Drawable;

/**
 * One entry of a grid or list: an id or value, a title, an icon and a selected flag.
 */
public class CommonInfo {
    /**
     * Boxed so getValue returns an Integer, but every constructor and the setter store an int, so
     * it is never null here.
     */
    private Integer value;
    private String title;
    private Drawable icon;
    private boolean selected;

    public CommonInfo(int value, String title, Drawable icon) {
        this(value, title, icon, false);
    }

    public CommonInfo(int value, String title, Drawable icon, boolean selected) {
        this.value = value;
        this.title = title;
        this.icon = icon;
        this.selected = selected;
    }

    public CommonInfo(int value, String title) {
        this(value, title, null, false);
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public boolean isSelected() {
        return selected;
    }
}
