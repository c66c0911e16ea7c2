/*
 * Lists certificate extensions in a grid with coloured rows, one row per extension showing its
 * identifier, critical flag and text lines. In selectable mode each row gets a leading checkbox,
 * checked by default and disabled for extensions judged read-only. The boxes are kept in the same
 * order as the extensions, so isSelected and getExtension share an index. setExtensions and the
 * array-taking constructors build the grid, and the one-array constructor leaves selection off.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.NX509Extension;
import com.tridium.ui.theme.Theme;
import com.tridium.ui.theme.custom.nss.StyleUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Displays a list of certificate extensions.
 */
public class BX509ExtensionPane extends BEdgePane
{
   public static final Type TYPE = Sys.loadType( BX509ExtensionPane.class );
   public Type getType() { return TYPE; }

   public boolean isSelectable() { return selectable; }

   public int getExtensionCount()
   {
      if( extensions == null ) return 0;

      return extensions.length;
   }

   /**
    * Returns false for a null list, for an index past the end of either array, and whenever the
    * pane is not selectable, since the checkbox array is then empty. For example, index 0 on a
    * non-selectable pane meets the check 0 > -1 and returns false.
    */
   public boolean isSelected( int extNum )
   {
      if( extensions == null ) return false;
      if( extNum > extensions.length - 1 ) return false;
      if( selected == null ) return false;
      if( extNum > selected.length - 1 ) return false;

      return selected[extNum].getSelected();
   }

   public NX509Extension getExtension( int i )
   {
      return extensions[i];
   }

   /**
    * Rebuilds the grid and replaces the checkbox array, so earlier selections are lost.
    */
   public void setExtensions( NX509Extension[] exts, boolean selectable )
   {
      this.extensions = exts;
      this.selectable = selectable;
      buildExtensions();
   }

   protected BWidget createPaddedLabel( String labelStr )
   {
      BLabel label = new BLabel( labelStr, BHalign.left );
      label.setFont( Theme.label().getFixedWidthFont( label ) );
      return new BBorderPane( label, 0, 5, 0, 5 );
   }

   private final void buildExtensions()
   {
      BGridPane gridPane;
      // Selectable mode uses two columns with the text column stretched; the grid fills each row
      // left to right, so every checkbox is added just before its extension's pane and both land
      // on the same row.
      if( selectable )
      {
         gridPane = new BGridPane( 2 );
         gridPane.setStretchColumn( 1 );
      }
      else
      {
         gridPane = new BGridPane( 1 );
         gridPane.setStretchColumn( 0 );
      }

      gridPane.setColorRows( true );
      StyleUtils.addStyleClass( gridPane, "scrolled" );
      gridPane.setColumnAlign( BHalign.fill );
      gridPane.setHalign( BHalign.left );

      ArrayList selectedTmp = new ArrayList();

      for( int i = 0; i < extensions.length; ++i )
      {
         if( selectable )
         {
            BCheckBox box = new BCheckBox( "", true );
            // The box is created checked and then disabled, so the user cannot deselect a
            // read-only extension.
            if( checkReadOnlyExtension( extensions[i] ) ) box.setEnabled( false );
            selectedTmp.add( box );
            gridPane.add( null, new BBorderPane( box, 0, 10, 0, 10 ) );
         }

         BEdgePane subPane = new BEdgePane();
         subPane.setTop( createPaddedLabel( new StringBuffer().append( "Identifier: " ).append( extensions[i].getIdentifier() ).toString() ) );

         String[] extText = extensions[i].getExtensionText();
         StringBuffer sb = new StringBuffer( new StringBuffer().append( "isCritical: " ).append( extensions[i].isCritical() ? "true" : "false" ).toString() );

         for( int j = 0; j < extText.length; ++j )
         {
            sb.append( "\n" );
            sb.append( extText[j] );
         }

         subPane.setCenter( createPaddedLabel( sb.toString() ) );

         BConstrainedPane indent = new BConstrainedPane();
         indent.setMinWidth( 15 );
         subPane.setLeft( indent );
         gridPane.add( null, subPane );
      }

      // Builds a typed array from the boxes in extension order; it is empty when the pane is not
      // selectable.
      selected = (BCheckBox[]) selectedTmp.toArray( new BCheckBox[0] );
      setCenter( gridPane );
   }

   /**
    * OIDs that may not be deselected. Compared against the identifier string of getOid().
    */
   private final static List OID_READONLY_LIST = Arrays.asList( new String[]{
      "2.5.29.19",
      "2.5.29.37",
      "2.5.29.15",
      "2.5.29.14",
      "1.3.6.1.4.1.4131.2",
   } );

   // Extensions in the read-only list, and 2.5.29.18 (Issuer Alternative Name) ones
   // containing "tridiumHostId", can't be deselected.
   private final boolean checkReadOnlyExtension( NX509Extension ext )
   {
      // Listed OIDs are matched against the extension OID's dotted identifier string.
      if( OID_READONLY_LIST.contains( ext.getOid().getId() ) ) return true;

      try
      {
         if( !ext.getOid().getId().equals( "2.5.29.18" ) ) return false;

         if( ext.getObject().getType() == ASN1ObjectIdentifier.class &&
             ext.getObject().getValue() == "tridiumHostId" ) return true;

         if( checkForTridiumHostId( ext.getObject() ) ) return true;
      }
      catch( Exception ex )
      {
         ex.printStackTrace();
      }

      return false;
   }

   /**
    * Depth-first search that returns true as soon as this node's value, or the value of any node
    * below it, equals the marker string.
    */
   private final boolean checkForTridiumHostId( NX509Extension.NASN1Primitive primitive )
   {
      if( "tridiumHostId".equals( primitive.getValue() ) ) return true;
      NX509Extension.NASN1Primitive[] children = primitive.getChildren();

      for( int i = 0; i < children.length; ++i )
      {
         if( checkForTridiumHostId( children[i] ) ) return true;
      }

      return false;
   }

   ////////////////////////////////////////////////////////////////
   // Fields
   ////////////////////////////////////////////////////////////////

   private BCheckBox[] selected;
   private NX509Extension[] extensions;
   private boolean selectable;

   //////////////////////////////////////////////////////////////////////
   // Constructors
   //////////////////////////////////////////////////////////////////////
   private final void initFields()
   {
      this.extensions = null;
      this.selectable = false;
   }


   public BX509ExtensionPane( NX509Extension[] exts, boolean selectable )
   {
      initFields();
      this.extensions = exts;
      this.selectable = selectable;
      buildExtensions();
   }

   /**
    * Builds nothing, so setExtensions must be called before the pane shows any rows.
    */
   public BX509ExtensionPane()
   {
      initFields();
   }

   public BX509ExtensionPane( NX509Extension[] exts )
   {
      initFields();
      this.extensions = exts;
      buildExtensions();
   }
}
