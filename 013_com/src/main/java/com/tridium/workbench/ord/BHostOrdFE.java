/*
 * Edits a host ord through a scheme drop-down, a body text field, an edit button and a history
 * button laid out in one row. Loading parses the ord's first query, selects the matching scheme
 * entry and fills the text field; saving joins hostScheme and the field text as "scheme:body".
 * Text and drop-down changes fire actions whose do-methods keep hostScheme and the local flag in
 * step with what is shown. The history menu lists past ords without duplicates, and picking one
 * reloads the editor through MruController. As a validator, it accepts an ord unless its first ip
 * query body is neither a numeric address nor a hostname.
 */
package com.tridium.workbench.ord;

import com.tridium.nre.util.IPAddressUtil;
import com.tridium.ui.theme.Theme;
import com.tridium.workbench.fieldeditors.BDialogFE;

import javax.baja.gx.BFont;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BMenu;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.options.BMruButton;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BIValidator;
import javax.baja.util.CannotValidateException;
import javax.baja.util.Lexicon;

/**
 * Host based OrdFE field editor.  Used to capture IP
 * ords and other host based ords.
 */
public class BHostOrdFE
  extends BDialogFE
  implements BIValidator
{ 

  /**
   * Each action is fired by the public method of the same name below and handled by the matching
   * do-method.
   */
  public static final Action dropDownModified = newAction(0, null);
  public static final Action textModified = newAction(0, null);
  public static final Action mruModified = newAction(0, null);

  private static final Lexicon wbLexicon = Lexicon.make(BHostOrdFE.class);

  public void dropDownModified() { invoke(dropDownModified, null, null); }

  public void textModified() { invoke(textModified, null, null); }

  public void mruModified() { invoke(mruModified, null, null); }

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  protected static UiLexicon bajaUiLex = UiLexicon.bajaui();

  protected static final BFont bold = Theme.widget().getBoldText();  

  /**
   * Filled in the same order as the drop-down items, so a drop-down index is also an index into
   * this array, which doLoadValue relies on.
   */
  protected HostScheme[] schemes = new HostScheme[0];

  /**
   * Prefix used by doSaveValue; set from the selected entry by doDropDownModified and
   * doTextModified, or to "local" by doLoadValue.
   */
  protected String hostScheme;
  protected String body;
  protected BListDropDown dropDown;
  protected BTextField bodyField;
  /**
   * These three fields are never created here, so every use of them is null-guarded.
   */
  protected BTextField port;
  protected BLabel tunnelLabel;
  protected BTextField cnxTunnelPath = null;
  protected int tunnelSchemeIndex = 1;
  /**
   * When true, the drop-down and any port or tunnel fields stay editable even while the editor is
   * readonly.
   */
  protected boolean portEditableOnReadonly = false;  
  
  protected BMruButton history;
  protected boolean autoSaveHistory = true;
  
  /**
   * True while a "local" ord is shown; localBody keeps the host name displayed for it so
   * doTextModified can tell when the user has changed it.
   */
  protected boolean local = false;
  protected String localBody = null;

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////  
  
  public BHostOrdFE()
  {
    super();
    
    // set my gui
    setContent(buildContent());
  }

  protected BWidget buildContent()
  {
     // Schemes must exist before the drop-down below is filled from them.
     schemes = buildHostSchemes();

// History button
    history = new BMruButton("hostOrdFE");
    // Routes history selections back into loadValue on this editor.
    history.setMruController(new MruController(this));
    history.setButtonStyle(BButtonStyle.toolBar);
    
    // A null controller leaves the button's own menu handling in place.
    BAbstractButton.MenuController historyMenuController = getHistoryMenuController();
    if (historyMenuController != null)
      history.setMenuController(historyMenuController);
    
// DropDown Selector
    dropDown = new BListDropDown();
    for (int i = 0; i < schemes.length; i++)
    {
      dropDown.getList().addItem(schemes[i]);
    }

    dropDown.setSelectedIndex(0);

// Address Field
    bodyField = new BTextField("", 16);
  
    // One text change both runs doTextModified and marks the editor modified; Enter is forwarded
    // as actionPerformed.
    linkTo(bodyField, BTextField.textModified, textModified);
    linkTo(bodyField, BTextField.actionPerformed, actionPerformed); 
    linkTo(bodyField, BTextField.textModified, setModified);

    // Four columns keep drop-down, field, edit button and history on one row.
    BGridPane pane = new BGridPane(4);
    pane.setHalign(BHalign.left);
    pane.add(null, dropDown);
    pane.add(null, bodyField);
    
    pane.add(null, getEditButton());
    
    pane.add(null, history);

    linkTo(null, dropDown, BListDropDown.listActionPerformed, dropDownModified);
    linkTo(null, dropDown, BListDropDown.listActionPerformed, setModified);

		return pane;
  }
  
  protected HostScheme[] buildHostSchemes()
  {
    Array<HostScheme> schemes = new Array<>(HostScheme.class);

// An IP address.
    try
    {
      // Each scheme is built in its own try, so a constructor that throws leaves only that entry
      // out of the list.
      schemes.add(new IpScheme());
    }
    catch(Exception e) { }
    
// A Platform Tunneled IP Device.
    try
    {
      schemes.add(new PlatformTunnelScheme());
    }
    catch(Exception e) { }

    return schemes.trim();
  }
  
  protected BAbstractButton.MenuController getHistoryMenuController()
  {
    return new MenuController();
  }

////////////////////////////////////////////////////////////////
// FieldEditor
////////////////////////////////////////////////////////////////  

  protected void doSetReadonly(boolean readonly)
  {   
    super.doSetReadonly(readonly);
    
    bodyField.setEditable(!readonly);
    history.setEnabled(!readonly);
    // The edit button is hidden, not just disabled, while readonly.
    getEditButton().setVisible(!readonly);
    
    if (dropDown != null)
      dropDown.setDropDownEnabled(portEditableOnReadonly || !readonly);
    if (port != null)
      port.setEditable(portEditableOnReadonly || !readonly);
    if (tunnelLabel != null)
      tunnelLabel.setEnabled(portEditableOnReadonly || !readonly);
    if (cnxTunnelPath != null)
      cnxTunnelPath.setEditable(portEditableOnReadonly || !readonly);
  }

  protected void doLoadValue(BObject value, Context cx)
  {
    BOrd ord = (BOrd)value;
    
    if (cx != null)
    {
      // When the context carries "mruAutoSave", it decides whether later saves record history.
      BBoolean autoSave = (BBoolean)cx.getFacet("mruAutoSave");
      if (autoSave != null)
        setAutoSaveHistory(autoSave.getBoolean());
    }
  
    // A null or empty ord keeps these defaults: an empty body and the current drop-down entry,
    // whose scheme doDropDownModified then copies into hostScheme.
    String bodyValue = "";
    String scheme = "ip";
    local = false;

    if ((null == ord) || (ord.isNull()))
    {
    }
    else
    {
      // Only the first query counts; for "ip:host|station:" the scheme is "ip" and the body
      // "host".
      OrdQuery[] queries = ord.parse();

      if (queries.length > 0)
      {
        OrdQuery query = queries[0];
        scheme = query.getScheme();
        
// If local ord, get FQ name and make it candidate ord
        local = scheme.equals("local");
        if (local)
        {
          try
          {
            // A local ord shows the local host name; if that lookup throws, the query's own body
            // is shown instead.
            bodyValue = Sys.getLocalHost().getHostName();            
          }            
          catch(Exception e) 
          {
            bodyValue = null;
          }
          localBody = bodyValue;
        }
        
        if (!local || (bodyValue == null))
          bodyValue = query.getBody();
      }

// Select the drop down entry matching the scheme; a local ord shows as "ip"
      if (!local)
      {      
        // Both default entries use the scheme "ip", so an ip ord selects whichever comes first. An
        // unmatched scheme leaves the selection as is, and doDropDownModified then takes that
        // entry's scheme, so "fox:x" with IP selected saves as "ip:x".
        for (int i = 0; i < schemes.length; ++i)
        {
          if (scheme.equals(schemes[i].scheme))
          {
            dropDown.setSelectedIndex(i);
            break;
          }
        }
      }
      
      if (local)
      {
        // hostScheme stays "local", and doDropDownModified is skipped below because it would reset
        // it from the drop-down and clear the local flag.
        hostScheme = scheme;
        for (int i = 0; i < schemes.length; ++i)
        {
          if (schemes[i].scheme.equals("ip"))
          {
            dropDown.setSelectedIndex(i);
            break;
          }
        }          
      }
    }
    
    if (!local)
      doDropDownModified();
    bodyField.setText(bodyValue);
  }

  protected BObject doSaveValue(BObject current, Context cx)
  {
    // A local ord saves with an empty body, giving the string "local:".
    body = local ? "" : bodyField.getText();

    BOrd ord = BOrd.make(hostScheme + ":" + body);
    
    if (autoSaveHistory)
      saveHistory(ord);
    
    BObject value = ord;

    return value;
  }
  
  public final void saveHistory()
  {
    saveHistory((BOrd)getCurrentValue());
  }
  
  protected final void saveHistory(BOrd ord)
  {
    try
    {
      // History failures are swallowed so they never stop a value from being saved.
      history.getMruOptions().save(ord.encodeToString());
    }
    catch(Exception e)
    {
    }
  }
  
  public void setAutoSaveHistory(boolean autoSave)
  {
    this.autoSaveHistory = autoSave;
  }
  
  public boolean getAutoSaveHistory()
  {
    return this.autoSaveHistory;
  }

////////////////////////////////////////////////////////////////
// Tunnel
////////////////////////////////////////////////////////////////  

  public boolean isTunnelScheme()
  {
    // The tunnel entry is found by class, since its scheme string equals the IP entry's.
    return dropDown.getSelectedItem() instanceof PlatformTunnelScheme;
  }

  public void setTunnelSelected()
  {
    if (isTunnelScheme())
      return;
      
    // Selects the first tunnel entry; does nothing if the list has none.
    for (int i = 0; i < dropDown.getList().getItemCount(); i++)
    {
      HostScheme scheme = (HostScheme)dropDown.getList().getItem(i);
      if (scheme instanceof PlatformTunnelScheme)
      {
        dropDown.setSelectedIndex(i);
        break;
      }
    }
  }

  public void setTunnelAuthorities(String[] authorities)
  {
    if (null == authorities)
      return;
    
    // Joins with '/', so {"a", "b"} becomes "a/b".
    String authoritiesString = TextUtil.join(authorities, '/');
    
    if (cnxTunnelPath != null)
      cnxTunnelPath.setText(authoritiesString);
    
    repaint();
  }
  
////////////////////////////////////////////////////////////////
// Events
////////////////////////////////////////////////////////////////  

  public void doTextModified()
  {   
// Once the local host name is edited, use the scheme selected in the drop down
                
    if (local && (localBody != null) && !bodyField.getText().equals(localBody))
    {
      hostScheme = ((HostScheme)dropDown.getSelectedItem()).scheme;
      local = false;
    }
  }
    
  public void doDropDownModified()
  {           
    HostScheme scheme = (HostScheme)dropDown.getSelectedItem();
    hostScheme = scheme.scheme;

    // PlatformTunnelScheme extends IpScheme, so this disables the edit button for both default
    // entries.
    getEditButton().setEnabled(!(scheme instanceof IpScheme));
    
    // Switching scheme discards any tunnel path entered for the previous one.
    if (cnxTunnelPath != null)
      cnxTunnelPath.setText("");

    getEditButton().repaint();
    
    // Any scheme change ends local mode, so the next save uses the field text.
    local = false;
  }

  public void doMruModified()
  {
    // An MRU pick is treated as a text edit so the local-mode check runs again.
    textModified();
  }
  
////////////////////////////////////////////////////////////////
// Controller 
////////////////////////////////////////////////////////////////  
  
  class MenuController
    implements BAbstractButton.MenuController
  {
        
    public boolean isMenuDistinct() { return false; }    
  
    public BMenu getMenu(BAbstractButton source)
    {
      BMruButton button = (BMruButton)source;
      BMruButton.MruController controller = button.getMruController();
      
// Create a menu and add a command (button label and action) for each choice
      BMenu menu = new BMenu();
      String[] values = button.getMruOptions().getHistory(button.getFilter());
      
// Add each non-duplicate to menu
      Array<String> items = new Array<>(String.class);
      for (int i = 0; i < values.length; i++)
      {
        String name = values[i];          
        // Entries are compared by their first query's text, so "ip:host|station:" and "ip:host"
        // show as one "ip:host" item; a null ord keeps its raw string.
        BOrd ord = BOrd.make(name);
        if (!ord.isNull())
        {
          OrdQuery[] queries = ord.parse();
          if (queries.length > 0)
            name = queries[0].toString();
        }
        
        if (!items.contains(name))
        {
          items.add(name);
          // The menu entry carries the shortened name, so selecting it loads only that first
          // query.
          menu.add(null, new Entry(BHostOrdFE.this, button, name, controller));
        }
      }
      return menu;
    }
  }  
  
////////////////////////////////////////////////////////////////
// Inner Classes
////////////////////////////////////////////////////////////////  
  
  static class Entry extends Command
  {   
    public Entry(BHostOrdFE owner, BWidget handle, String name, BMruButton.MruController controller)
    {
      super(handle, controller.toDisplayString(name));
      this.owner = owner;
      this.value = name;
      this.controller = controller;
    }
    
    public CommandArtifact doInvoke()
    { 
      controller.select(value);
      return null;
    }
    private String value;
    private BMruButton.MruController controller;
    private final BHostOrdFE owner;
  }

////////////////////////////////////////////////////////////////
// MruController
////////////////////////////////////////////////////////////////  

  static class MruController
    extends BMruButton.MruController
  {
    MruController(BHostOrdFE owner) { this.owner = owner; }

    public void select(String encodedValue) 
    { 
      BObject value = BOrd.make(encodedValue);
      // Appends MruControllerSelect=true to the current context facets so the load is marked as a
      // history pick; the editor is then notified and marked modified.
      BFacets f = BFacets.make(owner.getCurrentContext().getFacets(), BFacets.make("MruControllerSelect", true));
      owner.loadValue(value, f);
      owner.mruModified();
      owner.setModified();
    }  
    
    private final BHostOrdFE owner;    
  } 

////////////////////////////////////////////////////////////////
// IP Scheme
//////////////////////////////////////////////////////////////// 

  public static abstract class HostScheme
  {
    public String toString() { return displayName; }
  
    public HostScheme(String scheme)
    {
      this.scheme = scheme;
      // The display name comes from the lexicon key "hostScheme." plus the scheme, e.g.
      // "hostScheme.ip".
      this.displayName = wbLexicon.getText("hostScheme." + scheme);
    }
    
    public String scheme;
    public String displayName;
  }
      
  public static class IpScheme
    extends HostScheme
  {
    public IpScheme()
    {
      super("ip");
    }
  }  

////////////////////////////////////////////////////////////////
// Platform Tunnel Scheme
//////////////////////////////////////////////////////////////// 

  public static class PlatformTunnelScheme
    extends IpScheme
  {
    PlatformTunnelScheme()
    {
      // super() has already set "ip" and its display name; only the label is replaced with the
      // tunnel text.
      scheme = "ip";
      displayName = wbLexicon.getText("hostScheme.tunnelplat");
    }
  }  

////////////////////////////////////////////////////////////////
// Validation
//////////////////////////////////////////////////////////////// 

  public void validate(BObject candidate, Context cx)
    throws CannotValidateException
  {
    BOrd ord = (BOrd)candidate;      
    // Only the first query with scheme "ip" is checked; ords with no such query pass unchecked.
    OrdQuery[] queries = ord.parse();

    if (queries.length == 0)
      return;

    for (int i = 0; i < queries.length; ++i)
    {
      if (queries[i].getScheme().equalsIgnoreCase("ip"))
      {
        String address = queries[i].getBody();

        // Numeric addresses are tried before hostnames; anything that is neither throws.
        if (IPAddressUtil.isNumericAddr(address))
          return;
          
        if (IPAddressUtil.isHostname(address))
        {
          return;
        }
        else 
          throw new CannotValidateException("Invalid hostname: " + address);
      }
    }
  }

////////////////////////////////////////////////////////////////
// TYPE
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BHostOrdFE.class);
}
