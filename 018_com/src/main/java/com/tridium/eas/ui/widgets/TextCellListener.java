package com.tridium.eas.ui.widgets;

/**
 * A TextCell listener.
 */
public interface TextCellListener
{
    /**
     * Called once for each cell whose text changed.
     */
    public void textCellChanged( TextCellEvent event );

}
