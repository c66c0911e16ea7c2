package javax.baja.obix.driver;

import com.tridium.obix.util.ObixUtils;
import com.tridium.silk.Fault;
import com.tridium.silk.SoapContext;
import com.tridium.silk.Soaplet;
import com.tridium.silk.SoapletUtil;
import com.tridium.silk.Wsdl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.baja.file.BIFile;
import javax.baja.license.LicenseException;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.TextUtil;
import javax.baja.obix.driver.lobby.BObixLobby;
import javax.baja.obix.io.ObixDecoder;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebServlet;
import javax.baja.web.WebOp;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XWriter;
import javax.servlet.http.HttpServletRequest;

/**
 * Servlet serving oBIX over plain HTTP REST and over SOAP, with the WSDL, XSD and XSL documents at
 * fixed paths.
 */
public class BObixServer
  extends BWebServlet
    implements Soaplet
{
  /*- NOTES:
  
    This servlet supports both traditional oBIX HTTP REST commands
    as well as oBIX SOAP and WSDL functionality.
    
    The ObixLobby is used to resolve server HTTP and SOAP requests.  
    The ObixEncoder is used to send responses.  
  
   *-*-*-*/
  
  //region obix
  
  public boolean getDebug() { return getBoolean(debug); }
  public void setDebug(boolean val) { setBoolean(debug, val, null); }
  
  public BObixLobby getLobby() { return (BObixLobby)get(lobby); }
  public void setLobby(BObixLobby val) { set(BObixServer.lobby, val, null); }
  
  //endregion oBIX    

  //region component lifecycle 
  
  public BObixNetwork getObixNetwork()
  {
    // This walk is not cached, so it runs on every call; it returns null when there is no network
    // ancestor.
    for(BComplex parent = getParent(); parent != null; parent = parent.getParent()) 
    {
      if(parent instanceof BObixNetwork) return (BObixNetwork)parent; 
    }
    return null;
  }  
  
  //endregion component lifecycle
  
  //region soaplet
  
  /**
   * Return the servlet path.
   */
  public String getServletPath()
  {
    return servletPath;
  }
  
  /**
   * Return soap path.
   */
  public String getSoapPath()
  {
    return soapPath;
  }

  /**
   * Construct WSDL document.
   */
  public XElem getWsdl(WebOp op) throws Exception
  {
    HttpServletRequest request = op.getRequest();
    // The full request URL is the base for the schema location and the SOAP endpoint URL put in
    // the WSDL.
    String httpUrl = request.getRequestURL().toString();

    // WSDL types
    BIFile file = (BIFile)BOrd.make("module://obixDriver/com/tridium/obix/rsc/wsdl.xsd").resolve(this).get();
    byte[] b = file.read();
    XElem types = XParser.make(new ByteArrayInputStream(b)).parse();
    types.addAttr("targetNamespace", "http://obix.org/ns/wsdl/1.0");

    // WSDL import
    XElem imp = types.elem("import");
    
    // replace the trailing wsdl path of the request URL with the xsd path
    String wsdlRemoved = httpUrl.substring(0,httpUrl.lastIndexOf(getWsdlPath()));
    imp.addAttr("schemaLocation", ObixUtils.concat(wsdlRemoved, getXsdPath()));   
    
    // WSDL definition
    int n = httpUrl.indexOf(getServletPath());

    // Build the SOAP URL by inspecting the HTTP URL
    String soapUrl = httpUrl.substring(0, n) + getSoapPath();
    Wsdl wsdl = new Wsdl("oBIX", "http://obix.org/ns/wsdl/1.0", soapUrl);
    wsdl.addType(types);
    XElem document;
    
    // (obix) WSDL operations
    wsdl.addOperation("read", new XElem("obixRead"), new XElem("obix:obj"));
    wsdl.addOperation("write", new XElem("obixWrite"), new XElem("obix:obj"));
    wsdl.addOperation("invoke", new XElem("obixInvoke"), new XElem("obix:obj"));   
    
    document = wsdl.getDocument();

    // WSDL namespace definition for obix
    document.defineNs("obix", "http://obix.org/ns/schema/1.0");
    
    return document;
  }
  
  
  /**
   * Returns the 'name' of the Wsdl uri.
   */
  public String getWsdlPath()
  {
    return wsdlPath;
  }

  /**
   * Return a byte array containing content of XML schema.
   */
  public byte[] getXsd() throws Exception
  {
    // Loaded once and kept in a static field, so every server instance shares the bytes.
    if (xsd == null)
    {
      BIFile file = (BIFile)BOrd.make("module://obixDriver/com/tridium/obix/rsc/obix.xsd").resolve(this).get();
      xsd = file.read();
    }

    return xsd;
  }

  public String getXsdPath()
  {
    return xsdPath;
  }

  /**
   * Return a byte array containing content of XML stylesheet.
   */
  public byte[] getXsl() throws Exception
  {
    if (xsl == null)
    {
      BIFile file = (BIFile)BOrd.make("module://obixDriver/com/tridium/obix/rsc/obix.xsl").resolve(this).get();
      xsl = file.read();
    }
    
    return xsl;
  }

  /**
   * Returns the 'name' of the Xsl uri.
   */
  public String getXslPath()
  {
    return xslPath;
  }
  
  //endregion soaplet

  //region component lifecycle

  /**
   * Parent legality check.
   */
  public boolean isParentLegal(BComponent parent)
  {
    return (true);
  }

  //endregion component lifecycle
  
  //region oBIX resolve  
  
  /**
   * Resolve a resource through the lobby. A '~' is mapped to "|obix:"
   * and a slash before '|' is dropped.
   */
  public OrdTarget resolve(String resource, Context cx) 
  {
    // For example, "a/~b" first becomes "a/|obix:b" and then "a|obix:b".
    resource = ObixUtils.replace( resource, "~", "|obix:" );
    resource = ObixUtils.replace( resource, "/|", "|" );
    
    String path = "/" + this.getServletName();
    return getLobby().resolve(ObixUtils.resource(path, resource), cx);
  }
  
  //endregion oBIX resolve   

  //region soap service
  
  /**
   * Service a SOAP request.
   */
  public void service(SoapContext cx)
    throws Exception, Fault
  {
    // resolve the href of the operation against this server
    XElem operation = cx.getRequest().getBody().elem(0);
    String method = operation.name();
    String href = operation.get("href");    
    OrdTarget target = resolve(href, cx);
    
    // A trailing slash is added so that relative hrefs in the encoded reply resolve below this
    // object.
    if(!href.endsWith("/")) href += '/';
    
    XElem input = null;
    if(operation.contentSize() > 0) input = operation.elem(0);
    XElemTunnel inner = new XElemTunnel(method, this, target, href, input, cx);
    
    cx.getResponse().addEntry(inner);    
  }

  //endregion soap

  //region web servlet service
  
  /**
   * Service a web request.
   */
  public void service(WebOp op) 
    throws Exception
  {
    // The license check comes before the enabled check, so an unlicensed server answers 500 even
    // when it is disabled.
    if (!licensed)
    {
      op.getResponse().sendError(500, "Unlicensed oBIX Server");
      return;
    }
      
    if (!getEnabled())
    {
      op.getResponse().sendError(410, "oBIX Server Disabled");
      return;
    }

    ObixEncoder enc = null;
    HttpServletRequest request = op.getRequest();

    String req = request.getRequestURI();
    
    // chunked transfer for HTTP 1.1 unless disabled
    if (request.getProtocol().endsWith("1.1"))
    {
      // Chunked transfer is used unless the obix.disableChunked system property is set to anything
      // other than "false".
      if (System.getProperty("obix.disableChunked", "false").equals("false"))
        op.getResponse().setHeader("transfer-encoding", "chunked");
    }
    
    String query = request.getQueryString();
    // The query string is kept so that path matching and resolving see the full request.
    if (query != null) req += '?' + query;
    
    OutputStream out = null;
    InputStream in = null;

    try
    {
      // SOAP services
      if (req.startsWith(getSoapPath()))
      {
        SoapletUtil.service(op, this);
        return;
      }

      String reqMethod = request.getMethod();
      reqMethod = TextUtil.toUpperCase(reqMethod);

      // HTTP services
      if (!reqMethod.equals("GET")) 
      {
        in = getFullyReadInputStream(request);
      }

      op.setContentType("text/xml");
      
      // Gzip is used only when the client accepts it and obix.disableGzipped is still "false".
      if (op.getService().isGzippable(request, "text/xml") && System.getProperty("obix.disableGzipped", "false").equals("false"))
        op.getResponse().setHeader("content-encoding", "gzip");      
      
      // Convenience services
      out = op.getOutputStream();
      if (req.equalsIgnoreCase(getXslPath()))
      {
        // XML stylesheet
        out.write(getXsl());

      }
      else if (req.equalsIgnoreCase(getXsdPath()))
      {
        // XML schema 
        out.write(getXsd());
      }
      else if (reqMethod.equals("GET") && req.equalsIgnoreCase(getWsdlPath()))
      {
        // WSDL 
        XWriter writer = new XWriter(out);
        getWsdl(op).write(writer);
        writer.flush();    
      }
      else 
      {
        // REST oBIX Services
        String refer = request.getRequestURL().toString();
        if(!refer.endsWith("/")) refer += '/';
        
        enc = new ObixEncoder(new StringBuffer("/").append(this.getServletName()).toString(), refer, out);
        enc.setDebug(getDebug());
               
        XWriter writer = enc.getWriter();

        // Add stylesheet processing info in our protocol element
        writer.prolog();
        writer.w("<?xml-stylesheet type='text/xsl' href='").w(getXslPath()).w("'?>\n");
        
        // add schema info
        Map obj = enc.attributes();
        obj.put("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        obj.put("xsi:schemaLocation", new StringBuffer("http://obix.org/ns/schema/1.0 ").append(getXsdPath()).toString());        
        
        boolean swizzleDebug = getDebug();
        // Percent escapes are converted first, then the part after "|virtual:" is unescaped,
        // before the result is resolved.
        req = convertPercents(req, swizzleDebug);
        req = convertVirtuals(req, swizzleDebug);        
        OrdTarget target = resolve(req, op);
       
        if(reqMethod.equals("GET"))
        {
          enc.encode(target);
        }
        else
        {
          // Client input
          ObixDecoder dec = new ObixDecoder(in, target);
          dec.setDebug(getDebug());

          // The document is only parsed when there is body data ready, so an empty PUT or POST
          // skips parsing.
          if (in.available() > 0) dec.getDocument();
          
          // drain any remaining input
          int available;
          // Any bytes the decoder did not read are read and dropped before the reply is written.
          if ((available = in.available()) > 0)
          {
            byte[] b = new byte[available];
            while(in.read(b) > 0) { }
          }
          
          if(reqMethod.equals("PUT"))
          {
            ObixUtils.serviceWrite(target, dec, enc);
          }
          else
          if(reqMethod.equals("POST"))
          {
            ObixUtils.serviceInvoke(target, dec, enc);
          }
          else
          {
            throw new Exception("Unsupported HTTP method: " + reqMethod);
          }
        }
        
        // Finalize encoder
        enc.commit();
      }
    }
    catch (Exception e)
    {
      // Errors are always sent back as an oBIX error document; an encoder is built here if the
      // failure came before one existed.
      if (out == null)
        out = op.getOutputStream();
      
      if (enc == null) 
      {
        String refer = request.getRequestURL().toString();
        if(!refer.endsWith("/")) refer += '/';
        enc = new ObixEncoder(new StringBuffer("/").append(this.getServletName()).toString(), refer, out);
        enc.setDebug(getDebug());
      }
      enc.encode(e);
      enc.commit();
    }
  }
  
  public InputStream getFullyReadInputStream(HttpServletRequest request) throws Exception
  {
    int length = request.getContentLength();
    // With no declared length, the raw stream is used as it is.
    if (length == -1) return request.getInputStream();
    
    InputStream is = request.getInputStream();
    // The first buffer size is capped at 8192, so a large declared length cannot make a huge
    // allocation up front.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(Math.max(length, 0), 8192));
    byte[] buf = new byte[8192];
    int remaining = length;
    while (remaining > 0)
    {
      int n = is.read(buf, 0, Math.min(buf.length, remaining));
      // A body shorter than its declared Content-Length ends in EOFException.
      if (n < 0) throw new EOFException();
      bytes.write(buf, 0, n);
      remaining -= n;
    }
    
    return new ByteArrayInputStream(bytes.toByteArray());
  }
  
  public void serviceStarted() throws Exception
  {
    super.serviceStarted();
    
    try
    {
      // Serving is allowed only when the feature has "export" set to true; this call needs a
      // network ancestor.
      licensed = getObixNetwork().getLicenseFeature().getb("export", false);
      if (!licensed) this.configFatal("Server not licensed");
    }
    catch (LicenseException x)
    {
      licensed = false;
      this.configFatal("Server not licensed");
      // The license error is rethrown after marking the server unlicensed, so the start fails too.
      throw x;
    }
  }
  
  
  /** Convert a percent-escaped uri by treating the percent escapes
    * as slot path escapes.
    */
  private final String convertPercents(String ref, boolean debug)
  {
    String resolveThis = ref;

    if (ref.indexOf('%') >= 0)
    {
      if (debug) System.out.println(" >>>>>>> Correcting percent-escaped URI " + ref + "...");

      // Convert the % to $ and perform a naive unescape
      resolveThis = SlotPath.unescape(ref.replace('%','$'));

      if (debug) System.out.println(" >>>>>>> URI converted to " + resolveThis);
    }

    return resolveThis;
  }
  
  /** Unescape the portion of the uri after the virtual marker.
    */  
  private final String convertVirtuals(String ref, boolean debug)
  {
    final String VIRTUAL_MARKER = "|virtual:";
    String resolveThis = ref;

    int pos = ref.indexOf(VIRTUAL_MARKER);
    if (pos >= 0)
    {
      if (debug) System.out.println(" >>>>>>> Converting Virtual component URI " + ref + "...");

      // Unescape the portion of the uri after the virtual marker
      StringBuffer buf = new StringBuffer(ref.substring(0, pos + VIRTUAL_MARKER.length()));
      // Only the part after the marker is unescaped; the text before it and the marker are kept as
      // they are.
      buf.append(SlotPath.unescape(ref.substring(pos + VIRTUAL_MARKER.length())));
      resolveThis = buf.toString();
  
      if (debug) System.out.println(" >>>>>>> URI escaped to " + resolveThis);
    }

    return resolveThis;
  }  
  
  //endregion web servlet service   
  
  //region fields
  
  private boolean licensed = true;
  
  private static final String servletPath = "/obix";
  private static final String soapPath = "/obix/soap";  
  private static final String wsdlPath = "/obix/wsdl";  
  private static final String xsdPath = "/obix/xsd";
  private static final String xslPath = "/obix/xsl";
  private static byte[] xsd = null;
  private static byte[] xsl = null;
   
  //endregion fields     
  
/*- generated generated -*/
  
  //region generated generated
  
  public static final Property servletName = newProperty(1, "obix", null);
  public static final Property debug = newProperty(0, false, null);
  public static final Property lobby = 
    newProperty(262, new BObixLobby(), null);
  public Type getType() { return TYPE; }
  /** @exclude Generated runtime type. */
  static public final javax.baja.sys.Type TYPE = Sys.loadType(BObixServer.class);
  //endregion generated generated
}
