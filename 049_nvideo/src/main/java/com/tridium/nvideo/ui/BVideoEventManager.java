/*
 * Supplies the point manager for video events, whose model lets the user create only boolean,
 * string and numeric control points. The manager builds its model through makeModel, and that
 * model's getNewTypes hands back the shared VALID_DB_TYPES array.
 */
package com.tridium.nvideo.ui;

import com.tridium.ndriver.ui.point.BNPointManager;
import com.tridium.ndriver.ui.point.NPointModel;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BStringPoint;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * Manager for the Video events.
 *
 */
public class BVideoEventManager
  extends BNPointManager
{
////////////////////////////////////////////////////////////////
// Type 
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BVideoEventManager.class);

  public Type getType() { return TYPE; }

  public static final MgrTypeInfo[] VALID_DB_TYPES = MgrTypeInfo.makeArray(new TypeInfo[] {
    BBooleanPoint.TYPE.getTypeInfo(),
    BStringPoint.TYPE.getTypeInfo(),
    BNumericPoint.TYPE.getTypeInfo()
    });

  /**
   * An inner class, so each model reaches its enclosing manager through the owner field.
   */
  class EventMgrModel
    extends NPointModel
  {
    public MgrTypeInfo[] getNewTypes()
    {
      return VALID_DB_TYPES;
    }

    public EventMgrModel(BNPointManager manager)
    {
      super(manager);
    }

    final BVideoEventManager owner = BVideoEventManager.this;
  }

  protected MgrModel makeModel()
  {
    return new EventMgrModel(this);
  }
}
