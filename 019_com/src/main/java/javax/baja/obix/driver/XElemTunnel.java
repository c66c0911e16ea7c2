/*
 * Defers an oBIX SOAP operation until the response is written. BObixServer.service(SoapContext)
 * builds one with the method, resolved target, href and input, then adds it as a response entry.
 * When write is called, a "read" encodes the target. "write" and "invoke" decode the input and
 * pass it to ObixUtils. Output goes straight to the web op's output stream.
 */
package javax.baja.obix.driver;

import com.tridium.obix.util.ObixUtils;
import com.tridium.silk.SoapContext;

import javax.baja.naming.OrdTarget;
import javax.baja.obix.io.ObixDecoder;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.xml.XElem;
import javax.baja.xml.XWriter;

class XElemTunnel
  extends XElem
{
  //region XElem
  
  public void write(XWriter w) 
  {
    ObixEncoder enc = null;
    try
    {
      // Flushes pending writer output before the encoder writes to the web op stream directly.
      w.flush();       
      enc = new ObixEncoder(new StringBuffer("/").append(servlet.getServletName()).toString(), href, cx.getWebOp().getOutputStream());
      enc.setDebug(servlet.getDebug());    
      
      if(method.equals("read"))
      {
        enc.encode(target);
      }
      else
      {
        ObixDecoder dec = new ObixDecoder(input, target);
        dec.setDebug(servlet.getDebug());
         
        if(method.equals("write"))
        {
          ObixUtils.serviceWrite(target, dec, enc);
        }
        else
        if(method.equals("invoke"))
        {
          ObixUtils.serviceInvoke(target, dec, enc);
        }
        else
        {
          throw new Exception("Unexpected body element: " + method);
        }
      }
      enc.commit();      
    }
    catch(Exception x) 
    { 
      // Exceptions thrown before the encoder exists are dropped. Later ones are encoded as the
      // response content.
      if(enc != null) enc.encode(x); 
    }
  }
  
  /**
   * Ignores the indent and writes the same way as write(w).
   */
  public void write(XWriter w, int indent) 
  {
    write(w); 
  }   
  
  //endregion XElem
  
  //region craft elem
  
  public XElemTunnel(String method, BObixServer servlet, OrdTarget target, String href, XElem input, SoapContext cx)
  {
    this.method = method;
    this.servlet = servlet;
    this.target = target;
    this.href = href;
    this.input = input;
    this.cx = cx;
  }  
     
  String method;
  String href;
  BObixServer servlet;
  OrdTarget target;
  XElem input;
  SoapContext cx;
    
  //endregion
}
