/*
 * A read-only view that shows a BRdbmsSession's host name and query as label pairs in a scrolling
 * grid. Saving is rejected with IllegalStateException because nothing in the view can be edited.
 * Each label pair is added in turn, so the caption is followed by its value.
 */
package com.tridium.rdb.ui;

import javax.baja.rdb.BRdbmsSession;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.workbench.view.BWbView;

/**
 * BRdbmsSessionView shows the host and query of a session.
 *
 */
public class BRdbmsSessionView extends BWbView
{

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  public static final Type TYPE= Sys.loadType(BRdbmsSessionView.class);

  protected void doLoadValue(BObject object, Context context)
    throws Exception
  {
    BRdbmsSession sess = (BRdbmsSession) object;
    BGridPane grid = new BGridPane();

    grid.add(null, new BLabel("Host: "));
    grid.add(null, new BLabel(sess.getHostName()));

    grid.add(null, new BLabel("Query: "));
    // The query is shown through its toString form, with no context passed.
    grid.add(null, new BLabel(sess.getQuery().toString()));

    setContent(new BScrollPane(grid));
  }

  protected BObject doSaveValue(BObject master, Context context)
  {
    throw new IllegalStateException();
  }

}
