/*
 * Edits a BFormat as plain text in a string field editor and, when the BFormat bajadoc loads, adds
 * a side help button that shows that documentation in a dialog. The static block runs once per
 * class load and fills the shared icon and description; the constructor reads description to
 * choose between the bare editor and an edge pane with a vertical toolbar. Modification events
 * from the inner editor are linked to the formatModified action, whose handler marks this editor
 * modified. Loading and read-only state pass straight to the inner editor, and saving turns its
 * text back into a BFormat.
 */
package com.tridium.help.bajadoc.ui;

import com.tridium.file.types.text.BBajadocFile;
import com.tridium.help.bajadoc.ClassDoc;
import com.tridium.help.bajadoc.parser.BajadocParser;
import com.tridium.html.canvas.BHtmlPane;
import com.tridium.workbench.fieldeditors.BStringFE;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BToolBar;
import javax.baja.ui.commands.ReflectCommand;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.util.BFormat;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BFormatFE is the BWbFieldEditor for a BFormat.  It provides an
 * editor for the format text and an optional help button which
 * pops up the BFormat documentation.
 */
public class BFormatFE
  extends BWbFieldEditor
{

  /**
   * Action taking no argument; the constructor links the inner editor's pluginModified to it, so
   * each keystroke reaches doFormatModified.
   */
  public static final Action formatModified = newAction(0, null);

  public void formatModified()
  {
    invoke(formatModified, null, null);
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BFormatFE.class);
  @Override
  public Type getType() { return TYPE; }

  static private BImage icon;
  static private String description;
  static
  {
    // Shared by every instance, since the help button is built only from these static fields.
    icon = BImage.make(BIcon.std("questionMark.png"));

    // load description
    BOrd descriptionOrd = BOrd.make("module://baja/doc/javax/baja/util/BFormat.bajadoc");
    try
    {
      BajadocParser parser = new BajadocParser();
      // Any failure here, including a cast failure or a missing file, goes to the catch below and
      // leaves description null.
      ClassDoc doc = (ClassDoc)parser.parse(((BBajadocFile)descriptionOrd.get()).getInputStream());
      description = doc.description();
    }
    catch (Exception e)
    {
      // With description still null, every instance built later shows only the text editor and
      // gets no help button.
      System.out.println("BFormatFE: Cannot load " + descriptionOrd);
    }
  }

  public BFormatFE()
  {
    // The help button exists only when description loaded, so help() never runs with a null
    // description.
    if (description == null)
      setContent(format);
    else
    {
      // The command refers to the help method by its string name, so renaming help() would detach
      // the button.
      help = new BButton(new ReflectCommand(this, (String)null, icon, "help"));
      help.setFocusTraversable(false);

      BToolBar toolBar = new BToolBar();
      toolBar.setOrientation(BOrientation.vertical);
      toolBar.add(null, help);

      BEdgePane pane = new BEdgePane();
      pane.setCenter(format);
      pane.setRight(toolBar);
      setContent(pane);
    }

    // Forwards edits and action events from the inner editor so that listeners on this editor see
    // them.
    this.linkTo(format, BWbFieldEditor.pluginModified, BFormatFE.formatModified);
    this.linkTo(format, BWbFieldEditor.actionPerformed, BFormatFE.actionPerformed);
  }

////////////////////////////////////////////////////////////////
// BWbFieldEditor
////////////////////////////////////////////////////////////////

  protected void doSetReadonly(boolean readonly)
  {
    format.setReadonly(readonly);
  }

  protected void doLoadValue(BObject obj, Context cx)
  {
    format.loadValue(obj, cx);
  }

  /**
   * Only the text of the inner editor's saved value is used; BFormat.make rebuilds the format from
   * that string.
   */
  protected BObject doSaveValue(BObject obj, Context cx)
    throws Exception
  {
    // return new format value
    return BFormat.make(format.saveValue(obj, cx).toString());
  }

////////////////////////////////////////////////////////////////
// Events
////////////////////////////////////////////////////////////////

  public void doFormatModified()
  {
    // Reached through the formatModified link, so any change in the text marks the whole field
    // editor modified.
    setModified();
  }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /**
   * Pop up the BFormat documentation.
   */
  public void help()
  {
    BHtmlPane pane = new BHtmlPane(description);
    BConstrainedPane box = new BConstrainedPane(pane);
    // Equal minimum and maximum sizes pin the dialog content at 500 by 400 whatever the
    // description's length.
    box.setMinSize(500, 400);
    box.setMaxSize(500, 400);
    BDialog.open(this, BFormat.TYPE.getDisplayName(null), box, 1);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BStringFE format = new BStringFE();
  private BButton help;

}
