/*
 * Provides the Workbench manager view for Nrio point folders, wiring a point model, a learn pane,
 * a controller and a saved view state around the device's point extension. Opening the view runs a
 * discovery; when that job completes, the job component's children become the rows of the
 * discovered-points table and are cached in lastLearn, which the State copies so that returning to
 * the view restores them without discovering again. Adding moves the discovered components
 * themselves into the selected 16-point folder or the default container. existingPoints caches the
 * proxy extensions found below the device extension; it is cleared by a new discovery and before
 * each add so that matching against existing points is redone.
 */
package com.tridium.nrio.ui;

import com.tridium.nrio.components.BUIPointEntry;
import com.tridium.nrio.points.BNrio16PointFolder;
import com.tridium.nrio.points.BNrioPointDeviceExt;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BIPointFolder;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.ui.point.BPointManager;
import javax.baja.driver.ui.point.PointController;
import javax.baja.driver.ui.point.PointModel;
import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.BatchResolve;
import javax.baja.space.Mark;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.BLearnTable;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;
import javax.baja.workbench.mgr.MgrTypeInfo;

public class BNrioPointManager
  extends BPointManager
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioPointManager.class);

  static final Lexicon lex = Lexicon.make(MgrController.class);


  static protected Lexicon abstractLex = Lexicon.make(javax.baja.driver.ui.point.BPointManager.class);

  static protected Lexicon gpioLex = Lexicon.make("nrio");
  
  static protected BImage booleanIcon = BImage.make("module://icons/x16/statusBoolean.png");
  static protected BImage floatIcon   = BImage.make("module://icons/x16/statusNumeric.png");
  static protected BImage mixIcon     = BImage.make("module://icons/x16/statusMixed.png");

  static final Log log = Log.getLog("nrio");

  /**
   * Set in init from the folder being viewed; it stays null if resolving it throws
   * IllegalStateException, and getExisting's subfolder branch resolves proxies below it.
   */
  protected BNrioPointDeviceExt deviceExt;
  /**
   * Roots last shown in the learn table; State carries this reference across navigation.
   */
  protected BComponent[] lastLearn;
  /**
   * Lazily filled by getExisting and reused until a discovery or an add sets it back to null.
   */
  protected BComponent[] existingPoints;
  
  protected MgrModel makeModel() { return new Model(this); }

  protected MgrState makeState() { return new State(); }

  protected MgrController makeController() { return new Controller(this); }

  protected MgrLearn makeLearn() { return new Learn(this); }

  public Class getPointEntryClass()
  {
    return null;
  }
  
  protected void init()
  {
    super.init();
    try
    {
      deviceExt = (BNrioPointDeviceExt)((BIPointFolder)getCurrentValue()).getDeviceExt();
      // When a subfolder rather than the extension itself is shown, the manager also subscribes to
      // the extension's component events.
      if (getCurrentValue() != deviceExt)
        registerForComponentEvents(deviceExt); 
    }
    catch (IllegalStateException treeIssue) { }
  }

  protected void updateDiscoveryRows(BComponent point)
  {
    existingPoints = null;
    BComponent[] cp = (BComponent[])point.getChildren(getPointEntryClass());
    lastLearn = cp;
    // Slots are loaded before the roots are handed to the learn table, so its rows can read slot
    // values.
    for (int i = 0; i < cp.length; i++)  cp[i].loadSlots();
    getLearn().updateRoots(cp);
  }



  public class Model extends PointModel
  {

    Model(BNrioPointManager manager)
    {
      super(manager);
    }
    
    public void load(BComponent val)
    {
      // Every load of a value also starts a discovery; a failure to start one is only logged at
      // trace level and does not stop the view from loading.
      super.load(val);
      try
      {
        getController().doDiscover(null);
      }
      catch (Exception e)
      {
        log.trace("init exception", e);
      }
    }
    

    
    
    /**
     * Instead of creating new components, the selected discovered components are moved, with their
     * row names, in one Mark operation; at least one row is required because the default parent is
     * taken from rows[0].
     */
    public CommandArtifact addInstances(MgrEditRow[] rows, Context cx)
      throws Exception
    {
        String[] names = new String[rows.length];
        BComponent[] kids = new BComponent[rows.length];
        for (int i=0; i<rows.length; ++i)
        {
          names[i] = rows[i].getName();
          kids[i] = (BComponent)rows[i].getTarget();
        }
      // do a single move
        Mark m = new Mark(kids, names);
        
        BComponent parent = (BComponent)rows[0].getEdit().getAddContainer();
        
        BComponent selected = (BComponent)getTable().getSelectedComponent();
        
        // A selected 16-point folder in the main table overrides the default container, so points
        // can be dropped straight into that folder.
        if (selected != null)
          if (selected instanceof BNrio16PointFolder)
            parent = selected;
        
        m.moveTo(parent, null);
        return null;
    }
  }

  class Learn extends MgrLearn
  {
    
    Learn(BNrioPointManager manager)
    {
      super(manager);
    }
    
    public String makeTableTitle()
    {
      return "Hardware Points";
    }
    
        protected MgrColumn[] makeColumns()
        {
          System.out.println("!!!!!! makeColumns() subclass should override !!!!!!!!!!");
          return null;
        }
        
        public boolean isMatchable(Object item, BComponent wrapper)
        {
          return false;
        }

        public void jobComplete(BJob job)
        {
          super.jobComplete(job);
          updateDiscoveryRows(job);
        }
        
        public void toRow(Object item, MgrEditRow row) throws Exception {
          System.out.println("!!!!!! toRow() subclass should override !!!!!!!!!!");
        }

        public MgrTypeInfo[] toTypes(Object item) {
          System.out.println("!!!!!! toTypes() subclass should override !!!!!!!!!!");
          return null;
        }

        /**
         * Returns the point already backed by a discovered item, or null; any exception is printed
         * and yields null, which the controller reads as not yet added.
         */
        public BComponent getExisting(Object item)
        {
          try
          {
            if (getManager().getCurrentValue() instanceof BNrioPointDeviceExt)
            { 
              
              // With no rows in the component table, no point can use the entry, so its used-by
              // marker is cleared before the default lookup; this cast expects the item to be a
              // BUIPointEntry.
              if (getManager().getModel().getTable().getComponentModel().getRowCount()==0)
                ((BUIPointEntry)item).setUsedByPoint("");

              return super.getExisting(item);
              
            }
            else
            {

            // First call in a scan resolves all proxy extensions below the device extension; for
            // example, with three proxies, the next items reuse those three without another query.
            if (existingPoints==null || existingPoints.length==0)
              existingPoints = resolveDeep(deviceExt, deviceExt.getProxyExtType());

            if ((existingPoints==null || existingPoints.length==0) && item instanceof BUIPointEntry)
              ((BUIPointEntry)item).setUsedByPoint("");

            for (int i=0; i<existingPoints.length; ++i)
            {
              BProxyExt match = (BProxyExt)existingPoints[i];
              BControlPoint existingPoint = match.getParentPoint();

              // The first proxy whose parent point matches the item wins; later matches are not
              // looked at.
              if (isExisting(item, existingPoint))
                return existingPoint;
            }
              return null;
            }
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          return null;
        }

        // resolves every component of the given type below root via bql
        private BComponent[] resolveDeep(BComponent root, Type pointExtType)
        {
          // Two steps: the BQL query returns only slot paths, and each path from the first column
          // becomes an ord that is then batch-resolved against the same root to get the live
          // components.
          BITable result = (BITable)BOrd.make("bql:select slotPath from "+pointExtType).get(root);
          BOrd[] ords = new BOrd[result.size()];
          Column slotPathCol = result.getColumns().get(0);
          for (int i=0; i<ords.length; ++i)
            ords[i] = BOrd.make(result.get(i, slotPathCol).toString());

          BatchResolve br = new BatchResolve(ords);
          br = br.resolve(root);

          BComponent[] points = br.getTargetComponents();

          return points;
        }        

      }
  
  public class Controller extends PointController
  {
    
    Controller(BNrioPointManager manager)
    {
      super(manager);
    }
    
    /**
     * Order of this array sets the order of the commands shown.
     */
    protected MgrController.IMgrCommand[] makeCommands()
    {
      return new MgrController.IMgrCommand[]{
          newFolder,
          allDescendants,
          edit,             
          learnMode,        
          discover,         
          add,             
      };
       
    }
    
    public MgrController.IMgrCommand[] getDropDownCommands(MgrController.IMgrCommand command) 
    {
      return null;
    }
    
    /**
     * Double-clicking a learn row performs the same add as the command, but only while
     * updateCommands leaves it enabled.
     */
    public void cellDoubleClicked(BLearnTable table, BMouseEvent event, int rowIndex, int colIndex)
    {
      if (add.isEnabled())
        add.invoke();

    }
    
    
    /**
     * Runs after the base update, so its result decides the add command's state; if the lookup
     * throws, the state left by the base update stands.
     */
    public void updateCommands()
    {
      super.updateCommands();
      try
      {
        Object[] selObjs = getLearnTable().getSelectedObjects(); 

        boolean enabled = false;

        if (selObjs.length > 0)
        {
          enabled = true;
        }

          //  Prevent multiple add attempts of the same instances.

          for (int i = 0; i < selObjs.length; i++)
          {
            // One selected item that already maps to a point disables add for the whole selection;
            // two selected items with one already added, for example, leave add disabled.
            if (((Learn)BNrioPointManager.this.getLearn()).getExisting(selObjs[i]) != null)
            {
              enabled = false;
              break;
            }
          }

        add.setEnabled(enabled);
      }
      catch (Exception e) { }
    }
    
    public CommandArtifact doAdd(Context cx)
      throws Exception
    {
      // Clearing the cache forces the next getExisting to rescan, so points created by this add
      // are seen as existing.
      existingPoints = null;
      return super.doAdd(cx);
    }
  }

  static class State      
    extends MgrState
  {
    /**
     * Only the reference is kept, not a copy of the discovered components.
     */
    protected void saveForOrd(BAbstractManager manager)
    {
      super.saveForOrd(manager);
      lastLearn = ((BNrioPointManager)manager).lastLearn;
    }

    protected void restoreForOrd(BAbstractManager manager)
    {
      super.restoreForOrd(manager);
      BNrioPointManager m = (BNrioPointManager)manager;

      // Restores the learn rows from the saved roots when the view is opened again, without
      // running a new discovery.
      if (lastLearn != null) { m.lastLearn = lastLearn; m.getLearn().updateRoots(lastLearn); }
    }
    
    BComponent[] lastLearn;
  }

}
