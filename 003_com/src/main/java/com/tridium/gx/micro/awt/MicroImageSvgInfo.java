/*
 * Reads an SVG file's width and height in pixels by pull-parsing its XML with a cached StAX
 * factory that has DTD and external-entity support turned off. processFile opens the file's
 * stream, passes it to readDimensionsSvg and closes it. readDimensionsSvg finds the svg element
 * and converts its attributes through toPixels, using 1 for absent or unparsable values.
 */
package com.tridium.gx.micro.awt;

import com.tridium.gx.micro.MicroImageInfo;

import java.io.IOException;
import java.io.InputStream;

import javax.baja.file.BIFile;
import javax.baja.file.types.image.BSvgFile;
import javax.baja.gx.Size;
import javax.baja.log.Log;
import javax.baja.nre.util.TextUtil;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class MicroImageSvgInfo implements MicroImageInfo.ISvgInfo
{
  @Override
  public Size processFile(BIFile file) throws Exception
  {
    InputStream in = null;
    try
    {
      in = file.getStore().getInputStream();
      // The stream is opened before this type check, so the finally block still closes it when a
      // non-SVG file returns null.
      if (!(file instanceof BSvgFile)) return null;
      return readDimensionsSvg(in);
    }
    finally
    {
      if (in != null)
      in.close();
    }

  }

  public static Size readDimensionsSvg(InputStream in) throws XMLStreamException, IOException
  {
    // Defaults kept when a dimension is absent or no svg element appears before the document ends.
    int pwidth = 1;
    int pheight = 1;
    XMLStreamReader reader = getFactory().createXMLStreamReader(in);
    try
    {
      double w = pwidth;
      double h = pheight;
      boolean width = false;
      boolean height = false;
      // Runs only while neither dimension has been read, so it stops after the first svg element
      // carrying either attribute.
      while (width == false && height == false)
      {
        int event = reader.next(); // read the next elem
        if (event == XMLStreamConstants.END_DOCUMENT) // if end of file, finish reading
        break;
        if (event == XMLStreamConstants.START_ELEMENT &&  // if we read an element, get the name
        reader.getLocalName().toLowerCase().equals("svg")) // if its the svg element, get the width and height
        {
          String wString = reader.getAttributeValue(null, "width");
          String hString = reader.getAttributeValue(null, "height");
          if (wString != null) { width = true; w = parseSvgDimensionAttribute(wString); }
          if (hString != null) { height = true; h = parseSvgDimensionAttribute(hString); }
        }
      }
      return new Size(w, h);
    }
    finally
    {
      reader.close();
    }
  }
  private static int parseSvgDimensionAttribute(String in)
  {
    // Adding .5 before the cast rounds half up for positive values: 10.5px gives 11, 10.4px gives
    // 10. Any parse failure, such as a percentage, yields 1.
    try { return (int) (toPixels(in) + .5); }
    catch (Exception e) { LOG.trace("Cannot parse double", e); return 1; }
  }
  /**
   * Converts a length to pixels at 96 per inch, parsing the text before the first unit letter:
   * 12pt gives 16, 3pc gives 48, 2in gives 192.
   */
  public static double toPixels(String s)
  {
      s = s.toLowerCase();
      if (s.endsWith("px")) return Double.parseDouble(TextUtil.split(s, 'p')[0]);
      if (s.endsWith("pt")) return Double.parseDouble(TextUtil.split(s, 'p')[0]) * 4/3;
      if (s.endsWith("pc")) return Double.parseDouble(TextUtil.split(s, 'p')[0]) * 16;
      if (s.endsWith("em")) return Double.parseDouble(TextUtil.split(s, 'e')[0]) * 12;
      if (s.endsWith("ex")) return Double.parseDouble(TextUtil.split(s, 'e')[0]) * 6;
      if (s.endsWith("in")) return Double.parseDouble(TextUtil.split(s, 'i')[0]) * 96;
      if (s.endsWith("cm")) return Double.parseDouble(TextUtil.split(s, 'c')[0]) * 96 / 2.54;
      if (s.endsWith("mm")) return Double.parseDouble(TextUtil.split(s, 'm')[0]) * 96 / 25.4;
      // Unitless values are taken as pixels; other text throws NumberFormatException.
      return Double.parseDouble(s);
  }
  private static volatile XMLInputFactory factory;
  public static XMLInputFactory getFactory()
  {
    // Concurrent first callers may each build a factory; the last one assigned is kept.
    if (factory != null) return factory;
    XMLInputFactory fact = XMLInputFactory.newInstance();
    fact.setXMLResolver(new MyXMLResolver());
    // Only element names and attributes are needed, so DTDs, validation, namespaces and entity
    // handling are off.
    fact.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    fact.setProperty(XMLInputFactory.IS_VALIDATING, false);
    fact.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, false);
    fact.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, false);
    fact.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    fact.setProperty(XMLInputFactory.IS_COALESCING, false);
    factory = fact;
    return fact;
  }
  private static class MyXMLResolver implements XMLResolver
  {
    public Object resolveEntity(String publicID,String systemID,String baseURI,String namespace) throws XMLStreamException
    {
      return null;
    }
  }
  private static Log LOG = Log.getLog("gx.image");
}
