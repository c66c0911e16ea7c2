/*
 * Pairs a float value with a color and a flag marking a default entry. load and save use the same
 * field order: float, int RGB, boolean.
 */
package com.tridium.eas.ui.widgets;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * a (value, color) pair that can be read from and written to a data stream
 */
public class ValueColor
{
    /**
     * Leaves color null, so load must run before save, which calls getRGB on it.
     */
    public ValueColor()
    {
    }

    public ValueColor(Color color)
    {
        this(0.0f, color, true);
    }

    public ValueColor(float value, Color color)
    {
        this(value, color, false);
    }

    private ValueColor(float value, Color color, boolean isDefault)
    {
        this.value = value;
        this.color = color;
        this.isDefault = isDefault;
    }

    public float getValue()
    {
        return value;
    }

    public Color getColor()
    {
        return color;
    }

    public boolean isDefault()
    {
        return isDefault;
    }

    public void load(DataInput input)
            throws IOException
    {
        value = input.readFloat();
        // The Color(int) constructor treats the value as opaque RGB, so alpha written by save is
        // not restored.
        color = new Color(input.readInt());
        isDefault = input.readBoolean();
    }

    public void save(DataOutput output)
            throws IOException
    {
        output.writeFloat(value);
        output.writeInt(color.getRGB());
        output.writeBoolean(isDefault);
    }

    private float value;
    private Color color;
    private boolean isDefault;
}
