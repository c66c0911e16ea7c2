/*
 * Builds a Workbench manager view by supplying three collaborators: a model whose columns edit
 * export rows, a controller whose discover command drives the learn, and a learn that shows a tree
 * of writable points to add as exports.
 */
package com.tridium.obix.driver.export.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;

public class BObixExportManager extends BAbstractManager
{
  protected MgrModel makeModel()
  {
    return new ObixExportModel(this);
  }
  protected MgrController makeController()
  {
    return new ObixExportController(this);
  }
  protected MgrLearn makeLearn()
  {
    return new ObixExportLearn(this);
  }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BObixExportManager.class);
  public Type getType() { return TYPE; }
}
