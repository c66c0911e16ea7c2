package com.tridium.workbench.auth;

import com.tridium.ui.UiEnv;
import com.tridium.ui.theme.Theme;
import com.tridium.workbench.ord.BHostOrdFE;

import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.IRectGeom;
import javax.baja.gx.Insets;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BRoundedDialog;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.BWindow;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BPane;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.CannotSaveException;

/**
 * BCnxConfigPane displays connection information and connection {@link BCnxHandler}s to the user.
 */
public class BCnxConfigPane
  extends BEdgePane
{

  /**
   * The sessionSelected action is invoked when the selected
   * entry of the session dropdown changes.
   */
  public void sessionSelected() { invoke(sessionSelected, null, null); }
  /**
   * Action slot that the dropdown's valueModified event is linked to in buildDisplay; invoking it
   * runs doSessionSelected.
   */
  public static final Action sessionSelected = newAction(0, null);

  //Sys Type
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCnxConfigPane.class);

  /** Set the size of the logo */
  private static final int LOGO_SIZE = 32;
  /** The icon for the logo image. */
  public static final BImage logo = BImage.make("module://icons/x" + LOGO_SIZE + "/keys.png");
  /** The icon shown beside error messages. */
  public static final BImage keys = BImage.make("module://icons/x16/keys.png");

  private static final String PROP_ERR_PANE = "errorPane";

  /**
   * Get the lexicon
   */
  public static Lexicon lex = Lexicon.make("workbench");

  /**
   * Construct the BCnxConfigPane.
   */
  public BCnxConfigPane()
  { throw new IllegalStateException(); }
  
  /**
   * Construct the BCnxConfigPane.
   */
  public BCnxConfigPane(BCnxHandler[] handlers)
  {    
    // Display must be built first, because updateDisplay reads the dropdown selection and writes
    // into sessionPane.
    buildDisplay(handlers);
    updateDisplay();
  }

  /**
   * Build the main display for the panel.
   */
  private void buildDisplay(BCnxHandler[] handlers)
  {
    BGridPane p = new BGridPane(1); //holds all input widgets

    // add content to the border pane
    setCenter(new BBorderPane(p, 5, 5, 5, 5));

    // An empty handlers array leaves the list empty, and updateDisplay then fails on a null
    // current handler.
    sessions = new BListDropDown();

    for (int i = 0; i < handlers.length; i++)
      sessions.getList().addItem(BImage.make(handlers[i].getIcon()), handlers[i]);
    // The first handler starts selected, so the first editor shown comes from handlers[0].
    sessions.setSelectedIndex(0);
    // With a single handler there is nothing to choose, so the dropdown is disabled.
    if (sessions.getList().getItemCount() == 1)
      sessions.setDropDownEnabled(false);
      
    // Any change of selection invokes sessionSelected, which swaps in the editor of the newly
    // chosen handler.
    this.linkTo(sessions, BListDropDown.valueModified, sessionSelected);

    p.add(null, new BLabel(lex.get("CnxConfigPane.session.label", "Session"), bold));

    BGridPane p2 = new BGridPane(2);
    p2.add(null, new BLabel(lex.get("CnxConfigPane.type.label", "Type")));
    p2.add(null, sessions);

    BGridPane p4 = new BGridPane(1);
    p4.add(null, p2);
    // sessionPane holds exactly one child slot, "sessionFE", which is replaced on each selection.
    p4.add(null, sessionPane = new BGridPane(1));
    
    p.add(null, new BBorderPane(p4, 0, 0, 0, 10));

    errorPane = new BGridPane(1);
    errorPane.add(PROP_ERR_PANE, new BNullWidget());
    p.add(null, errorPane);
    
  }

  /**
   * Update the display for the panel.
   */
  private void updateDisplay()
  {
    // Display user credentials for the selected session handler
    BCnxHandler currentHandler = getCurrentHandler(); 

    // Retrieve cnx editor for handler
    BWbPlugin cnxEditor = currentHandler.getCnxEditor();

    // A non-null property means the editor is already mounted in some parent, for example from an
    // earlier selection.
    Property prop = cnxEditor.getPropertyInParent();
    
    // Protect against adding it as a child to more than one component.
    if (null != prop)
    {
      BComponent parent = (BComponent) cnxEditor.getParent();
      // Replacing the old slot with a placeholder detaches the editor, so it can be added under
      // sessionPane again.
      parent.set(prop, new BNullWidget());
    }
    
    // IF Credentials have previously been set AND cnxEditor field types
    // are BHostOrdFE Types, restore the credentials to the new Field Editor.
    BValue lastSession = sessionPane.get("sessionFE");
    
    // The first call adds the slot, and later calls overwrite it, so there is never more than one
    // editor shown.
    if (lastSession == null)
    {
      sessionPane.add("sessionFE", cnxEditor);
    }
    else
    {
      sessionPane.set("sessionFE", cnxEditor);
      
      try
      {      
        // The host value is carried over only when both the old and the new editor are host ORD
        // editors, so a switch keeps the host entered.
        if ((lastSession instanceof BHostOrdFE) && (cnxEditor instanceof BHostOrdFE))
        {
          BHostOrdFE lastSessionHostOrdFE =  (BHostOrdFE) lastSession;
          BHostOrdFE cnxEditorHostOrdFE = (BHostOrdFE) cnxEditor;
            
          // Copies the entered value and the read-only state; any failure is swallowed, and the
          // new editor keeps its own default.
          cnxEditorHostOrdFE.loadValue(lastSessionHostOrdFE.saveValue(), new BasicContext());
          cnxEditorHostOrdFE.setReadonly(lastSessionHostOrdFE.isReadonly());
        }
      }
      catch(Exception e)
      {
      }
    }
    
    // force repaint
    cnxEditor.repaint();
    // The header is rebuilt each time so that its title and description follow the selected
    // handler.
    setTop(new BWizardHeader(logo, currentHandler.getTitle(), currentHandler.getDescription()));
  }

  /**
   * Display an exception message.
   */
  public void displayException(Exception e)
  {
    BLabel label = new BLabel(keys, e.getMessage());
    label.setHalign(BHalign.left);
    label.setFont(bold);

    BBorderPane p = new BBorderPane(label);
    p.setFill(BColor.make(0xffeeee).toBrush());
    p.setBorder(BBorder.make(1.0, 1, BColor.make(0x800000).toBrush()));
    p.computePreferredSize();
    // errorPane is built in buildDisplay with a placeholder slot, which this call replaces.
    errorPane.set(PROP_ERR_PANE, p);
  }

  /**
   * Return the currently selected handler.
   */
  public BCnxHandler saveCnxHandler()
    throws CannotSaveException, Exception
  {
    // Returns the selection only, with no validation; the declared exceptions leave room for
    // overriding checks.
    return getCurrentHandler();
  }

  /**
   * Clear cached cnx data on the handler(s).
   */
  public void clearCnxHandlers()
  {
    // Every handler is cleared, not just the selected one, so no cached data survives from
    // unselected sessions.
    BList handlers = sessions.getList();
    if (handlers.getItemCount() > 0)
      for (int i = 0; i < handlers.getItemCount(); i++)
        ((BCnxHandler) handlers.getItem(i)).clearCnx();
  }

  /**
   * Invoked when the selected session is changed.
   */
  public void doSessionSelected()
  {
    // The pane content changes size, so the enclosing dialog is relaid out and resized below.
    updateDisplay();
    
    // force repack
    this.relayout();

    BWidgetShell wsh = getShell();
    BWindow wd = null;

    if(wsh instanceof BRoundedDialog)
    {
      wd = (BRoundedDialog)wsh;
    }

    else if (wsh instanceof BDialog)
    {
      wd = (BDialog)wsh;
    }

    // wd remains null when the shell is neither kind of dialog, so these calls expect to run
    // inside a dialog.
    Insets insets = UiEnv.get().getWindowInsets(wd);
    wd.computePreferredSize();

    // Despite the names, w holds the height and h the width, and each is passed in that matching
    // slot of setScreenBounds.
    double w = wd.getPreferredHeight() + (double)insets.top + (double)insets.bottom;
    double h = wd.getPreferredWidth() + (double)insets.left + (double)insets.right;
    IRectGeom r = wd.getScreenBounds();

    // Keeps the window's current screen position and changes only its size to the new preferred
    // size.
    wd.setScreenBounds(r.x(), r.y(), h, w);
  }

  /**
   * Retrieve the current handler.
   */
  private BCnxHandler getCurrentHandler()
  {
    // Determine correct Handler based on dropdown combo selection.
    Object item = sessions.getSelectedItem();
    
    if (null != item)
    {
      return (BCnxHandler) item;
    }
    else 
    {
      // No item was selected, just return the First handler in the list.
      BList handlers = sessions.getList();
      
      if (handlers.getItemCount() > 0)
      {
        // Falls back to the first list item when nothing is selected, and returns null only when
        // the list is empty.
        return (BCnxHandler) handlers.getItem(0);
      }
    }
    
    // If we get to here, either we did not find a handler or there were no items in the dropdown list.
    return null;
  }

  private BListDropDown sessions;

  private BGridPane errorPane;

  private BPane sessionPane;

  /** Bold font */
  private static final BFont bold = Theme.widget().getBoldText();
}
