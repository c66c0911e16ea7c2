package com.tridium.alarm;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

//
// Class for text formatting operations
//
public class BTextCustomizer
  extends BComponent
{
  /**
   * Slot for the op property.
   * @see #getOp
   * @see #setOp
   */
  public static final Property op = newProperty(0, BTextOp.useExisting, null);

  /**
   * Slot for the text property.
   * @see #getText
   * @see #setText
   */
  public static final Property text = newProperty(0, BFormat.make(""), null);

  //-- Object & BObject interface methods ---------------------------------------------------------

  /**
   * Type for this component instance.
   *
   * @see          #getType
   */
  public static final Type TYPE = Sys.loadType(BTextCustomizer.class);

  /**
   * Get the runtime type info for this object instance.
   *
   * @see          #TYPE
   */
  public Type getType() { return TYPE; }


  //-- Constructors -------------------------------------------------------------------------------

  /**
   * Constructors.
   */
  public BTextCustomizer()
  {
  }

  /**
   * Sets the operation and its format text in one step, so the customizer is fully configured on
   * creation.
   */
  public BTextCustomizer(BTextOp top, BFormat tformat)
  {
    setOp(top);
    setText(tformat);
  }


  //-- Property accessors -------------------------------------------------------------------------

  /**
   * Get the op property.
   * @see #op
   */
  public BTextOp getOp(){
    return (BTextOp)get(op);
  }

  /**
   * Set the op property.
   * @see #op
   */
  public void setOp(BTextOp v) {
    set(op, v, null);
  }

  /**
   * Get the text property.
   * @see #text
   */
  public BFormat getText() {
    return (BFormat)get(text);
  }

  /**
   * Set the text property.
   * @see #text
   */
  public void setText(BFormat v) {
    set(text, v, null);
  }


  /**
   * Returns the customized version of a text
   */
  public String customize(String orig)
  {
    // Dispatches on the ordinal rather than on instances, so the case labels must match the
    // ordinal constants declared in BTextOp.
    switch(getOp().getOrdinal())
    {
      case BTextOp.USE_EXISTING :
        return orig;
      case BTextOp.REPLACE :
        // The format is evaluated against this component, so any slot references in the text
        // resolve relative to the customizer.
        return getText().format(this);
      case BTextOp.PREPEND :
        // For example, format text "URGENT: " with orig "Fan fault" gives "URGENT: Fan fault".
        return getText().format(this) + orig; 
      case BTextOp.APPEND : 
        return orig + getText().format(this);
      // Any unrecognised ordinal leaves the text unchanged, the same as useExisting.
      default: return orig; 
    }  
  }
  

}
