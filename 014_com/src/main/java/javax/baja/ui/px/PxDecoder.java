/*
 * Parses a px XML document into a widget tree, along with the layers and properties it declares.
 * decodeDocument checks the root px element and its version, then reads the import, layers,
 * content and properties sections in that order. Imports must come before content, because toType
 * resolves each content element name by trying module:name for each imported module and caches
 * hits in types. Content is decoded recursively: attributes become simple property values and
 * child elements become child values. Layers and properties are stored in fields that the
 * accessors read after decodeDocument has run.
 */
package javax.baja.ui.px;

import com.tridium.sys.schema.ComponentSlotMap;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.HashMap;

import javax.baja.file.BIFile;
import javax.baja.gx.BBrush;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComplex;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.ui.BWidget;
import javax.baja.util.BTypeSpec;
import javax.baja.xml.XElem;
import javax.baja.xml.XException;
import javax.baja.xml.XParser;

/**
 * PxDecoder is used to read a *.px file as a BWidget.
 */
public class PxDecoder
   extends XParser  
{       
   /**
    * Constructor accepts the file to decode.  This is a convenience
    * constructor which reads the file as a buffered input stream
    * relative to its ord.
    */
   public PxDecoder(BIFile file) 
      throws Exception
   {
      // Delegates with a null context.
      this(file, null);
   }

   public PxDecoder(BIFile file, Context cx)
      throws Exception
   {
      // The file's absolute ord becomes the base ord handed to decoded values, and its stream is
      // wrapped in a buffer.
      this(file.getAbsoluteOrd(), new BufferedInputStream(file.getInputStream()), cx);
   }

   /**
    * Constructor accepts the input stream and base ord.
    */
   public PxDecoder(BOrd ord, InputStream in) 
      throws Exception
   {
      // Delegates with a null context.
      this(ord, in, null);
   }

   public PxDecoder(BOrd ord, InputStream in, Context cx)
      throws Exception
   {
      super(in);
      // Must run before any decoding so that the types cache exists when toType first reads it.
      init();
      baseOrd = ord;
      this.cx = cx;
   }
   
////////////////////////////////////////////////////////////////
// Document
////////////////////////////////////////////////////////////////
   
   /**
    * Decode the entire document and close the stream.
    */
   public BWidget decodeDocument()
      throws Exception
   {                                       
      // Closes the stream when done, even if decoding fails.
      return decodeDocument(true);
   }   

   /**
    * Decode the entire document.  If close is true then close 
    * the underlying input stream after decoding.
    */
   public BWidget decodeDocument(boolean close)
      throws Exception
   {                                       
      try
      {
         // Reads the whole stream into an element tree before any section is examined.
         XElem px = parse();     
         if (!px.name().equals("px"))        
            throw err("Root element must be \"px\"", px);
         if (!px.get("version").equals("1.0"))        
            throw err("Only version 1.0 is supported", px);
            
         // Media is optional, and an unknown media type only prints a warning, leaving media null.
         String mediaStr = px.get("media", null);
         if (mediaStr != null)
         {
            try
            {
            
               media = Sys.getRegistry().getType(mediaStr);
            } 
            catch(TypeNotFoundException e)
            {
                  warning("Media not found: " +  mediaStr, px);
            }
         }

         // Import must come first because decodeContent needs the module list for type lookup.
         decodeImport(px);
         decodeLayers(px);
         BWidget widget = decodeContent(px);
         decodeProperties(px, widget);
         return widget;
      }
      finally
      {
         // Runs on success and on failure alike, but only when the caller asked for the stream to
         // be closed.
         if (close) close();
      }
   }
   
   /**
    * Get the px Media as specified in the px element
    */
   public TypeInfo getMedia()
   {
      // Null if the px element had no media attribute, if the type was not found, or if
      // decodeDocument has not run.
      return media;
   }
   
   private final void decodeImport(XElem root) 
      throws Exception  
   {
      // import
      XElem x = root.elem("import");
      // The import section is mandatory, and its module order sets lookup priority in toType.
      if (x == null) throw err("Missing <import> element", root);
      
      // modules
      XElem[] mods = x.elems("module");
      modules = new String[mods.length];
      for (int i=0; i< mods.length; i++)
         modules[i] = mods[i].get("name");
   }   
      
   private final void decodeProperties(XElem root, BWidget widget) 
      throws Exception
   {   
      XElem x = root.elem("properties");
      if (x == null) 
      { 
         // A missing properties section yields an empty array rather than null.
         props = new PxProperty[0];
         return; 
      }
      
      XElem[] props = x.elems("property");
      this.props = new PxProperty[props.length];
      for (int i= 0; i<props.length; i++)
      {
         String name = props[i].get("name");                             
         // The declared type only supplies a default instance, which decodeSimple then uses as a
         // prototype to decode the value text.
         BTypeSpec typeSpec = BTypeSpec.make(props[i].get("type"));
         BValue instance = (BValue)typeSpec.getResolvedType().getInstance();

         BSimple simple = decodeSimple(instance, props[i].get("value"));
         
         XElem[] targets = props[i].elems("target");
         SlotPath[] targPaths = new SlotPath[targets.length];
         for (int j=0; j< targets.length; j++)
         {
            String ord = targets[j].get("ord");
            // The first five characters of each target ord are dropped without a check, so
            // "slot:/a/b" becomes the path "/a/b".
            targPaths[j] = new SlotPath(ord.substring("slot:".length()));
         }
         this.props[i] = new PxProperty(name, typeSpec, simple, targPaths);
      }
   }                  
   private final void decodeLayers(XElem root) 
      throws Exception
   {   
      XElem x = root.elem("layers");
      if (x == null) 
      { 
         // A missing layers section yields an empty array rather than null.
         layers = new PxLayer[0];
         return; 
      }

      XElem[] layerss = x.elems("layer");
      this.layers = new PxLayer[layerss.length];
      for (int i= 0; i<layerss.length; i++)
      {
         String name = layerss[i].get("name");                             
         // The status attribute is a tag resolved through BLayerStatus.make(String).
         BLayerStatus status = BLayerStatus.make(layerss[i].get("status"));
         layers[i] = new PxLayer(name, status);
      }
   }                  
   
   private final BWidget decodeContent(XElem root) 
      throws Exception
   {                             
      // content
      XElem x = root.elem("content");
      if (x == null) throw err("Missing <content> element", root);
      
      XElem[] elems = x.elems();  
      // Exactly one root element is allowed under content.
      if (elems.length != 1) throw err("There must be exactly one child element under <content>", x);
      XElem contentElem = elems[0];
      BValue val = decodeFromElem(contentElem);

      // Any non-widget root fails with an error naming its type.
      if (val != null && !(val instanceof BWidget))
         throw err("Content type " + val.getType() + " is not a Widget", contentElem);
         
      return (BWidget)val;
   }

   private final BValue decodeFromElem(XElem x) 
      throws Exception
   {
      // Throws if no imported module defines a type with this element's name.
      TypeInfo type = toType(x);  

      BValue val = null;
      // Any failure while creating the instance, including the extra step for BPxInclude, is
      // rethrown as an XException that names the type.
      try
      {
         val = (BValue)type.getInstance();
         if (val instanceof BPxInclude)
            val.fw(205, baseOrd, cx, null, null);
      }               
      catch (Throwable t)
      {
         throw err("Cannot create instance of " + type, x, t);
      }
      
      // Simple values come from the element's value attribute; everything else is treated as a
      // complex and filled from attributes and children.
      if (val instanceof BSimple)                
      {        
         val = decodeSimple(val, x.get("value"));
      }
      else
      {
         decodeProps(x, (BComplex)val);
      }
      return val;
   }       
   
   private final void decodeProps(XElem root, BComplex complex) 
      throws Exception
   {                               
      // Used only in error messages.
      String typeName = complex.getType().getTypeName();
      
      // attributes
      for (int i=0; i<root.attrSize(); ++i)
      {
         String attr = root.attrName(i);
         try
         {
            // Attributes that match no property are skipped, except "h" on a component, which is
            // passed as a handle to the component's slot map.
            Property prop  = complex.getProperty(attr); 
            if (prop == null) 
            {
               if (attr.equals("h") && complex.isComponent())
               {                           
                  ComponentSlotMap cmap = (ComponentSlotMap)complex.fw(1);
                  cmap.setHandle(root.attrValue(i));
               }
               continue;
            }
            BValue val = complex.get(prop);
            // Attributes can only carry simple values; the current value acts as the decoder for
            // the attribute text.
            if (!val.isSimple()) throw err("Expecting simple prop: " + attr, root);
            val = decodeSimple(val, root.attrValue(i));
            complex.set(prop, val);
         }
         catch(XException e) { throw e; }  // already wrapped up
         catch(Exception e) { throw err("Cannot decode " + typeName + '.' + attr, root, e);  }
      }
      
      // children elements
      XElem[] children = root.elems();
      for (int i=0; i<children.length; ++i)
      {
         XElem x = children[i];        
         // The name attribute is optional on child elements.
         String name = x.get("name", null);
         BValue val = decodeFromElem(x);
         try
         {
            // A child with no name, or with a name that is not a declared property, is added as a
            // dynamic slot on the component; otherwise it replaces the declared property.
            if (name == null || complex.getProperty(name) == null)
               complex.asComponent().add(name, val);
            else
               complex.set(name, val);
         }
         catch(XException e) { throw e; }  // already wrapped up
         catch(Exception e) { throw err("Cannot decode " + typeName + '.' + name, x, e); }
      }           
   }
   
   private final TypeInfo toType(XElem x)
   {
      String name = x.name();        
      
      // lookup simple name cache
      TypeInfo t = (TypeInfo)types.get(name);
      // The cache is keyed by bare element name, so the first module that matches wins for the
      // rest of the document.
      if (t != null) return t;
   
      // scan modules
      for (int i=0; i<modules.length; ++i)
      {                     
         try
         {           
            // With modules {"m1","m2"} and element "Label", this tries "m1:Label", then
            // "m2:Label", ignoring each failure.
            t = Sys.getRegistry().getType(modules[i] + ":" + name);
            types.put(name, t);
            return t;
         }
         catch(Exception ignore) {}
      }  
      
      throw err("Unknown type " + name, x);
   }           
   
   private final BSimple decodeSimple(BValue ss, String s)
      throws Exception
   {
      // The argument is only a prototype; decodeFromString returns the decoded value, which
      // replaces it.
      BSimple simple = (BSimple)((BSimple)ss).decodeFromString(s);
      simple.fw(205, baseOrd, cx, null, null);
         
      return simple;
   }                                    
   
   private final void loadBrush(BBrush b)
   {             
      BBrush.Paint p = b.getPaint();
      if (p instanceof BBrush.Image)
         ((BBrush.Image)p).getImage().setBaseOrd(baseOrd);
   }
   
////////////////////////////////////////////////////////////////
// Errors
////////////////////////////////////////////////////////////////
 
   XException err(String msg, XElem elem, Throwable cause)
   {
      // Returns the exception without throwing it; callers write "throw err(...)".
      return new XException(msg, elem, cause);
   }
   
   XException err(String msg, XElem elem)
   {                                                      
      return new XException(msg, elem);
   }   
   
   void warning(String msg, XElem elem)
   {
      String elementInfo = "";
      if ( elem != null)
      {
         elementInfo = " [line " + elem.line() + ']';
      }  
      // Printed to standard output instead of thrown, so decoding continues.
      System.out.println("WARNING: " + msg + elementInfo);  
   }
   
////////////////////////////////////////////////////////////////
// Accessors
////////////////////////////////////////////////////////////////

   /**
    * Get the PX properties.
    */
   public PxProperty[] getPxProperties() { return (PxProperty[])new Array(props).trim(); }

   /**
    * Get the PX layers.
    */
   public PxLayer[] getPxLayers() { return (PxLayer[])new Array(layers).trim(); }
   
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
                      
      
   private void init()
   {  
      // simple name to type mapping
      types = new HashMap();
   }
   
   /**
    * Module names from the import section, in document order; toType scans them.
    */
   private String[] modules;
   /**
    * Filled by decodeProperties; read by getPxProperties.
    */
   private PxProperty[] props;
   /**
    * Filled by decodeLayers; read by getPxLayers.
    */
   private PxLayer[] layers;
   /**
    * Maps bare element names to resolved types for the life of this decoder.
    */
   private HashMap types;
   /**
    * Passed on to each decoded simple value and to BPxInclude instances.
    */
   private BOrd baseOrd;
   private TypeInfo media;
   /**
    * May be null when a constructor without a context was used.
    */
   private Context cx;

}
