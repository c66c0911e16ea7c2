/*
 * Serves the oBIX batch op. Encoded, it is an op declaration taking obix:BatchIn and returning
 * obix:BatchOut. Invoked, it reads a list of uri elements and serves each one as a read, write or
 * invoke against the parent lobby. All results stream into one output list, one entry per input
 * element, and the encoder commits after each entry. A failing entry is encoded as an error in its
 * place and the batch continues. Resolving the op by id returns its own component in the station.
 */
package com.tridium.obix.server;

import com.tridium.obix.util.ObixConstants;
import com.tridium.obix.util.ObixUtils;
import com.tridium.obix.util.Obj;
import com.tridium.obix.util.WrapperException;

import javax.baja.naming.OrdTarget;
import javax.baja.obix.driver.lobby.BIObixLobbyAgent;
import javax.baja.obix.driver.lobby.BObixLobby;
import javax.baja.obix.io.BIObixEncodable;
import javax.baja.obix.io.BIObixInvocable;
import javax.baja.obix.io.ObixDecoder;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

/**
 * BBatchOp implements the "batch" op on the server-side.
 */
public class BBatchOp
  extends BObixAgent
  implements BIObixLobbyAgent, BIObixEncodable, BIObixInvocable, ObixConstants
{
  public static final Type TYPE = Sys.loadType(BBatchOp.class);
  
//////////////////////////////////////////////////////////////////////////
// BObject
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  
////////////////////////////////////////////////////////////////
// BIObixEncodable
////////////////////////////////////////////////////////////////

  public void encode(ObixEncoder out, Context cx)
  {
    encodeLobbyChild(out, cx);    
  }

////////////////////////////////////////////////////////////////
// BIObixLobbyAgent
////////////////////////////////////////////////////////////////

  public void encodeLobbyChild(ObixEncoder out, Context cx)
  {                   
    try
    {
      Obj op  = new Obj();
      op.initOp("batch", "obix:BatchIn", "obix:BatchOut");
      op.setHref(out.getHref());                    
      op.write(out, false);                 
    }
    catch(Exception e) { throw new WrapperException(e); }
  }
  
  public String getLobbyName()
  {
    return "batch";
  }

  public void invoke(ObixDecoder in, ObixEncoder out)
  {
    // ask decoder for document element
    XElem doc = in.getDocument();
    // The document must be a list element. Otherwise an IllegalArgumentException is thrown before
    // any output is written.
    if (doc == null) throw new IllegalArgumentException("BatchIn list not encountered.");
    if (!doc.name().equals("list")) throw new IllegalArgumentException("Expecting list element but encountered " + doc.name());

    // get parent lobby object        
    BObixLobby lobby = (BObixLobby)getParent();
               
    // iterate each child of doc element
    XElem[] params = doc.elems();                                                     
    Obj result = new Obj();
    result.initList(null, "obix:BatchOut");
    result.write(out, true);    
    // Commits the opened BatchOut list before any entry is served.
    out.commit(); 
    for(int i=0; i<params.length; ++i)
    {   
      // Clearing the href keeps a rejected or failing entry from being reported under the previous
      // entry's href.
      out.setHref(null);  // reset href for each batch entry
      try
      {
        // check child elem
        XElem child = params[i];
        if (!child.name().equals("uri"))
          throw new Exception("Unexpected batch element: " + child.name());
       
        // get the URI
        String href = child.get("val", null);
        // The href is set before the null check, so an error for a missing val is encoded with a
        // null href.
        out.setHref(href);
        if (href == null)
        {
          out.encode(new Exception("Missing val attribute: " + child.toString()));          
        }
        else
        {
          // convert URI into ORD and serve request
          String uri = ObixUtils.resource(out.getLobbyPath(), href);
          // Rewrites the lobby-relative URI into ord form. For example, "a/~b" becomes "a/|obix:b"
          // after the first replace and "a|obix:b" after the second.
          uri = ObixUtils.replace(uri, "~", "|obix:");
          uri = ObixUtils.replace(uri, "/|", "|");
          OrdTarget target = lobby.resolve(uri, in);
                                              
          // figure out the contract        
          String is = child.get("is", "");
          // The contract is matched by substring of the is attribute, checked in the order Read,
          // Write, Invoke. An is value naming several contracts is served as the first one
          // matched.
          if (is.indexOf("obix:Read") >= 0)
            out.encode(target);
          else if (is.indexOf("obix:Write") >= 0)
          {
            // Writes and invokes take their input from a child element named in. It is decoded by
            // a sub-decoder built on the outer decoder.
            XElem contract = ObixUtils.child("in", child);
            if (contract == null) throw new Exception("Batch write missing child named 'in'");
            ObixDecoder subIn = new ObixDecoder(contract, in);
            subIn.setDebug(in.isDebug());
            ObixUtils.serviceWrite(target, subIn, out);            
          }
          else if (is.indexOf("obix:Invoke") >= 0)
          {
            XElem contract = ObixUtils.child("in", child);
            if (contract == null) throw new Exception("Batch invoke missing child named 'in'");
            ObixDecoder subIn = new ObixDecoder(contract, in);
            ObixUtils.serviceInvoke(target, subIn, out);            
          }
          else
            out.encode(new Exception("Unknown batch contract: " + child.toString()));
        }
      }
      catch(Exception e)
      {
        // Any exception is encoded as this entry's result, including a non-uri element, a failed
        // resolve or a failed write or invoke.
        out.encode(e);
      }                               
      out.commit();  
      
    }
       
    // write result and close list       
    result.initList(null, "obix:BatchOut").endElem(out);
  }
  
////////////////////////////////////////////////////////////////
// BIObixLobbyAgent
////////////////////////////////////////////////////////////////

  public OrdTarget resolve(String id, Context cx)
  {
    // The id is ignored; the result is always this op's own slot path resolved in the station.
    return getSlotPathOrd().resolve(Sys.getStation(), cx);
  } 

}
