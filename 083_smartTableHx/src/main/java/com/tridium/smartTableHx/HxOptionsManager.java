/*
 * Loads and saves BOptions for an Hx request, preferring options mounted as children of the base
 * component over copies kept in the HTTP session. A lookup falls back from the type's session key
 * to its default key, and then to a new instance of the type. A save writes to the mounted store
 * when that store already holds options of the type, and to the session otherwise.
 */
package com.tridium.smartTableHx;

import javax.baja.hx.HxOp;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Type;
import javax.baja.ui.options.BOptions;
import javax.baja.ui.options.OptionsManager;

public class HxOptionsManager
  implements OptionsManager
{
  public BOptions load(TypeInfo type)
  {
    return load(type.getTypeSpec().getResolvedType());
  }

  public BOptions load(Type type)
  {
    return load(type.toString(), type);
  }

  public BOptions load(Type type, boolean useDefault)
  {
    return load(type.toString(), type, useDefault);
  }

  public BOptions load(String typeStr, Type type)
  {
    return load(typeStr, type, true);
  }

  /**
   * For example, for a type with no mounted options and no "-options" attribute, useDefault true
   * reads the "-defaultOptions" attribute, and if that is absent too, returns type.getInstance().
   */
  public BOptions load(String typeStr, Type type, boolean useDefault)
  {
    BOptions mountedOptions = getMountedOptions(type);
    if (mountedOptions != null)
      return mountedOptions;

    String sessionScope = scope(type);
    Object opt = op.getRequest().getSession().getAttribute(sessionScope);
    if (opt == null && useDefault)
    {
      sessionScope = scopeDefault(type);
      opt = op.getRequest().getSession().getAttribute(sessionScope);
    }

    if (opt != null)
      return (BOptions)opt;

    return (BOptions)type.getInstance();
  }

  public void save(BOptions opt)
  {
    // keep in the session unless the options are mounted on the base component
    if (getMountedOptions(opt.getType()) == null)
      op.getRequest().getSession().setAttribute(scope(opt.getType()), opt);
    else
      saveMounted(opt);
  }

  public void saveMounted(BOptions opt)
  {
    // A copy is mounted, so later changes to the caller's object do not reach the component; an
    // existing mounted instance is replaced in its slot, and otherwise the copy is added under a
    // null name.
    opt = (BOptions)opt.newCopy();
    BOptions mounted = getMountedOptions(opt.getType());
    if (mounted != null)
    {
      base.asComponent().set(mounted.getPropertyInParent(), opt);
    }
    else
    {
      base.asComponent().add(null, opt);
    }
  }

  public BOptions getMountedOptions(Type opType)
  {
    // A base that is not a BComponent never has mounted options, so its options always go to the
    // session.
    if (base instanceof BComponent)
    {
      // take the last mounted option of this type we found
      BOptions[] mountedOpts = (BOptions[])base.asComponent().getChildren(opType.getTypeClass());
      if (mountedOpts.length > 0)
        return mountedOpts[mountedOpts.length-1];
    }
    return null;
  }

  public void saveDefault(BOptions opt)
  {
    op.getRequest().getSession().setAttribute(scopeDefault(opt.getType()), opt);
  }

  public static String scope(Type type)
  {
    return new StringBuffer().append(type.toString()).append("-options").toString();
  }

  static String scopeDefault(Type type)
  {
    return new StringBuffer().append(type.toString()).append("-defaultOptions").toString();
  }

  public void saveAll()
  {
    // Callers must save options objects one at a time, because this method always throws
    // IllegalStateException.
    throw new IllegalStateException("No saveAll");
  }

  /**
   * Uses the object from op.get() as the base.
   */
  public HxOptionsManager(HxOp op)
  {
    this(op.get(), op);
  }

  public HxOptionsManager(BObject base, HxOp op)
  {
    this.base = base;
    this.op = op;
  }

  private HxOp op;
  private BObject base;
}
