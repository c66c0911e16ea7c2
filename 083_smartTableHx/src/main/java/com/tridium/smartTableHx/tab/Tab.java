/*
 * Pairs a BHxView with one HxOp and an optional title, and forwards each write, process, save and
 * update call to that view with the stored op.
 */
package com.tridium.smartTableHx.tab;

import com.tridium.smartTableHx.SmartCommand;

import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.sys.BObject;

public class Tab
{

  public Tab(BHxView view, HxOp op)
  {
    // The cast selects the String-title constructor, since a bare null would also match the HxOp
    // pair.
    this(view, (String)null, op);
  }

  public Tab(BHxView view, HxOp readonly, HxOp writable)
  {
    this(view, null, readonly, writable);
  }

  public Tab(BHxView view, String title, HxOp op)
  {
    this.view = view;
    this.title = title;
    this.op = op;
  }

  public Tab(BHxView view, String title, HxOp readonly, HxOp writable)
  {
    this.view = view;
    this.title = title;
    // The read-only op becomes the tab's op; the writable op is only passed to matchReadonly.
    this.op = readonly;
    SmartCommand.matchReadonly(readonly, writable);
  }

  public void write()
    throws Exception
  {
    view.write(op);
  }

  public boolean process()
    throws Exception
  {
    return view.process(op);
  }

  public BObject save()
    throws Exception
  {
    return view.save(op);
  }

  public void update()
    throws Exception
  {
    view.update(op);
  }

  public String title;
  public BHxView view;
  public HxOp op;

}
