/*
 * Builds one row of a property-sheet tree, keeping the object shown, the property it was reached
 * through and its parent entry, and deriving from these a read-only state, a display name and an
 * icon at construction. Layout fills the label, content and expander rectangles, which painting,
 * mouse hit tests, hyperlink hover and drag and drop all read. An edit marks the entry dirty,
 * which spreads up through ancestor entries to the sheet; save then runs doSave here and
 * recursively on child entries, while clearDirty resets the whole subtree. Subclasses supply init
 * and doUpdate and may override doSave, doExpand, doCollapse and paintContent.
 */
package com.tridium.workbench.propsheet;

import com.tridium.ui.theme.PropertySheetTreeTheme;
import com.tridium.ui.theme.Theme;
import com.tridium.workbench.transfer.TransferUtil;
import com.tridium.workbench.util.ConfigFlagsCommand;

import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.space.Mark;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.MouseCursor;
import javax.baja.ui.UndoManager;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.transfer.SimpleDragRenderer;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferEnvelope;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.nav.menu.BNavMenuAgent;

/**
 * Base class for entries in the property sheet.
 * <p>
 * A property entry is responsible for rendering its portion of
 * the pane, for processing mouse events, for supporting transfers,
 * and for verifying and persisting any changes thru the edit box.
 *
 */
public abstract class BPropertyEntry extends BTransferWidget
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPropertyEntry.class);

  /**
   * Leaves sheet, target and property null, so only the four-argument constructor yields an entry
   * that can be painted or receive events.
   */
  BPropertyEntry()
  {
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  BPropertyEntry(BFieldEditorSheet sheet,
                 BComplexEntry parentEntry,
                 Property property,
                 BObject target)                 
  {
    // Assigned first because the read-only and display-name logic below reads parentEntry.target
    // and property.
    this.sheet = sheet;
    this.property = property;
    this.parentEntry = parentEntry;
    this.target = target;
    // Starts from the sheet's state; a BComponent target keeps this value, so a writable component
    // under a read-only parent stays writable.
    readonly = sheet.isReadonly();
    if (parentEntry != null && !(target instanceof BComponent)) 
    {
      // Read-only state is inherited: a read-only parent makes every non-component child
      // read-only, and container parents report the slot's flags through getFlags while other
      // parents go through Flags.isReadonly.
      if (parentEntry.target instanceof BIPropertyContainer)
      {
         // bit 1 is the readonly flag
         readonly = parentEntry.readonly  ||
                    (((BIPropertyContainer)parentEntry.target).getFlags(property) 
                         & 1) != 0 ||
                        sheet.isReadonly();
      }
      else
      {
         readonly = parentEntry.readonly || 
                    Flags.isReadonly((BComplex)parentEntry.target, property) ||
                    sheet.isReadonly();
      }
      
    }
    
    // Three cases: a property with no parent uses its default name, a property under a parent uses
    // the parent's name for that slot, and no property uses the target's own display name.
    if (property != null)
    {
      if (parentEntry == null)
      {
        displayName = property.getDefaultDisplayName(null);
      }
      else
      {
        if (parentEntry.target instanceof BIPropertyContainer)
        {
           displayName = ((BIPropertyContainer)parentEntry.target).getDisplayName(
                                                                 property, null);
        }
        else
        {
           displayName = parentEntry.target.asComplex().getDisplayName(property, null);
        }      
      }
    }
    else
    {
      if (target instanceof BIPropertyContainer)
      {
        displayName = ((BIPropertyContainer)target).getDisplayName(null);
      }
      else
      {
        displayName = target.asComplex().getDisplayName(null);
      }
    }
    // A null name becomes "" so the width measurement and drawString always get a string;
    // BRootEntry tests for "" to put the type name in its place.
    if (this.displayName == null)
    {
      this.displayName = "";
    }
 
    // Must run before painting or setDirty, which both read icon with no null check; reloadIcon
    // falls back to defaultIcon.
    reloadIcon();
    
    // All six commands are enabled here; the transfer methods below return null themselves when
    // the target is not a component.
    setCopyEnabled(true);
    setCutEnabled(true);
    setPasteEnabled(true);
    setDuplicateEnabled(true);
    setDeleteEnabled(true);
    setRenameEnabled(true);
  }

////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  int computeSizes()
  {
    // Returns only the label width; the content dimensions stay in the content rectangle.
    computeLabelSize();
    computeContentSize();
    return (int)label.width;
  }

  void computeLabelSize()
  {
    // Example: a name 60 pixels wide gives a label 16 + 4 + 60 = 80 wide and 16 high, whatever the
    // font height.
    label.width = ICON_DIM + ICON_NAME_GAP + font.width(displayName);
    label.height = ICON_DIM;
  }

  void computeContentSize() {}

  void positionsComputed() {}

////////////////////////////////////////////////////////////////
// Paint
////////////////////////////////////////////////////////////////

  public void paint(Graphics g)
  {
    // Layers are drawn in order, each over the last: background, root header band, drop highlight,
    // icon, expander, name, content, divider.
    PropertySheetTreeTheme theme = Theme.propertySheetTree();
    boolean root = isRoot();
    double w = getWidth();
    double h = getHeight();
    g.setBrush(theme.getControlBackground(this));
    g.fillRect(0, 0, w, h);
    if (root)
    {
      g.setBrush(theme.getHeaderBackground(this));
      // The header band reaches 2 pixels below the divider line and is painted only for an entry
      // with no ancestor entry.
      g.fillRect(0, 0, w, getDividerY() + 2);
    }

    // grey the icon for items pending move
    boolean pendingMove = false;
    // Only component targets can be pending a move; other targets always paint their normal icon.
    if (target.isComponent())
      pendingMove = target.asComponent().isPendingMove();
    
    // drop highlight
    if (dropActive)
    {
      g.setBrush(theme.getDropOkBackground(this));
      g.fillRect(label.x, label.y, label.width, label.height);
    }

    // paint the icon: dirty first, then pendingMove, then normal
    if (dirty)
    {
      g.drawImage(dirtyIcon, label.x, label.y);
    }
    else if (pendingMove)
    {
      // The disabled image is built on the first pending-move paint and reused afterward.
      if (cutIcon == null)
        cutIcon = icon.getDisabledImage();
      g.drawImage(cutIcon, label.x, label.y);
    }
    else
    {
      g.drawImage(icon, label.x, label.y);
    }
    
    // expander
    paintExpander(g);
    
    // name
    g.setFont(font);
    // Text begins after the icon and gap; the baseline is measured from the label's top edge.
    double nx = label.x + ICON_DIM + ICON_NAME_GAP;
    double ny = label.y + textBaseline;
    // Text colour priority: drop highlight, then hyperlink hover, then the grey pending-move
    // colour, then header or normal text colour.
    if (dropActive)
      g.setBrush(theme.getDropOkForeground(this));
    else if (hyperlinkActive)
      g.setBrush(hyperlinkColor);
    else 
    {
      if (pendingMove)
      {
        g.setBrush(cutColor);
      }
      else {
        g.setBrush(root ? theme.getHeaderColor(this) : theme.getTextBrush(this));
      }
    }
    g.drawString(displayName, nx, ny);
    
    // content
    paintContent(g);
    
    // divider
    paintDivider(g);
  }

  void paintExpander(Graphics g)
  {
    // The theme gets both whether the entry can expand and whether it is expanded, and draws the
    // glyph from these.
    Theme.propertySheetTree().paintExpander(g, this, 
                                            expander.x, expander.y,
                                            isExpandable(), isExpanded);
  }
  
  void paintContent(Graphics g)
  {
  }
  
  void paintDivider(Graphics g)
  {
    g.setBrush(Theme.propertySheetTree().getDividerColor(this));
    // The line starts at the expander's left edge, so it spans the expander, label and content to
    // the right edge.
    double x = expander.x;
    double dy = getDividerY();
    g.strokeLine(x, dy, getWidth(), dy);
  }
  
  private double getDividerY()
  {
    // Example: content.y 2, label height 16 and content height 20 give a divider at 2 + 20 + 1 =
    // 23.
    return content.y + Math.max(label.height, content.height) + 1;
  }

////////////////////////////////////////////////////////////////
// Icon
////////////////////////////////////////////////////////////////

  void reloadIcon()
  {
    // A null target, or an icon that yields no image, leaves icon at the shared default.
    if (target != null)
      icon = BImage.make(target.getIcon());
    if (icon == null)
      icon = defaultIcon;
  }

////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////

  boolean isRoot()
  {
    // Every ancestor widget is checked, not only the direct parent, so an entry nested inside
    // other widgets is still not root.
    for(BWidget w = getParentWidget(); w != null; w = w.getParentWidget())
      if (w instanceof BPropertyEntry) return false;
    return true;
  }

  ////////////////////////////////////////////////////////////////
  // BWidget
  ////////////////////////////////////////////////////////////////

  public String getStyleSelector() { return "tree property-sheet"; }

////////////////////////////////////////////////////////////////
// Hyperlink
////////////////////////////////////////////////////////////////

  boolean isHyperlinkSupported() { return false; }
  
  /**
   * Reached only from mouseReleased while hyperlinkActive, which checkMouseOver sets only when
   * isHyperlinkSupported returns true.
   */
  void hyperlink(BMouseEvent event) {}

////////////////////////////////////////////////////////////////
// Expansion
////////////////////////////////////////////////////////////////
  
  boolean isExpandable() { return true; }

  void toggleExpansion()
  {
    // Entries that cannot expand ignore toggles from the expander.
    if (!isExpandable()) return;
    if (isExpanded) collapse(); else expand();
  }

  void expand()
  {
    // The guard keeps doExpand from running twice for one expansion.
    if (isExpanded) return;
    isExpanded = true;
    doExpand();
    relayout();
    // The sheet is laid out before scrolling, so scrollToVisible works with the entry's expanded
    // size.
    sheet.relayoutSync();
    scrollToVisible(new RectGeom(0, 0, getWidth(), getHeight()));
  }
 
  void collapse()
  {
    // Collapsing relays out only this entry; unlike expand it neither relays out the sheet nor
    // scrolls.
    if (!isExpanded) return;
    isExpanded = false;
    doCollapse();
    relayout();
  }
  
  void doExpand()  {}
  void doCollapse()  {}

////////////////////////////////////////////////////////////////
// Update/Subscription
////////////////////////////////////////////////////////////////

  public abstract void init();

  final void update(BObject target)
  {
    BObject oldTarget = this.target;
    // A same-type non-component value is updated in place, while a different type or a different
    // component instance is rebuilt by the parent; an entry with no parent is left unchanged in
    // that case.
    if (oldTarget.getType() != target.getType() || (target.isComponent() && oldTarget != target))
    {
      // type or component instance changed, so the entry must be rebuilt
      if (parentEntry != null)
        parentEntry.rebuildEntry(this, target);
      return;
    }
    
    doUpdate(target);
  }
  
  abstract void doUpdate(BObject target);

////////////////////////////////////////////////////////////////
// Modified
////////////////////////////////////////////////////////////////

  /**
   * Mark this entry and its parent entries as modified
   */
  void setDirty()
  {
    // An entry already dirty stops here, since setDirty marked its ancestors when it first set the
    // flag.
    if (dirty) return;

    if (dirtyIcon == null)
    {
      // The highlighted image is made once; if that throws, the plain icon is used so the dirty
      // state still paints.
      try
      {
        dirtyIcon = icon.getHighlightedImage();
      }
      catch (Exception dirty)
      {
        dirtyIcon = icon;
        dirty.printStackTrace();
      }
    }

    dirty = true;
    // The walk follows widget parents, not parentEntry, and ends at the first ancestor that is not
    // an entry.
    BWidget parent = getParentWidget();
    if (parent instanceof BPropertyEntry)
      ((BPropertyEntry)parent).setDirty();

    // Every call that passes the guard reports a modification to the sheet and repaints this
    // entry.
    sheet.setModified();
    repaint();
  }

  final void save(Context cx) throws Exception
  {
    // A clean entry skips its whole subtree, so dirty children are reached only because setDirty
    // marks every ancestor entry too.
    if (!dirty) return;
 
    try
    {
      doSave(cx);
    }
    catch (CannotSaveException ce)
    {
      // prefix the message with the property name
      Object[] args = new Object[] { property.getDefaultDisplayName(null) };
      // The message is the lexicon text naming the property, two spaces, then the original
      // message, with the original kept as the cause.
      String msg = UiLexicon.bajaui().getText("plugin.saveProp.error", args) + "  " + ce.getMessage();
      throw new CannotSaveException(msg, ce);
    }
    catch (Exception e)
    {
      // wrap any other failure with the property name
      Object[] args = new Object[] { property.getDefaultDisplayName(null) };
      String msg = UiLexicon.bajaui().getText("plugin.saveProp.error", args);
      throw new CannotSaveException(msg, e);
    }
    
    // Children are saved only after this entry's own doSave succeeds; an exception from any child
    // stops the rest, and no dirty flag is cleared here.
    BPropertyEntry[] children = getChildEntries();
    for(int i=0; i<children.length; ++i)
      children[i].save(cx);
  }
  
  void doSave(Context cx) throws Exception
  {
  }

  void clearDirty()
  {
    // Clears this entry and every descendant, whether or not each was saved.
    dirty = false;
    BPropertyEntry[] children = getChildEntries();
    for(int i=0; i<children.length; ++i)
      children[i].clearDirty();
  }
  
  BPropertyEntry[] getChildEntries() 
  {
    // Returns only direct child widgets that are entries, not deeper descendants.
    return (BPropertyEntry[])getChildren(BPropertyEntry.class); 
  }
    
////////////////////////////////////////////////////////////////
// Mouse
////////////////////////////////////////////////////////////////
  
  public boolean isRegisteredForComponentEvents(BComponent c)
  {
    // Without a parent component view, no component events are registered for this entry.
    if (sheet.getParentWbComponentView() != null)
      return sheet.getParentWbComponentView().isRegisteredForComponentEvents(c);
    
    return false;
  }
    
  public void mouseEntered(BMouseEvent event)
  {
    checkMouseOver(event);
  }
  
  public void mouseExited(BMouseEvent event)
  {
    checkMouseOver(null);
  }
  
  public void mouseMoved(BMouseEvent event)
  {
    checkMouseOver(event);
  }
  
  public void mousePressed(BMouseEvent event)
  {
    // A popup on press sets ignoreRelease so the matching release does not also follow a
    // hyperlink; where the trigger arrives on release, mouseReleased opens the popup instead.
    if (event.isPopupTrigger())
    {
      checkMouseOver(null);
      doPopup(event.getX(), event.getY());
      ignoreRelease = true;
    }
    else
    {
      // Other presses act only inside the expander box; label clicks are handled on release.
      if (expander.contains(event.getX(), event.getY()))
        toggleExpansion();
    }
  }
  
  public void mouseReleased(BMouseEvent event)
  {
    // The cursor is reset and ignoreRelease cleared on every release, popup or not.
    setMouseCursor(MouseCursor.normal);
    if (event.isPopupTrigger())
    {
      checkMouseOver(null);
      doPopup(event.getX(), event.getY());
    }
    else
    {
      if (!ignoreRelease && hyperlinkActive) hyperlink(event);
    }
    ignoreRelease = false;
  }
  
  void doPopup(double x, double y)
  {
    BMenu menu = null;
    // The navigation menu is built only for a mounted component target.
    if (target.isComponent() && target.asComponent().isMounted())
    {
      BComponent c = target.asComponent();
      menu = BNavMenuAgent.makeFor(c).makeMenu(this, c);
    }

    if (parentEntry != null 
      && parentEntry.target.isComponent() 
      && parentEntry.target.asComponent().isMounted())
    {
      BComponent parentComp = parentEntry.target.asComponent();
      // permission bit required for the config flags command
      if (parentComp.getPermissions(null).has(32))
      {
        // The config flags command follows a separator in the navigation menu, or stands alone in
        // a new menu when there is none.
        if (menu == null)
          menu = new BMenu();
        else
          menu.add(null, new BSeparator());    
        
        menu.add("configFlags", new ConfigFlagsCommand(this, 
                                                       parentComp, 
                                                       property));
      }
    } 

    // When neither condition holds, no menu opens.
    if (menu != null)
      menu.open(this, x, y);
  }
  
  void checkMouseOver(BMouseEvent event)
  {
    // Entries without hyperlink support never set hyperlinkActive, so hover changes neither cursor
    // nor colour.
    if (!isHyperlinkSupported()) return;

    boolean old = hyperlinkActive;

    if (event != null)
    {
      double x = event.getX(), y = event.getY();
      // Hover counts only over the label rectangle, not the content area.
      hyperlinkActive = label.contains(x, y);
    }
    else
    {
      hyperlinkActive = false;
    }

    // Cursor and repaint change only when the hover state flips, and the repaint covers just the
    // label.
    if (hyperlinkActive != old)
    {
      setMouseCursor(hyperlinkActive ? MouseCursor.hand : MouseCursor.normal);
      repaint(label.x, label.y, label.width, label.height);
    }
  }

////////////////////////////////////////////////////////////////
// Transfer (Component)
////////////////////////////////////////////////////////////////

  public TransferEnvelope getTransferData() throws Exception
  {
    // Non-component targets offer no transfer data.
    if (!target.isComponent()) return null;
    return TransferUtil.getTransferData(target);
  }
  
  public CommandArtifact insertTransferData(TransferContext cx) throws Exception
  {
    if (!target.isComponent()) return null;
    return TransferUtil.insert(this, cx, target, null);
  }
  
  public CommandArtifact removeTransferData(TransferContext cx) throws Exception
  {
    // Removal never goes through this entry; null means there is nothing to undo.
    return null;
  }
  
  public CommandArtifact doDuplicate() throws Exception
  {
    if (!target.isComponent()) return null;
    Mark m = new Mark(target);
    // Duplication inserts a mark of the target into the target's own parent component.
    BComponent parent = (BComponent)target.asComponent().getParent();
    if (parent == null)
      return null; // no parent to duplicate into
    // 16 is the duplicate transfer mode
    return TransferUtil.insert(this, 16, m, parent, null, null);
  }

  public CommandArtifact doDelete() throws Exception
  {
    if (!target.isComponent()) return null;
    // Delete and rename both act on a mark wrapping just this target.
    return TransferUtil.delete(this, new Mark(target));    
  }

  public CommandArtifact doRename() throws Exception 
  {
    if (!target.isComponent()) return null;
    return TransferUtil.rename(this, new Mark(target));
  }

////////////////////////////////////////////////////////////////
// Transfer (Dragging)
////////////////////////////////////////////////////////////////

  /**
   * Override mouseDragStarted to recognize a drag start.
   */
  public void mouseDragStarted(BMouseEvent event)
  { 
    double x = event.getX();
    double y = event.getY();

    // A drag starts only for a component target and only from inside the label.
    if (!target.isComponent()) return; // drag only supported for components

    if (!label.contains(x, y)) return; // in label bounds

    SimpleDragRenderer r = new SimpleDragRenderer(icon, displayName);
    r.font = font;
    // Offsets keep the grab point under the cursor; example: label at (20, 4) and press at (50,
    // 10) give offsets -30 and -6.
    r.xCursorOffset = label.x - x;
    r.yCursorOffset = label.y - y;
    startDrag(event, TransferEnvelope.make(new Mark(target)), r);
  }

  /**
   * Track whether a component drag is over this entry.
   */
  public int dragOver(TransferContext cx)
  {
    // Non-component entries refuse every drop and never show the highlight.
    if (!target.isComponent()) return 0;  // drop only supported for components
    
    boolean oldDropActive = dropActive;
    // The highlight tracks whether the drag point is inside this entry, repainting only when that
    // changes; returning 0 refuses the drop.
    dropActive = contains(cx.getX(), cx.getY());
    if (oldDropActive != dropActive) repaint();
    if (!dropActive) return 0;
    // accepted transfer modes
    return 48;
  }

  /**
   * Cancel the drop operation if drag leaves.
   */
  public void dragExit(TransferContext cx)
  {
    // Leaving clears the highlight so a later drop is ignored until dragOver sees the point inside
    // again.
    dropActive = false;
    repaint();
  }

  /**
   * Override drop to recognize a drop.
   */
  public CommandArtifact drop(TransferContext cx) throws Exception
  {
    // Only a drop that dragOver last saw inside is taken; the flag is cleared before inserting, so
    // the highlight goes away even if the insert throws.
    if(!dropActive) return null;
    
    dropActive = false;
    repaint();
    
      
    return TransferUtil.insert(this, cx, target, null);

  }

////////////////////////////////////////////////////////////////
// Undo
////////////////////////////////////////////////////////////////

  public UndoManager getUndoManager()
  {
    // Undo history comes from the shell that holds the sheet.
    return BWbShell.getWbShell(sheet).getUndoManager();
  }
  

////////////////////////////////////////////////////////////////
// Shared Fields
////////////////////////////////////////////////////////////////

  BFieldEditorSheet sheet;
  /**
   * Null for the root entry, which turns off read-only inheritance and the config flags menu item.
   */
  BComplexEntry parentEntry;
  /**
   * Null when the entry shows a target that was not reached through a slot, as for the root.
   */
  Property property;
  String displayName;
  BObject target;
  BImage icon;
  BImage dirtyIcon;
  BImage cutIcon;
  boolean isExpanded;
  /**
   * The expander box is 2 pixels shorter than it is wide and is the only area where a press
   * toggles expansion.
   */
  RectGeom expander = new RectGeom(0, 0, EXPANDER_DIM, EXPANDER_DIM - 2);
  RectGeom label = new RectGeom();
  RectGeom content = new RectGeom();
  boolean hyperlinkActive;
  boolean dropActive;
  BMenu popup;
  boolean dirty = false;
  boolean readonly;
  /**
   * Set by a popup press so the following release skips the hyperlink; cleared on every release.
   */
  boolean ignoreRelease = false;

////////////////////////////////////////////////////////////////
// Static
////////////////////////////////////////////////////////////////   
  
  static final BFont font = Theme.label().getTextFont();
  /**
   * Distance from the top of a line of text to its baseline, added to label.y when drawing names.
   */
  static final double textBaseline = font.getHeight() - font.getDescent();
  static final double EXPANDER_DIM  = Theme.propertySheetTree().getExpanderHeight();
  static final double ICON_DIM      = 16;
  static final double EXPANDER_ICON_GAP = 6;
  static final double ICON_NAME_GAP = 4;
  /**
   * Indent is the expander width plus 4, but never below 20.
   */
  static final double INDENT        = Math.max(Theme.propertySheetTree().getExpanderWidth() + 4, 20);
  static final BColor hyperlinkColor = BColor.make(0x4444bb);
  static final BColor cutColor = BColor.make(0x606060);
  static final double MAX_SUMMARY_WIDTH = 250;
  /**
   * Used whenever the target is null or its icon yields no image.
   */
  static BImage defaultIcon = BImage.make("module://icons/x16/object.png");
  static final String lexUnsubscribed = UiLexicon.make("bajaui").getText("propsheet.unsubscribed");

}
