/*
 * Edits an image value as the text of the ord it loads from, beside a toolbar button that opens a
 * file chooser filtered to image files. Loading shows the image's first ord, and saving parses the
 * text back into an ord and builds a new image from it. The nested Browse command reads the
 * current text as the chooser's starting point and writes the chosen ord back into the same text
 * field, so typed and browsed edits share one place.
 */
package com.tridium.workbench.fieldeditors;

import com.tridium.workbench.ord.BFileOrdChooser;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.file.ExtFileFilter;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * Ord-based field editor for Baja images.
 */
public class BImageFE extends BWbFieldEditor
{

////////////////////////////////////////////////////////////////
// Initialization
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BImageFE.class);

  public Type getType() { return TYPE; }

  /**
   * Shared by every instance and returned by Browse.getIcon as the button's icon.
   */
  static BImage browseIcon = BImage.make("module://icons/x16/open.png");

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

  public BImageFE()
  {
    field = new BTextField("", 60);

    // Browse keeps this editor so it can read and replace the field text when invoked.
    button = new BButton(new Browse(this, this));
    button.setButtonStyle(BButtonStyle.toolBar);

    BGridPane pane = new BGridPane(2);
    pane.setStretchColumn(0);
    pane.add(null, field);
    pane.add(null, button);

    setContent(pane);
    // Typing marks the editor modified, and pressing Enter in the field is forwarded as this
    // editor's actionPerformed.
    linkTo("lk0", field, BTextField.textModified, setModified);
    linkTo("lk1", field, BTextField.actionPerformed, actionPerformed);
  }

////////////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////////////

  BTextField field;
  BButton button;

////////////////////////////////////////////////////////////////////////
// State Changes
////////////////////////////////////////////////////////////////////////

  public void setEnabled(boolean b)
  {
    super.setEnabled(b);
    field.setEnabled(b);
    button.setEnabled(b);
  }

////////////////////////////////////////////////////////////////////////
// Edit Overrides
////////////////////////////////////////////////////////////////////////

  protected void doSetReadonly(boolean b)
  {
    // Readonly leaves the field enabled but not editable, and disables the button so the chooser
    // cannot change the text.
    field.setEditable(!b);
    button.setEnabled(!b);
  }

  protected void doLoadValue(BObject value, Context cx)
  {
    BOrdList ordList = ((BImage)value).getOrdList();
    // Only the first ord is shown; an image with an empty ord list shows the text of BOrd.NULL.
    BOrd ord = (ordList.size() > 0 ? ordList.get(0) : BOrd.NULL);
    field.setText(ord.toString());
  }

  protected BObject doSaveValue(BObject oldValue, Context cx)
  {
    // Empty text saves BImage.NULL without parsing.
    if (field.getText().length() == 0) return BImage.NULL;

    BOrd ord = BOrd.make(field.getText());
    // Only a non-null ord is made session-relative before building the image.
    if (!ord.isNull())
    {
      ord = ord.relativizeToSession();
    }
    return BImage.make(ord);
  }

////////////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////////////

  /**
   * Browse opens a BFileOrdChooser.
   */
  static class Browse extends Command
  {
    private final BImageFE imageFE;

    public Browse(BImageFE imageFE, BWidget toolbar)
    {
      super(toolbar, "");
      this.imageFE = imageFE;
    }

    public BImage getIcon() { return browseIcon; }
                   
    public CommandArtifact doInvoke()
    {
      // initialize ord
      BOrd ord = BOrd.make("file:^");

      try
      {
        String s = imageFE.field.getText();
        if (s.length() > 0 && !s.equals("null"))
        {
          // Typed text is resolved against the shell's active ord; any exception is swallowed,
          // keeping the default.
          ord = BOrd.make(imageFE.getWbShell().getActiveOrd(), imageFE.field.getText());
        }
      }
      catch (Exception e) {}

      BFileOrdChooser chooser = new BFileOrdChooser();
      chooser.addFilter(ExtFileFilter.images);

      BObject defTarget = imageFE.getWbShell().getActiveOrdTarget().get();
      ord = chooser.openChooser(imageFE.getWbShell(), defTarget, ord, imageFE.getCurrentContext());
      // A null result means no selection, and the field keeps its text.
      if (ord != null)
      {
        imageFE.field.setText(ord.relativizeToSession().toString());
      }
      return null;
    }
  }

}
