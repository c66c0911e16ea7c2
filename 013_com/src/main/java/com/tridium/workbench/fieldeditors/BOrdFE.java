/*
 * Edits an ord value. A text field holds the ord string, and a browse button's menu lists every
 * non-abstract registered ord chooser type, sorted by display name. A view button lists the view
 * agents of the target the text resolves to, alongside a hyperlink button and a view-query
 * sub-editor. doLoadValue splits an existing "|view:" suffix into the view selection and query
 * editor when the "chooseView" facet is true, and picks the default chooser from a "targetType"
 * facet or the ord's last scheme. getOrdValue rebuilds the string from the text, selectedView and
 * view parameters, then relativizes it to the session when isRelativize allows. The text-modified
 * action, the browse commands and the view commands each reset or set the shared selectedView,
 * field text and query editor.
 */
package com.tridium.workbench.fieldeditors;

import com.tridium.ui.theme.Theme;
import com.tridium.workbench.ord.BFileOrdChooser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.file.BFileScheme;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.ViewQuery;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.ord.BIOrdChooser;

public class BOrdFE
        extends BWbFieldEditor
{
    /**
     * Sets the text field's visible column count on every load.
     */
    public int getOrdFieldLength() { return getInt(ordFieldLength); }
    public void setOrdFieldLength(int value) { setInt(ordFieldLength, value, null); }

//region Slots
  /*
  ordFieldLength
  actions
    textModified()
   */

  public static final Property ordFieldLength = newProperty(2, 60, null);

  /**
   * Linked in the constructor to the text field's textModified, so every keystroke runs
   * doTextModified.
   */
  public static final Action textModified = newAction(0, null);
  public void textModified() { invoke(textModified, null, null); }
//endregion Slots

//region Fields
  private BWbShell shell = null;
  /**
   * When chooseView applies, this holds only the part of the ord before "|view:".
   */
  protected BTextField field = new BTextField("", 60);
  protected BButton views = new BButton();

  /**
   * Agent id of the chosen view, or null for the default view; getOrdValue appends it only while
   * the views button is visible.
   */
  protected String  selectedView = null;
  protected BMenu  menu;
  /**
   * First non-abstract chooser in sorted order, built by loadMenu; doLoadValue reassigns its info
   * to the chooser that matches the ord.
   */
  protected Browse defaultBrowse;
  protected BButton button;
  protected BButton linkButton;
  /**
   * doLoadValue turns this off for a read-only "nVirtual" context, and later loads never turn it
   * back on; only allowLinkButton(true) does.
   */
  private boolean allowLinkButton = true;
  /**
   * TypeInfo of each chooser in menu order, searched by doLoadValue to pick the default.
   */
  private ArrayList list = new ArrayList();
  private BViewQueryFE viewQueryFE;
//endregion Fields



  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BOrdFE.class);

//region Constructor
  public BOrdFE()
  {
    // Must come before the button is built, because loadMenu creates both defaultBrowse and menu,
    // which the button and MenuController use.
    loadMenu(loadTypes());

    views.setFont(Theme.widget().getTextFont());
    views.setMenuController(new ViewController(this));
    views.setButtonStyle(BButtonStyle.toolBar);

    button = new BButton(defaultBrowse);
    button.setMenuController(new MenuController());
    button.setButtonStyle(BButtonStyle.toolBar);
    if (button != null)
        button.setVisible(menu.getMenuItems().length > 0);

    linkButton = new BButton(new Hyperlink(this));
    linkButton.setButtonStyle(BButtonStyle.toolBar);

    viewQueryFE = new BViewQueryFE();

    BGridPane grid = new BGridPane(4);
    // Stretch column 0 lets the text field take the spare width.
    grid.setStretchColumn(0);
    grid.add(null, field);
    grid.add(null, button);
    grid.add(null, views);
    grid.add(null, linkButton);
    grid.add(null, viewQueryFE);
    setContent(grid);

    // The links are named lk0, lk1 and lk2. Typing fires textModified, Enter fires
    // actionPerformed, and plugin edits in the view-query editor mark this editor modified.
    String name = "lk";
    linkTo(name + 0, field, BTextField.textModified, textModified);
    linkTo(name + 1, field, BTextField.actionPerformed, actionPerformed);
    linkTo(name + 2, viewQueryFE, BViewQueryFE.pluginModified, setModified);
  }
//endregion Constructor

//region Actions
  public void doTextModified()
  {
    // New text may name a different target, so the chosen view label, query parameters and
    // selectedView go back to the default.
    views.setText(lex.getText("ordFE.default"));

    viewQueryFE.loadValue(BString.DEFAULT);

    selectedView = null;

    setModified();

  }
//endregion Actions

//region Button
  static class Hyperlink extends Command
  {
    public CommandArtifact doInvoke()
    {
      // Uses getOrdValue, so the view suffix and relativization are included. Any failure,
      // including a null shell, ends in the error dialog.
      try
      {
        BOrd where = fe.getOrdValue();

        final BWbShell shell = fe.getWbShell();

        shell.hyperlink(where);
      }
      catch (Exception e)
      {
        BDialog.error(getOwner(), "Error", "Hyperlink Failed.", e);
      }
      return null;
    }

    public String getLabel() { return null; }

    public Hyperlink(BOrdFE fe)
    {
      super(fe, module, "ordFE.hyperlink");
      this.fe = fe;
    }

    private final BOrdFE fe;
  }
//endregion Button

//region MenuController
  class MenuController implements BAbstractButton.MenuController
  {
    /**
     * Returns true so the browse button's own default command stays apart from its menu;
     * ViewController returns false.
     */
    public boolean isMenuDistinct() { return true; }

    public BMenu getMenu(BAbstractButton button)
    {
      return menu;
    }
  }
//endregion MenuController

  public void started()
  {
    // Caches the shell for isRelativize(BOrd). The lock keeps the initial load from marking the
    // editor modified.
    shell = getWbShell();
    BObject obj = getCurrentValue();
    if (obj == null) return;
    lockModifiedState();
    doLoadValue(obj, getCurrentContext());
    unlockModifiedState();
  }


  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);
    field.setEnabled(enabled);
  }

  protected void doSetReadonly(boolean readonly)
  {
    // The link button is left alone, so a read-only ord can still be followed.
    field.setEditable(!readonly);
    button.setEnabled(!readonly);
    views.setEnabled(!readonly);
    viewQueryFE.setReadonly(readonly);
  }


  /**
   * Resolves the field text through getAgentList and searches it linearly; returns null for a null
   * id or when no agent matches.
   */
  private AgentInfo getAgentInfo(String id)
  {
    if (id == null) return null;

    AgentList agentList = getAgentList();

    for(int i = 0; i < agentList.size(); i++)
    {
      AgentInfo agent = agentList.get(i);

      if (id.equals(agent.getAgentId())) return agent;
    }

    return null;
  }

  private void updateSelectedView(AgentInfo agent)
  {
    views.setText(agent.getDisplayName(null));

    views.setImage(BImage.make(agent.getIcon(null)));

    selectedView = agent.getAgentId();

  }


  protected void doLoadValue(BObject obj, Context context)
  {
    // Assumes the edited value is a BOrd.
    BOrd ord = (BOrd) obj;
    String str = ord.toString();
    field.setText(str);
    field.setVisibleColumns(getOrdFieldLength());

    // Both stay hidden unless the chooseView facet is true below.
    views.setVisible(false);
    viewQueryFE.setVisible(false);
    if (isReadonly() && allowLinkButton && context != null)
      if (context.getFacets().getb("nVirtual", false))
        allowLinkButton = false;

    // Shown only when allowed and when the editor sits in a shell that is not a dialog.
    linkButton.setVisible(allowLinkButton && getShell() != null && !(getShell() instanceof BDialog));

    try
    {

      // The file chooser is the fallback default; it is replaced only if a matching chooser is
      // found below.
      defaultBrowse.info = BFileOrdChooser.TYPE.getTypeInfo();
      TypeInfo type = null;
      if (context != null)
      {
        BBoolean chooseView = (BBoolean)context.getFacet("chooseView");
        if (chooseView != null && chooseView.getBoolean())
        {
          // For "slot:/a|view:v?p=1", pos and pos2 match, so the field gets "slot:/a" and viewSpec
          // is "v?p=1". With two "|view:" parts, the field is cut at the first one and viewSpec is
          // taken after the last.
          int pos = str.indexOf("|view:");
          int pos2 = str.lastIndexOf("|view:");
          if (pos == -1)
            views.setText(lex.getText("ordFE.default"));
          else if (getWbShell() != null)
          {
            field.setText(str.substring(0, pos));
            String viewSpec = str.substring(pos2 + 6);

            viewQueryFE.loadValue(BString.make(viewSpec));

            ViewQuery viewQuery = new ViewQuery(viewSpec);
            // If no agent has this id, the view button keeps its previous text, though the query
            // editor already holds the spec.
            AgentInfo agent = getAgentInfo(viewQuery.getViewId());
            if (agent != null)
            {
              updateSelectedView(agent);
            }
          }

          views.setVisible(chooseView.getBoolean());
          viewQueryFE.setVisible(chooseView.getBoolean());
        }

        BString targetType = (BString)context.getFacet("targetType");
        if (targetType != null)
        {
          // A targetType facet names the type directly and bypasses the scheme lookup below.
          type = Sys.getRegistry().getType(targetType.toString());
        }
      }
      if(type == null && !ord.isNull())
      {
        try
        {
          // The type comes from the scheme of the last query. A syntax error leaves type null,
          // which ends the load with the file chooser.
          OrdQuery[] queries = ord.parse();
          if (queries.length == 0)
            return; /* File type is default */
          type = BOrdScheme.lookup(queries[queries.length-1].getScheme()).getType().getTypeInfo();
        }
        catch(SyntaxException ex) { }
      }

      if (type == null) return;


      AgentList agents = Sys.getRegistry().getAgents(type).filter(AgentFilter.is("workbench:IOrdChooser"));
      // File-scheme targets, and types without an IOrdChooser agent, keep the file chooser.
      if (type.getTypeSpec().getResolvedType() == BFileScheme.TYPE || agents.size() == 0) return;

      //set default picker
      for(int i = 0; i < list.size(); i++)
      {
        // Takes the first listed chooser whose type is, or extends, the first agent's type.
        if (agents.get(0).getAgentType().is((TypeInfo)list.get(i)))
        {
          defaultBrowse.info = (TypeInfo)list.get(i);
          return; //we have our info!
        }
      }
    }
    catch(Exception e)
    {
      // Errors are only printed; widgets already set keep their state.
      e.printStackTrace();
    }
  }

  protected BObject doSaveValue(BObject original, Context cx) throws Exception
  { return getOrdValue(); }

  protected BOrd getOrdValue() throws Exception
  {
    // Empty text saves as the null ord and drops any view selection or parameters.
    if (field.getText().length() == 0)
      return BOrd.NULL;

    String ordString = field.getText();

    String viewSpec = BViewQueryFE.getParamString(viewQueryFE.saveValue().toString());

    boolean hasViewSpec = viewSpec.length() > 0;

    BOrd ord;

    // Text "slot:/a", selectedView "v" and params "p=1" give "slot:/a|view:v?p=1". With no visible
    // selection the result is "slot:/a|view:?p=1", and with neither it is "slot:/a".
    if (views.isVisible()  && selectedView != null)
    {

        ordString = ordString + "|view:" + selectedView;

        if (hasViewSpec)
        {
          ordString += "?" + viewSpec;
        }

    } else if (hasViewSpec)
      {
        ordString = ordString + "|view:?" + viewSpec;
      }

    ord = BOrd.make(ordString);


    // Ords with variables are never relativized. A null or empty relativized result falls back to
    // the unrelativized string.
    if ((!ord.isNull()) &&
        !(ord.hasVariables()) &&
        isRelativize(ord))
    {
      ord = ord.relativizeToSession();
      if (ord.isNull() || ord.toString().length() == 0)
        ord = BOrd.make(ordString);
    }

    return ord;

  }

  /**
   * Default method for determining if an ord is relativize-able:
   *
   * Query current context for a BBoolean with name "ordRelativize".
   * If the property exists, return its value.
   *
   * Else if this property doesn't exist, then compare the ords of the given
   * field editors wb shell.  If the first two queries differ return false.
   */
  public boolean isRelativize(BOrd ord) { return isRelativize(ord, getCurrentContext(), shell); }

  /**
   * Default method for determining if an ord is relativize-able:
   *
   * Query current context for a BBoolean with name "ordRelativize".
   * If the property exists, return its value.
   *
   * Else if this property doesn't exist, then compare the ords of the given
   * field editors wb shell.  If the first two queries differ return false.
   */
  public static boolean isRelativize(BOrd ord, Context cx, BWbShell shell)
  {
    // An "ordRelativize" facet decides on its own, before any shell comparison.
    if (cx != null)
    {
      BFacets facets = cx.getFacets();
      if (facets != null)
      {
        BObject o = (BBoolean)facets.get("ordRelativize");
        if (o instanceof BBoolean)
          return ((BBoolean)o).getBoolean();
      }
    }

    if (shell != null)
    {
      final OrdQuery[] shellOrds = shell.getActiveOrd().parse();
      final OrdQuery[] ordStringOrds = ord.parse();
      // The check applies only when both ords have at least two queries; otherwise the result is
      // true. For example, a shell at "ip:a|fox:" and an ord "ip:b|fox:|slot:/" differ in the
      // first query, so it returns false.
      if (shellOrds.length > 1 && ordStringOrds.length > 1)
      {
        if (!shellOrds[0].toString().equals(ordStringOrds[0].toString()))  //scheme
          return false;
        if (!shellOrds[1].toString().equals(ordStringOrds[1].toString()))  //host/file or station
          return false;
      }

    }
    return true;
  }

  AgentList getAgentList()
  {
    // Needs a shell and text that resolves; otherwise it throws, which ViewController swallows.
    BObject obj = getWbShell().getActiveOrdTarget().get();

    BOrd ord = BOrd.make(field.getText());

    BObject resultObj = ord.resolve(obj).get();

    if (resultObj instanceof BComponent)
    {
      // Leases a component target before its agents are listed.
      resultObj.asComponent().lease();
    }

    return resultObj.getAgents().filter( filter );

  }

	public TypeInfo[] loadTypes()
  {
    // Gets every registered BIOrdChooser type and sorts it by display name.
    TypeInfo[] typesTemp = Sys.getRegistry().getTypes(BIOrdChooser.TYPE.getTypeInfo());

    Arrays.sort(typesTemp, new OrdFeComparator());

    return typesTemp;
  }

  public  void loadMenu(TypeInfo[] typesTemp)
  {
    // Builds a new menu on each call. The first non-abstract type becomes the default only if none
    // exists yet.
    menu = new BMenu();

    for(int i = 0; i < typesTemp.length ; i++)
    {
      if (typesTemp[i].isAbstract()) continue;
      if (defaultBrowse == null)
          defaultBrowse = new Browse(this, typesTemp[i], true);

      menu.add (null, new Browse(this, typesTemp[i], false));
      list.add(typesTemp[i]);
    }

    // In the constructor button is still null here, so the constructor sets this visibility
    // itself.
    if (button != null)
      button.setVisible(menu.getMenuItems().length > 0);
  }

  public void allowLinkButton(boolean value)
  {
    allowLinkButton = value;
  }

  public BTextField getTextField()
  { return field; }

  /**
   * The default variant shows only the open icon, while menu variants show only the chooser's
   * display name.
   */
  protected static class Browse extends  Command
  {
    public Browse(BOrdFE fe, TypeInfo info, boolean def)
    {
      super (fe, info.getDisplayName(null));
      this.fe = fe;
      this.info = info;
      this.def = def;
    }

    public CommandArtifact doInvoke()
    {
      // Without a shell, the chooser opens with a null starting target.
      BObject where = null;

      BWbShell shell = fe.getWbShell();

      if (shell != null)
        where = shell.getActiveOrdTarget().get();

      BOrd in = BOrd.make(fe.field.getText());

      BIOrdChooser chooser = (BIOrdChooser) this.info.getInstance();

      BOrd next = chooser.openChooser(fe, where, in, fe.getCurrentContext());

      // A null result is treated as cancel and leaves the field untouched. A chosen ord resets the
      // view label and query editor, as typing does.
      if (next != null)
      {
        if (fe.isRelativize(next))
        {
          next = next.relativizeToSession();
        }
        fe.field.setText(next.toString());
        fe.views.setText(lex.getText("ordFE.default"));
        fe.viewQueryFE.loadValue(BString.DEFAULT);
      }

      return null;
    }

    public BImage getIcon()
    {
      return def ? browseIcon : null;
    }

    public String getLabel()
    {
      return def ? null : super.getLabel();
    }

    public TypeInfo info;
    private final BOrdFE fe;
    public boolean def;
  }


//region ViewButton MenuController
  static class ViewController implements BAbstractButton.MenuController
  {
    
    ViewController(BOrdFE fe) { this.fe = fe; }

    public boolean isMenuDistinct() { return false; }

    /**
     * Rebuilt on each open: a default entry, then one entry per filtered agent. If listing fails,
     * only the default entry remains.
     */
    public BMenu getMenu(BAbstractButton button)
    {
      BMenu menu = new BMenu();

      menu.add(null, new Cmd(this, fe, null));

      try
      {
        AgentList agentList = fe.getAgentList();

        for(int i = 0; i < agentList.size(); i++)
        {
          menu.add(null, new BOrdFE.ViewController.Cmd(this, fe, agentList.get(i)));
        }
      }
      catch(Exception e) {
      }
      return menu;
    }

    static class Cmd extends Command
    {
      public Cmd(ViewController controller, BWidget widget, AgentInfo agent)
      {
        super(widget, "");
        this.controller = controller;
        if (agent == null)
        {
          text = lex.getText("ordFE.default");
          icon = BImage.make("module://icons/x16/views/view.png");
        }
        else
        {
          this.agent = agent;
          text = agent.getDisplayName(null);
          icon = BImage.make(agent.getIcon(null));
        }
      }

      public String getLabel() { return text; }
      public BImage getIcon() { return icon; }

      public CommandArtifact doInvoke()
      {
        // The default entry clears selectedView and the query. An agent entry stores its id and
        // loads that id into the query editor.
        if (agent == null)
        {
          controller.fe.selectedView = null;
          controller.fe.viewQueryFE.loadValue(BString.DEFAULT);
        } else
        {
          String str = agent.getAgentId();
          controller.fe.selectedView = str;
          controller.fe.viewQueryFE.loadValue(BString.make(str));
        }

        controller.fe.views.setText(text);
        controller.fe.views.setImage(icon);
        controller.fe.setModified();

        return null;
      }

      AgentInfo agent;
      String text;
      BImage icon;
      private final ViewController controller;
    }

    private final BOrdFE fe;
  }
//endregion ViewButton MenuController

  static
  {

    // These types may be absent; they then stay null and the filter skips their checks.
    try { pxEditor = Sys.getType("pxEditor:PxEditor").getTypeInfo();} catch(Exception e) {}
    try { subPxView = Sys.getType("exportTags:SubstitutePxView").getTypeInfo();} catch(Exception e) {}

    browseIcon = BImage.make("module://icons/x16/open.png");
    module = Sys.getModuleForClass(BOrdFE.class);
    lex = Lexicon.make("workbench");
  }

  class OrdFeComparator implements Comparator
  {
    public int compare(Object s1, Object s2)
    {
      TypeInfo def1 = (TypeInfo)s1;
      TypeInfo def2 = (TypeInfo)s2;
      // Orders the chooser menu alphabetically by display name.
      return def1.getDisplayName(null).compareTo(def2.getDisplayName(null));
    }
  }

  private static BModule module;
  private static Lexicon lex;

  static TypeInfo pxEditor;
  static TypeInfo subPxView;
  static final TypeInfo pxView = Sys.getType("baja:PxView").getTypeInfo();
  static final TypeInfo wbView = Sys.getType("workbench:WbView").getTypeInfo();

  /**
   * The checks run in order. A PxEditor agent is always excluded, and a SubstitutePxView, PxView
   * or WbView agent is included; everything else is excluded.
   */
  static AgentFilter filter = new AgentFilter() {
    public boolean include(AgentInfo agent)
    {
      if (pxEditor != null &&  agent.getAgentType().is( pxEditor  ) ) return false;
      if (subPxView != null &&  agent.getAgentType().is( subPxView  ) ) return true; // special case
      if (agent.getAgentType().is( pxView  ) ) return true;
      if (agent.getAgentType().is( wbView  ) ) return true;
      return false;
    }
  };

  private static BImage browseIcon;

}
