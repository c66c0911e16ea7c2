package com.tridium.gx.awt;

import java.awt.Image;

import javax.baja.gx.BTransform;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BImageDecoder is used to decode image bytes
 */
public abstract class BImageDecoder
  extends BObject
{

  /**
   * One type descriptor is shared by every decoder subclass.
   */
  public static final Type TYPE = Sys.loadType(BImageDecoder.class);

/////////////////////////////////////////////////////////////////
// Object
/////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

/////////////////////////////////////////////////////////////////
// Decoding
/////////////////////////////////////////////////////////////////

  /**
   * Synchrounously decode image bytes.
   */
  public abstract void decode(BOrd ord, byte[] bytes, BTransform.Scale scale);

  /**
   * Get the decoded image.
   */
  public abstract Image getImage();

  /**
   * Get the animator.
   */
  public abstract ImageAnimator getAnimator();
  
}
