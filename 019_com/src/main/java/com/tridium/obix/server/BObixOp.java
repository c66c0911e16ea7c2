package com.tridium.obix.server;

import com.tridium.obix.util.ObixConstants;
import com.tridium.obix.util.Obj;

import javax.baja.obix.io.BIObixEncodable;
import javax.baja.obix.io.BIObixInvocable;
import javax.baja.obix.io.ObixDecoder;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BObixOp maps to an oBIX &lt;op&gt;.
 */
public class BObixOp extends BComponent implements BIObixEncodable, BIObixInvocable, ObixConstants
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

    public BObixOp() {}
    /**
     * Only the operation name is set; opIn and opOut keep their "obix:Nil" default.
     */
    public BObixOp(String name) { setOpName(name); }
    /**
     * The in and out strings are stored as given; nothing here checks them against a contract.
     */
    public BObixOp(String name, String in, String out)
    {
      setOpName(name);
      setOpIn(in);
      setOpOut(out);
    }

////////////////////////////////////////////////////////////////
// BIObixEncodable
////////////////////////////////////////////////////////////////

  public void encode(ObixEncoder enc, Context cx)
  {
    // A fresh Obj is built on every call, so later property changes show up in the next encoding.
    Obj op =
      new Obj().initOp(getOpName(), getOpIn(), getOpOut());
    // The name and href come from the encoder's current position, not from this component's own
    // slot name.
    op.setName(enc.getName());
    op.setHref(enc.getHref());
    // Passing false writes the op as a single element with no children.
    op.write(enc, false);
  }

////////////////////////////////////////////////////////////////
// BIObixInvocable
////////////////////////////////////////////////////////////////

  public void invoke(ObixDecoder dec, ObixEncoder enc)
  {
    // The parent is looked up on every call, so an op that is not mounted under a parent always
    // throws.
    BComplex parent = getParent();
    // A Parent is preferred over a plain BIObixInvocable so that it learns which of its ops was
    // invoked.
    if (parent instanceof Parent)
      ((Parent)getParent()).invoke(this, dec, enc);
    else if (parent instanceof BIObixInvocable)
      ((BIObixInvocable)getParent()).invoke(dec, enc);
    else
      throw new IllegalStateException();
  }

////////////////////////////////////////////////////////////////
// Parent
////////////////////////////////////////////////////////////////

  public interface Parent
  {
    /**
     * Called with the op that was invoked, so one parent can serve several ops.
     */
    void invoke(BObixOp op, ObixDecoder dec, ObixEncoder enc);
  }

/*+ ------------ BEGIN GENERATED CODE ------------ +*/
////////////////////////////////////////////////////////////////
// Property "opName"
////////////////////////////////////////////////////////////////
  
  /*n
   * Slot for the {@code opName} property.
   * @see com.tridium.obix.server.BObixOp#getOpName
   * @see com.tridium.obix.server.BObixOp#setOpName
   * nn*/
  public static final Property opName = newProperty(0, "invokeMe", null);  
  
  /**
   * Get the {@code opName} property.
   * @see com.tridium.obix.server.BObixOp#opName
   */
  public String getOpName() { return getString(opName); }
  
  /**
   * Set the {@code opName} property.
   * @see com.tridium.obix.server.BObixOp#opName
   */
  public void setOpName(String v) { setString(opName, v, null); }

////////////////////////////////////////////////////////////////
// Property "opIn"
////////////////////////////////////////////////////////////////
  
  /*n
   * Slot for the {@code opIn} property.
   * @see com.tridium.obix.server.BObixOp#getOpIn
   * @see com.tridium.obix.server.BObixOp#setOpIn
   * nn*/
  public static final Property opIn = newProperty(0, "obix:Nil", null);  
  
  /**
   * Get the {@code opIn} property.
   * @see com.tridium.obix.server.BObixOp#opIn
   */
  public String getOpIn() { return getString(opIn); }
  
  /**
   * Set the {@code opIn} property.
   * @see com.tridium.obix.server.BObixOp#opIn
   */
  public void setOpIn(String v) { setString(opIn, v, null); }

////////////////////////////////////////////////////////////////
// Property "opOut"
////////////////////////////////////////////////////////////////
  
  /*n
   * Slot for the {@code opOut} property.
   * @see com.tridium.obix.server.BObixOp#getOpOut
   * @see com.tridium.obix.server.BObixOp#setOpOut
   * nn*/
  public static final Property opOut = newProperty(0, "obix:Nil", null);  
  
  /**
   * Get the {@code opOut} property.
   * @see com.tridium.obix.server.BObixOp#opOut
   */
  public String getOpOut() { return getString(opOut); }
  
  /**
   * Set the {@code opOut} property.
   * @see com.tridium.obix.server.BObixOp#opOut
   */
  public void setOpOut(String v) { setString(opOut, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
 
  /*n
   * BObixOp class TYPE
   * nn*/
  public static final Type TYPE = Sys.loadType(BObixOp.class);
/*+ ------------ END GENERATED CODE ------------ +*/

  public Type getType() { return TYPE; }
  
  /**
   * These fields are never set here; the values live in the opName, opIn and opOut properties.
   */
  String name;
  String in;
  String out;
}
