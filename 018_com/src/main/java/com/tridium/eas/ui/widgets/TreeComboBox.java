/*
 * Implements a combo-box-like control whose drop-down is a JTree. A label showing the selected
 * item and an arrow button both toggle a JWindow that holds the tree in a scroll pane. getPopup
 * builds that window lazily once the component is displayable, owned by the nearest ancestor
 * Window and placed directly under the component, and move/resize listeners on the component and
 * its ancestors keep it there. setTree installs a selection model that accepts only leaf nodes,
 * plus a listener that on each selection change notifies action listeners, refreshes the label and
 * hides the popup. Items are set and read as user objects, mapped to tree paths by a depth-first
 * search.
 */
package com.tridium.eas.ui.widgets;

import com.tridium.eas.ui.ResourceManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.IllegalComponentStateException;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.baja.util.Lexicon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JWindow;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicBorders;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class TreeComboBox extends JComponent {
////////////////////////////////////////////////////////////////
//  Fields
////////////////////////////////////////////////////////////////

  private JTree       tree           = null;
  private JLabel      label          = null;
  private JButton     button         = null;
  private JWindow     popup          = null;
  /**
   * Number of rows the popup shows; setPopupBounds makes its height tree.getRowHeight() times
   * this, e.g. 16-pixel rows and the default 10 give a 160-pixel popup.
   */
  private int         maximumRowCount = 10;
  private String      actionCommand  = null;
  /**
   * Listeners added with addActionListener, notified in insertion order whenever the tree
   * selection changes outside a restore.
   */
  private ArrayList   actionListeners= new ArrayList();
  protected Lexicon    lex;
  /**
   * When false the popup stays open after losing focus; otherwise losing focus hides it.
   */
  protected boolean   processFocusEvent = true;
  /**
   * Raised while setPopupVisible(true) collapses and re-selects the tree, so the selection events
   * this causes neither notify action listeners nor hide the popup again.
   */
  private boolean     restoringSelection = false;

////////////////////////////////////////////////////////////////
//  Constructors
////////////////////////////////////////////////////////////////

  public TreeComboBox(ResourceManager resources, TreeNode node)
  {
    this(resources, new DefaultTreeModel(node));
  }

  /**
   * With asksAllowsChildren true the model decides leaves by getAllowsChildren, but the leaf-only
   * selection test in setTree calls isLeaf() on the node itself, so this flag changes what the
   * tree displays as leaves, not which nodes can be picked.
   */
  public TreeComboBox(ResourceManager resources, TreeNode node, boolean asksAllowsChildren)
  {
    this(resources, new DefaultTreeModel(node, asksAllowsChildren));
  }

  public TreeComboBox(ResourceManager resources) { this(resources, new JTree()); }

  /**
   * Goes through the three-argument constructor so the tree's renderer is wrapped with the
   * lexicon.
   */
  public TreeComboBox(ResourceManager resources, javax.baja.util.Lexicon lex)
  {
    this(resources, new JTree(), lex);
  }

  public TreeComboBox(ResourceManager resources, Vector vector)
  {
    this(resources, new JTree(vector));
  }

  public TreeComboBox(ResourceManager resources, TreeModel model)
  {
    this(resources, new JTree(model));
  }

  /**
   * Builds the label and arrow button, then attaches the tree; inside a constructor the component
   * has no parent yet, so getPopup returns null and the tree enters the popup only when getPopup
   * first creates it.
   */
  public TreeComboBox(ResourceManager resources, JTree tree)
  {
    setBackground(Color.white);
    setLayout(new BorderLayout());
    setBorder(BasicBorders.getTextFieldBorder());

    label = new JLabel();
    label.setOpaque(true);
    label.setBackground(Color.white);
    // Clicking the label toggles the popup just like the arrow, so the whole field acts as the
    // drop-down trigger.
    label.addMouseListener(new MouseAdapter()
    { public void mouseClicked(MouseEvent event) { togglePopupVisible(); } });
    add(label, BorderLayout.CENTER);

    Image image = resources.loadImage("/com/tridium/eas/ui/images/downArrow.png");
    button = new JButton(new ImageIcon(image));
    button.setFocusPainted(false);
    button.setPreferredSize(new Dimension(image.getWidth(this), image.getHeight(this)));
    button.setMaximumSize(button.getPreferredSize());
    button.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent event) { togglePopupVisible(); } });
    add(button, BorderLayout.EAST);

    setTree(tree);

    // Each resize, move or show of this component, and each move or resize of an ancestor, re-runs
    // setPopupBounds so an open popup follows the field.
    addComponentListener(new ComponentAdapter()
    {
      public void componentResized(ComponentEvent event) { setPopupBounds(); }
      public void componentMoved(ComponentEvent event) { setPopupBounds(); }
      public void componentShown(ComponentEvent event) { setPopupBounds(); }
    });

    addHierarchyBoundsListener(new HierarchyBoundsListener()
    {
      public void ancestorMoved(HierarchyEvent event) { setPopupBounds(); }
      public void ancestorResized(HierarchyEvent event) { setPopupBounds(); }
    });
  }
  
  /**
   * Same construction as the two-argument tree constructor, but first wraps the tree's existing
   * cell renderer in a TreeComboBoxRenderer; a null lexicon leaves node text unchanged.
   */
  public TreeComboBox(ResourceManager resources, JTree tree, Lexicon lexicon )
  {
    this.lex = lexicon;
    tree.setCellRenderer(
        new TreeComboBoxRenderer(tree.getCellRenderer(), lex));
    
    setBackground(Color.white);
    setLayout(new BorderLayout());
    setBorder(BasicBorders.getTextFieldBorder());

    label = new JLabel();
    label.setOpaque(true);
    label.setBackground(Color.white);
    label.addMouseListener(new MouseAdapter()
    { public void mouseClicked(MouseEvent event) { togglePopupVisible(); } });
    add(label, BorderLayout.CENTER);

    Image image = resources.loadImage(
    "/com/tridium/eas/ui/images/downArrow.png");
    
    button = new JButton(new ImageIcon(image));
    button.setFocusPainted(false);
    button.setPreferredSize(new Dimension(
      image.getWidth(this), image.getHeight(this)));
    button.setMaximumSize(button.getPreferredSize());
    button.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent event) 
      { togglePopupVisible(); } 
    });
    add(button, BorderLayout.EAST);

    
    setTree(tree);

    addComponentListener(new ComponentAdapter()
    {
      public void componentResized(ComponentEvent event)
      { setPopupBounds(); }
      
      public void componentMoved(ComponentEvent event)
      { setPopupBounds(); }
      
      public void componentShown(ComponentEvent event)
      { setPopupBounds(); }
    });

    addHierarchyBoundsListener(new HierarchyBoundsListener()
    {
      public void ancestorMoved(HierarchyEvent event) { setPopupBounds(); }
      public void ancestorResized(HierarchyEvent event) { setPopupBounds(); }
    });
  }

////////////////////////////////////////////////////////////////
//  Methods
////////////////////////////////////////////////////////////////

  public void setPopupBounds()
  {
    // getLocationOnScreen throws IllegalComponentStateException while the component is not
    // showing, so calls made before display become no-ops and getPopup is only reached once on
    // screen. Example: a 150x22 field at screen (100, 200) with 16-pixel rows and 10 visible rows
    // gives a popup at (100, 222) sized 150x160.
    try
    {
      final Point location = getLocationOnScreen();
      final Rectangle bounds = getBounds();  
      getPopup().setBounds(location.x, location.y + bounds.height, bounds.width, tree.getRowHeight() * getMaximumRowCount());
    }
    catch (IllegalComponentStateException icse) { }
  }

  /**
   * Replaces the tree and rewires it: the tree's previous selection model is discarded, and the
   * listener added here drives the label and the action events.
   */
  public void setTree(JTree t)
  {
    tree = t;
    tree.setSelectionModel
    (
      new javax.swing.tree.DefaultTreeSelectionModel()
      {
        // Of several paths only the first is kept, and only when its last node is a leaf; a
        // non-leaf first path is ignored, leaving the old selection, while an empty array clears
        // it.
        public void setSelectionPaths(final javax.swing.tree.TreePath[] paths)
        {
          if (paths.length == 0) super.setSelectionPaths(paths);
          else
          {
            if (((javax.swing.tree.TreeNode)
            paths[0].getLastPathComponent()).isLeaf())
              super.setSelectionPaths(new javax.swing.tree.TreePath[]
              { paths[0] });
          }
        }
        public void setSelectionPath(javax.swing.tree.TreePath p)
        {
          //only allow leaf selections
          if (((javax.swing.tree.TreeNode)
          p.getLastPathComponent()).isLeaf())
          super.setSelectionPath(p);
        }
      }
    );
    tree.getSelectionModel().setSelectionMode
    (
      TreeSelectionModel.SINGLE_TREE_SELECTION
    );
    // Order matters: listeners run first and already see the new selection through
    // getSelectedItem, then the label is refreshed and the popup closed. A cleared selection also
    // lands here and sets the label to an empty string.
    tree.addTreeSelectionListener(new TreeSelectionListener()
    {
      public void valueChanged(TreeSelectionEvent event)
      {
        if (restoringSelection) return;
        fireActionEvent();
        label.setText(getLabelText());
        hidePopup();
      }
    });
    // True only when the tree is replaced after the popup exists; otherwise getPopup adds the
    // scroll pane when it creates the window.
    if (getPopup() != null) getPopup().getContentPane().add(new JScrollPane(tree));
    // The label asks for the tree's preferred width plus the button width, so the closed field is
    // about as wide as the tree it opens; its height is kept.
    label.setPreferredSize(new Dimension(tree.getPreferredSize().width + button.getPreferredSize().width, label.getPreferredSize().height));
    
  }

  public JTree getTree() { return tree; }

  public void setMaximumRowCount(int maximumRowCount)
  { this.maximumRowCount = maximumRowCount; }

  public int getMaximumRowCount() { return maximumRowCount; }

  /**
   * Does nothing while getPopup returns null, that is before the component is displayable.
   */
  public void setPopupVisible(boolean value)
  {
    if (getPopup() != null)
    {
      if (value)
      {
        // Bounds are recomputed just before showing so the popup opens at the field's current
        // position and size.
        setPopupBounds();
        
        // store off the current selection, collapse entire tree,
        // set the selection to the tree, which expands the tree to where the current
        // selection is.
        TreePath tpSelection = tree.getSelectionPath();
        restoringSelection = true;
        try
        {
          collapseAll();
          if (tpSelection != null) tree.setSelectionPath(tpSelection);
        }
        finally { restoringSelection = false; }
      }
      getPopup().setVisible(value);
    }
  }

  public void togglePopupVisible()
  {
    if (getPopup() != null) setPopupVisible(!getPopup().isVisible());
  }

  public void showPopup() { setPopupVisible(true); }

  public void hidePopup() { setPopupVisible(false); }

  public boolean isPopupVisible() { return (getPopup() != null && getPopup().isVisible()); }

  public void setActionCommand(String a) { actionCommand = a; }

  public void addActionListener(ActionListener l) { actionListeners.add(l); }

  public void removeActionListener(ActionListener l) { actionListeners.remove(l); }

  /**
   * The event uses id 0 and the command from setActionCommand, which is null until set.
   */
  private void fireActionEvent() { fireActionEvent(new ActionEvent(this, 0, actionCommand)); }

  private void fireActionEvent(ActionEvent event)
  {
    Iterator iterator = actionListeners.iterator();
    
    while (iterator.hasNext())
    {
      ActionListener l = (ActionListener) iterator.next();
      l.actionPerformed(event);
    }
  }

  /**
   * Assumes the selected node is a DefaultMutableTreeNode and returns its user object, or null
   * when nothing is selected.
   */
  public Object getSelectedItem()
  {
    TreePath selectedPath = getTree().getSelectionPath();
    if ( selectedPath == null) return null;
    return ((DefaultMutableTreeNode) selectedPath.getLastPathComponent()).getUserObject();
  }

  /**
   * Looks the object up from the root, and nothing changes when no node holds it. The path goes
   * through the leaf-only model, so a match on a non-leaf node keeps the previous selection; a
   * real change also fires the tree listener, which notifies action listeners and hides the popup.
   */
  public void setSelectedItem(Object userObject)
  {
    final TreePath p = getUserObjectTreePath((javax.swing.tree.TreeNode) getTree().getModel().getRoot(), userObject);
    if (p != null)
    {
      getTree().getSelectionModel().setSelectionPath(p);
      label.setText(getLabelText());
    }
  }

  /**
   * Protected so subclasses can change the displayed text; empty when nothing is selected.
   */
  protected String getLabelText()
  { return getSelectedItem() == null ? "" : getSelectedItem().toString(); }

  public void collapseAll()
  {
    DefaultMutableTreeNode root = (DefaultMutableTreeNode)getTree().getModel().getRoot();
    // depthFirstEnumeration visits children before parents, so inner nodes collapse before their
    // ancestors; the root itself stays expanded, keeping its children visible.
    Enumeration enumeration = root.depthFirstEnumeration();
    while (enumeration.hasMoreElements())
    {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumeration.nextElement();
      if (! node.isRoot())  // cannot collapse root
        getTree().collapsePath(new TreePath(node.getPath()));
    }
  }

  /** Expand a TreePath. */
  public void expandPath(TreePath path) {
    // Expands every prefix from the root down, e.g. [root, A, B] expands [root], then [root, A],
    // then [root, A, B]; expanding a prefix that ends in a leaf has no effect.
    Object[] comps = path.getPath();
    TreePath tmp = null;

    for (int i = 0; i < comps.length; i++) {
      if ( i == 0 )
        tmp = new TreePath(comps[i]);
      else
        tmp = tmp.pathByAddingChild(comps[i]);

      getTree().expandPath(tmp);
    }
  }

  // find the path to a specific node with a specific user object starting at the root of the tree
  protected TreePath getUserObjectTreePath(Object userObject) { return getUserObjectTreePath(new TreePath(getTree().getModel().getRoot()), userObject); }

  private TreePath getUserObjectTreePath(javax.swing.tree.TreeNode node, Object userObject) { return getUserObjectTreePath(new TreePath(node), userObject); }

  private String nodeToString(javax.swing.tree.TreeNode node)
  {
    if (node == null)
      return "Null Node";
    if (node instanceof DefaultMutableTreeNode)
      return ((DefaultMutableTreeNode)node).getUserObject().toString();
    return node.toString();  // not a DefaultMutableTreeNode
  }

  /**
   * Pre-order search in which a node is tested before its children, visited in model order, so the
   * first match in that order wins. Only DefaultMutableTreeNode nodes can match; other node types
   * are only searched through. Paths grow with pathByAddingChild, so a hit under root, A, B comes
   * back as [root, A, B].
   */
  protected TreePath getUserObjectTreePath(TreePath path, Object userObject)
  {
    javax.swing.tree.TreeNode node = (javax.swing.tree.TreeNode) path.getLastPathComponent();

    if ((node instanceof DefaultMutableTreeNode) &&
    (((DefaultMutableTreeNode) node).getUserObject().equals(userObject))) return path;
    else
    {
      if (node.getChildCount() == 0) return null;
      else
      {
        Enumeration enumeration = node.children();
        while (enumeration.hasMoreElements())
        {
          TreePath newPath = getUserObjectTreePath(path.pathByAddingChild(enumeration.nextElement()), userObject);
          if (newPath != null) return newPath;
        }
      }
    }
    return null;
  }

  /**
   * Returns null until the component is displayable, which callers check, then creates and caches
   * the window; losing focus hides it unless processFocusEvent is false.
   */
  protected JWindow getPopup()
  {
    if (popup == null && isDisplayable())
    {
      popup = new JWindow(getParentWindow(this));
      popup.getContentPane().add(new JScrollPane(tree));
      popup.addFocusListener(new FocusListener()
      {
        public void focusGained(FocusEvent event)
        {
        }

        public void focusLost(FocusEvent event)
        {
          if (processFocusEvent) setPopupVisible(false);
        }
      });
      // popup is already assigned here, so the getPopup call inside setPopupBounds returns this
      // window instead of creating another.
      setPopupBounds();
    }
    return popup;
  }
  
  /**
   * Walks up getParent() until it reaches a Window; if the chain ends first, c becomes null and a
   * NullPointerException is thrown.
   */
  protected Window getParentWindow(Component c)
  {
    if (c == null) throw new NullPointerException();
    if (c instanceof Window) return (Window) c;
    else return getParentWindow(c.getParent());
  }
}
