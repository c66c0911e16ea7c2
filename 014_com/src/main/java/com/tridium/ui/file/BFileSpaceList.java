/*
 * Shows the spaces a file chooser can browse as a one-column table and switches the chooser's
 * space when a row is pressed. The model holds the space list, the controller reacts to the mouse,
 * and the renderer paints each row. The controller and renderer share focusedRow and origCursor
 * through the enclosing table, so hovering turns a row blue and underlined and shows a hand
 * cursor.
 */
package com.tridium.ui.file;

import com.tridium.ui.theme.Theme;

import java.util.ArrayList;

import javax.baja.file.BFileSpace;
import javax.baja.file.BFileSystem;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.space.BSpace;
import javax.baja.sys.BModuleSpace;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.MouseCursor;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;

/**
 * The fileSpace can be changed by selecting the alternate
 * space from the list
 */
public class BFileSpaceList
  extends BTable
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileSpaceList.class);

  /**
   * Skips a space already in the list (ArrayList.contains compares with equals), so each space
   * appears at most once.
   */
  public void addSpace(BSpace space)
  {
    if (model.kids.contains(space)) return;
    model.kids.add(space);
  }

  public BSpace[] getSpaces()
  {
    // Copies the list into a new array in row order; model is only created by the FileChooserModel
    // constructors, so this needs one of them.
    return (BSpace[])model.kids.toArray(new BSpace[model.kids.size()]);
  }

  /**
   * Re-adds through addSpace, so duplicates in the given array collapse to their first occurrence.
   */
  public void setSpaces(BSpace[] spaces)
  {
    model.kids.clear();
    for (int i = 0; i < spaces.length; i++)
      addSpace(spaces[i]);
  }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BFileSpaceList() {}
  public BFileSpaceList(FileChooserModel fileModel) { this(fileModel, false); }
  /**
   * Seeds the list with the chooser's current space and, unless hideModule is true, the module
   * space; model and fileModel are set before the controller and renderer that read them are
   * installed.
   */
  public BFileSpaceList(FileChooserModel fileModel, boolean hideModule)
  {
    this.fileModel = fileModel;
    model = new Model();
    model.kids.add(fileModel.getSpace());
    if (!hideModule)
      model.kids.add(BModuleSpace.INSTANCE);
    setModel(model);
    setController(new Controller());
    setCellRenderer(new CellRenderer());

    setHeaderVisible(false);
    setHgridVisible(false);
    setVgridVisible(false);
    setMultipleSelection(false);
  }

///////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////

  FileChooserModel fileModel;
  Model model;
  /**
   * Row under the mouse, or -1 for none; the renderer paints this row blue and underlined.
   */
  int focusedRow;
  /**
   * Cursor saved when the mouse first enters a cell, null while it is outside; restored on exit.
   */
  MouseCursor origCursor;

///////////////////////////////////////////////////
// Model
///////////////////////////////////////////////////

  class Model
    extends TableModel
  {
    public int getRowCount() { return kids.size(); }
    public int getColumnCount() { return 1; }
    public String getColumnName(int column) { return ""; }

    public Object getValueAt(int row, int column)
    {
      BSpace space = (BSpace)kids.get(row);
      String name = space.getNavDisplayName(null);
      // File spaces other than BFileSystem.INSTANCE get their session's display name appended, as
      // in "<space> on <session>"; the local file system keeps its plain name.
      if (space instanceof BFileSpace && space != BFileSystem.INSTANCE)
      {
        name = name+" on "+space.getSession().getNavDisplayName(null);
      }
      return name;
    }

    public BImage getRowIcon(int row)
    {
      return BImage.make(((BSpace)kids.get(row)).getIcon());
    }

    public Object getSubject(int row)
    {
      return kids.get(row);
    }

    public BSpace getSpace(int row) { return (BSpace)kids.get(row); }

    private final void initKids()
    {
      this.kids = new ArrayList();
    }

    ArrayList kids;

    {
      initKids();
    }
  }

  class Controller
    extends TableController
  {
    protected void cellPressed(BMouseEvent e, int row, int column)
    {
      BSpace space = model.getSpace(row);
      // Switches space first, then resets the directory to null so a directory from the old space
      // is not carried over.
      fileModel.setSpace(space);
      fileModel.setDirectory(null);
    }

    protected void cellEntered(BMouseEvent e, int row, int column)
    {
      // Saves the cursor only on the first entry, so moving between cells never overwrites the
      // saved cursor with the hand.
      if (origCursor == null)
      {
        origCursor = getTable().getMouseCursor();
        getTable().setMouseCursor(MouseCursor.hand);
      }
      focusedRow = row;
      getTable().repaint();
    }

    protected void cellExited(BMouseEvent e, int row, int column)
    {
      getTable().setMouseCursor(origCursor);
      origCursor = null;
      focusedRow = -1;
      getTable().repaint();
    }

  }

  class CellRenderer
    extends TableCellRenderer
  {

    public void paintCell(Graphics g, Cell c)
    {
      int row = c.row;
      // Clearing selected before the background is painted means rows never draw a selection
      // highlight; only the hover colour marks a row.
      c.selected = false;
      paintCellBackground(g, c);

      if (row == focusedRow)
        g.setBrush(BColor.blue);
      else
        g.setBrush(BColor.black);

      String value = String.valueOf(model.getValueAt(row, 0));

      int x = 2;

      BImage icon = model.getRowIcon(row);
      // Centres the icon vertically: a 16-pixel icon in a 20-pixel cell gives y = 2; the text then
      // starts at x = 20.
      double y = (c.height - icon.getHeight())/2;
      g.drawImage(icon, x, y);
      x = x+18;

      BFont font = Theme.widget().getTextFont();
      // Baseline that centres the text: height 20, ascent 12, descent 3 gives (20 + 12 - 3) / 2 =
      // 14.5.
      y = (c.height + font.getAscent()-font.getDescent()) / 2;
      g.setFont(font);
      g.drawString(value, x, y);

      // Underlines the hovered text along the cell's bottom pixel row, exactly as wide as the
      // text.
      if (row == focusedRow)
        g.strokeLine(x, c.height -1,
                     x + font.width(value)-1, c.height-1);

    }

  }

  private final void initFields()
  {
    this.focusedRow = -1;
  }

  { initFields();}

}
