/*
 * Component holding the page settings for PDF output: a header image, coloured fonts for the title
 * and the clock, and the page width and height. Each getter and setter pair reads or writes its
 * property, and the defaults come from the property declarations.
 */
package com.tridium.smartTableHx.export;

import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.UnitDatabase;

/**
 * BPdfStyle holds the style parameters for the PDF table.
 *
 */

public class BPdfStyle extends BComponent
{
    public BImage getImage() { return (BImage)get(image); }
    public void setImage(BImage v) { set(image,v,null); } 

    public BColoredFont getTitle() { return (BColoredFont)get(title); }
    public void setTitle(BColoredFont v) { set(title,v,null); } 

    public BColoredFont getClock() { return (BColoredFont)get(clock); }
    public void setClock(BColoredFont v) { set(clock,v,null); } 

    public double getPageWidth() { return getDouble(pageWidth); }
    public void setPageWidth(double v) { setDouble(pageWidth,v,null); }

    public double getPageHeight() { return getDouble(pageHeight); }
    public void setPageHeight(double v) { setDouble(pageHeight,v,null); }      
    
    
    /**
     * The image defaults to the blank icon, the title to bold 20pt Arial and the clock to 12pt
     * Arial.
     */
    public static final Property image      = newProperty(8, BImage.make("module://icons/x16/blank.png"), null);
    public static final Property title      = newProperty(8, BColoredFont.make(BFont.make("bold 20pt Arial")), null);
    public static final Property clock      = newProperty(0, BColoredFont.make(BFont.make("12pt Arial")), null);
    /**
     * Width and height are plain doubles whose facets tag them in inches, defaulting to 8.5 by 11.
     */
    public static final Property pageWidth  = newProperty(0, 8.5, BFacets.make("units", UnitDatabase.getUnit("inch")));
    public static final Property pageHeight = newProperty(0, 11, BFacets.make("units", UnitDatabase.getUnit("inch")));
    public static final Type TYPE = Sys.loadType(BPdfStyle.class);

    public Type getType() { return TYPE; }
    
    /**
     * Runs on start, so a stored instance that still carries a tableHeader slot loses it;
     * instances without that slot are left as they are.
     */
    public void started()
    {
       // Remove the obsolete tableHeader slot.
       if (get("tableHeader") != null) remove("tableHeader");
    }

    @Override
    public BIcon getIcon()
    {
        return ICON;
    }
    /**
     * Static, non-final icon returned by getIcon.
     */
    public static BIcon ICON = BIcon.std("files/pdf.png");
}
