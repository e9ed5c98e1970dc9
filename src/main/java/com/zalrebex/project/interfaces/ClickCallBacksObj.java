package com.zalrebex.project.interfaces;

/** Told which item of a picker list was chosen (an identifier, number or e-mail) and an extra. */
public interface ClickCallBacksObj {
    void onClick(Object clickedObject, Object secondOptionalObject);

    /** A long press on an item; ignored unless overridden. */
    default void onLongClick(Object longLickObj) {
    }
}
