/*
 * Point manager for the RDBMS query components under a device extension. Its model defines the
 * table columns, shows only BRdbmsPointQuery components (subscribed three levels deep), and
 * creates new ones. Its controller cuts the command list down to a fixed set, enables edit
 * whenever something is selected, and opens one edit dialog for all the selected queries.
 */
package com.tridium.rdb.ui;

import javax.baja.driver.ui.point.BPointManager;
import javax.baja.driver.ui.point.PointController;
import javax.baja.driver.ui.point.PointModel;
import javax.baja.rdb.point.BRdbmsPointQuery;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEdit;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;
import javax.baja.workbench.view.BWbComponentView;

/**
 * RdbmsPointDeviceExtManager Manager.
 */
public class BRdbmsPointDeviceExtManager
        extends BPointManager
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRdbmsPointDeviceExtManager.class);

  BWbComponentView propSheet = new BWbComponentView();

  protected MgrModel makeModel() { return new Model(this, this); }

  protected MgrController makeController() { return new Controller(this, this); }

//////////////////////////////////////////////////////////////////////////
// Nested Controller and Model classes
//////////////////////////////////////////////////////////////////////////

  public static class Model
          extends PointModel
  {
    /**
     * Keeps the concrete manager next to the base manager given to PointModel.
     */
    Model(BRdbmsPointDeviceExtManager manager, BPointManager mgr)
    {
      super(mgr);
      this.manager = manager;
    }

    /**
     * Shows path, name, status and last update, then the editable SQL, two key columns and update
     * frequency, each built with flag 3.
     */
    protected MgrColumn[] makeColumns()
    {
      MgrColumn[] cols = new MgrColumn[]
              {
                      new MgrColumn.Path(2),
                      new MgrColumn.Name(),
                      new MgrColumn.Prop(BRdbmsPointQuery.status),
                      new MgrColumn.Prop(BRdbmsPointQuery.lastUpdate),
                      new MgrColumn.Prop(BRdbmsPointQuery.sql, 3),
                      new MgrColumn.Prop(BRdbmsPointQuery.keyColumn1, 3),
                      new MgrColumn.Prop(BRdbmsPointQuery.keyColumn2, 3),
                      new MgrColumn.Prop(BRdbmsPointQuery.updateFrequency, 3)
              };
      return cols;
    }

    public MgrTypeInfo[] getNewTypes()
    {
      // The new type is made from a BRdbmsPointQuery instance, so the New command offers just that
      // one type.
      return new MgrTypeInfo[] { MgrTypeInfo.make(new BRdbmsPointQuery()) };
    }

    public Type[] getIncludeTypes()
    {
      return new Type[] { BRdbmsPointQuery.TYPE };
    }

    /**
     * Subscribes three levels below the extension, so queries inside nested folders stay live in
     * the table.
     */
    public int getSubscribeDepth() { return 3; }

    /**
     * The cast fails if a type other than BRdbmsPointQuery reaches this point.
     */
    public BComponent newInstance(MgrTypeInfo type)
 throws Exception
    {
      return (BRdbmsPointQuery) type.newInstance();
    }

    private final BRdbmsPointDeviceExtManager manager;
  }


  public static class Controller
          extends PointController
 {
    public Controller(BRdbmsPointDeviceExtManager manager, BPointManager m)
    {
      super(m);
      this.manager = manager;
    }

    /**
     * Lists only these seven commands and in this order, so the controller's other commands do not
     * appear.
     */
    protected MgrController.IMgrCommand[] makeCommands()
    {
      return new MgrController.IMgrCommand[]
              {
                      newCommand,
                      edit,
                      discover,
                      cancel,
                      add,
                      match,
                      quickMatch
              };
    }

    public void updateCommands()
    {
              super.updateCommands();
      BComponent[] sel = getSelectedComponents();
      // Edit is enabled for any non-empty selection, set after the base class has updated the
      // commands.
      edit.setEnabled(sel.length > 0);
    }

    /**
     * Returns null with nothing selected; otherwise it puts every selected component into one edit
     * dialog.
     */
    public CommandArtifact doEdit(Context cx)
 throws Exception
    {
      BComponent[] selected = getSelectedComponents();
      int len = selected.length;
      if (len == 0) return null;
      MgrEdit edit = makeEdit(this.edit.getLabel());
      for(int i = 0; i < len; i++)
        edit.addRow(selected[i]);
      // Starts with all rows selected, so a change made in the dialog applies to every row being
      // edited.
      edit.setSelectAll(true);
      return edit.invoke(cx);
    }

    private final BRdbmsPointDeviceExtManager manager;
 }

  //////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////

  static final Lexicon superLexicon = Lexicon.make(MgrController.class);
  /**
   * Looked up once when the class loads and shared by all instances of this manager.
   */
  static Lexicon driverLex = Lexicon.make("driver");
  static String lexOut = driverLex.getText("out");
}
