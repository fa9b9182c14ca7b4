/*
 * Reads a private field of a framework object by reflection, so tests can call what a user's
 * gesture would call.
 */
package com.dorlevan.flyso;

import java.lang.reflect.Field;

/** Reads what a framework class keeps to itself, such as the listener that a user's gesture calls. */
class Fields {

    @SuppressWarnings("unchecked")
    static <T> T read(Object owner, Class<?> declaring, String name) throws Exception {
        Field field = declaring.getDeclaredField(name);
        // setAccessible lets the field be read even though it is private.
        field.setAccessible(true);
        // The cast isn't checked here; a wrong T fails with ClassCastException where the caller
        // uses the value.
        return (T) field.get(owner);
    }

    /** The listener that a pull on the layout calls. */
    static android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener refreshListener(
            android.support.v4.widget.SwipeRefreshLayout layout) throws Exception {
        // If the library's field isn't named mListener, this throws NoSuchFieldException.
        return read(layout, android.support.v4.widget.SwipeRefreshLayout.class, "mListener");
    }
}
