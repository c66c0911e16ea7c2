package com.tridium.mobile.px.ui;

import java.io.ByteArrayOutputStream;

import javax.baja.agent.BDynamicPxView;
import javax.baja.agent.BPxView;
import javax.baja.file.BIFile;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BCanvasPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.px.PxDecoder;
import javax.baja.ui.px.PxEncoder;
import javax.baja.util.BTypeSpec;

/**
 * Recursive converter from Px to Mobile Px
 */
public final class BPxToMobilePx extends BDynamicPxView {
///////////////////////////////////////////////////////////////////////////
// Properties
///////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>pxView</code> property.
   * The Px View to convert.
   * @see #getPxView
   * @see #setPxView
   */
  public static final Property pxView =
    newProperty(0, "", BFacets.make("fieldEditor","wbutil:PxViewSelectFE"));

///////////////////////////////////////////////////////////////////////////
// Property Accessors
///////////////////////////////////////////////////////////////////////////

  /**
   * Get the <code>pxView</code> property.
   * The Px View to convert.
   * @see #pxView
   */
  public String getPxView() { return getString(pxView); }

  /**
   * Set the <code>pxView</code> property.
   * The Px View to convert.
   * @see #pxView
   */
  public void setPxView(String v) { setString(pxView,v,null ); }

///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPxToMobilePx.class);

///////////////////////////////////////////////////////////////////////////
// Methods
///////////////////////////////////////////////////////////////////////////

  /**
   * Return the slot facets, adding the parent's handle ord to the
   * <code>pxView</code> facets when the parent is mounted.
   * @param slot the certain slot we're working on
   * @see javax.baja.sys.BComplex#getSlotFacets(Slot)
   */
  public BFacets getSlotFacets(Slot slot) {
    // Get the parent
    BComponent parent = this.getParentComponent();
    // Did we find the parent?
    if((parent != null) && (parent.isMounted()) && (slot == this.pxView)) {
      // Return some extra facets for the property editor
      return BFacets.make(super.getSlotFacets(slot), "handleOrd", BString.make(parent.getHandleOrd().toString()));
    }
    // Without a mounted parent there is no handle ord to offer, so the facets are left unchanged.
    return super.getSlotFacets(slot);
  }
  /**
   * Changes the view's media type to Mobile media type.
   * @see com.tridium.mobile.px.ui.BMobilePxMedia
   */
  public BTypeSpec getMedia() { return mobilePxMedia; }
  /**
   * Resolved from its type spec string, so this class holds no compile-time reference to the media
   * type.
   */
  private static final BTypeSpec mobilePxMedia = BTypeSpec.make("mobile:MobilePxMedia");

  /**
   * Takes the parent component and converts the px view named <code>pxView</code> recursively.
   * This method reads the source Px View, converts it, then returns the encoded XML.
   * @param obj unused
   * @param cx the context
   */
  public String generateXml(Object obj, Context cx) {
    // Get the parent
    BComponent parent = this.getParentComponent();

    // Make sure the component has it's slots modeled
    parent.loadSlots();

    // Find the actual px view
    BPxView pxViewValue = null;

    // Get the name of the Px View
    String actualViewName = this.getPxView();

    // Get the px views of the parent
    BPxView[] pxViews = (BPxView[]) parent.getChildren(BPxView.class);

    // Make sure we have views to work with
    if(pxViews.length == 0) {
      // This check runs before the lookup, so defaulting to pxViews[0] below cannot go out of
      // bounds.
      throw new BajaRuntimeException("Could not find any available Px Views");
    }

    // Is the px view value empty?
    if(!actualViewName.equals("")) {
      // Find the px view
      for(int i=0; i<pxViews.length; i++) {
        // The first view whose name matches is used. A name that matches nothing leaves
        // pxViewValue null and is reported below.
        if(pxViews[i].getName().equals(actualViewName)) {
          // Found the px view
          pxViewValue = pxViews[i];
          break;
        }
      }
    }
    else {
      // Default to the first view
      pxViewValue = pxViews[0];
    }

    // We have a problem!  A BPxView was not found
    if(pxViewValue == null) {
      // Throw an exception
      throw new BajaRuntimeException("Could not find Px View: " + actualViewName);
    }

    try {
      // Get the px file
      BIFile file = (BIFile) pxViewValue.getPxFile().get(parent);

      // Create the pxDecoder input stream
      PxDecoder in = new PxDecoder(file);

      // Read the document
      BWidget w = in.decodeDocument();

      BWidget pane = null;

      // Convert the document
      if(w instanceof BIMobilePane) {
        // A document that is already a mobile pane is re-encoded as is, without conversion.
        pane = w;
      }
      else {
        // Make a new MobilePane
        pane = new BBasicMobilePane();
        // The widget is not mobile therefore
        // we must convert each widget recursively
        this.convert(w, pane);
      }

      ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      PxEncoder ge = new PxEncoder(out);
      ge.encodeDocument(pane);
      // The bytes are decoded as UTF-8, the encoder's output encoding.
      return new String(out.toByteArray(), "UTF-8");
    }
    catch(Exception e) {
      // Decoding, resolving and encoding failures are all rethrown unchecked, with the cause
      // attached.
      throw new BajaRuntimeException(e);
    }
  } // End of generateXml

  /**
   * Copy the child widgets and the dynamic properties of the source widget
   * onto the target widget, recursively.
   * @param sourceWidget the widget to get values from
   * @param targetWidget the target widget to add the values to
   */
  private void convert(BWidget sourceWidget, BWidget targetWidget) {
    BWidget childWidget = null;
    BWidget copy        = null;

    // Loop through the widgets properties
    Property[] properties = sourceWidget.getPropertiesArray();

    for (int i = 0; i < properties.length; i++) {
      // Don't add in any links
      if(properties[i].getType().is(BLink.TYPE)) {
        // Links are left out, so the converted document carries no links from the source.
        continue;
      }
      // Don't add in any transient properties
      if(Flags.isTransient(sourceWidget, properties[i])) {
        // Transient values are not copied into the converted document.
        continue;
      }
      // Grab the property value
      BValue propValue = sourceWidget.get(properties[i]);

      // Is this a widget?
      // If so then add it to the target pane and call
      // convert on this widget
      if (properties[i].getType().is(BWidget.TYPE)) {
        // Child widgets are converted recursively whether or not they are kept, so the contents of
        // a dropped container still reach the target.
        childWidget = (BWidget)propValue;
        // Unsupported widgets and canvas, scroll and border panes are
        // flattened into the target, grid panes become mobile grid panes
        copy = targetWidget;
        // Grid panes are always kept. Other supported widgets are kept unless they are canvas,
        // scroll or border panes. Anything else leaves copy as the target, so its children are
        // flattened into the current target.
        if((BMobilePxMedia.INSTANCE.isWidgetSupported(childWidget.getType().getTypeInfo()) &&
            !(childWidget.getType().is(BCanvasPane.TYPE) ||
              childWidget.getType().is(BScrollPane.TYPE) ||
              childWidget.getType().is(BBorderPane.TYPE))) ||
           childWidget.getType().is(BGridPane.TYPE)) {
          if(childWidget.getType().is(BGridPane.TYPE)) {
            // The source column count is capped at maxColumnCount. A lower count is passed through
            // unchanged.
            copy = new BMobileGridPane(Math.min(((BGridPane)childWidget).getColumnCount(), BMobileGridPane.maxColumnCount));
          }
          else {
            // Make a copy for the target pane
            copy = (BWidget) childWidget.newCopy(true);
          }
          // Remove the copied children, they are converted separately
          copy.removeAll();
          // Add the converted widget to the target pane
          // Make sure to add the new widget as a dynamic value
          targetWidget.add(properties[i].getName() + '?'
                           , copy, sourceWidget.getFlags(properties[i])
                           , sourceWidget.getSlotFacets(properties[i])
                           , null);
        }
        // Convert the widget
        this.convert(childWidget, copy);
      }
      // Add the dynamic property to the target
      else if (properties[i].isDynamic()) {
        // A trailing '?' asks the component to make the name unique, so it cannot collide with a
        // slot already on the target.
        targetWidget.add(properties[i].getName() + '?'
                         , propValue.newCopy(true), sourceWidget.getFlags(properties[i])
                         , sourceWidget.getSlotFacets(properties[i])
                         , null);
      }
    }
  } // End of convert()
} // End of BPxToMobilePx
