/*
 * Tops the property sheet with an entry that has no parent and no property, so its label is the
 * target's display name, or the type name when that is empty, and otherwise the type name is drawn
 * in parentheses as a summary. It expands itself once at construction, ignores expander toggles
 * and draws a full-width divider under its icon row.
 */
package com.tridium.workbench.propsheet;

import com.tridium.ui.theme.PropertySheetTreeTheme;
import com.tridium.ui.theme.Theme;

import javax.baja.gx.Graphics;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * Root property entry at the top of the property sheet.
 */
public class BRootEntry
    extends BComplexEntry
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRootEntry.class);

  public BRootEntry()
  {
  }

  public BRootEntry(BFieldEditorSheet sheet, BObject target)
  {
    super(sheet, null, null, target);
    
    String tn = this.target.getTypeDisplayName(null);
    // Example: a target named Foo of type Folder shows label Foo and summary (Folder); an unnamed
    // one shows label Folder and no summary.
    if (this.displayName.equals(""))
    {
      this.displayName = tn;
      summary = "";
    }
    else
    {
      this.summary = "(" + tn + ")";
    }
    
    // expand is called directly because it does not check isExpandable, which returns false here
    // and would block toggleExpansion.
    expand();
  }
  
////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    computeLabelSize();
    // The label sits 2 pixels down and the summary starts 8 pixels past the label's right edge.
    label.y = 2;
    content.x = label.x + label.width + 8;
    layoutEntries(0);
  }
  
  public void doLayout(BWidget[] kids)
  {
    layoutEntries(0);
  }
  
////////////////////////////////////////////////////////////////
// Paint
////////////////////////////////////////////////////////////////

  boolean isExpandable() { return false; }

  boolean isHyperlinkSupported() { return false; }
  
  void paintExpander(Graphics g) {}

  void paintContent(Graphics g)
  {
    paintSummary(g);
    paintChildren(g);
  }

  void paintSummary(Graphics g)
  {
    PropertySheetTreeTheme theme = Theme.propertySheetTree();
    boolean root = isRoot();
    g.setFont(font);
    g.setBrush(root ? theme.getHeaderColor(this) : theme.getTextBrush(this));
    // Baseline 2 + textBaseline lines the summary up with the label text, since label.y is 2.
    g.drawString(summary, content.x, 2 + textBaseline);
  }
  
  void paintDivider(Graphics g)
  {
    g.setBrush(Theme.propertySheetTree().getDividerColor(this));
    // The divider sits just under the 16-pixel icon row and spans the full width, whatever the
    // content height.
    double y = label.y+ICON_DIM+1;
    g.strokeLine(0, y, getWidth(), y);
  }
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  String summary;
  
}
