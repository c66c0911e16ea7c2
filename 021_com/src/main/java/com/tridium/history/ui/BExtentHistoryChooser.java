/*
 * Extent chooser whose base type follows the chosen history: rootChanged casts the new root to
 * BIHistory and takes its resolved record type, and until then getBaseType returns BObject.TYPE.
 */
package com.tridium.history.ui;

import com.tridium.workbench.bql.builder.BExtentChooser;

import javax.baja.history.BIHistory;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BExtentHistoryChooser extends BExtentChooser
{
  public void rootChanged(BINavNode root)
  {
    BIHistory hist = (BIHistory)root;
    baseType = hist.getRecordType().getResolvedType();
  }

  public Type getBaseType() { return baseType; }

  Type baseType = BObject.TYPE;

  public static final Type TYPE = Sys.loadType(BExtentHistoryChooser.class);
  public Type getType() { return TYPE; }
}
