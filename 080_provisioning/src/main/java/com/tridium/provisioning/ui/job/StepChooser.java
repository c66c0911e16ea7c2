/*
 * Lets the user pick a job step factory that can act on a target object and, through choose, has
 * that factory build the step. All concrete BJobStepFactory types in the registry are instantiated
 * on first use and cached in a static field. The list is sorted by type display name, then
 * filtered by each factory's isValidFor(target). With no match, an error dialog is shown and null
 * is returned; with exactly one match, it is returned without a dialog. Otherwise a modal table
 * dialog lets the user pick one row, with OK tied to a single selection.
 */
package com.tridium.provisioning.ui.job;

import com.tridium.platform.ui.util.BBox;
import com.tridium.platform.ui.util.BCommandBoundTable;
import com.tridium.platform.ui.util.BCommandDialog;
import com.tridium.platform.ui.util.BCommandEnablePolicy;
import com.tridium.platform.ui.util.CommandBindings;
import com.tridium.platform.ui.util.DialogCommand;
import com.tridium.provisioning.job.BProvisioningJobStep;

import java.util.Comparator;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.nre.util.Array;
import javax.baja.util.IFilter;
import javax.baja.util.Lexicon;

/***************************************************************
 * StepChooser
 **********************************************************************/

public class StepChooser
{
  /**
   * Choose a job step to add to a job.
   */
  public static BProvisioningJobStep choose(BWidget owner, BObject target, Context cx)
    throws Exception
  {
    BJobStepFactory jsv = chooseFactory(owner, target, cx);
    
    // Null means no factory was valid or no row was chosen in the dialog, and in that case no step
    // is built.
    return (jsv == null) ? null : jsv.makeStep(owner, target, cx);
  }
  
  /**
   * Choose a step factory to add to a job.
   */
  public static BJobStepFactory chooseFactory(BWidget owner, BObject target, Context cx)
    throws Exception
  {
    // Sorting by display name in the given context fixes the row order the user sees in the
    // dialog.
    Array sortedFactories = getAllFactories().sort(new FactoryComparator(cx)); 
    return chooseFactory(owner, target, sortedFactories, cx);
  }
  
  /**
   * Choose a step factory to add to a job, from a given list.
   */
  public static BJobStepFactory chooseFactory(BWidget owner, BObject target, Array list, Context cx)
    throws Exception
  {
    // Factories whose isValidFor throws are dropped instead of aborting the chooser.
    Array choices = list.filter(new StepFilter(target));

    if (choices.size() == 0)
    {
      BDialog.error(owner,
        lex.getText("StepChooser.noFactories.dlgTitle"),
        lex.getText("StepChooser.noFactories.dlgMessage"));
      return null;
    }
    
    // A single candidate is returned without asking, so the caller sees no dialog in that case.
    if (choices.size() == 1)
      return (BJobStepFactory)choices.get(0);
    
    // bindings
    CommandBindings bindings = new CommandBindings();
    
    // table model
    FactoryModel tm = new FactoryModel(choices, cx);
    
    // table
    BTable table = new BCommandBoundTable(tm, new CommandBindings.TableController(bindings));
    
    // commands
    DialogCommand okCommand     = DialogCommand.makeOk(table);
    DialogCommand cancelCommand = DialogCommand.makeCancel(table);
    
    // bindings
    bindings.addCommand(okCommand, BCommandEnablePolicy.singleSelection);
    // OK is enabled only while exactly one row is selected, and a double-click on a row runs OK.
    bindings.addCommand(cancelCommand, BCommandEnablePolicy.always);
    bindings.setDoubleClickCommand(okCommand);
    
    // dialog message label
    BLabel description = new BLabel(lex.getText("StepChooser.dlgMessage"));
    description.setHalign(BHalign.left);
    
    // pane
    BBorderPane pane =
    new BBorderPane(
      new BEdgePane(description, new BBox(300, 0), new BBox(0, 200),
        null, new BBorderPane(
          new BBorderPane(table, BBorder.inset, BInsets.DEFAULT), 10, 0, 4, 0)),
          4, 10, 4, 10);
    
    // open modal dialog
    int result = BCommandDialog.open(owner, lex.getText("StepChooser.dlgTitle"), pane,
      new DialogCommand[] {okCommand, cancelCommand});

    // result
    if (result == 1)
    {
      // Reads the selection after the dialog closes; the model's row index maps directly into the
      // filtered, sorted list.
      return tm.getFactoryAt(table.getSelection().getRow());
    }
          
    return null;
  }

  private static Array getAllFactories()
  {
    // Registry lookup and instantiation happen only while the cache is null, and later calls reuse
    // the same Array.
    if (factories == null)
    {
      // The Array is typed with the BJobStepFactory class, loaded by name on first need and kept
      // in jobStepFactoryClass.
      Array factoriesArray = new Array(jobStepFactoryClass != null ? jobStepFactoryClass 
          : (jobStepFactoryClass = loadClass("com.tridium.provisioning.ui.job.BJobStepFactory")));
      
      // Each concrete factory type contributes one instance from getInstance.
      TypeInfo[] types = Sys.getRegistry().getConcreteTypes(BJobStepFactory.TYPE.getTypeInfo());

      for (int i = 0; i < types.length; ++i)
      {
        factoriesArray.add(types[i].getInstance());
      }
      
      factories = factoriesArray; 
    }
    
    return factories;
  }
  
  static Class jobStepFactoryClass;

  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError carrying the
   * same message.
   */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  
  private static Array factories = null;
  private static Lexicon lex = Lexicon.make("provisioning");

////////////////////////////////////////////////////////////////
//TableModel
////////////////////////////////////////////////////////////////  
  
  private static class FactoryModel
    extends TableModel
  {
    public FactoryModel(Array factories, Context cx)
    {
      this.factories = factories;
      this.cx        = cx;
    }
  
    public int getRowCount() { return factories.size(); }
    /**
     * Column 0 holds the factory type's display name and column 1 its description; any other index
     * throws.
     */
    public int getColumnCount() { return 2; }
    public String getColumnName(int column)
    {
      switch(column)
      {
        case 0: return lex.getText("StepChooser.name");
        case 1: return lex.getText("StepChooser.summary");
      }
      
      throw new ArrayIndexOutOfBoundsException();
    }
    public BImage getRowIcon(int row)
    {
        // The row icon comes from the factory object's own getIcon.
        return BImage.make(getFactoryAt(row).asObject().getIcon());
    }
    public Object getValueAt(int row, int column)
    {
      switch(column)
      {
        case 0: return getFactoryAt(row).getType().getDisplayName(cx);
        case 1: return getFactoryAt(row).getDescription(cx);
      }
      
      throw new ArrayIndexOutOfBoundsException();
    }
  
    public BJobStepFactory getFactoryAt(int i)
    {
      return (BJobStepFactory)factories.get(i); 
    }
  
    private Context cx = null;
    private Array factories = null;
  }

  private static class FactoryComparator
    implements Comparator
  {
    public FactoryComparator(Context cx)
    {
      this.cx = cx;
    }
    
    public int compare(Object op1, Object op2)
    {
      BJobStepFactory j1 = (BJobStepFactory)op1;
      BJobStepFactory j2 = (BJobStepFactory)op2;
      
      // String.compareTo orders by character code, so case matters: "Zeta" sorts before "alpha".
      return j1.getType().getDisplayName(cx).compareTo(j2.getType().getDisplayName(cx));
    }
    
    private Context cx = null;
  }

  private static class StepFilter
    implements IFilter
  {
    public StepFilter(BObject target)
    {
      this.target = target;
    }
    
    /**
     * Anything that is not a BJobStepFactory, or whose isValidFor throws, is rejected after its
     * stack trace is printed.
     */
    public boolean accept(Object obj)
    {
      try
      {
        BJobStepFactory stepFactory = (BJobStepFactory)obj;
        return stepFactory.isValidFor(target);
      }
      catch(Exception x)
      {
        x.printStackTrace();
      }
      
      return false;
    }
    
    private BObject target;
  }
}
