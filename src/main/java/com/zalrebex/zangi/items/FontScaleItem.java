/*
 * Holds one font-size choice: the scale factor it stands for and whether the list shows it as
 * selected, as plain unchecked fields.
 */
package com.zalrebex.zangi.items;

/** One entry of the font-size list. */
public class FontScaleItem {
    private float scale;
    private boolean selected;

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
