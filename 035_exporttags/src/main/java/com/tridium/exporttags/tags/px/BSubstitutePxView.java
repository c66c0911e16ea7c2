package com.tridium.exporttags.tags.px;

import com.tridium.exporttags.util.ExportTagUtil;
import com.tridium.nd.util.BSimpleMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.baja.agent.BDynamicPxView;
import javax.baja.converters.BEnumToSimpleMap;
import javax.baja.converters.BNumericToSimpleMap;
import javax.baja.file.BIFile;
import javax.baja.gx.BBrush;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;
import javax.baja.ui.BWidget;
import javax.baja.ui.px.BPxInclude;
import javax.baja.ui.px.PxDecoder;
import javax.baja.ui.px.PxEncoder;

/**
 Substitute Px View
 Load and Parse a Px file to substitute ords with new ords
 */
public final class BSubstitutePxView
    extends BDynamicPxView
{
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * Slot: sourceSlotPathOrd
   * This is source slot path used as a key to see if a substitute view exists.
   */
  public static final Property sourceSlotPathOrd = newProperty(1, BOrd.NULL, null);

  /**
   * Get the Source slot path ord used as a key to see if a substitute view exists.
   */
  public final BOrd getSourceSlotPathOrd() { return (BOrd)get(sourceSlotPathOrd); }

  /**
   * Set the Source slot path ord used as a key to see if a substitute view exists.
   */
  public final void setSourceSlotPathOrd(BOrd v) { set(sourceSlotPathOrd, v, null); }

  /**
   * Slot: orderNumber
   * This is the relative location in the list of views.
   */
  public static final Property orderNumber = newProperty(1, 0, null);

  /**
   * Get the Relative location in the list of views.
   */
  public final int getOrderNumber() { return getInt(orderNumber); }

  /**
   * Set the Relative location in the list of views.
   */
  public final void setOrderNumber(int v) { setInt(orderNumber, v, null); }

  /**
   * Slot: pxFile
   * This is the px file that will be loaded and processed.
   */
  public static final Property pxFile = newProperty(0, BOrd.NULL, BFacets.make("targetType", "file:PxFile"));

  /**
   * Get the Px file that will be loaded and processed.
   */
  public final BOrd getPxFile() { return (BOrd)get(pxFile); }

  /**
   * Set the Px file that will be loaded and processed.
   */
  public final void setPxFile(BOrd v) { set(pxFile, v, null); }

  /**
   * Slot: substituteOrds
   * Enter ord replacements for
   * key = Existing ord
   * value = Substitute ord
   */
  public static final Property substituteOrds = newProperty(0, BSimpleMap.DEFAULT, BFacets.make("fieldEditor", "exportTags:SubstituteOrdsFE"));

  /**
   * Get the Substitute ords.
   */
  public final BSimpleMap getSubstituteOrds() { return (BSimpleMap)get(substituteOrds); }

  /**
   * Set the Substitute ords.
   */
  public final void setSubstituteOrds(BSimpleMap v) { set(substituteOrds, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** This method returns this items Type */
  public Type getType() { return TYPE; }

  /** This is the Type instance for {@code com.tridium.exporttags.tags.px.BSubstitutePxView}. */
  public static final Type TYPE = Sys.loadType(BSubstitutePxView.class);

  /**
   * Generate the final xml Px view document
   *
   * @see PxEncoder#encodeDocument
   * @see PxDecoder#decodeDocument
   */
  public String generateXml(Object host, Context cx)
  {
    // Every error, including runtime ones, is logged and turned into an empty document, so a bad
    // px file yields an empty view and never an exception.
    try
    {
      // With no px file set, the view is an empty string.
      if (getPxFile().isNull())
        return "";

      BComplex b = null;

      // Ords resolve against the mounted host if there is one, otherwise against this view's
      // parent.
      if ((host instanceof BComponent) && ((BComponent)host).isMounted())
      {
        b = (BComponent)host;
      }
      else
      {
        b = getParent();
      }

      BIFile pxF = (BIFile)getPxFile().get(b);

      PxDecoder decoder = new PxDecoder(pxF);
      BWidget view = decoder.decodeDocument();
      decoder.close();

      BSimpleMap ordList = getSubstituteOrds();

      // process the px view
      process(ordList, view, b);

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      PxEncoder e = new PxEncoder(out);
      try
      {
        e.encodeDocument(view);
      }
      catch (IOException io)
      {
        throw new BajaRuntimeException(io);
      }
      // The bytes are decoded as UTF-8, the encoder's output encoding.
      return new String(out.toByteArray(), "UTF-8");
    }
    catch (Throwable e)
    {
      ExportTagUtil.log.error("Error constructing Substitute Px View", e);
      return "";
    }
  }

  /**
   * Recursively go through the px view object and update all properties that will
   * contain new image ords.
   */
  private void process(BSimpleMap substitutes, BComplex prop, BObject origin)
    throws Exception
  {
    // Walks every property of the widget tree depth-first and replaces values in place, so the
    // decoded view is changed before it is encoded.
    Property props[] = prop.getPropertiesArray();
    
    for (int index = 0; index < props.length; index++)
    {
      BValue v = prop.get(props[index]);

      if (v instanceof BPxInclude)
      {
        BPxInclude i = (BPxInclude)v;
        BOrd io = i.getOrd();
        if (!io.isNull())
        {
          // The include's ord is substituted first; the included file is then loaded from
          // whichever ord results.
          BValue n = (BValue)substitutes.get(io);
          if (n != null)
            i.setOrd((BOrd)n);

          if (!i.getOrd().isNull())
          {
            BIFile pxF = (BIFile)i.getOrd().get(origin);
            PxDecoder d = new PxDecoder(pxF);
            BWidget px = d.decodeDocument();
            d.close();

            // Include variables are pushed into the loaded document before its properties are
            // copied over.
            if (!i.getVariables().isNull())
            {
              BPxViewTag.loadPxVariables(px, i.getVariables());
            }

            Property[] masterProps = i.getPropertiesArray();
            
            for (int j = 0; j < masterProps.length; ++j)
            {
              // Frozen include properties overwrite same-named properties of the loaded px;
              // dynamic binding properties are added with a '?' suffix on the name so the add
              // makes a unique name instead of clashing.
              String name = masterProps[j].getName();
              if (masterProps[j].isFrozen() && (px.getProperty(name) != null))
                px.set(name, i.get(masterProps[j]).newCopy(true));
              else if (masterProps[j].isDynamic() && (i.get(masterProps[j]) instanceof BBinding))
                px.add(name + '?', i.get(masterProps[j]).newCopy(true));
            }

            // The include is replaced by the loaded widget, and that widget is walked too, so
            // nested includes and ords inside it are also substituted.
            prop.set(props[index], px);
            process(substitutes, px, origin);
          }
        }
      }
      else if (v instanceof BComplex)
        process(substitutes, v.asComplex(), origin);
      else if (v instanceof BImage)
      {
        BOrdList ol = processOrdList(((BImage)v).getOrdList(), substitutes);
        if (!ol.isNull())
          prop.set(props[index], BImage.make(ol));
      }
      else if (v instanceof BOrdList)
      {
        BOrdList ol = processOrdList((BOrdList)v, substitutes);
        if (!ol.isNull())
          prop.set(props[index], ol);
      }
      else if (v instanceof BBrush)
      {
        // Only image brushes carry ords; any other paint leaves ol as DEFAULT and, where that
        // counts as null, the brush is left as it is.
        BOrdList ol = BOrdList.DEFAULT;
        int tile = -1;
        int halign = -1;
        int valign = -1;
        BBrush.Paint paint;

        paint = ((BBrush)v).getPaint();
        if (paint != null)
        {
          if (paint instanceof BBrush.Image)
          {
            BImage image = ((BBrush.Image)paint).getImage();
            if (image != null)
            {
              tile = ((BBrush.Image)paint).getTile();
              halign = ((BBrush.Image)paint).getHalign();
              valign = ((BBrush.Image)paint).getValign();
              ol = image.getOrdList();
            }
          }
        }
        if (!ol.isNull())
        {
          ol = processOrdList(ol, substitutes);
          if (!ol.isNull())
          {
            prop.set(props[index], BBrush.makeImage(BImage.make(ol), tile, halign, valign));
          }
        }
      }
      else if (v instanceof BNumericToSimpleMap)
      {
        BNumericToSimpleMap map = (BNumericToSimpleMap)v;

        // Only maps whose values are images are rebuilt; the ranges and ordinals are kept and only
        // the images change.
        if (!map.isNull() || (map.getDefault() != null))
        {
          if (map.getValueType().is(BImage.TYPE))
          {
            BSimple[] values = map.getValues();
            for (int j = 0; j < values.length; ++j)
            {
              // Each value is cast to BImage, which depends on the value type checked above.
              BOrdList ol = processOrdList(((BImage)values[j]).getOrdList(), substitutes);
              if (!ol.isNull())
                values[j] = BImage.make(ol);
            }

            double[] max = map.getMaximums();
            double[] min = map.getMinimums();

            BValue def = map.getDefault();
            if (def != null)
            {
              BOrdList ol = processOrdList(((BImage)def).getOrdList(), substitutes);
              if (!ol.isNull())
                def = BImage.make(ol);
            }

            prop.set(props[index], BNumericToSimpleMap.make(min, max, values, (BSimple)def));
          }
        }
      }
      else if (v instanceof BEnumToSimpleMap)
      {
        BEnumToSimpleMap map = (BEnumToSimpleMap)v;

        if (!map.isNull() || (map.getDefault() != null))
        {
          if (map.getValueType().is(BImage.TYPE))
          {
            BSimple[] values = map.getValues();
            for (int j = 0; j < values.length; ++j)
            {
              BOrdList ol = processOrdList(((BImage)values[j]).getOrdList(), substitutes);
              if (!ol.isNull())
                values[j] = BImage.make(ol);
            }

            int[][] ordinals = map.getOrdinals();

            BValue def = map.getDefault();
            if (def != null)
            {
              BOrdList ol = processOrdList(((BImage)def).getOrdList(), substitutes);
              if (!ol.isNull())
                def = BImage.make(ol);
            }

            prop.set(props[index], BEnumToSimpleMap.make(ordinals, values, (BSimple)def));
          }
        }
      }
      else if ((v instanceof BOrd) && !v.isNull())
      {
        // The ord is used as the lookup key exactly as it stands; ords that differ only in
        // spelling do not match.
        BOrd n = (BOrd)substitutes.get((BOrd)v);
        if (n != null)
          prop.set(props[index], n);
      }
    }
  }

  /**
   * Go through the ord list and replace every ord that has a substitute.
   */
  private BOrdList processOrdList(BOrdList ordList, BSimpleMap substitutes)
  {
    // A null list stays null, and the caller then leaves the property as it is.
    if (ordList.isNull())
      return BOrdList.NULL;
      
    // Each non-null ord with an entry in the map is swapped; ords with no entry are kept, so the
    // list length and order do not change.
    BOrd[] oList = ordList.toArray();
    for (int z = 0; z < oList.length; ++z)
    {
      if (!oList[z].isNull())
      {
        BValue n = (BValue)substitutes.get(oList[z]);
        if (n != null)
        {
          oList[z] = (BOrd)n;
        }
      }
    }
    return BOrdList.make(oList);
  }
}
