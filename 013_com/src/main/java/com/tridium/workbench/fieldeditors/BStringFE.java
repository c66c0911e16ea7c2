package com.tridium.workbench.fieldeditors;

import javax.baja.gx.BBrush;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BInteger;
import javax.baja.sys.BNumber;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.Segment;
import javax.baja.ui.text.TextRenderer;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BStringFE allows you to edit a string.  Facets:
 * <ul>
 * <li>multiLine: boolean for if text of type multi-line</li>
 * <li>fieldWidth: int number of columns for initial editor width; default is 40</li>
 * <li>min: int minimum number of characters for the value</li>
 * <li>max: int maximum number of characters for the value</li>
 * <li>mustBeSlotName: if true then make sure its doesn't use chars that must be escaped</li>
 * </ul>
 */
public class BStringFE
  extends BWbFieldEditor
{

  public Type getType() { return TYPE; }

  protected void doSetReadonly(boolean readonly)
  {
    if (text != null)
      text.setEditable(!readonly);
  }
  
  protected void doLoadValue(BObject obj, Context cx)
  {
    // Facets are read only on the first load, so later loads with different facets keep the widget
    // and limits from the first one.
    if (text == null)
    {
      boolean multiLine = false;
      int width = 40;
      min = 0;
      max = Integer.MAX_VALUE;
      if (cx != null)
      {
        BBoolean bool = (BBoolean)cx.getFacet("multiLine");
        if (bool != null) multiLine = bool.getBoolean();
        
        BNumber m = (BNumber)cx.getFacet("max");
        if (m != null) max = m.getInt();

        m = (BNumber)cx.getFacet("min");
        if (m != null) min = m.getInt();

        BInteger m2 = (BInteger)cx.getFacet("fieldWidth");
        // fieldWidth is clamped to at least 1 column, while the default width is 40.
        if (m2 != null) width = Math.max(m2.getInt(), 1);
        
        BBoolean m3 = (BBoolean)cx.getFacet("mustBeSlotName");
        if (m3 != null) mustBeSlotName = m3.getBoolean();
      }

      if (multiLine)
      {
        BTextEditorPane p = new BTextEditorPane(10, width);
        text = p.getEditor();
        text.setRenderer(new Renderer(this));
        setEditor(p);
      }
      else
      {
        BTextField p = new BTextField("", width);
        // Only the single-line field forwards enter as actionPerformed, because in a multi-line
        // pane enter inserts a newline.
        linkTo(p, BTextField.actionPerformed, actionPerformed);
        text = p;
        text.setRenderer(new Renderer(this));
        setEditor(p);
      }
      linkTo(text, BTextEditor.textModified, setModified);
      text.setEditable(!isReadonly());
    }

    text.setText(obj.toString());
  }

  protected BObject doSaveValue(BObject old, Context cx) 
    throws CannotSaveException
  {
    String val = text.getText();
    // Length limits are checked only when saving, so typing past max is allowed but the save
    // fails. When min is greater than max, no value can be saved.
    if (val.length() < min) throw new CannotSaveException("length " + val.length() +" < " + min);
    if (val.length() > max) throw new CannotSaveException("length " + val.length() +" > " + max);
    if (mustBeSlotName)
      SlotPath.verifyValidName(val);  
    return BString.make(val);
  }
  
  /**
   * Putting the content through this method lets a subclass wrap or replace the widget it is
   * given.
   */
  protected void setEditor(BWidget w){ setContent(w); }  

  public Object fw(int id, Object a, Object b, Object c, Object d)
  {
    switch(id)
    {
      // set text colors: a is foreground, b is background
      case 306:
        fg = (BBrush)a;
        bg = (BBrush)b;
        repaint();
        return null;
    }
    return super.fw(id, a, b, c, d);
  }

  BTextEditor text;
  int min = 0;
  int max = Integer.MAX_VALUE;
  boolean mustBeSlotName = false;
  
  BBrush fg = BBrush.NULL;
  BBrush bg = BBrush.NULL;

  static class Renderer
    extends TextRenderer
  {
    Renderer(BStringFE o) { owner = o; }

    public BBrush getBackground() 
    { 
      if (owner.bg.isNull()) return super.getBackground();
      return owner.bg;
    }
       
    public BBrush getForeground(Segment s)
    {
      if (owner.fg.isNull()) return super.getForeground(s);
      return owner.fg;
    }
    
    private final BStringFE owner;
  }


/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BStringFE.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
