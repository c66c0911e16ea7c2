/*
 * Shows, in one grid with coloured rows, how a list of certificate extensions changed, pairing old
 * and new entries by OID. Old extensions come first, in their own order. An unchanged one is shown
 * plainly, a changed one as its old form marked (-) above its new form marked (+), and one with no
 * OID match as removed (-). New extensions whose OID appears nowhere in the old list follow,
 * marked (+). Entries taken from the new list carry the warning style, and the two-array
 * constructor builds the whole grid once.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.NX509Extension;
import com.tridium.ui.theme.Theme;
import com.tridium.ui.theme.custom.nss.StyleUtils;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;

/**
 * Displays the differences between an old and a new list of certificate extensions.
 */
public class BX509ExtensionChangedPane extends BEdgePane
{
   public static final Type TYPE = Sys.loadType( BX509ExtensionChangedPane.class );
   public Type getType() { return TYPE; }

   /**
    * Every row uses this: a left-aligned fixed-width label, so multi-line extension text lines up,
    * wrapped in a border pane with insets 0, 5, 0, 5. newVal adds the warning and emphasized style
    * classes.
    */
   protected BWidget createPaddedLabel( String labelStr, boolean newVal )
   {
      BLabel label = new BLabel( labelStr, BHalign.left );
      label.setFont( Theme.label().getFixedWidthFont( label ) );

      if( newVal )
         StyleUtils.addStyleClass( label, "warning emphasized" );

      return new BBorderPane( label, 0, 5, 0, 5 );
   }

   private final void buildExtensions()
   {
      BGridPane gridPane = new BGridPane( 1 );
      gridPane.setStretchColumn( 0 );
      gridPane.setColorRows( true );
      StyleUtils.addStyleClass( gridPane, "scrolled" );
      gridPane.setColumnAlign( BHalign.fill );
      gridPane.setHalign( BHalign.left );

      // Both arrays must be non-null here; an empty old array skips straight to the pass that adds
      // new extensions.
      for( int i = 0; i < oldExtensions.length; ++i )
      {
         boolean matched = false;

         for( int j = 0; j < extensions.length; ++j )
         {
            if( oldExtensions[i].getOid().equals( extensions[j].getOid() ) )
            {
               matched = true;

               if( !oldExtensions[i].equals( extensions[j] ) )
               {
                  BEdgePane subPane = new BEdgePane();
                  subPane.setTop( getExtensionWidget( oldExtensions[i], "(-) ", false ) );
                  subPane.setBottom( getExtensionWidget( extensions[j], "(+) ", true ) );
                  gridPane.add( null, subPane );
               }
               else
               {
                  gridPane.add( null, getExtensionWidget( oldExtensions[i], "", false ) );
               }
            }

            // Only the first new extension with a matching OID is compared, so a duplicate OID
            // later in the new list is never compared, and the second pass does not show it as
            // added either.
            if( matched ) break;
         }

         if( !matched )
         {
            gridPane.add( null, getExtensionWidget( oldExtensions[i], "(-) ", false ) );
         }
      }

      for( int i = 0; i < extensions.length; ++i )
      {
         boolean matched = false;

         for( int j = 0; j < oldExtensions.length; ++j )
         {
            if( extensions[i].getOid().equals( oldExtensions[j].getOid() ) )
            {
               matched = true;
               break;
            }
         }

         if( !matched )
         {
            gridPane.add( null, getExtensionWidget( extensions[i], "(+) ", true ) );
         }
      }

      setCenter( gridPane );
   }

   /**
    * Stacks the prefixed identifier label over a label whose first line is the critical flag and
    * whose other lines are the extension text entries, one per line, with a spacer at least 15
    * wide on the left as an indent. For example, prefix "(+) ", non-critical, text {"a", "b"}
    * gives a top line starting "(+) Identifier: " and a body of "isCritical: false", then "a",
    * then "b".
    */
   private final BWidget getExtensionWidget( NX509Extension ext, String prefix, boolean newVal )
   {
      BEdgePane subPane = new BEdgePane();
      subPane.setTop( createPaddedLabel( new StringBuffer().append( prefix ).append( "Identifier: " ).append( ext.getIdentifier() ).toString(), newVal ) );

      String[] extText = ext.getExtensionText();
      StringBuffer sb = new StringBuffer( new StringBuffer().append( "isCritical: " ).append( ext.isCritical() ? "true" : "false" ).toString() );

      for( int i = 0; i < extText.length; ++i )
      {
         sb.append( "\n" );
         sb.append( extText[i] );
      }

      subPane.setCenter( createPaddedLabel( sb.toString(), newVal ) );

      BConstrainedPane indent = new BConstrainedPane();
      indent.setMinWidth( 15 );
      subPane.setLeft( indent );
      return subPane;
   }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private NX509Extension[] oldExtensions;
  private NX509Extension[] extensions;

//////////////////////////////////////////////////////////////////////
// Constructors
//////////////////////////////////////////////////////////////////////
  private final void initFields()
  {
    this.oldExtensions = null;
    this.extensions = null;
  }

  /**
   * Leaves both lists null and builds nothing, so the pane stays empty.
   */
  public BX509ExtensionChangedPane()
  {
    initFields();
  }

  public BX509ExtensionChangedPane( NX509Extension[] oldExts, NX509Extension[] exts )
  {
    initFields();
    this.oldExtensions = oldExts;
    this.extensions = exts;
    buildExtensions();
  }
}
