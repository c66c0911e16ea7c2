/*
 * Builds a dialog widget for choosing which slots of a composite component's descendants are
 * exposed as slots on the composite itself, and for applying that choice. The left tree shows the
 * composite's child components and their slots; the right table holds one CompositeSlot per
 * exposure, either an in row (composite slot linked into the child) or an out row (child slot
 * linked into the composite). The constructor reads existing links and knobs into rows carrying a
 * backup snapshot, the command classes edit only the rows, and createComposite turns rows into
 * added, renamed, rewired or removed slots and links inside one transaction before reordering the
 * composite's properties. Every nested class reaches the editor's fields directly: the selection
 * classes enable or disable the command fields, and the controllers invoke them. Nothing touches
 * the composite until createComposite runs, apart from links whose composite slot is already gone,
 * which the constructor deletes right away.
 */
package com.tridium.workbench.util;

import com.tridium.workbench.ord.RefFilter;
import com.tridium.workbench.ord.RefNode;

import java.util.ArrayList;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sync.Transaction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BModule;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Knob;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.pane.BTreePane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.tree.BTree;
import javax.baja.ui.tree.TreeController;
import javax.baja.ui.tree.TreeModel;
import javax.baja.ui.tree.TreeNode;
import javax.baja.ui.tree.TreeSelection;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.BCompositeAction;
import javax.baja.util.BCompositeTopic;
import javax.baja.util.Lexicon;

/**
 * Editor for exposing slots of child components on a composite component.
 */
public class BCompositeEditor extends BEdgePane
{
    ////////////////////////////////////////////////////////////////
    // Construction
    ////////////////////////////////////////////////////////////////
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BCompositeEditor.class);
    
    /**
     * Applies the edits only when BDialog.open returns 1; any other result drops every change made
     * in the table, since rows live only in the editor until createComposite runs.
     */
    public static void openInDialog(BWidget owner, BComponent composite)
    {
        BCompositeEditor editor = new BCompositeEditor(owner, composite);
        if (1==BDialog.open(owner, lex.getText("compositeEditor.title"), editor, 3))
        {
            BComponent comp = editor.createComposite();
            comp.lease(Integer.MAX_VALUE);
        }
    }
    
    /**
     * Lexicon for all titles, column names and messages; module is handed to each Command so its
     * "compositeEditor.*" key is looked up there.
     */
    private static Lexicon lex = Lexicon.make("workbench");
    private static BModule module = Sys.getModuleForClass(BCompositeEditor.class);
    private static BImage inIcon = BImage.make("module://icons/x16/arrowLeft.png");
    private static BImage outIcon = BImage.make("module://icons/x16/arrowRight.png");
    /**
     * Row backgrounds picked by CompositeRenderer: colorAction for BCompositeAction rows,
     * colorTopic for BCompositeTopic rows, colorProperty for every other type.
     */
    private static BBrush colorProperty = BColor.make(0xD2D2EA).toBrush();
    private static BBrush colorAction = BColor.make(0xB8F8B8).toBrush();
    private static BBrush colorTopic = BColor.make(0xE3E3C0).toBrush();
    
    ////////////////////////////////////////////////////////////////
    // CompositeSlot
    ////////////////////////////////////////////////////////////////

    /** 
     * CompositeSlot represents the data for a row in the table.
     * There can be 2 slots for every row.
     */
    class CompositeSlot
    {
        /**
         * Slot name on the composite; held unescaped while editing and escaped in place by
         * createComposite.
         */
        public String name;
        /**
         * Slot path of the child component that owns the exposed slot, used both as a table key
         * and as an ord resolved against the composite.
         */
        public String ord;
        public String slot;
        public Object handle;
        /**
         * Type of the composite property to create; for actions and topics it is BCompositeAction
         * or BCompositeTopic and Reverse swaps it.
         */
        public Type type;
        /**
         * Either IN or OUT; IN links the composite slot into the child, OUT links the child slot
         * into the composite.
         */
        public int dir;
        /**
         * Set for topics and read-only child slots; such rows can only be out rows, and Reverse
         * skips them.
         */
        public boolean readonly = false;
        public static final int IN = 0;
        public static final int OUT = 1;
        /**
         * Non-null only for rows that already existed on the composite when the editor opened;
         * createComposite picks add, rename or rewire from it.
         */
        public CompositeSlot backup = null;
        /**
         * Flags given to the composite property; existing rows copy the composite property's
         * flags, new rows start from the value Add passes.
         */
        public int flags = 0;
    }
    
    ////////////////////////////////////////////////////////////////
    // CompositeModel
    ////////////////////////////////////////////////////////////////

    static class CompositeModel extends TableModel
    {
        /**
         * Rows in display order; the table row index equals the list index, so remove and move
         * shift the rows after them.
         */
        ArrayList kids;
        private final BCompositeEditor compositeEditor;
        
        CompositeModel(BCompositeEditor compositeEditor)
        {
            this.compositeEditor = compositeEditor;
            kids = new ArrayList();
        }
        
        public int getRowCount() { return kids.size(); }
        public int getColumnCount() { return 3; }

        public String getColumnName(int i) 
        {
            switch(i)
            {
                case 0: return lex.getText("compositeEditor.dir");
                case 1: return lex.getText("compositeEditor.slot");
                case 2: return lex.getText("compositeEditor.ord");
            }
            return "";
        }
        
        public Object getValueAt(int row, int col) 
        {
            CompositeSlot st = (CompositeSlot)kids.get(row);
            switch(col)
            {
                case 0:
                    return st.dir == CompositeSlot.IN ? lex.getText("compositeEditor.in") :
                                                       lex.getText("compositeEditor.out");
                case 1: return st.name;
                case 2: 
                {
                    // Shows the child path relative to the composite by cutting the composite path
                    // plus its separator, e.g. composite "/A/Comp" and row "/A/Comp/Child" with
                    // slot "out" give "/A/Comp/Child/out".substring(8) = "Child/out".
                    String compOrd = compositeEditor.composite.getSlotPath().toString();
                    String ord = st.ord + "/" + st.slot;
                    return ord.substring(compOrd.length()+1);
                }
            }
            return "";
        }
        
        // we'll use a CompositeSlot as the subject of each row
        public Object getSubject(int i) 
        {
            return kids.get(i);
        }
        
        // in icon for in row, out for out row
        public BImage getRowIcon(int i)
        {
            return ((CompositeSlot)kids.get(i)).dir == CompositeSlot.IN ? inIcon : outIcon;
        }
        
        // backup keeps a copy of the original data of a slot that already exists on the composite,
        // so it can later be renamed, rewired or removed
        public void add(int dir, String name, String ord, String slot, Type type, boolean readonly, boolean backup, int flags)
        {
            // The displayed name is unescaped, while the backup keeps the raw name exactly as it
            // is on the composite, so renameCompositeSlot and removeCompositeSlot can look the
            // original property up by it.
            CompositeSlot composite = compositeEditor.new CompositeSlot();
            composite.name = SlotPath.unescape(name);
            composite.ord = ord;
            composite.slot = slot;
            composite.dir = dir;
            composite.type = type;
            composite.readonly = readonly;
            composite.flags = flags;
            
            // Only the constructor passes true here; rows created by Add have no backup and are
            // therefore plain additions.
            if (backup)
            {
                composite.backup = compositeEditor.new CompositeSlot();
                composite.backup.name = name;
                composite.backup.ord = ord;
                composite.backup.slot = slot;
                composite.backup.dir = dir;
                composite.backup.type = type;
                composite.backup.readonly = readonly;
                composite.backup.flags = flags;
            }
            
            kids.add(composite);
        }
        
        public void remove(int index)
        {
            kids.remove(index);
        }
        
        public CompositeSlot get(int row)
        {
            if (row > kids.size()) return null;
            return (CompositeSlot)kids.get(row);
        }
        
        public void move(int oldIndex, int newIndex)
        {
            // The insert index applies to the list after removal, e.g. [a,b,c] with move(0,1)
            // gives [b,a,c] and move(2,0) gives [c,a,b], so moving one step up or down works for
            // either direction.
            Object thing = kids.remove(oldIndex);
            kids.add(newIndex, thing);
        }
    }
    
    ////////////////////////////////////////////////////////////////
    // Model
    ////////////////////////////////////////////////////////////////

    static class Model extends TreeModel
    {
        Node root;
        private final BCompositeEditor compositeEditor;
        
        public Model(BCompositeEditor compositeEditor, BComponent root)
        {
            this.compositeEditor = compositeEditor;
            // The single root wraps the composite being edited, so every tree node is the
            // composite or something below it.
            this.root = new Node(compositeEditor, this, new RefNode(root));
        }

        public int getRootCount() { return 1; }
        public TreeNode getRoot(int i) { return root; }
    }
    
    ////////////////////////////////////////////////////////////////
    // Node
    ////////////////////////////////////////////////////////////////

    static class Node
        extends TreeNode
    {
        RefNode ref;
        /**
         * Null until first requested, so each component's children are read only when its node is
         * expanded or queried.
         */
        Node[] kids;
        private final BCompositeEditor compositeEditor;
        
        public Node(BCompositeEditor compositeEditor, TreeModel model, RefNode ref) { super(model); this.compositeEditor = compositeEditor; this.ref = ref; }
        public Node(BCompositeEditor compositeEditor, TreeNode parent, RefNode ref) { super(parent); this.compositeEditor = compositeEditor; this.ref = ref; }

        public Object getSubject()  { return ref; }
        
        public String getText() { return ref.text; }
        public BImage getIcon() { return ref.icon; }
        
        public boolean hasChildren() 
        { 
            // Non-component nodes are leaves; an unloaded component answers true so it can be
            // expanded without loading its children first.
            if (!(ref.object instanceof BComponent)) return false;
            if (kids == null) return true;
            else return kids.length > 0; 
        }
        /**
         * Passing -1 forces load() and returns null, leaving kids filled for the count.
         */
        public int getChildCount() { if (kids == null) getChild(-1); return kids.length; }
        public TreeNode getChild(int index) { if (kids == null) load(); return index==-1 ? null : kids[index]; }
        
        public TreeNode getChild(String name)
        { 
            if (kids == null) load();
            for (int i=0; i<kids.length; i++)
                if (kids[i].ref.name.equals(name))
                    return kids[i];
            return null; 
        }
        
        private void load()
        {
            if (kids == null)
            {
                // Directly under the composite only child components are listed, so the
                // composite's own slots are never offered; below that every child is listed, and
                // links are dropped in the loop that follows.
                RefNode[] r = ref.getChildren(ref.object == compositeEditor.composite ? RefFilter.components : RefFilter.all);
                ArrayList v = new ArrayList();
                for (int i=0; i<r.length; ++i)
                    if (!(r[i].object instanceof BLink))
                        v.add(new Node(compositeEditor, this, r[i]));
                kids = new Node[v.size()];
                v.toArray(kids);
            }
        }
    }
    
    ////////////////////////////////////////////////////////////////
    // Renderer
    ////////////////////////////////////////////////////////////////
    
    static class CompositeRenderer extends TableCellRenderer
    {
        private final BCompositeEditor compositeEditor;

        CompositeRenderer(BCompositeEditor compositeEditor)
        {
            this.compositeEditor = compositeEditor;
        }
        
        public BBrush getBackground(Cell cell)
        {
            // Colors the whole row by the row's type; Type.is also matches subtypes of the
            // composite action and topic types.
            CompositeSlot slot = ((CompositeModel)getTable().getModel()).get(cell.row);
            if (slot.type.is(BCompositeAction.TYPE)) return colorAction;
            if (slot.type.is(BCompositeTopic.TYPE)) return colorTopic;
            else return colorProperty;
        }
        
        /**
         * Return the foreground color to use when the cell is selected.
         */
        public BBrush getSelectionForeground(Cell cell)
        {
            // The direction column keeps its unselected colors when selected, so the row's type
            // color stays visible there.
            if (cell.column == 0) return getForeground(cell);
            return super.getSelectionForeground(cell);
        }

        /**
         * Return the background color to use when the cell is selected.
         */
        public BBrush getSelectionBackground(Cell cell)
        {
            if (cell.column == 0) return getBackground(cell);
            return super.getSelectionBackground(cell);
        }
    }
    
    ////////////////////////////////////////////////////////////////
    // Selection
    ////////////////////////////////////////////////////////////////
    
    /**
     * Selection model.  
     */
    static class CompositeSelection extends TableSelection
    {
        private final BCompositeEditor compositeEditor;
        
        CompositeSelection(BCompositeEditor compositeEditor)
        {
            this.compositeEditor = compositeEditor;
        }

        public void updateTable()
        {
            super.updateTable();
            
            CompositeModel model = (CompositeModel)getTable().getModel();
            // Recomputes every command's enabled state from the current selection each time the
            // table selection changes.
            int rows[] = getRows();
            
            compositeEditor.rename.setEnabled(rows.length>0);
            compositeEditor.remove.setEnabled(rows.length>0);
            compositeEditor.moveUp.setEnabled(rows.length>0);
            compositeEditor.moveDown.setEnabled(rows.length>0);
            
            // Reverse is turned off as soon as any selected row fails a check, and the method
            // returns without reaching the final enable.
            for (int i=0; i<rows.length; i++)
            {
                CompositeSlot parentslot = ((CompositeModel)compositeEditor.table.getModel()).get(rows[i]);
                // reverse is enabled only if all selected slots are not readonly
                if (parentslot.readonly)
                {
                    compositeEditor.reverse.setEnabled(false);
                    return;
                }
                
                // reverse is enabled only if
                // the same ord/slot does not already exist on another row
                for (int j=0; j<model.getRowCount(); ++j)
                {
                    CompositeSlot slot = model.get(j);
                    // Keys join ord and slot with no separator; a match with a different name
                    // means the same child slot already has another row, so flipping this one
                    // would leave two rows of the same direction on it.
                    String slotKey = slot.ord+slot.slot;
                    String compKey = parentslot.ord+parentslot.slot;
                    
                    // Each row matches its own key, so the name test skips the selected row
                    // itself; row names are kept distinct by getUniqueName and Rename.
                    if (slotKey.equals(compKey) && !slot.name.equals(parentslot.name))
                    {
                        compositeEditor.reverse.setEnabled(false);
                        return;
                    }
                }
            }
            
            compositeEditor.reverse.setEnabled(rows.length>0);
        }
    }
    
    ////////////////////////////////////////////////////////////////
    // Controller
    ////////////////////////////////////////////////////////////////

    /**
     * Controller for clicking on tree nodes.
     */
    static class Controller extends TreeController
    {
        private final BCompositeEditor compositeEditor;
        
        Controller(BCompositeEditor compositeEditor)
        {
            this.compositeEditor = compositeEditor;
        }
        
        protected void doSelectAction(TreeNode node, double x, double y)
        {
            // A select action on any tree node adds the selected slots, but only when Selection
            // has enabled add for the current selection.
            if (compositeEditor.add.isEnabled())
                compositeEditor.add.invoke();
        }
    }
    
    ////////////////////////////////////////////////////////////////
    // Selection
    ////////////////////////////////////////////////////////////////
    
    /**
     * Selection model.  
     */
    static class Selection extends TreeSelection
    {
        private final BCompositeEditor compositeEditor;

        Selection(BCompositeEditor compositeEditor)
        {
            this.compositeEditor = compositeEditor;
        }
        
        public void updateTree()
        {
            super.updateTree();
            
            // Runs on every tree selection change and is the only code that enables add after
            // buildLeftPane creates it disabled.
            TreeNode[] nodes = getNodes();
            boolean enable = false;
            
            // add is enabled when the last selected node is not a component
            if (nodes != null)
            {
                for (int i=0; i<nodes.length; i++)
                {
                    enable = !(((Node)nodes[i]).ref.object instanceof BComponent);
                }
            }
            // With no selection or a null node array, enable stays false and add is disabled.
            compositeEditor.add.setEnabled(enable);
            
        }
    }
    
    ////////////////////////////////////////////////////////////////
    // Controller
    ////////////////////////////////////////////////////////////////

    /**
     * Controller for the table of exposed slots.
     */
    static class CompositeController extends TableController
    {
        private final BCompositeEditor compositeEditor;

        CompositeController(BCompositeEditor compositeEditor)
        {
            this.compositeEditor = compositeEditor;
        }
        
        public void keyPressed(BKeyEvent e)
        { 
            // The default key handling runs first; the remove command then acts on the selection
            // that results.
            super.keyPressed(e);
            // 127 is the delete key
            if (e.getKeyCode() == 127 && compositeEditor.remove.isEnabled())
                compositeEditor.remove.invoke(); 
        }
        
        protected void handleEnter(BKeyEvent e)
        {
            // Consumed so the table does not also apply its own Enter handling; Enter renames the
            // selected rows.
            e.consume();
            if (compositeEditor.rename.isEnabled())
                compositeEditor.rename.invoke();
            compositeEditor.table.repaint();
        }
        
        protected void cellDoubleClicked(BMouseEvent e, int row, int col)
        {
            // A double-click on the direction column flips the row's direction; on any other
            // column it opens rename.
            if (col == 0)
            {
                if (compositeEditor.reverse.isEnabled())
                    compositeEditor.reverse.invoke();
            }
            else
            {
                if (compositeEditor.rename.isEnabled())
                    compositeEditor.rename.invoke();
            }
            compositeEditor.table.repaint();
        }
    }

    ////////////////////////////////////////////////////////////////
    // Actions
    ////////////////////////////////////////////////////////////////

    /**
     * Add action.  
     */
    public static class Add extends Command
    {
        private final BCompositeEditor compositeEditor;
        
        public Add(BCompositeEditor compositeEditor, BWidget owner)
        {
            super(owner, module, "compositeEditor.add");
            this.compositeEditor = compositeEditor;
        }
        
        public CommandArtifact doInvoke()
        {
            // Adds one row per selected slot node, deciding its direction from the rows that
            // already exist for the same child slot.
            CompositeModel model = (CompositeModel)compositeEditor.table.getModel();
            TreeNode[] nodes = compositeEditor.tree.getSelection().getNodes();
            ArrayList indexes = new ArrayList();

            for (int i=0; i<nodes.length; ++i)
            {
                Node nd = (Node)nodes[i];

                // Component nodes are skipped; since only components have children, the parent of
                // any remaining node is a component that owns the slot.
                if (nd.ref.object instanceof BComponent) continue;

                BComponent parent = (BComponent)((Node)nd.getParent()).ref.object;
                String name = nd.ref.name;
                String ord = parent.getSlotPath().toString();
                Slot slot = parent.getSlot(nd.ref.name);

                // determine if we have a "out" row and "in" row with this value already
                boolean in = false;
                boolean out = false;
                // Scans every row for the same ord+slot key and records whether an in row, an out
                // row or both already exist.
                for (int j=0; j<model.getRowCount(); j++)
                {
                    CompositeSlot slot2 = model.get(j);
                    String compare = slot2.ord + slot2.slot;
                    String me = ord + slot.getName();

                    if (compare.equals(me))
                    {
                        if (slot2.dir == CompositeSlot.OUT) out = true;
                        if (slot2.dir == CompositeSlot.IN) in = true;
                    }
                }

                // if we have both an out and an in row, we dont need a new row at all
                if (in == true && out == true) continue;

                // Topics and slots flagged read-only can only feed values out of the child, so
                // they can only get out rows.
                boolean readonly = slot.isTopic() || Flags.isReadonly(parent, slot);

                // if it is readonly and we have "out" already, nothing to do
                if (readonly == true && out == true) continue;

                // New writable slots start as in rows and the missing direction is taken when one
                // exists; e.g. a writable property first added gives IN, added again gives OUT,
                // and a read-only slot with an existing in row gives OUT.
                int dir = readonly ? CompositeSlot.OUT : CompositeSlot.IN;
                if (out ==  true)
                    dir = CompositeSlot.IN;
                else if (in == true)
                    dir = CompositeSlot.OUT;

                // a topic is just a topic but when an action is added,
                // if the row is an out slot, then it must be a BCompositeTopic
                // if the row is an in slot, then it must be a BCompositeAction
                Type type;
                if (slot.isTopic()) type = BCompositeTopic.TYPE;
                else if (slot.isAction())
                    type = dir == CompositeSlot.IN ? BCompositeAction.TYPE : BCompositeTopic.TYPE;
                else
                    type = nd.ref.object.getType();

                // Each new row gets a name not used by any composite slot or row, and no backup,
                // so createComposite will add it.
                model.add(dir, compositeEditor.getUniqueName(name), ord, nd.ref.name, type, readonly, false, 4096);
                // Index of the row just appended, kept so all new rows can be selected after the
                // loop.
                indexes.add(new Integer(model.getRowCount()-1));
            }

            // The table is laid out again for the new rows; focus and selection then move to them,
            // which triggers CompositeSelection to enable the table commands.
            compositeEditor.table.relayout();

            if (indexes.size() > 0)
            {
                compositeEditor.table.requestFocus();
                compositeEditor.table.getSelection().deselectAll();

                for (int i=0; i<indexes.size(); i++)
                    compositeEditor.table.getSelection().select(((Integer)indexes.get(i)).intValue());
            }

            return null;
        }
    }

    /**
    * Reverse action.  
    */
   public static class Reverse extends Command
   {
       private final BCompositeEditor compositeEditor;
       
       public Reverse(BCompositeEditor compositeEditor, BWidget owner)
       {
           super(owner, module, "compositeEditor.reverse");
           this.compositeEditor = compositeEditor;
       }
       
       public CommandArtifact doInvoke()
       {
           // Flips the direction of every selected writable row and swaps action and topic
           // composite types to match; property rows keep their type.
           CompositeModel model = (CompositeModel)compositeEditor.table.getModel();
           int rows[] = compositeEditor.table.getSelection().getRows();
           for (int i=0; i<rows.length; ++i)
           {
               CompositeSlot slot = model.get(rows[i]);
               // Read-only rows keep OUT, matching CompositeSelection, which disables reverse when
               // one is selected.
               if (slot.readonly) continue;
               
               slot.dir = slot.dir == CompositeSlot.IN ? CompositeSlot.OUT : CompositeSlot.IN;
               if (slot.type.is(BCompositeAction.TYPE))
                   slot.type = BCompositeTopic.TYPE;
               else if (!slot.readonly && slot.type.is(BCompositeTopic.TYPE))
                   slot.type = BCompositeAction.TYPE;
           }
           compositeEditor.table.repaint();
           return null;
       }
   }

   /**
    * Rename action.  
    */
   public static class Rename extends Command
   {
       private final BCompositeEditor compositeEditor;
       
       public Rename(BCompositeEditor compositeEditor, BWidget owner)
       {
           super(owner, module, "compositeEditor.rename");
           this.compositeEditor = compositeEditor;
       }
       
       public CommandArtifact doInvoke()
       {
           // Prompts once per selected row; cancelling a prompt skips the remaining rows, while a
           // name clash shows an error and ends the whole command.
           int[] rows = compositeEditor.table.getSelection().getRows();
           for (int i=0; i<rows.length; ++i)
           {
               CompositeSlot slot = ((CompositeModel)compositeEditor.table.getModel()).get(rows[i]);
               
               BTextField t = new BTextField(slot.name, 25);
               BGridPane grid = new BGridPane(1);
               grid.add(null, t);
               BBorderPane border = new BBorderPane(grid, 10,10,10,10);
               if (1!=BDialog.open(getOwner(), lex.getText("compositeEditor.rename.label"), border, 3))
                   break;

               if (!slot.name.equals(t.getText()))
               {
                   // Slots are loaded before reading them so the clash check sees every slot
                   // currently on the composite.
                   compositeEditor.composite.loadSlots();
                   Slot[] slots = compositeEditor.composite.getSlotsArray();
                   for (int j=0; j<slots.length; ++j)
                       if (slots[j].getName().equals(t.getText()))
                       {
                           BDialog.error(getOwner(), lex.getText("compositeEditor.rename.label"), lex.getText("compositeEditor.rename.exists"));
                           return null;
                       }

                   // The new name must also differ from every row name, including this row's own,
                   // which was ruled out above by the equality test.
                   for (int j=0; j<compositeEditor.table.getModel().getRowCount(); ++j)
                       if (((CompositeModel)compositeEditor.table.getModel()).get(j).name.equals(t.getText()))
                       {
                           BDialog.error(getOwner(), lex.getText("compositeEditor.rename.label"), lex.getText("compositeEditor.rename.exists"));
                           return null;
                       }

                   // Only the row changes here; createComposite later renames the composite
                   // property using the backup name.
                   slot.name = t.getText();
                   compositeEditor.table.repaint();
               }
           }
           return null;
       }
   }
    
    /**
     * Remove action.  
     */
    public static class Remove extends Command
    {
        private final BCompositeEditor compositeEditor;

        public Remove(BCompositeEditor compositeEditor, BWidget owner)
        {
            super(owner, module, "compositeEditor.remove");
            this.compositeEditor = compositeEditor;
        }

        public CommandArtifact doInvoke()
        {
            CompositeModel model = (CompositeModel)compositeEditor.table.getModel();
            // Removes the selected rows; the offset rows[i] - i accounts for earlier removals
            // shifting later rows up, e.g. selected rows 2 and 5 remove index 2 and then index 4,
            // which holds the rows listed in ascending order.
            int[] rows = model.getSelection().getRows();
            for (int i=0; i<rows.length; ++i)
            {
                int row = rows[i] - i;
                CompositeSlot slot = model.get(row);
                // Rows that already exist on the composite are kept in removed, so createComposite
                // deletes their composite property and link after handling the table rows.
                if (slot.backup != null)
                    compositeEditor.removed.add(slot);
                model.remove(rows[i] - i);
            }
            compositeEditor.table.getSelection().deselectAll();
            compositeEditor.table.relayout();
            return null;
        }
    }
    
    /**
     * MoveUp action.  
     */
    public static class MoveUp extends Command
    {
        private final BCompositeEditor compositeEditor;

        public MoveUp(BCompositeEditor compositeEditor, BWidget owner)
        {
            super(owner, module, "compositeEditor.moveUp");
            this.compositeEditor = compositeEditor;
        }

        public CommandArtifact doInvoke()
        {
            CompositeModel model = (CompositeModel)compositeEditor.table.getModel();
            // Each selected row moves up one place with its selection; e.g. selected rows 2 and 3
            // become 1 and 2, and nothing moves if the first selected row is already row 0.
            int[] rows = model.getSelection().getRows();
            if (rows.length == 0) return null;
            if (rows[0] == 0) return null;
            
            for (int i=0; i<rows.length; ++i)
            {
                // Deselecting before the move and reselecting after keeps the selection on the
                // moved row instead of the row it swapped with.
                model.getSelection().deselect(rows[i]);
                model.move(rows[i], rows[i] - 1);
                model.getSelection().select(rows[i] - 1);
            }
            compositeEditor.table.relayout();
            return null;
        }
    }
    
    /**
     * MoveDown action.  
     */
    public static class MoveDown extends Command
    {
        private final BCompositeEditor compositeEditor;

        public MoveDown(BCompositeEditor compositeEditor, BWidget owner)
        {
            super(owner, module, "compositeEditor.moveDown");
            this.compositeEditor = compositeEditor;
        }

        public CommandArtifact doInvoke()
        {
            CompositeModel model = (CompositeModel)compositeEditor.table.getModel();
            int[] rows = model.getSelection().getRows();
            if (rows.length == 0) return null;
            if (rows[rows.length-1] == model.getRowCount()-1) return null;
            
            // Walks from the last selected row back to the first so a row moving down never lands
            // on a selected row still to be moved, e.g. rows 1 and 2 move 2 to 3 first and then 1
            // to 2.
            for (int i=rows.length-1; i>=0; --i)
            {
                model.getSelection().deselect(rows[i]);
                model.move(rows[i], rows[i] + 1);
                model.getSelection().select(rows[i] + 1);
            }
            compositeEditor.table.relayout();
            return null;
        }
    }
    
    ////////////////////////////////////////////////////////////////
    // Attributes
    ////////////////////////////////////////////////////////////////

    private BComponent composite;
    /**
     * Left pane tree rooted at the composite; Add reads its selected nodes.
     */
    private BTree tree;
    /**
     * Right pane table of CompositeSlot rows; all commands and createComposite read its
     * CompositeModel.
     */
    private BTable table;
    /**
     * CompositeSlot rows with a backup that were removed from the table, processed after all
     * remaining rows in createComposite.
     */
    private ArrayList removed = new ArrayList();
    private BWidget owner;
    /**
     * Command fields are assigned only by buildLeftPane and buildRightPane; the selection and
     * controller classes enable and invoke them.
     */
    private Add add;
    private Reverse reverse;
    private Rename rename;
    private Remove remove;
    private MoveUp moveUp;
    private MoveDown moveDown;
    
    ////////////////////////////////////////////////////////////////
    // Construction
    ////////////////////////////////////////////////////////////////

    public BCompositeEditor()   { throw new IllegalStateException(); }
    public BCompositeEditor(BWidget owner, BComponent composite)
    {
        // The order matters: the tree and table are set up, rows are read from the composite's
        // links and knobs, the rows are sorted, and only then are the panes and commands built.
        this.owner = owner;
        this.composite = composite;
        
        // this is the container whose slots we are exposing
        this.composite.lease();
        
        // LEFT PANE: set up the tree with the composite as the root        
        tree = new BTree(new Model(this, composite));  
        tree.setMultipleSelection(true);
        tree.setController(new Controller(this));
        tree.setSelection(new Selection(this));

        // the table is a list of slots that have been "exposed"
        CompositeModel model = new CompositeModel(this);
        table = new BTable(model);
        table.setController(new CompositeController(this));
        table.setSelection(new CompositeSelection(this));
        table.setCellRenderer(new CompositeRenderer(this));
        
        // populate the table with slots
        // links on the composite whose source is a component inside the composite become out rows
        BLink links[] = composite.getLinks();
        BOrd compositeOrd = composite.getHandleOrd();

        for (int i=0; i<links.length; i++)
        {
            // source point of presentable slots must be within the composite
            BOrd sourceOrd = links[i].getSourceOrd();
            // Each link stored on the composite is resolved from its source ord to the component
            // feeding it.
            BComponent sourceComp = (BComponent)sourceOrd.resolve(composite).get();
            String slotPath = sourceComp.getSlotPath().toString();
            String compositePath = composite.getSlotPath().toString();
            // Keeps only sources strictly below the composite, e.g. with composite "/A/Comp", a
            // source at "/A/Comp/Child" is kept while "/A/Comp" and "/A/Other" are skipped.
            if (!slotPath.startsWith(compositePath) || slotPath.equals(compositePath)) continue;
            
            String targetSlotName = links[i].getTargetSlotName();
            String ord = slotPath;
            String slot = links[i].getSourceSlotName();
            
            // The source is leased before its slot and flags are read for the read-only test.
            sourceComp.lease();
            Slot slotObj = sourceComp.getSlot(slot);
            boolean readonly = slotObj.isTopic() || Flags.isReadonly(sourceComp, slotObj);
            
            // A link whose target slot is gone from the composite is deleted from the composite at
            // once and gets no row.
            if (composite.getProperty(targetSlotName) == null)
            {
                composite.remove(links[i].getName());
                continue;
            }
            
            Property parentProp = composite.getProperty(targetSlotName);
            // Existing links become out rows with a backup, carrying the composite property's type
            // and flags.
            model.add(CompositeSlot.OUT, targetSlotName, ord, slot, parentProp.getType(), readonly, true, composite.getFlags(parentProp));
        }

        // knobs of the composite whose target is a component inside the composite become in rows
        Knob[] knobs = composite.getKnobs();
        // Knobs on the composite mark links held by other components that read from it; each
        // resolved target is the component holding such a link.
        for (int i=0; i<knobs.length; i++)
        {
            BOrd targetOrd = knobs[i].getTargetOrd();
            BComponent targetComp = (BComponent)targetOrd.resolve(composite).get();
            targetComp.lease();

            String slotPath = targetComp.getSlotPath().toString();
            String compositePath = composite.getSlotPath().toString();
            if (!slotPath.startsWith(compositePath) || slotPath.equals(compositePath)) continue;
            
            String sourceSlotName = knobs[i].getSourceSlotName();
            String ord = slotPath;
            String slot = knobs[i].getTargetSlotName();

            // A knob whose composite source slot is gone has its link deleted from the child at
            // once and gets no row.
            if (composite.getProperty(sourceSlotName) == null)
            {
                targetComp.remove(knobs[i].getLink().getName());
                continue;
            }

            Property parentProp = composite.getProperty(sourceSlotName);
            // Existing knobs become in rows with a backup; in rows are never read-only.
            model.add(CompositeSlot.IN, sourceSlotName, ord, slot, parentProp.getType(), false, true, composite.getFlags(parentProp));
        }
        
        // reorder the composite table based on original order of slots within composite
        Property[] props = composite.getPropertiesArray();
        // Rows are moved to the front in the order their names appear among the composite's
        // properties, e.g. properties [x, y] and rows [y, x] end as [x, y]; rows with no matching
        // property stay after them.
        int minIndex = 0;
        for (int i=0; i<props.length; i++)
        {
            for (int j=0; j<model.getRowCount(); j++)
                if (props[i].getName().equals(model.get(j).name))
                    model.move(j, minIndex++);
        }

        
        // BUILD GUI
        
        BSplitPane split = new BSplitPane();
        // The divider starts at 25.0 in BSplitPane's units, giving the tree the narrower side.
        split.setDividerPosition(25.0);
        
        split.setWidget1(buildLeftPane());
        split.setWidget2(buildRightPane());
       
        String title = lex.getText("compositeEditor.title");
        String sub = lex.getText("compositeEditor.subtitle");
        BImage icon = BImage.make("module://icons/x32/composite.png");
        setTop(new BWizardHeader(icon, title, sub));
        setCenter(split);
    }
    
    private BWidget buildLeftPane()
    {
        // Add starts disabled and is enabled only by Selection.updateTree.
        add = new Add(this, this);
        add.setEnabled(false);
        
        BButton btn = new BButton(add);
        btn.setButtonStyle(BButtonStyle.toolBar);

        BGridPane grid = new BGridPane(1);
        grid.setHalign(BHalign.left);
        grid.add(null, btn);
        
        // Insets are top, left, bottom, right as given to BBorderPane, putting space above and
        // below the button row.
        BBorderPane border = new BBorderPane(grid, 5, 0, 5, 0);
        
        BEdgePane edge = new BEdgePane();
        edge.setTop(border);
        edge.setCenter(new BBorderPane(new BTreePane(tree), BBorder.inset, BInsets.make(0,0,0,0)));
        return edge;
    }
    
    private BWidget buildRightPane()
    {
        // All table commands start disabled; CompositeSelection.updateTable enables them once rows
        // are selected.
        reverse = new Reverse(this, this);
        rename = new Rename(this, this);
        remove = new Remove(this, this);
        moveUp = new MoveUp(this, this);
        moveDown = new MoveDown(this, this);

        reverse.setEnabled(false);
        rename.setEnabled(false);
        remove.setEnabled(false);
        moveUp.setEnabled(false);
        moveDown.setEnabled(false);

        BButton btnReverse = new BButton(reverse);
        BButton btnRename = new BButton(rename);
        BButton btnRemove = new BButton(remove);
        BButton btnMoveUp = new BButton(moveUp);
        BButton btnMoveDown = new BButton(moveDown);

        btnReverse.setButtonStyle(BButtonStyle.toolBar);
        btnRename.setButtonStyle(BButtonStyle.toolBar);
        btnRemove.setButtonStyle(BButtonStyle.toolBar);
        btnMoveUp.setButtonStyle(BButtonStyle.toolBar);
        btnMoveDown.setButtonStyle(BButtonStyle.toolBar);

        // Reverse, rename and remove sit at the left of the row above the table, move up and move
        // down at the right.
        BGridPane grid1 = new BGridPane(3);
        grid1.add(null, btnReverse);
        grid1.add(null, btnRename);
        grid1.add(null, btnRemove);

        BGridPane grid2 = new BGridPane(2);
        grid2.add(null, btnMoveUp);
        grid2.add(null, btnMoveDown);

        BEdgePane edge1 = new BEdgePane();
        edge1.setLeft(grid1);
        edge1.setRight(grid2);

        BEdgePane edge = new BEdgePane();
        edge.setTop(new BBorderPane(edge1, 5, 0, 5, 0));
        edge.setCenter(new BBorderPane(table, BBorder.inset, BInsets.make(0,0,0,0)));
        return edge;
    }
    ////////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////////

    public BComponent createComposite()
    {
        // Every change to the composite during this pass is made with the transaction context cx,
        // and Transaction.end commits them.
        Context cx = Transaction.start(composite, null);
        CompositeModel model = (CompositeModel)table.getModel();
        for (int i=0; i<model.getRowCount(); ++i)
        {
            CompositeSlot slot = model.get(i);
            // The name is escaped in place, so from here on the row holds the real slot name used
            // by the add, rename and remove helpers.
            slot.name = SlotPath.escape(slot.name);

            // slots that were added (not renamed)
            // just add the slot
            if (slot.backup == null)
            {
                addCompositeSlot(cx, slot);
                continue;
            }
            
            // if the dir of the backup is the same as the dir of the slot
            // just rename
            if (slot.dir == slot.backup.dir)
            {
                renameCompositeSlot(cx, slot);
                continue;
            }
            
            // if the dir of the backup changes
            // then remove the old link and add a link in the opposite direction ("rewire")
            else
            {
                // Making the backup its own backup lets removeCompositeSlot, which reads
                // slot.backup, take the old snapshot directly; the old link and property go first,
                // then the slot is added again in the new direction.
                slot.backup.backup = slot.backup;
                removeCompositeSlot(cx, slot.backup);
                addCompositeSlot(cx, slot);
                continue;
            }
        }
        
        // Removals run after all table rows, so a property removed here cannot be one that a row
        // above has just added or renamed.
        for (int i=0; i<removed.size(); ++i)
            removeCompositeSlot(cx, (CompositeSlot)removed.get(i));
        
        try
        {
            // A failure here shows an error dialog; the slots are still reordered and the
            // composite is still returned.
            Transaction.end(composite, cx);
        }
        catch(Exception e)
        {
            BDialog.error(getShell(), "Error", "createComposite failed.", e);
        }
        
        // Reordering runs after the transaction ends, so it sees the properties as changed by this
        // pass.
        reorderCompositeSlots();
    
        return composite;
    }

    /**
     * Add the slot to the composite and link it with the slot of the child component.
     * An out slot is linked from the child slot into the composite,
     * an in slot is linked from the composite into the child slot.
     */
    private void addCompositeSlot(Context cx, CompositeSlot slot)
    {
        // The row's ord is a slot path, resolved relative to the composite to reach the child
        // component.
        BOrd compOrd = BOrd.make(slot.ord);
        BComponent component = (BComponent)compOrd.resolve(composite).get();
        Slot slotObj = component.getSlot(slot.slot);
        BValue propValue;
        // The child slot's facets are copied onto the new composite property, with BFacets.NULL
        // standing in when the child has none.
        BFacets facets = component.getSlotFacets(slotObj);
        if (facets == null) facets = BFacets.NULL;
        
        // Action and topic slots are exposed through composite action or topic values picked by
        // direction alone; any other slot gets a new instance of the row's type.
        if (slotObj.isAction() || slotObj.isTopic())
            propValue = slot.dir == CompositeSlot.IN ? 
                        new BCompositeAction() :
                        new BCompositeTopic();
        else
            propValue = (BValue)slot.type.getInstance();
        
        int flags = slot.flags;        
        // Out slots get the read-only flag added to the row's flags, since a link drives their
        // value.
        if (slot.dir == CompositeSlot.OUT) 
            flags = flags | Flags.READONLY;
        composite.add(slot.name, propValue, flags, facets, cx);
            
        // An out link is stored on the composite, reading the child slot into the new composite
        // slot; an in link is stored on the child, reading the composite slot into the child slot.
        if (slot.dir == CompositeSlot.OUT)
        {
            // link on the composite from the child slot to the composite slot
            BLink link = new BLink(component.getHandleOrd(), slot.slot, slot.name, true);
            composite.add(null, link, 4096, BFacets.NULL, cx);
        }
        else
        {
            // link on the child from the composite slot to the child slot
            BLink link = new BLink(composite.getHandleOrd(), slot.name, slot.slot, true);           
            component.add(null, link, 4096, BFacets.NULL, cx);
        }
    }
    
    // this must rewire all links and knobs of the renamed slot
    private void renameCompositeSlot(Context cx, CompositeSlot slot)
    {
        // Nothing changes when the escaped name equals the name recorded at load time.
        if (slot.backup.name.equals(slot.name)) return;
        
        BComponent parent = composite;
        Property prop = parent.getProperty(slot.backup.name);
        BString targetName = BString.make(slot.name);
        
        // After renaming the property, the links reading into it and the child links reading from
        // it are updated, since both store the slot name as text.
        parent.rename(prop, slot.name, cx);
        
        // Links on the composite that target the renamed property get the new target slot name.
        BLink links[] = parent.getLinks(prop);
        
        for (int i=0; i<links.length; i++)
        {
            links[i].set(BLink.targetSlotName, targetName, cx);
        }
        
        // For each knob the matching link is looked up on the child target component, and its
        // source slot name is set to the new name; only the first match for each knob changes.
        Knob knobs[] = parent.getKnobs(prop);
        for (int i=0; i<knobs.length; i++)
        {
            Knob knob = knobs[i];
            BComponent targetComp = (BComponent)knob.getTargetOrd().get(parent);
            targetComp.lease();
            BLink targetLinks[] = targetComp.getLinks(targetComp.getProperty(knob.getTargetSlotName()));
            for (int j=0; j<targetLinks.length; j++)
            {
                BLink link = targetLinks[j];
                if (isMatch(knob, link))
                {
                    link.set(BLink.sourceSlotName, targetName, cx);
                    break;
                }
            }
        }
    } 
    
    private boolean isMatch(Knob knob, BLink link)
    {
        // A link belongs to a knob when both its source ord and source slot name equal the knob's.
        return link.getSourceOrd().equals(knob.getSourceOrd()) &&
               link.getSourceSlotName().equals(knob.getSourceSlotName());
    }

    /**
     * Remove the link between the composite and the child slot, together with
     * the slot of the composite named by the backup.
     * @param slot the CompositeSlot to remove
     */
    private void removeCompositeSlot(Context cx, CompositeSlot slot)
    {
        // The backup's direction and name describe what is on the composite now, so they decide
        // where the link is searched and which property is removed.
        if (slot.backup.dir == CompositeSlot.OUT)
        {
            BLink links[] = composite.getLinks();
            for (int i=0; i<links.length; i++)
            {
                // For out rows the link lives on the composite; the first one targeting the backup
                // name is removed together with the composite property.
                if (links[i].getTargetSlotName().equals(slot.backup.name))
                {
                    composite.remove(links[i].getPropertyInParent(), cx);
                    composite.remove(composite.getProperty(slot.backup.name), cx);
                    return;
                }
            }
        }
        else
        {
            // For in rows the link lives on the child at the row's ord; the first one whose source
            // slot name is the backup name is removed together with the composite property.
            BOrd ord = BOrd.make(slot.ord);
            BComponent comp = (BComponent)ord.resolve(composite).get();
            comp.lease();
            BLink links[] = comp.getLinks();
            for (int i=0; i<links.length; i++)
            {
                if (links[i].getSourceSlotName().equals(slot.backup.name))
                {
                    comp.remove(links[i].getPropertyInParent(), null);
                    composite.remove(composite.getProperty(slot.backup.name), null);
                    return;
                }
            }
        }
        
        // Reached only when no matching link exists; the exception is not caught in
        // createComposite.
        throw new RuntimeException("Could not find link for "+slot.backup.name);
    }
    
    public void reorderCompositeSlots()
    {
        composite.lease();
        CompositeModel model = (CompositeModel)table.getModel();
        // Final order is the table's row names first, then every other dynamic property in its
        // current order, e.g. rows [b, a] and dynamic properties [a, c, b] give [b, a, c].
        ArrayList names = new ArrayList();
        for (int i=0; i<model.getRowCount(); i++)
        {
            names.add(model.get(i).name);
        }
        
        // append the remaining dynamic properties after the exposed slots
        composite.loadSlots();
        SlotCursor cursor = composite.getProperties();
        while(cursor.next())
        {
            Property prop = cursor.property();
            // Frozen properties are left out of the array, so only dynamic properties are passed
            // to reorder.
            if (prop.isFrozen()) continue;
            if (names.contains(prop.getName())) continue;
            names.add(prop.getName());
        }
        Property[] props = new Property[names.size()];
        for (int i=0; i<names.size(); i++)
            props[i] = composite.getProperty((String)names.get(i));
        composite.reorder(props);
    }
    
    ////////////////////////////////////////////////////////////////
    // Ui
    ////////////////////////////////////////////////////////////////

    public void computePreferredSize() { setPreferredSize(650, 450); }
    
    /**
     * Return a name based on nameSeed that is used neither by a slot
     * of the composite nor by a row of the table.
     */
    private String getUniqueName(String nameSeed)
    {
        // Tries nameSeed, then nameSeed1, nameSeed2 and so on, restarting the scan after each
        // clash; e.g. seed "out" with slot "out" and row "out1" gives "out2".
        CompositeModel model = (CompositeModel)table.getModel();

        // Slots are loaded first so the scan checks every slot currently on the composite.
        composite.loadSlots();
        Slot[] slots = composite.getSlotsArray();
        int count = 1;
        String finalName = nameSeed;

        for (int j=0; j< slots.length; ++j)
        {
            if (slots[j].getName().equals(finalName))
            {
                finalName = nameSeed + count;
                count++;
                // Set to -1 so the loop's increment restarts the scan at slot 0 with the new
                // candidate.
                j=-1;
                continue;
            }

            // The row names are checked against the candidate for each slot position of the outer
            // scan.
            for (int i=0; i<model.getRowCount(); ++i)
            {
                if (model.get(i).name.equals(finalName))
                {
                    finalName = nameSeed + count;
                    count++;
                    // Setting i to the row count ends the inner loop, and j = -1 restarts the
                    // outer scan with the new candidate.
                    i = model.getRowCount();
                    j = -1;
                    continue;
                }
            }
        }

        return finalName;
    }
}
