/*
 * Carries the source, the index of the changed cell and the cell's new text to a TextCellListener.
 * Values are fixed at construction and only read afterwards.
 */
package com.tridium.eas.ui.widgets;

/**
 * Event describing a change of a text cell's value.
 */
public class TextCellEvent
{
    private Object src;
    private int    index;
    private String value;

    public TextCellEvent( Object src, int index, String value )
    {
        this.src=src;
        this.index=index;
        this.value=value;
    }

    public Object getSource()
    {
        return src;
    }

    public int getCellIndex()
    {
        return index;
    }

    public String getValue()
    {
        return value;
    }
}
