package com.tridium.eas.ui.widgets;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Transferable that carries a piece of plain text.
 */
public class TextTransferable
    implements Transferable
{
    public TextTransferable( String text )
    {
        this.text = text;
    }

    /**
     * Retrieve the transfer data for this transferable object.  The flavor
     * must be DataFlavor.plainTextFlavor with the unicode character set.
     * This transferable will package the text in an InputStream and return
     * that.
     *
     * @param flavor the requested flavor
     *
     * @returns object  An InputStream
     */
    public Object getTransferData( DataFlavor flavor )
        throws UnsupportedFlavorException, IOException
    {
        // Only plain text with a unicode charset is served; other flavors raise
        // UnsupportedFlavorException.
        if ( flavor.equals( DataFlavor.plainTextFlavor ) &&
             flavor.getParameter( "charset" ).trim().
             equalsIgnoreCase( "unicode" ) )
        {
            // The "Unicode" encoding writes UTF-16 with a byte order mark.
            return new ByteArrayInputStream( text.getBytes( "Unicode" ) );
        }
        else
            throw new UnsupportedFlavorException( flavor );
    }

    /**
     * Retrieve the possible data flavors.  In this case, only DataFlavor.plainTextFlavor
     * is supported, and it must use the unicode character set
     *
     * @returns an ordered array of possible data flavors
     */
    public DataFlavor[] getTransferDataFlavors()
    {
        // Only one flavor is listed, although isDataFlavorSupported accepts any flavor.
        return new DataFlavor[] { DataFlavor.plainTextFlavor };
    }

    /**
     * Ask about whether a particular flavor is supported.
     *
     * @returns always true; the flavor is only checked in getTransferData.
     */
    public boolean isDataFlavorSupported( DataFlavor dataFlavor )
    {
        return ( true );
    }

    private String text;

}
