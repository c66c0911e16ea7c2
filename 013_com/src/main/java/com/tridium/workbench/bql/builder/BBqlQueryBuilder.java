/*
 * Shows a Workbench dialog that builds a BQL query ord from widgets and can turn an existing BQL
 * ord back into those widgets. The constructor lays out a base row, an optional projection section
 * and a qualifier section, then calls doBaseChanged and parseOrd to load the starting query.
 * Widget events reach doProjChanged, doColumnChanged and doQualChanged through the three actions,
 * and the extent chooser reports its changes through the shared Support object. The inner Model
 * holds the current base, column drop-downs, qualifier rows and expression drop-down, and its
 * toOrd serializes them when the dialog closes with result 1. Saved queries live in the
 * "bqlQueries" options component, and recently used queries are kept by the MRU button.
 */
package com.tridium.workbench.bql.builder;

import com.tridium.bql.compiler.BqlTokenizer;
import com.tridium.bql.compiler.Constants;
import com.tridium.bql.compiler.Token;
import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.script.ScriptField;
import com.tridium.script.ScriptUtil;
import com.tridium.ui.BOptionDialog;
import com.tridium.ui.UiEnv;
import com.tridium.ui.theme.Theme;
import com.tridium.util.AbstractStubGen;
import com.tridium.workbench.fieldeditors.BDynamicTimeRangeFE;
import com.tridium.workbench.shell.BNiagaraWbShell;
import com.tridium.workbench.shell.OpenUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.baja.agent.AgentFilter;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.IRectGeom;
import javax.baja.gx.Insets;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.nav.BINavNode;
import javax.baja.space.BComponentSpace;
import javax.baja.space.BISpaceNode;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIComparable;
import javax.baja.sys.BModule;
import javax.baja.sys.BNumber;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BMenu;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BTextDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.list.DefaultListModel;
import javax.baja.ui.list.ListModel;
import javax.baja.ui.options.BMruButton;
import javax.baja.ui.options.BOptions;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BTreePane;
import javax.baja.ui.tree.TreeController;
import javax.baja.ui.tree.TreeNode;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.nav.tree.BNavTree;
import javax.baja.workbench.nav.tree.NavTreeNode;
import javax.baja.workbench.ord.BIOrdChooser;

/**
 * As a BIOrdChooser, openChooser builds a fresh builder for the given context and ord and returns
 * the ord the user confirms, or null.
 */
public class BBqlQueryBuilder
  extends BEdgePane
  implements BIOrdChooser
{
  /**
   * The make* methods wire widget events to these actions with linkTo. The matching do* methods
   * below contain the actual handling.
   */
  public static final Action projChanged = newAction(0, null);
  public static final Action columnChanged = newAction(0, new BWidgetEvent(), null);
  public static final Action qualChanged = newAction(0, new BWidgetEvent(), null);

  public void projChanged()
  {
    invoke(projChanged, null, null);
  }

  public void columnChanged(BWidgetEvent event)
  {
    invoke(columnChanged, event, null);
  }

  public void qualChanged(BWidgetEvent event)
  {
    invoke(qualChanged, event, null);
  }

  public Type getType()
  {
    return TYPE;
  }

  /**
   * Builds a builder whose base comes from context and whose starting query is ord, then runs the
   * modal dialog. The result is the built ord, or null when the dialog ends with any result other
   * than 1.
   */
  public static BOrd open(BWidget parent, BObject context, BOrd ord)
  {
    return new BBqlQueryBuilder(context, ord).open(parent);
  }

  public BOrd openChooser(BWidget parent, BObject context, BOrd ord, Context cx)
  {
    return open(parent, context, ord);
  }

  /**
   * A Workbench shell parent rebases the builder on the shell's active target before the dialog
   * opens. If no valid base is found there, an error display is shown and null is returned without
   * opening the dialog. On result 1 the built ord is also pushed to the MRU list.
   */
  public BOrd open(BWidget parent)
  {
    if (parent instanceof BNiagaraWbShell)
    {
      BNiagaraWbShell shell = (BNiagaraWbShell) parent;
      try
      {
        BObject base = getValidBase(shell.getActiveOrdTarget());
        reinitializeBase(base);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        OpenUtil.makeErrorDisplay(shell);
        return null;
      }
    }

    int ret = BDialog.open(parent, text("queryBuilder"), this, 3);
    if (ret == 1)
    {
      // A null expr means columns mode, the only mode in which the extent chooser contributes to
      // the ord. So only in that mode is it asked to clean up before toOrd runs.
      if (model.expr == null)
      {
        extent.cleanup();
      }
      BOrd ord = model.toOrd();
      // The MRU stores the session-relative string, the same form Save shows and stores.
      // MruController.select later turns that string back into an ord for setQuery.
      mru.getMruOptions().save(ord.relativizeToSession().toString());
      return ord;
    }
    return null;
  }

  /**
   * Walks from the given target outward through getBaseOrdTarget. It returns the first space node
   * whose session is not the local host, or the first fox session. A target chain with neither
   * throws, which open catches and reports.
   */
  public BObject getValidBase(OrdTarget ot)
  {
    OrdTarget targ = ot;
    while (targ != null)
    {
      BObject obj = targ.get();
      if (obj instanceof BISpaceNode)
      {
        if (!(((BISpaceNode) obj).getSession() instanceof BLocalHost))
        {
          return obj;
        }
      }
      else if (obj instanceof BFoxSession)
      {
        return obj;
      }
      targ = targ.getBaseOrdTarget();
    }
    throw new BajaRuntimeException("Cannot find Valid Base");
  }

  /**
   * Sets station and model.base for the new base, then redraws the base row and reparses the
   * original query against it. A failure in either step is printed and swallowed, so the dialog
   * still opens with whatever was loaded.
   */
  public void reinitializeBase(BObject base)
  {
    initializeBase(base);

    try
    {
      doBaseChanged(model.base);
      parseOrd(query);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * this.base keeps the raw context, and parseOrd later resolves sub-ords against it. model.base
   * is the root component of the station's component space. For a non-component base, the
   * "station:" ord must resolve to a BComponentSpace or the cast fails.
   */
  public void initializeBase(BObject base)
  {
    this.base = base;
    if (base instanceof BComponent)
    {
      station = ((BComponent) base).getComponentSpace();
    }
    else
    {
      station = (BComponentSpace) BOrd.make("station:").resolve(base).get();
    }
    model.base = station.getRootComponent();
  }

  /**
   * Builds no widgets and leaves model and station unset; only the constructors taking a context
   * build the pane.
   */
  public BBqlQueryBuilder()
  {
  }

  public BBqlQueryBuilder(BObject context, BOrd query)
  {
    // Uses the projected layout, with both the column section and the qualifier section.
    this(context, query, true);
  }

  /**
   * With projected false, projPane stays null, and several methods depend on that. doProjChanged
   * returns at once, setQuery and parseOrd skip column widgets, and getPropertyModel passes false
   * to scriptFields. model must exist before initializeBase, which writes model.base. makeBase
   * needs station and model.base.
   */
  public BBqlQueryBuilder(BObject context, BOrd qu, boolean projected)
  {
    query = qu;
    model = new Model();

    initializeBase(context);

    mru = new BMruButton("bqlQueryBuilder");
    mru.setMruController(new MruController(this));

    BToolBar bar = new BToolBar();
    // The Load button gets its menu from LoadController, which lists the saved queries each time
    // the menu opens.
    BButton b = new BButton(new Load(this, this), false, true);
    b.setMenuController(new LoadController());
    bar.add(null, b);

    bar.add(null, new Save(this, this));
    bar.add(null, new Manage(this, this));
    bar.add(null, new BSeparator());
    bar.add(null, mru);

    BGridPane g = new BGridPane(1);
    g.setStretchColumn(0);
    g.setColumnAlign(BHalign.fill);
    g.setRowGap(15);

    g.add(null, makeBase());
    if (projected)
    {
      g.add(null, makeProjHeader());
    }
    g.add(null, makeQualHeader());

    BEdgePane ep = new BEdgePane();
    ep.setTop(bar);
    ep.setCenter(g);

    setCenter(ep);

    // This runs only after all widgets exist, because doBaseChanged touches baseLabel, periodFE
    // and extent, and parseOrd adds slices to projPane and qualPane.
    try
    {
      doBaseChanged(model.base);
      parseOrd(query);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Commands in the section headers and slices use tool-bar styling. A null bg keeps the default
   * background.
   */
  private BButton makeButton(Command cmd, BColor bg)
  {
    BButton b = new BButton(cmd);
    b.setButtonStyle(BButtonStyle.toolBar);
    if (bg != null) b.setBackground(bg.toBrush());
    return b;
  }

  /**
   * Nests the widget in a thin solid border inside an inset border. Every section is framed this
   * way.
   */
  private BWidget makeInset(BWidget w)
  {
    BBorderPane b = new BBorderPane(w, BBorder.make("1px solid black"), BInsets.make(0, 0, 0, 0));
    BBorderPane c = new BBorderPane(b, BBorder.inset, BInsets.make(0, 0, 0, 0));
    return c;
  }

  /**
   * Builds the "find" header and the "in" row: base label, base chooser button, period editor and
   * extent chooser. It sets the fields baseLabel, extent, periodFE and extentParent. Later code
   * swaps the extent widget through the "extent" slot of extentParent.
   */
  private BWidget makeBase()
  {
    BLabel l = new BLabel(text("find"));
    l.setForeground(BColor.white.toBrush());
    l.setFont(Theme.widget().getBoldText());
    l.setHalign(BHalign.left);
    BEdgePane ep = new BEdgePane();
    ep.setLeft(l);

    BBorderPane b = new BBorderPane(ep, BInsets.make(3, 6, 3, 6));
    b.setFill(BColor.make(0x666666).toBrush());

    baseLabel = new BLabel(BImage.make(station.getNavIcon()), station.getNavDisplayName(null));
    // The chooser type depends on the base object's agents; doBaseChanged later checks whether a
    // new base needs a different chooser type.
    extent = getExtentChooser((BObject) model.base);
    extent.setSupport(support);

    BBorderPane baseBorder = new BBorderPane(baseLabel, BBorder.solid, BInsets.make(1, 10, 1, 2));
    baseBorder.setFill(BColor.make(0xEEEEEE).toBrush());

    BGridPane baseGp = new BGridPane(4);
    baseGp.setHalign(BHalign.left);
    baseGp.add(null, new BLabel(text("in")));
    baseGp.add(null, new BBorderPane(baseBorder, BBorder.inset, BInsets.DEFAULT));
    baseGp.add(null, makeButton(new Chooser(this, this), null));

    // The period starts at DEFAULT. toOrd adds period parameters only when the loaded value
    // differs from DEFAULT, so an untouched editor adds nothing.
    periodFE = new BDynamicTimeRangeFE();
    periodFE.loadValue(BDynamicTimeRange.DEFAULT);
    baseGp.add("period", periodFE);

    BGridPane pane = new BGridPane(1);
    pane.setHalign(BHalign.right);
    pane.add("extent", extent);
    extentParent = pane;

    BEdgePane ep2 = new BEdgePane();
    ep2.setLeft(baseGp);
    ep2.setCenter(pane);
    BBorderPane b2 = new BBorderPane(ep2, insets);
    b2.setBorder(BBorder.make("top(black)"));

    BGridPane gp = new BGridPane(1);
    gp.setStretchColumn(0);
    gp.setColumnAlign(BHalign.fill);
    gp.setRowGap(0);
    gp.add(null, b);
    gp.add(null, b2);

    return makeInset(gp);
  }

  /**
   * Shared padding for the base row, section headers and every slice.
   */
  static BInsets insets = BInsets.make(3, 6, 3, 6);

  /**
   * Picks the default agent matching the ExtentChooser filter on the base and instantiates it. The
   * result must be a BExtentChooser or the cast fails.
   */
  private BExtentChooser getExtentChooser(BObject base)
  {
    return (BExtentChooser) base.getAgents().filter(filter).getDefault().getInstance();
  }

  /**
   * Index 0 of the mode drop-down is columns and index 1 is expression; doProjChanged relies on
   * these indices. The header is child 0 of projPane, and slices are appended after it. That is
   * why every loop that clears projPane starts at index 1.
   */
  private BWidget makeProjHeader()
  {
    BLabel l = new BLabel(text("choose"));
    l.setForeground(BColor.white.toBrush());
    l.setFont(Theme.widget().getBoldText());
    l.setHalign(BHalign.left);
    projDrop = new BListDropDown();
    projDrop.getList().addItem(text("columns"));
    projDrop.getList().addItem(text("expression"));
    projDrop.getList().getSelection().select(0);
    linkTo(projDrop, BListDropDown.listActionPerformed, projChanged);
    BGridPane g = new BGridPane(2);
    g.setColumnGap(5);
    g.add(null, l);
    g.add(null, projDrop);

    BEdgePane e = new BEdgePane();
    e.setLeft(g);
    addProj = new AddProj(this, this);
    BButton b = makeButton(addProj, BColor.make(0x666666));
    e.setRight(b);

    BBorderPane b2 = new BBorderPane(e, BInsets.make(3, 6, 3, 6));
    b2.setFill(BColor.make(0x666666).toBrush());
    BGridPane gp = new BGridPane(1);
    gp.setStretchColumn(0);
    gp.setColumnAlign(BHalign.fill);
    gp.setRowGap(0);
    gp.add(null, b2);
    projPane = gp;

    return makeInset(gp);
  }

  /**
   * Builds a column slice, then walks the widget tree of the other overload (border pane, edge
   * pane, grid, "dropdown" slot) and selects the item whose name equals value. If no item matches,
   * the first item stays selected. Any change to that layout must be mirrored in this walk.
   */
  private BWidget makeProjSlice(boolean extent, String value)
  {
    BWidget w = makeProjSlice(extent);
    BBorderPane b2 = (BBorderPane) w;
    BEdgePane ep = (BEdgePane) b2.getContent();
    BGridPane gp = (BGridPane) ep.getLeft();
    BTextDropDown drop = (BTextDropDown) gp.get("dropdown");
    ListModel model = drop.getList().getModel();
    for (int i = 0; i < model.getItemCount(); ++i)
    {
      if (model.getItem(i).toString().equals(value))
      {
        drop.getList().setSelectedIndex(i);
        drop.setText(drop.getList().getSelectedItem() + "");
        break;
      }
    }
    return w;
  }

  /**
   * With extent true it builds a column slice. Its list comes from the extent's type, it is
   * appended to model.proj, and it gets a remove button. With extent false it builds the single
   * expression slice from the base's own properties. That slice is stored as model.expr, which
   * switches toOrd to expression mode, and it has no remove button.
   */
  private BWidget makeProjSlice(boolean extent)
  {
    final BTextDropDown drop = new BTextDropDown();
    if (extent)
    {
      drop.getList().setModel(getPropertyModelFromExtent());
      model.proj.add(drop);
    }
    else
    {
      drop.getList().setModel(getPropertyModelFromBase());
      model.expr = drop;
    }
    drop.getList().setSelectedIndex(0);
    drop.setText(drop.getList().getSelectedItem() + "");
    linkTo(drop, BTextDropDown.valueModified, columnChanged);

    BGridPane g = new BGridPane(3);
    g.add("dropdown", drop);
    BLabel prompt = new BLabel(text("columnName"));
    BBorderPane bp = new BBorderPane(prompt, 0, 0, 0, 15);
    g.add(null, bp);
    // The alias starts as the display name. toOrd writes an "as" clause only when the alias
    // differs from the selected item's display name, so an untouched alias adds nothing.
    BTextField alias = new BTextField(((Item) drop.getList().getSelectedItem()).displayName);
    g.add("alias", alias);

    BEdgePane e = new BEdgePane();
    e.setLeft(g);

    BBorderPane b2 = new BBorderPane(e, insets);
    b2.setBorder(BBorder.make("top(groove)"));

    if (extent)
    {
      BButton b = makeButton(new RemoveProj(this, this, b2, drop), null);
      e.setRight(b);
    }

    return b2;
  }

  /**
   * Index 0 ("all") makes toOrd join qualifiers with " and "; any other index makes it use " or ".
   * parseOrd selects index 1 when the parsed where clause contains any "or".
   */
  private BWidget makeQualHeader()
  {
    BLabel l = new BLabel(text("qualifier"));
    l.setForeground(BColor.white.toBrush());
    l.setFont(Theme.widget().getBoldText());
    l.setHalign(BHalign.left);
    BListDropDown drop = new BListDropDown();
    drop.getList().addItem(text("all"));
    drop.getList().addItem(text("any"));
    drop.getList().setSelectedIndex(0);
    qualDrop = drop;
    BGridPane g = new BGridPane(2);
    g.add(null, l);
    g.add(null, drop);
    BEdgePane e = new BEdgePane();
    e.setLeft(g);

    BButton b = makeButton(new AddQual(this, this), BColor.make(0x666666));
    e.setRight(b);


    BBorderPane b2 = new BBorderPane(e, insets);
    b2.setFill(BColor.make(0x666666).toBrush());
    BGridPane gp = new BGridPane(1);
    gp.setStretchColumn(0);
    gp.setColumnAlign(BHalign.fill);
    gp.setRowGap(0);
    gp.add(null, b2);
    qualPane = gp;

    return makeInset(gp);
  }

  /**
   * parms is null for a new empty row. From parseOrd it holds {property path, operator, value}.
   * The Match is added to model.qual before doQualChanged runs, because doQualChanged finds the
   * row by searching model.qual for its source drop-down.
   */
  private BWidget makeQualSlice(String[] parms)
  {
    Match match = new Match();
    model.qual.add(match);

    final BTextDropDown sl = new BTextDropDown();
    sl.getList().setModel(getPropertyModelFromExtent());
    sl.getList().setSelectedIndex(0);
    sl.setText(sl.getList().getSelectedItem() + "");
    if (parms != null)
    {
      // The text is set to the parsed path even when no item name matches it, as with a dotted
      // path like "out.value". doQualChanged then sees text that differs from the selected item's
      // name and falls back to a text editor with every operator.
      sl.setText(parms[0]);
      for (int i = 0; i < sl.getList().getItemCount(); ++i)
      {
        if (((Item) (sl.getList().getItem(i))).name.equals(parms[0]))
        {
          sl.getList().setSelectedIndex(i);
          break;
        }
      }
    }
    linkTo(sl, BTextDropDown.valueModified, qualChanged);
    match.source = sl;

    BListDropDown op = new BListDropDown();
    String[] ompp = Constants.OPTYPE_STRINGS;
    for (int i = 0; i < ompp.length; ++i)
    {
      op.getList().addItem(ompp[i]);
    }
    // This initial operator list is replaced right away. doQualChanged below swaps in a
    // type-specific list and selects its first entry.
    op.getList().setSelectedIndex(5);
    match.op = op;

    final BTextField ed = new BTextField("", 40);
    match.editor = ed;

    BGridPane g = new BGridPane(3);
    g.add("source", sl);
    g.add("op", op);
    g.add("editor", ed);
    match.parent = g;

    // Picks the operator list and value editor for the selected property. It must run before the
    // parsed operator and value are applied, because it resets both the selection and the editor.
    doQualChanged(new BWidgetEvent(1, sl));

    if (parms != null)
    {
      for (int i = 0; i < op.getList().getItemCount(); ++i)
      {
        if (op.getList().getItem(i).toString().equals(parms[1]))
        {
          op.getList().setSelectedIndex(i);
          break;
        }
      }
      // A text editor takes the parsed value directly. A field editor keeps the type of its
      // current value, decodes parms[2] into that type through decodeFromString and reloads it.
      // Non-simple values keep their default, and decode errors are printed and leave the default
      // in place.
      if (match.editor instanceof BTextField)
      {
        ((BTextField) match.editor).setText(parms[2]);
      }
      else if (match.editor instanceof BWbFieldEditor)
      {
        try
        {
          BWbFieldEditor fe = (BWbFieldEditor) match.editor;
          BObject obj = fe.saveValue();
          if (obj instanceof BSimple)
          {
            obj = ((BSimple) obj).decodeFromString(parms[2]);
            fe.loadValue(obj);
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }

    BEdgePane e = new BEdgePane();
    e.setLeft(g);
    BBorderPane b2 = new BBorderPane(e, insets);
    b2.setBorder(BBorder.make("top(groove)"));

    // The remove command takes both the Match and the row's border pane, so it can drop the row
    // from model.qual and from qualPane.
    BButton b = makeButton(new RemoveQual(this, this, match, b2), null);
    e.setRight(b);

    return b2;
  }

  /**
   * Called by the extent chooser when its selection changes. It acts only in columns mode. For
   * every column drop-down and every qualifier row, it rebuilds the property list from the
   * extent's new type. It reselects the previous entry when an item with the same name still
   * exists, and otherwise selects the first entry.
   */
  class Support
    extends BExtentChooser.Support
  {
    public void changed()
    {
      if (model.expr == null)
      {
        if (projPane != null)
        {

          for (int i = 0; i < model.proj.size(); ++i)
          {
            BTextDropDown drop = (BTextDropDown) model.proj.get(i);
            ListModel lm = drop.getList().getModel();
            // The previous selection's name is read before the model is replaced, because it is
            // needed afterwards to find the matching entry in the new list.
            String val = lm.getItem(lm.getSelection().getItem()).toString();
            lm = getPropertyModelFromExtent();
            drop.getList().setModel(lm);
            drop.getList().setSelectedIndex(0);
            for (int x = 0; x < lm.getItemCount(); ++x)
            {
              if (lm.getItem(x).toString().equals(val))
              {
                drop.getList().setSelectedIndex(x);
                break;
              }
            }
            drop.setText(drop.getList().getSelectedItem() + "");
            drop.relayout();
          }
        }
        for (int i = 0; i < model.qual.size(); ++i)
        {
          Match match = (Match) model.qual.get(i);
          ListModel lm = match.source.getList().getModel();
          String val = lm.getItem(lm.getSelection().getItem()).toString();
          lm = getPropertyModelFromExtent();
          match.source.getList().setModel(lm);
          match.source.getList().setSelectedIndex(0);
          for (int x = 0; x < lm.getItemCount(); ++x)
          {
            if (lm.getItem(x).toString().equals(val))
            {
              match.source.getList().setSelectedIndex(x);
              break;
            }
          }
          // Only a row whose previous property is gone gets its operator list and editor rebuilt.
          // A row whose name still matches keeps its operator and entered value.
          if (!match.source.getList().getSelectedItem().toString().equals(val))
          {
            doQualChanged(new BWidgetEvent(1, match.source));
          }
          match.source.relayout();
        }
      }
    }
  }

  /**
   * Replaces the whole query with ord. It resets the model, removes every slice after the header
   * (child 0) of both panes, parses ord into new slices and refits the dialog height. MRU
   * selection and saved-query loading use it. Exceptions are printed.
   */
  private void setQuery(BOrd ord)
  {
    try
    {
      model.expr = null;
      model.proj.clear();
      model.qual.clear();
      if (projPane != null)
      {
        BWidget[] kids = projPane.getChildWidgets();
        for (int i = 1; i < kids.length; ++i)
        {
          projPane.remove(kids[i].getPropertyInParent());
        }
      }
      if (qualPane != null)
      {
        BWidget[] kids = qualPane.getChildWidgets();
        for (int i = 1; i < kids.length; ++i)
        {
          qualPane.remove(kids[i].getPropertyInParent());
        }
      }
      parseOrd(ord);
      resize();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Acts only when the pane sits in a BDialog. It keeps the dialog's position and width and sets
   * the height to the preferred height plus the window insets. The dialog therefore grows or
   * shrinks as slices are added or removed.
   */
  private void resize()
  {
    if (getShell() instanceof BDialog)
    {
      BDialog dlg = (BDialog) getShell();
      Insets windInsets = UiEnv.get().getWindowInsets(dlg);
      dlg.computePreferredSize();
      double h = dlg.getPreferredHeight() + windInsets.top + windInsets.bottom;
      IRectGeom geom = dlg.getScreenBounds();
      dlg.setScreenBounds(geom.x(), geom.y(), geom.width(), h);
    }
  }

  public void computePreferredSize()
  {
    getCenter().computePreferredSize();
    // The width is at least 750 or the content's preferred width, whichever is larger. The height
    // is the content's preferred height.
    setPreferredSize(Math.max(750, getCenter().getPreferredWidth()), getCenter().getPreferredHeight());
  }

  /**
   * A component space is replaced by its root component before it becomes model.base. The period
   * editor is shown only for history bases. In columns mode, a base needing a different chooser
   * type gets a new chooser, and the slices are refreshed through support.changed. A base with the
   * same chooser type just passes the new root to the existing chooser.
   */
  public void doBaseChanged(BINavNode source)
  {
    BINavNode n = source;
    if (n instanceof BComponentSpace)
    {
      n = (BINavNode) ((BComponentSpace) n).getRootComponent();
    }
    model.base = n;
    baseLabel.setText(n.getNavDisplayName(null));
    baseLabel.setImage(BImage.make(n.getNavIcon()));
    periodFE.setVisible(model.isHistoryQuery());

    BExtentChooser extentChooser = getExtentChooser((BObject) model.base);
    if (!extent.getType().equals(extentChooser.getType()))
    {
      if (model.expr == null)
      {
        extent = extentChooser;
        extent.setSupport(support);
        extent.rootChanged(model.base);
        extentParent.set("extent", extent);
        support.changed();
      }
    }
    else
    {
      extent.rootChanged(model.base);
    }

    // In expression mode, the expression list is rebuilt from the new base's properties. The
    // same-name selection is kept when it still exists; otherwise the first entry is selected.
    if (model.expr != null)
    {

      ListModel lm = model.expr.getList().getModel();
      String val = lm.getItem(lm.getSelection().getItem()).toString();
      lm = getPropertyModelFromBase();
      model.expr.getList().setModel(lm);
      model.expr.getList().setSelectedIndex(0);
      for (int x = 0; x < lm.getItemCount(); ++x)
      {
        if (lm.getItem(x).toString().equals(val))
        {
          model.expr.getList().setSelectedIndex(x);
          break;
        }
      }
      model.expr.relayout();
    }
  }

  /**
   * Child 0 of each pane is its header; later children are slices. qualDrop selects "all" (0) or
   * "any" (1).
   */
  BGridPane projPane;
  BGridPane qualPane;
  BListDropDown projDrop;
  BListDropDown qualDrop;

  BLabel baseLabel;
  BDynamicTimeRangeFE periodFE;
  BExtentChooser extent;
  /**
   * The grid whose "extent" slot holds the current chooser, or a BNullWidget in expression mode.
   */
  BWidget extentParent;

  AddProj addProj;


  /**
   * Index of the projection mode last applied: 0 for columns, 1 for expression. doProjChanged
   * returns early when the drop-down still shows this index. parseOrd sets it to 0 to force the
   * mode to be reapplied.
   */
  int last = 0;

  /**
   * Switching to expression mode clears the columns and their slices, adds one expression slice
   * and hides the extent chooser. Switching to columns mode drops the expression slice (child 1)
   * and installs a fresh chooser for the current base. Either way every qualifier row is removed,
   * because qualifiers apply only to the mode that was left. Adding columns is enabled only in
   * columns mode.
   */
  public void doProjChanged()
  {
    if (projPane == null) return;
    if (projDrop.getList().getSelection().getItem() == last) return;
    last = projDrop.getList().getSelection().getItem();
    boolean extent = last == 0;

    addProj.setEnabled(extent);

    BWidget[] kids = projPane.getChildWidgets();

    if (!extent)
    {
      model.proj.clear();
      for (int i = 1; i < kids.length; ++i)
      {
        projPane.remove(kids[i].getPropertyInParent());
      }
      BWidget w = makeProjSlice(false);
      projPane.add(null, w);
      extentParent.set("extent", new BNullWidget());
    }
    else
    {
      model.expr = null;
      if (kids.length > 1)
      {
        projPane.remove(kids[1].getPropertyInParent());
      }
      this.extent = getExtentChooser((BObject) model.base);
      this.extent.setSupport(support);
      extentParent.set("extent", this.extent);
    }

    model.qual.clear();
    BWidget[] kids2 = qualPane.getChildWidgets();
    for (int i = 1; i < kids2.length; ++i)
    {
      qualPane.remove(kids2[i].getPropertyInParent());
    }
    resize();
  }

  /**
   * The event may come from the drop-down or from a widget inside it, in which case its parent is
   * the drop-down. Choosing a column always resets the alias to that column's display name,
   * replacing any custom alias.
   */
  public void doColumnChanged(BWidgetEvent event)
  {
    BTextDropDown drop;
    if (event.getWidget() instanceof BTextDropDown)
    {
      drop = (BTextDropDown) event.getWidget();
    }
    else
    {
      drop = (BTextDropDown) event.getWidget().getParentWidget();
    }
    BComplex parent = drop.getParent();
    BTextField alias = (BTextField) parent.get("alias");
    Item item = (Item) drop.getList().getSelectedItem();
    alias.setText(item.displayName);
  }

  /**
   * Finds the row whose source is the changed drop-down. If the typed text differs from the
   * selected item's name, or the item has no sample instance, the row gets all seven operators and
   * a 40-column text field. Otherwise the operators depend on the type: BString gets = and like,
   * BIComparable gets the six comparisons, anything else gets = and !=. The value editor is then a
   * field editor loaded with the sample instance. Example: typing "out.value" when the selected
   * item is "out" gives the text-field case.
   */
  public void doQualChanged(BWidgetEvent event)
  {
    BTextDropDown drop;
    if (event.getWidget() instanceof BTextDropDown)
    {
      drop = (BTextDropDown) event.getWidget();
    }
    else
    {
      drop = (BTextDropDown) event.getWidget().getParentWidget();
    }
    for (int i = 0; i < model.qual.size(); ++i)
    {
      Match match = (Match) model.qual.get(i);
      if (match.source == drop)
      {
        Item item = (Item) match.source.getList().getSelectedItem();
        if (!drop.getText().equals(item.toString()) || item.obj == null)
        {
          match.op.getList().setModel(getAllOpModel());
          match.editor = new BTextField("", 40);
        }
        else
        {
          if (item.obj instanceof BString)
          {
            match.op.getList().setModel(getStringOpModel());
          }
          else if (item.obj instanceof BIComparable)
          {
            match.op.getList().setModel(getComparableOpModel());
          }
          else
          {
            match.op.getList().setModel(getObjectOpModel());
          }
          BWbFieldEditor fe = BWbFieldEditor.makeFor(item.obj);
          fe.loadValue(item.obj);
          match.editor = fe;
        }
        match.op.getList().setSelectedIndex(0);
        // The new editor replaces the "editor" slot of the row's grid, so the row shows the editor
        // matching the property type.
        match.parent.set("editor", match.editor);
      }
    }
  }

  /**
   * Used when the property type is unknown: every comparison plus like.
   */
  private ListModel getAllOpModel()
  {
    ListModel lm = new DefaultListModel();
    lm.addItem("=");
    lm.addItem("!=");
    lm.addItem("<");
    lm.addItem("<=");
    lm.addItem(">");
    lm.addItem(">=");
    lm.addItem("like");
    return lm;
  }

  /**
   * Strings allow only equality and pattern matching.
   */
  private ListModel getStringOpModel()
  {
    ListModel lm = new DefaultListModel();
    lm.addItem("=");
    lm.addItem("like");
    return lm;
  }

  /**
   * Ordered types allow every comparison but not like.
   */
  private ListModel getComparableOpModel()
  {
    ListModel lm = new DefaultListModel();
    lm.addItem("=");
    lm.addItem("!=");
    lm.addItem("<");
    lm.addItem("<=");
    lm.addItem(">");
    lm.addItem(">=");
    return lm;
  }

  /**
   * Other typed values allow only equality tests.
   */
  private ListModel getObjectOpModel()
  {
    ListModel lm = new DefaultListModel();
    lm.addItem("=");
    lm.addItem("!=");
    return lm;
  }

  /**
   * Properties of the base object itself; these feed the expression-mode list.
   */
  private ListModel getPropertyModelFromBase()
  {
    return getPropertyModel((BObject) model.base);
  }

  /**
   * Builds a sample instance of the extent's base type so its properties can be listed. For an
   * abstract type, a concrete class from AbstractStubGen is instantiated. Any failure is printed
   * and passes null on to getPropertyModel.
   */
  private ListModel getPropertyModelFromExtent()
  {
    BObject obj = null;
    try
    {
      Type type = extent.getBaseType().getTypeSpec().getResolvedType();
      if (type.isAbstract())
      {
        Class clazz = AbstractStubGen.getConcreteClass(type.getTypeClass());
        obj = (BObject) clazz.newInstance();
      }
      else
      {
        obj = type.getInstance();
      }
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }

    return getPropertyModel(obj);
  }

  /**
   * Turns each script field of obj into an Item holding its name, display name and, for a concrete
   * type, a fresh instance of that type. doQualChanged uses the instance to choose operators and a
   * field editor. A failed type lookup leaves the instance null, which doQualChanged treats as
   * untyped. The second scriptFields argument is true only when the column section exists.
   */
  private ListModel getPropertyModel(BObject obj)
  {
    ScriptField[] fields = ScriptUtil.scriptFields(obj, projPane != null);
    Item[] items = new Item[fields.length];
    for (int i = 0; i < fields.length; ++i)
    {
      items[i] = new Item(fields[i].scriptName(),
        fields[i].scriptDisplayName(obj, null), null);
      try
      {
        Type type = Sys.getType(fields[i].scriptType());
        if (!type.isAbstract())
        {
          items[i].obj = type.getInstance();
        }
      }
      catch (Exception e)
      {
      }
    }
    // Items are sorted by script name before they fill the list model.
    Arrays.sort(items, new ItemComparator());
    ListModel lm = new DefaultListModel();
    for (int i = 0; i < items.length; ++i)
    {
      lm.addItem(items[i]);
    }
    return lm;
  }

  /**
   * Orders Items by name with String.compareTo, which is case-sensitive: "Zed" sorts before
   * "alpha".
   */
  class ItemComparator
    implements Comparator
  {
    public int compare(Object o1, Object o2)
    {
      Item i1 = (Item) o1;
      Item i2 = (Item) o2;
      return i1.name.compareTo(i2.name);
    }
  }

  /**
   * One property entry in a drop-down. toString returns the script name, which is the text the
   * drop-downs show and the value parseOrd and toOrd compare.
   */
  class Item
  {
    String name;
    String displayName;
    BObject obj;

    public Item(String name, String displayName, BObject obj)
    {
      this.name = name;
      this.displayName = displayName;
      this.obj = obj;
    }

    public String toString()
    {
      return name;
    }
  }

  /**
   * A null or empty ord is ignored. Only an ord whose last query uses the "bql" scheme is parsed.
   * Everything before that query is resolved against this.base and becomes the new base, after any
   * history period parameters are stripped. The body is then read in expression mode or columns
   * mode. In columns mode its select, from and where parts become column slices, the extent and
   * qualifier rows.
   */
  private void parseOrd(BOrd ord)
    throws Exception
  {
    if (ord.isNull() || ord.toString().length() == 0)
    {
      return;
    }
    OrdQuery[] qs = ord.parse();
    // Example: "station:|slot:/Drivers|bql:select name,out where out > 5" parses into three
    // queries. x drops to 2, so "station:|slot:/Drivers" becomes the base. The select part then
    // yields columns name and out with empty aliases, and the where part yields one row {"out",
    // ">", "5"}.
    OrdQuery bql = qs[qs.length - 1];
    int x = qs.length;
    ArrayList slices = new ArrayList();
    ArrayList qual = new ArrayList();
    ArrayList aVals = new ArrayList();
    boolean all = true;
    if (bql.getScheme().equals("bql"))
    {
      x--;
      BOrd subOrd = ord.getSubOrd(0, x);
      qs = subOrd.parse();
      OrdQuery history = qs[qs.length - 1];
      if (history.getScheme().equals("history"))
      {
        subOrd = parseHistorySubOrd(subOrd, qs);
      }
      BINavNode node = (BINavNode) subOrd.resolve(base).get();
      doBaseChanged(node);
      String sql = bql.getBody();
      // A body without "select" (in any case), other than "null", is read as expression mode. Only
      // its first word, up to the first space, is used, and it selects the expression item with
      // that name.
      if (sql.toLowerCase().indexOf("select") == -1 && !sql.equals("null"))
      {
        // last is reset so that doProjChanged rebuilds the section even when the drop-down already
        // showed expression mode.
        last = 0;
        projDrop.setSelectedIndex(1);
        doProjChanged();
        int i = 0;
        while (i < sql.length() && sql.charAt(i) != ' ')
        {
          i++;
        }
        if (i > 0)
        {
          String var = sql.substring(0, i);
          ListModel lm = model.expr.getList().getModel();
          Item item;
          for (int y = 0; y < lm.getItemCount(); ++y)
          {
            item = (Item) lm.getItem(y);
            if (item.name.equals(var))
            {
              model.expr.getList().setSelectedIndex(y);
              break;
            }
          }
        }
        return;
      }
      if (projDrop != null)
      {
        projDrop.setSelectedIndex(0);
      }
      // Before the tokens are read, the section is put back in columns mode. Column slices are
      // then appended by makeProjSlice as the select list is read.
      doProjChanged();
      // token types: 1 name, 2 end of query, 11 comma, 12 dot, 13 select, 14 as, 15 where, 16 from
      BqlTokenizer tokenizer = new BqlTokenizer(bql.getBody());
      Token token = tokenizer.next();
      while (token.type != 2)
      {
        switch (token.type)
        {
          case 13:
            token = tokenizer.next();
            while (token.type != 16 &&
              token.type != 15 &&
              token.type != 2)
            {
              if (token.type == 1)
              {
                String str = token.lex;
                // Joins dotted tokens into one path, so "out.value" becomes a single column. The
                // loop leaves token on the first non-dot token, which is then checked for "as" and
                // a comma.
                while ((token = tokenizer.next()).type == 12)
                {
                  token = tokenizer.next();
                  str = str + "." + token.lex;
                }
                slices.add(str);
                if (token.type == 14)
                {
                  token = tokenizer.next();
                  aVals.add(token.lex);
                }
                else
                {
                  aVals.add("");
                }
                if (token.type == 11)
                {
                  token = tokenizer.next();
                }
                // Each parsed column gets a slice appended to model.proj in parse order. slices,
                // aVals and model.proj therefore line up by index in the loop after tokenizing.
                BWidget w = makeProjSlice(true, str);
                if (projPane != null)
                {
                  projPane.add(null, w);
                }
              }
              else
              {
                token = tokenizer.next();
              }
            }
            break;
          case 16:
            token = tokenizer.next();
            // The lexemes of every token up to where or the end are joined with no separator and
            // passed to the extent chooser as its extent text.
            StringBuffer extent = new StringBuffer();
            while (token.type != 15 &&
              token.type != 2)
            {
              extent.append(token.lex);
              token = tokenizer.next();
            }
            this.extent.setExtent(extent.toString());
            break;
          case 15:
            token = tokenizer.next();
            while (token.type != 2)
            {
              // An "and" connector is skipped. An "or" also marks the whole qualifier as "any".
              // Each row then reads a possibly dotted path, one operator lexeme and one value
              // lexeme.
              if (token.lex.equals("and"))
              {
                token = tokenizer.next();
              }
              else if (token.lex.equals("or"))
              {
                all = false;
                token = tokenizer.next();
              }
              String[] val = new String[3];
              val[0] = token.lex;
              token = tokenizer.next();
              while (token.type == 12)
              {
                token = tokenizer.next();
                val[0] += "." + token.lex;
                token = tokenizer.next();
              }
              val[1] = token.lex;
              token = tokenizer.next();
              val[2] = token.lex;
              token = tokenizer.next();
              qual.add(val);
            }
            break;
          default:
            token = tokenizer.next();
        }
      }
      // Refreshes every column list from the extent that the from clause just set, so the name
      // matching below sees that extent's properties.
      support.changed();

      BTextDropDown drop;
      BTextField field;
      String temp;
      Item real;
      ListModel lm;

      // Each parsed column is matched by name in the refreshed list. On a match, the item is
      // selected and the alias becomes the parsed alias or the item's display name. Without a
      // match, the raw path is kept as the text and the alias becomes the parsed alias or the path
      // itself.
      for (int i = 0; i < slices.size(); ++i)
      {
        drop = (BTextDropDown) model.proj.get(i);
        lm = drop.getList().getModel();
        boolean didit = false;
        for (int g = 0; g < lm.getItemCount(); ++g)
        {
          real = (Item) lm.getItem(g);
          if (real.name.equals(slices.get(i)))
          {
            drop.getList().setSelectedIndex(g);
            drop.setText(real.toString());
            temp = (String) aVals.get(i);
            field = (BTextField) drop.getParent().get("alias");
            field.setText((temp.length() > 0) ? temp : real.displayName);
            didit = true;
          }
          if (!didit)
          {
            drop.setText((String) slices.get(i));
            temp = (String) aVals.get(i);
            field = (BTextField) drop.getParent().get("alias");
            field.setText((temp.length() > 0) ? temp : (String) slices.get(i));
          }
        }
      }

      // A single "or" anywhere in the where clause switches the whole qualifier to "any".
      qualDrop.setSelectedIndex(all ? 0 : 1);

      // The qualifier rows are built last, after the extent refresh, so their property lists and
      // editors come from the final extent type.
      for (int i = 0; i < qual.size(); ++i)
      {
        String[] val = (String[]) qual.get(i);
        BWidget q = makeQualSlice(val);
        qualPane.add(null, q);
      }

    }
  }

  /**
   * For a history body "id?params", the params are decoded into periodFE and the ord is rebuilt as
   * "history:id". Any queries before the history query are joined back in front. A body without
   * "?" resets the period to DEFAULT and returns base unchanged. Unparseable params are printed,
   * and the previous period value stays in the editor.
   */
  private BOrd parseHistorySubOrd(BOrd base, OrdQuery[] components)
  {
    BOrd retVal = base;
    OrdQuery query = components[components.length - 1];
    int i = query.getBody().indexOf('?');
    if (i < 0)
    {
      periodFE.loadValue(BDynamicTimeRange.DEFAULT);
    }
    else
    {
      String arg = query.getBody().substring(i + 1);
      try
      {
        BDynamicTimeRange range = BDynamicTimeRange.fromOrdParams(arg);
        periodFE.loadValue(range);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      retVal = BOrd.make("history:" + query.getBody().substring(0, i));
      if (components.length > 1)
      {
        retVal = BOrd.make(base.getSubOrd(0, components.length - 1), retVal);
      }
    }

    return retVal;
  }


  /**
   * State read by toOrd. A non-null expr means expression mode. proj holds the column drop-downs
   * in display order, qual holds Match rows, and base is the node the query runs in.
   */
  class Model
  {
    BINavNode base;
    ArrayList proj = new ArrayList();
    ArrayList qual = new ArrayList();
    boolean matchAll = true;
    BTextDropDown expr = null;

    /**
     * True when the last query of the base's nav ord uses the "history" scheme. This controls
     * whether the period editor is shown and used.
     */
    public boolean isHistoryQuery()
    {
      OrdQuery[] ords = base.getNavOrd().parse();
      return ords[ords.length - 1].getScheme().equals("history");
    }

    /**
     * Builds "|bql:" followed by the projection. In columns mode, the extent's BQL and the where
     * clauses follow. History bases get the period params in front. The result is appended to the
     * base's nav ord. Example: columns name (alias unchanged) and out with alias "Value", plus a
     * text-editor row out > 5, give "|bql:select name,out as 'Value' where out > '5'".
     */
    public BOrd toOrd()
    {
      String bql = "|bql:";

      // No columns and no expression selects every column.
      if (proj.size() == 0 && expr == null)
      {
        bql += "select *";
      }
      else if (expr != null)
      {
        ListModel lm = expr.getList().getModel();
        // In expression mode, the body is just the selected property's name.
        bql += lm.getItem(lm.getSelection().getItem());
      }
      else
      {
        BTextDropDown drop;
        BTextField field;
        Item item;
        String val;
        for (int i = 0; i < proj.size(); ++i)
        {
          drop = (BTextDropDown) proj.get(i);
          field = (BTextField) drop.getParent().get("alias");
          item = (Item) drop.getList().getSelectedItem();
          val = drop.getText();
          // An alias is written only when needed. A chosen item whose alias still equals its
          // display name writes just the name. Free-typed text, which differs from the item name,
          // always gets "as" with the alias text.
          if (val.equals(item.name))
          {
            if (!item.displayName.equals(field.getText()))
            {
              val += " as '" + field.getText() + "'";
            }
          }
          else
          {
            val += " as '" + field.getText() + "'";
          }
          bql += ((i == 0) ? "select " : ",");
          bql += val;
        }
      }

      if (expr == null)
      {
        String fc = extent.toBql();
        if (fc != null)
        {
          bql += " " + fc;
        }

        Match m;
        for (int i = 0; i < qual.size(); ++i)
        {
          try
          {
            // The connector follows qualDrop: index 0 gives " and ", otherwise " or ". The first
            // clause is always prefixed with " where " instead.
            String temp = (qualDrop.getList().getSelectedIndex() == 0) ? " and " : " or ";
            m = (Match) qual.get(i);
            String clause = m.source.getText();
            clause += " " + m.op.getList().getSelectedItem().toString();
            if (m.editor instanceof BTextField)
            {
              clause += " '" + ((BTextField) m.editor).getText() + "'";
            }
            else if (m.editor instanceof BWbFieldEditor)
            {
              BWbFieldEditor fe = (BWbFieldEditor) m.editor;
              BObject obj = fe.saveValue();
              // Field-editor values are quoted unless they are null, numbers or booleans. For
              // example, a boolean row gives "enabled = true" and a string row gives "name = 'A'".
              // Text-editor values are always quoted.
              if (obj.isNull() || obj instanceof BNumber || obj instanceof BBoolean)
              {
                clause += " " + obj;
              }
              else
              {
                clause += " '" + obj + "'";
              }
            }


            bql += (i == 0) ? " where " : temp;
            bql += clause;
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      }

      if (isHistoryQuery())
      {
        BDynamicTimeRange dtr = BDynamicTimeRange.DEFAULT;
        try
        {
          dtr = (BDynamicTimeRange) periodFE.saveValue();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        if (!dtr.equals(BDynamicTimeRange.DEFAULT))
        {
          // The params go in front of "|bql:", so they attach to the history query. For example,
          // base "…|history:/a/b" with params P and "select *" gives "…|history:/a/b?P|bql:select
          // *", which parseHistorySubOrd splits again when the query is loaded.
          bql = "?" + dtr.toOrdParams() + bql;
        }
      }
      return BOrd.make(base.getNavOrd().toString() + bql);
    }
  }

  /**
   * One qualifier row. parent is the row's grid, whose "editor" slot doQualChanged replaces.
   * source, op and editor supply the path, operator and value that toOrd reads.
   */
  class Match
  {
    BWidget parent = null;
    BTextDropDown source = null;
    BListDropDown op = null;
    BWidget editor = null;
  }
  // misc static

  /**
   * Our module for resource lookups.
   */
  static BModule module = Sys.getModuleForClass(BBqlQueryBuilder.class);

  /**
   * text() prefixes each key with "bqlQueryBuilder." before looking it up in the workbench
   * lexicon.
   */
  static Lexicon lex = Lexicon.make("workbench");

  static String text(String key)
  {
    return lex.getText("bqlQueryBuilder." + key);
  }

  /**
   * Selects the extent-chooser agents that getExtentChooser instantiates for a base.
   */
  static AgentFilter filter = AgentFilter.is("workbench:ExtentChooser");

  /**
   * The original context object. parseOrd resolves sub-ords against it, while model.base is the
   * node currently shown as the query base.
   */
  BObject base;
  /**
   * The starting ord; reinitializeBase parses it again after rebasing.
   */
  BOrd query;

  Model model;
  BComponentSpace station;
  /**
   * One Support instance is handed to every extent chooser this builder installs, so changes from
   * any of them refresh the slices.
   */
  Support support = new Support();

  BMruButton mru;

  /**
   * Type for this class.
   */
  public static final Type TYPE = Sys.loadType(BBqlQueryBuilder.class);

  /////////////////////////////////////////////////////////////////
  // MruController
  /////////////////////////////////////////////////////////////////

  static class MruController
    extends BMruButton.MruController
  {
    /**
     * Receives the builder whose query an MRU pick replaces.
     */
    MruController(BBqlQueryBuilder builder)
    {
      this.builder = builder;
    }

    /**
     * v is the session-relative ord string stored by open. It replaces the whole current query.
     */
    public void select(String v)
    {
      builder.setQuery(BOrd.make(v));
    }

    private final BBqlQueryBuilder builder;
  }

  /////////////////////////////////////////////////////////////////
  // Controller
  /////////////////////////////////////////////////////////////////

  static class Controller
    extends TreeController
  {
    Controller(BBqlQueryBuilder builder)
    {
      this.builder = builder;
    }

    /**
     * Choosing a tree node presses OK on the enclosing dialog, so it acts like selecting the node
     * and confirming. The tree's shell must be a BOptionDialog.
     */
    @Override
    protected void doSelectAction(TreeNode node, double xpos, double ypos)
    {
      BOptionDialog dlg = (BOptionDialog) getTree().getShell();
      dlg.getOkButton().invokeAction();
    }

    private final BBqlQueryBuilder builder;
  }

  /////////////////////////////////////////////////////////////////
  // Chooser
  /////////////////////////////////////////////////////////////////
  static class Chooser
    extends Command
  {
    public Chooser(BBqlQueryBuilder builder, BWidget owner)
    {
      super(owner, "");
      this.builder = builder;
    }

    public BImage getIcon()
    {
      return browseIcon;
    }

    /**
     * Shows a read-only nav tree rooted at the station's nav parent, expanded to the current base
     * when possible; expansion errors are ignored. On result 1, the selected node becomes the new
     * base through doBaseChanged. Existing slices stay and are refreshed there.
     */
    public CommandArtifact doInvoke()
    {
      BNavTree tree = new BNavTree(builder.station.getNavParent());
      try
      {
        tree.expandToNavNode(builder.model.base);
      }
      catch (Exception eat)
      {
      }

      tree.setReadonly(true);
      tree.setController(new Controller(builder));
      BConstrainedPane cp = new BConstrainedPane(new BTreePane(tree));
      cp.setMinWidth(300);
      cp.setMinHeight(400);
      BWidget content = new BBorderPane(cp, BBorder.inset, BInsets.make(0, 0, 0, 0));

      int ret = BDialog.open(getOwner(), text("chooseBase"), content, 3);
      if (ret == 1)
      {
        NavTreeNode node = (NavTreeNode) tree.getSelection().getNode();
        if (node != null)
        {
          builder.doBaseChanged(node.getNavNode());
        }
      }

      return null;
    }

    private final BBqlQueryBuilder builder;
  }

  /////////////////////////////////////////////////////////////////
  // Manage Queries
  /////////////////////////////////////////////////////////////////

  static class Manage
    extends Command
  {
    public Manage(BBqlQueryBuilder builder, BWidget owner)
    {
      super(owner, module, "bqlQueryBuilder.manageQueries");
      this.builder = builder;
    }

    /**
     * Opens the query manager on the same "bqlQueries" options component that Save writes and
     * LoadController reads.
     */
    public CommandArtifact doInvoke()
    {
      BBqlQueryManager.openInDialog(getOwner(), builder.getQueries());
      return null;
    }

    private final BBqlQueryBuilder builder;
  }

  /////////////////////////////////////////////////////////////////
  // Load Query
  /////////////////////////////////////////////////////////////////

  static class LoadQuery
    extends Command
  {
    /**
     * One menu entry for a saved query, showing its name. Invoking it replaces the whole current
     * query with the saved ord through setQuery.
     */
    public LoadQuery(BBqlQueryBuilder builder, BWidget owner, String name, BOrd query)
    {
      super(owner, name);
      this.builder = builder;
      this.ord = query;
    }

    public CommandArtifact doInvoke()
    {
      builder.setQuery(ord);
      return null;
    }

    private BOrd ord;
    private final BBqlQueryBuilder builder;
  }

  /////////////////////////////////////////////////////////////////
  // Load
  /////////////////////////////////////////////////////////////////

  static class Load
    extends Command
  {
    /**
     * Gets its label from the module lexicon. The saved-query choices are supplied by
     * LoadController.
     */
    public Load(BBqlQueryBuilder builder, BWidget owner)
    {
      super(owner, module, "bqlQueryBuilder.loadQuery");
      this.builder = builder;
    }

    private final BBqlQueryBuilder builder;
  }

  class LoadController
    implements BAbstractButton.MenuController
  {
    public boolean isMenuDistinct()
    {
      return false;
    }

    /**
     * Reads the saved queries again each time the menu is built, so entries saved in this session
     * appear. The menu has one LoadQuery per saved query, in stored order.
     */
    public BMenu getMenu(BAbstractButton b)
    {
      SavedQuery[] queries = getQueryArray();
      BMenu menu = new BMenu();
      for (int i = 0; i < queries.length; ++i)
      {
        menu.add(null, new LoadQuery(BBqlQueryBuilder.this, b, queries[i].name, queries[i].query));
      }

      return menu;
    }
  }

  /////////////////////////////////////////////////////////////////
  // Save
  /////////////////////////////////////////////////////////////////

  static class Save
    extends Command
  {
    public Save(BBqlQueryBuilder builder, BWidget owner)
    {
      super(owner, module, "bqlQueryBuilder.saveQuery");
      this.builder = builder;
    }

    /**
     * Shows the name field and the read-only session-relative query. On result 1 it appends a
     * component holding "name" and "query" to the saved options and saves them. Duplicate names
     * are appended as separate entries.
     */
    public CommandArtifact doInvoke()
    {
      BOrd ord = builder.model.toOrd().relativizeToSession();
      BTextField name = new BTextField("Query", 50);
      BTextField query = new BTextField(ord.toString(), 50);
      query.setEditable(false);
      BGridPane g = new BGridPane(2);
      g.add(null, new BLabel("Name:"));
      g.add(null, name);
      g.add(null, new BLabel("Query:"));
      g.add(null, query);
      BBorderPane pane = new BBorderPane(g);


      int ret = BDialog.open(getOwner(), "Save Query", pane, 3);
      if (ret == 1)
      {
        BComponent temp = new BComponent();
        temp.add("name", BString.make(name.getText()));
        temp.add("query", ord);
        builder.getQueries().add(null, temp);
        builder.getQueries().save();
      }
      return null;
    }

    private final BBqlQueryBuilder builder;
  }

  /////////////////////////////////////////////////////////////////
  // RemoveQual
  /////////////////////////////////////////////////////////////////

  static class RemoveQual
    extends Command
  {
    public RemoveQual(BBqlQueryBuilder builder, BWidget owner, Match match, BWidget pane)
    {
      super(owner, "");
      this.builder = builder;
      this.match = match;
      this.pane = pane;
    }

    public BImage getIcon()
    {
      return minusIcon;
    }

    /**
     * Drops the row from model.qual, so toOrd no longer emits it. It then removes the row's widget
     * and refits the dialog height.
     */
    public CommandArtifact doInvoke()
    {
      builder.model.qual.remove(match);
      builder.qualPane.remove(pane.getPropertyInParent());
      builder.resize();
      return null;
    }

    Match match;
    BWidget pane;
    private final BBqlQueryBuilder builder;
  }

  /////////////////////////////////////////////////////////////////
  // AddQual
  /////////////////////////////////////////////////////////////////

  static class AddQual
    extends Command
  {
    public AddQual(BBqlQueryBuilder builder, BWidget owner)
    {
      super(owner, "");
      this.builder = builder;
    }

    public BImage getIcon()
    {
      return addIcon;
    }

    /**
     * Appends an empty qualifier row. Its property list comes from the current extent type.
     */
    public CommandArtifact doInvoke()
    {
      builder.qualPane.add(null, builder.makeQualSlice(null));
      builder.resize();
      return null;
    }

    private final BBqlQueryBuilder builder;
  }

  /////////////////////////////////////////////////////////////////
  // RemoveProj
  /////////////////////////////////////////////////////////////////

  static class RemoveProj
    extends Command
  {
    public RemoveProj(BBqlQueryBuilder builder, BWidget owner, BWidget pane, BWidget down)
    {
      super(owner, "");
      this.builder = builder;
      this.pane = pane;
      this.down = down;
    }

    public BImage getIcon()
    {
      return minusIcon;
    }

    /**
     * Drops the column's drop-down from model.proj and its slice from projPane. When the last
     * column goes, toOrd falls back to "select *".
     */
    public CommandArtifact doInvoke()
    {
      builder.model.proj.remove(down);
      builder.projPane.remove(pane.getPropertyInParent());
      builder.resize();
      return null;
    }

    BWidget pane;
    BWidget down;
    private final BBqlQueryBuilder builder;
  }

  /////////////////////////////////////////////////////////////////
  // AddProj
  /////////////////////////////////////////////////////////////////

  static class AddProj
    extends Command
  {
    public AddProj(BBqlQueryBuilder builder, BWidget owner)
    {
      super(owner, "");
      this.builder = builder;
    }

    public BImage getIcon()
    {
      return addIcon;
    }

    /**
     * Appends a column slice that defaults to the first property of the extent type. Only enabled
     * in columns mode.
     */
    public CommandArtifact doInvoke()
    {
      builder.projPane.add(null, builder.makeProjSlice(true));
      builder.resize();
      return null;
    }

    private final BBqlQueryBuilder builder;
  }

  static BImage addIcon = BImage.make("module://icons/x16/add.png");
  static BImage minusIcon = BImage.make("module://icons/x16/subtract.png");
  static BImage browseIcon = BImage.make("module://icons/x16/magnifyingGlass.png");

  /**
   * A saved entry read from the options. The "name" slot must be a BString and the "query" slot a
   * BOrd, or the casts fail.
   */
  class SavedQuery
  {
    public SavedQuery(BValue name, BValue query)
    {
      this.name = ((BString) name).getString();
      this.query = (BOrd) query;
    }

    public String name;
    public BOrd query;
  }

  /**
   * Builds one SavedQuery per child component of the saved options, in stored order.
   */
  private SavedQuery[] getQueryArray()
  {
    ArrayList array = new ArrayList();
    BComponent temp = getQueries();
    BComponent[] kids = temp.getChildComponents();
    for (int i = 0; i < kids.length; ++i)
    {
      array.add(new SavedQuery(kids[i].get("name"), kids[i].get("query")));
    }
    return (SavedQuery[]) array.toArray(new SavedQuery[array.size()]);
  }

  /**
   * Loads the "bqlQueries" options on every call. Save therefore adds to and saves the same stored
   * set that the Load menu and Manage read.
   */
  private BOptions getQueries()
  {
    return BOptions.load("bqlQueries", BOptions.TYPE);
  }
}
