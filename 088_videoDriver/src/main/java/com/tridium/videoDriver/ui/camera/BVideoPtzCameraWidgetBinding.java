package com.tridium.videoDriver.ui.camera;

import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;
import javax.baja.ui.BWidget;

/**
 * Binds a widget's own BBinding children as one group: lifecycle calls go to every child, and a
 * fired event goes to each until one handles it.
 */
@SuppressWarnings("serial") 
public class BVideoPtzCameraWidgetBinding extends BBinding
{
  /**
   * The parent's BBinding children get the forwarded calls; the no-arg constructor leaves this
   * null.
   */
  public BVideoPtzCameraWidgetBinding( BWidget parentWidget )
  {
    this.parentWidget = parentWidget;
  }

  public Type getType()
  {
    return TYPE;
  }

  /** Forwards the call to the BBinding children of the parent widget,
      if there is one, then invokes <code>super</code>. */
  public Object fw(int what, Object a, Object b, Object c, Object d)
  {
    BBinding[] kids = kids();

    for(int i=0; i<kids.length; i++)
      kids[i].fw(what, a, b, c, d);

    return super.fw(what, a, b, c, d);
  }

  /** The BBinding children of the parent widget; none when built through the no-arg constructor. */
  private BBinding[] kids()
  {
    if(parentWidget == null) return new BBinding[0];
    // The array class is looked up once and cached in the static field; a race between threads
    // only repeats the same lookup.
    return (BBinding[])parentWidget.getChildren(bBindingClass == null ? (bBindingClass = classForName("[Ljavax.baja.ui.BBinding;", false)) : bBindingClass);
  }

  /**
   * Overridden to invoke {@link javax.baja.ui.BWidget#getChildren getChildren} (<code>[Ljavax.baja.ui.BBinding;</code>).
   * <p>
   * Each element's method of the same name will be invoked.
   *
   * @see javax.baja.ui.BBinding
   */
  public void started()
    throws Exception
  {
    BBinding[] kids = kids();

    for(int i=0; i<kids.length; i++)
      kids[i].started();
  }

  /**
   * Overridden to invoke {@link javax.baja.ui.BWidget#getChildren getChildren} (<code>[Ljavax.baja.ui.BBinding;</code>).
   * <p>
   * Each element's method of the same name will be invoked.
   *
   * @see javax.baja.ui.BBinding
   */
  public void stopped()
    throws Exception
  {
    BBinding[] kids = kids();

    for(int i=0; i<kids.length; i++)
      kids[i].stopped();
  }

  /**
   * Overridden to invoke {@link javax.baja.ui.BWidget#getChildren getChildren} (<code>[Ljavax.baja.ui.BBinding;</code>).
   * <p>
   * Each element's method of the same name will be invoked.
   *
   * @see javax.baja.ui.BBinding
   */
  public void targetChanged()
  {
    BBinding[] kids = kids();

    for(int i=0; i<kids.length; i++)
      kids[i].targetChanged();
  }

  /**
   * Overridden to invoke {@link javax.baja.ui.BWidget#getChildren getChildren} (<code>[Ljavax.baja.ui.BBinding;</code>).
   * <p>
   * Each element's method of the same name will be invoked.
   *
   * @see javax.baja.ui.BBinding
   */
  public void changed(Property p, Context cx)
  {
    BBinding[] kids = kids();

    for(int i=0; i<kids.length; i++)
      kids[i].changed(p, cx);
  }

  /**
   * Overridden to invoke {@link javax.baja.ui.BWidget#getChildren getChildren} (<code>[Ljavax.baja.ui.BBinding;</code>).
   * <p>
   * Each element's method of the same name will be invoked until one of them
   * returns true. If none does, <code>super()</code> is invoked.
   *
   * @see javax.baja.ui.BBinding
   */
  public boolean firedOnWidget( Topic topic, BValue value, Context cx )
  {
    // The first child that returns true stops the loop, so children later in the array never see
    // that event.
    BBinding[] kids = kids();

    for(int i=0; i<kids.length; i++)
      if( kids[i].firedOnWidget( topic, value, cx ) )
        return true;

    return super.firedOnWidget( topic, value, cx );
  }

  public BIcon getIcon()
  {
    return icon;
  }

  public BVideoPtzCameraWidgetBinding() {}

  /**
   * Source parent widget.
   */
  BWidget parentWidget;

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BVideoPtzCameraWidgetBinding.class);
  private static final BIcon icon = BIcon.make("module://videoDriver/icons/camera.png");

////////////////////////////////////////////////////////////////
// Private
////////////////////////////////////////////////////////////////

  static private Class bBindingClass;

  /**
   * With isArray false, the array type name gives its element type, so this yields BBinding.class,
   * not BBinding[].class. A missing class is rethrown as an Error, which callers do not catch.
   */
  static private Class classForName(String name, boolean isArray)
  {
    try
    {
      Class c = Class.forName(name);
      return isArray ? c : c.getComponentType();
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
