/*
 * Workbench manager view that lists category filter components in a table and adds a command for
 * testing the selected filters. The model shows only BCategoryFilter children, offers that type
 * for new rows, and uses the four columns built by initColumns in the constructor. The controller
 * appends a test command to the inherited commands and enables it only while at least one row is
 * selected. Running the test sends the selected filters' handle ords to the category filter
 * extension being viewed. That call returns a job ord, which is then opened with JobTracker.
 */
package com.tridium.exporttags.ui;

import com.tridium.exporttags.category.BCategoryFilter;
import com.tridium.exporttags.category.BCategoryFilterExt;
import com.tridium.workbench.category.Category;

import javax.baja.category.BCategoryMask;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 *  This is a manager for viewing and editing category filters.
 */
public final class BCategoryFilterManager
  extends BAbstractManager
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public final Type getType() { return TYPE; }

  /** Get the type for this type. */
  public static final Type TYPE = Sys.loadType(BCategoryFilterManager.class);

  /**
   * @return the model
   * @see com.tridium.exporttags.ui.BCategoryFilterManager.Model
   */
  @Override
  protected final MgrModel makeModel()
  {
    return new Model();
  }

  /**
   * @return the controller
   * @see com.tridium.exporttags.ui.BCategoryFilterManager.Controller
   */
  @Override
  protected final MgrController makeController()
  {
    return new Controller();
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////
  private MgrColumn colName;
  private MgrColumn colType;

  private MgrColumn colPropertyFilters;
  private MgrColumn colCategoryMask;

  /**
   * Column array shared with the model. It is filled once by initColumns and returned as-is from
   * makeColumns, so the table's column order is the order set there.
   */
  private MgrColumn[] cols;

  /**
   * The manager's model.
   */
  private class Model
    extends MgrModel
  {
    public Model() { super(BCategoryFilterManager.this); }

    @Override
    protected MgrColumn[] makeColumns() { return cols; }

    @Override
    public Type[] getIncludeTypes() { return new Type[] { BCategoryFilter.TYPE }; }
    public MgrTypeInfo[] getNewTypes() { return MgrTypeInfo.makeArray(BCategoryFilter.TYPE); }
  }

  /**
   * The manager's controller
   */
  private class Controller
    extends MgrController
  {
    public Controller()
    {
      super(BCategoryFilterManager.this);
      // Runs after the testCmd field initializer, which Java executes once the super constructor
      // returns, so the command already exists here.
      testCmd.setFlags(7);
    }

    protected MgrController.IMgrCommand[] makeCommands()
    {
      IMgrCommand[] results = super.makeCommands();
      IMgrCommand[] append = new IMgrCommand[]{testCmd};
      // The test command is placed after every inherited command.
      return append(results, append);
    }

    @Override
    public void updateCommands()
    {
      // Enables the test only while one or more rows are selected; an empty selection would
      // otherwise submit an empty ord list.
      testCmd.setEnabled(getController().getSelectedComponents().length > 0);
      super.updateCommands();
    }

    private TestCmd testCmd = new TestCmd();

  }

  private class TestCmd
    extends MgrController.MgrCommand
  {
    public TestCmd()
    {
      super(BCategoryFilterManager.this, lex, "commands.testCategoryFilters");
    }

    @Override
    public CommandArtifact doInvoke()
      throws Exception
    {
      BComponent[] comps = getController().getSelectedComponents();

      BOrd[] ords = new BOrd[comps.length];
      for (int i = 0; i < comps.length; i++)
      {
        BComponent comp = comps[i];
        // Handle ords identify each selected filter by its component handle and are gathered in
        // selection order into the list passed to the test.
        ords[i] = comp.getHandleOrd();
      }
      // The viewed value must be a BCategoryFilterExt; any other value makes this cast throw.
      BCategoryFilterExt cf = (BCategoryFilterExt)getCurrentValue();
      BOrd job = cf.submitCategoryFilterTest(BOrdList.make(ords));
      // The returned job ord is handed to JobTracker together with this manager and the extension
      // that started the job.
      JobTracker.open(BCategoryFilterManager.this, cf, job);
      return null;
    }
  }

  /**
   * A column for category filter propertyFilters.
   */
  private static class PropFiltersCol
    extends MgrColumn.Prop
  {
    private PropFiltersCol() { super(BCategoryFilter.stationInfoPropertyFilters, 1); }


    @Override
    public String toDisplayString(Object component, Object value,  Context cx)
    {
      String s = super.toDisplayString(component, value, cx);
      // Long values are cut for the table. A 60-character string shows its first 49 characters
      // plus "...", 52 in all, while strings of 50 or fewer characters are shown whole.
      if (s.length() > 50)
        return s.substring(0, 49) + "...";
      return s;
    }

  }

  private class CategoryMaskCol
    extends MgrColumn.Prop
  {
    private CategoryMaskCol() { super(BCategoryFilter.categoryMask, 1); }

    public String toDisplayString(Object component, Object value, Context cx)
    {
      BWbShell shell = getWbShell();
      BCategoryMask cmask = (BCategoryMask)value;
      // Loads one more category than the mask's size, and the loop below starts at index 1, so the
      // first loaded category is never listed.
      Category.Result catResult = Category.load(shell, (cmask.size() + 1));
      StringBuffer sb = new StringBuffer();
      // Start at 1, skipping the first category
      for (int i = 1; i < catResult.categories.length; i++)
      {
        // Each category is tested by its own index in the mask, not by its position in the array.
        // With categories A and C set, the result reads "A ,C"; with none set, it is empty.
        if (cmask.get(catResult.categories[i].index))
        {
          if (sb.length() > 0)
            sb.append(" ,");
          sb.append(catResult.categories[i].display);
        }
      }
      return sb.toString();
    }

  }


  private static final Lexicon lex = Lexicon.make(BCategoryFilterManager.class);

  private final void initColumns()
  {
    //columns
    colName      = new MgrColumn.Name();
    colType      = new MgrColumn.Type(2);
    colPropertyFilters = new PropFiltersCol();
    colCategoryMask = new CategoryMaskCol();

    cols = new MgrColumn[]{ colName,
                            colType,
                            colPropertyFilters,
                            colCategoryMask
                          };
  }

  /**
   * Constructor
   */
  public BCategoryFilterManager()
  {
    initColumns();
  }
}
