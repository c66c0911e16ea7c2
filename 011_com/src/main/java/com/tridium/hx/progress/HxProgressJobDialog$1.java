/*
 * Stores the HxProgressJobDialog passed to its constructor in a final field.
 */
package com.tridium.hx.progress;

final class HxProgressJobDialog$1
{
    final HxProgressJobDialog dialog;

    HxProgressJobDialog$1(HxProgressJobDialog dialog)
    {
        this.dialog = dialog;
    }
}
