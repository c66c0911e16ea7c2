/*
 * Provides a workbench editor for a BTransform, shown as a list of its component transforms on the
 * left and an input pane for the selected one on the right. doLoadValue copies the transforms into
 * the list, which then serves as the working copy. Links send list selection, drop-down choice and
 * text edits to the do-action methods, and each of these swaps a new transform object into the
 * selected row. The Add, Remove, Up and Down commands reorder or resize that list. doSaveValue
 * rebuilds a BTransform from the rows in their current order.
 */
package com.tridium.workbench.fieldeditors;

import javax.baja.gx.BImage;
import javax.baja.gx.BTransform;
import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * <code>BTransformFE</code> is the workbench field editor for a <code>BTransform</code>.
 */
public class BTransformFE extends BWbFieldEditor
{
    /**
     * Each action has no parameter and is fired through a link set up in the constructor; invoke
     * dispatches it to the matching do method, such as doTransformSelectionChanged.
     */
    public void transformSelectionChanged() { invoke(transformSelectionChanged, null, null); }
    public static final Action transformSelectionChanged = newAction(0, null);

    public void typeChanged() { invoke(typeChanged, null, null); }
    public static final Action typeChanged = newAction(0, null);

    public void field1Modified() { invoke(field1Modified, null, null); }
    public static final Action field1Modified = newAction(0, null);

    public void field2Modified() { invoke(field2Modified, null, null); }
    public static final Action field2Modified = newAction(0, null);

////////////////////////////////////////////////////////////////
//  Constructors
////////////////////////////////////////////////////////////////

    /**
     * Constructor.
     */
    public BTransformFE()
    {
        // left panel - list of transform objects and buttons
        transforms.setMultipleSelection(false);
        // Min and max height are both set to five item heights, so the list always shows exactly
        // five rows' worth of space and scrolls beyond that.
        BConstrainedPane listPane = new BConstrainedPane(transforms);
        listPane.setMinHeight(5 * transforms.getRenderer().getItemHeight());
        listPane.setMaxHeight(5 * transforms.getRenderer().getItemHeight());
        // Each command gets this editor as its owner so that its doInvoke can reach the transforms
        // list and call setModified.
        BGridPane buttonGrid = new BGridPane(4);
        btnAdd = newButton(new Add(this, this));
        btnRemove = newButton(new Remove(this, this));
        btnUp = newButton(new Up(this, this));
        btnDown = newButton(new Down(this, this));
        buttonGrid.add(null, btnAdd);
        buttonGrid.add(null, btnRemove);
        buttonGrid.add(null, btnUp);
        buttonGrid.add(null, btnDown);
        BEdgePane listEdgePane = new BEdgePane();
        listEdgePane.setCenter(listPane);
        listEdgePane.setBottom(new BBorderPane(buttonGrid, 5, 0, 0, 0));

        // right panel - the value editor
        types = new BListDropDown();
        // Item order must match the transform case numbers: drop-down index 0 is case 1
        // (translate) through index 4, which is case 5 (skewY), as doTransformSelectionChanged and
        // doTypeChanged convert by subtracting or adding one.
        types.getList().addItem(text("translate"));
        types.getList().addItem(text("scale"));
        types.getList().addItem(text("rotate"));
        types.getList().addItem(text("skewX"));
        types.getList().addItem(text("skewY"));
        // The placeholder texts are replaced by editTransform before the labels are shown for a
        // selected row.
        label1 = new BLabel("???", BHalign.right);
        label2 = new BLabel("???", BHalign.right);
        field1 = new BTextField("", 10);
        field2 = new BTextField("", 10);
        // Both label cells get the width of the widest possible label text, so the text fields
        // keep their position when the labels switch between x/y and angle.
        double labelMaxWidth = labelMaxWidth();
        BConstrainedPane label1Pane = new BConstrainedPane(label1);
        BConstrainedPane label2Pane = new BConstrainedPane(label2);
        label1Pane.setMinWidth(labelMaxWidth);
        label2Pane.setMinWidth(labelMaxWidth);
        BGridPane fieldGrid = new BGridPane(2);
        fieldGrid.setHalign(BHalign.left);
        fieldGrid.setValign(BValign.top);
        fieldGrid.add(null, label1Pane);
        fieldGrid.add(null, field1);
        fieldGrid.add(null, label2Pane);
        fieldGrid.add(null, field2);
        BEdgePane inputPane = new BEdgePane();
        inputPane.setTop(types);
        inputPane.setCenter(new BBorderPane(fieldGrid, 5, 0, 0, 0));
        // The preferred size must be computed before it is read on the next lines; this width then
        // becomes a minimum so the right panel does not shrink when fields are hidden.
        inputPane.computePreferredSize();
        BConstrainedPane inputConstrainedPane = new BConstrainedPane(inputPane);
        inputConstrainedPane.setMinWidth(inputPane.getPreferredWidth());

        // root pane
        BEdgePane rootPane = new BEdgePane();
        rootPane.setLeft(listEdgePane);
        // The inset of 5 on the fourth side separates the input pane from the list panel.
        rootPane.setRight(new BBorderPane(inputConstrainedPane, 0, 0, 0, 5));
        setContent(rootPane);

        // links
        linkTo(null, types, BListDropDown.listActionPerformed, typeChanged);
        linkTo(null, transforms, BList.selectionModified, transformSelectionChanged);
        linkTo("lnkField1Modified", field1, BTextField.textModified, field1Modified);
        linkTo("lnkField2Modified", field2, BTextField.textModified, field2Modified);
    }

    /**
     * Get max preferred width of the label texts.
     */
    double labelMaxWidth()
    {
        // Builds a temporary label for each of the three lexicon texts and keeps the largest
        // preferred width.
        BLabel label = new BLabel(text("x"));
        label.computePreferredSize();
        double max = label.getPreferredWidth();
        label = new BLabel(text("y"));
        label.computePreferredSize();
        max = Math.max(max, label.getPreferredWidth());
        label = new BLabel(text("angle"));
        label.computePreferredSize();
        max = Math.max(max, label.getPreferredWidth());
        return max;
    }

    /**
     * Invoke action callback.
     */
    public void doTransformSelectionChanged()
    {
        // getSelectedIndex is -1 when nothing is selected, for example after loading an empty
        // transform.
        int row = transforms.getSelectedIndex();

        // update button states
        if (!isReadonly())
            updateRowButtons(row, true);

        // update input pane
        if (row == -1)
        {
            types.setVisible(false);
            label1.setVisible(false);
            label2.setVisible(false);
            field1.setVisible(false);
            field2.setVisible(false);
        }
        else
        {
            types.setVisible(true);
            BTransform.Transform t = (BTransform.Transform)transforms.getItem(row);
            // Case numbers start at 1 and drop-down indices at 0, so a rotate (case 3) selects
            // index 2.
            types.getList().setSelectedIndex(t.getTransformCase() - 1);
            editTransform(t);
        }
        // Relayout is needed because child visibility and label text may have changed.
        relayout();
    }

    /**
     * Enable Remove, Up and Down for the selected row when on is true; disable them all when false.
     */
    private void updateRowButtons(int row, boolean on)
    {
        // With 3 rows and row 2 selected, Remove and Up are enabled and Down is disabled because
        // row 2 is the last row. With on false, all three are disabled whatever the row.
        btnRemove.setEnabled(on && row != -1);
        btnUp.setEnabled(on && row != -1 && row != 0);
        btnDown.setEnabled(on && row != -1 && row != transforms.getItemCount() - 1);
    }

    /**
     * Set the label fields and text fields appropriately.
     */
    void editTransform(BTransform.Transform t)
    {
        // The text-field links are removed while setText runs below, so any textModified event
        // this fires cannot reach doField1Modified or doField2Modified, rebuild the item and mark
        // the editor modified. They are re-added at the end.
        remove("lnkField1Modified");
        remove("lnkField2Modified");
        // Cases 1 and 2 show two fields (x and y); cases 3 to 5 show a single angle field and hide
        // the second row.
        switch (t.getTransformCase())
        {
            case 1:
                label1.setVisible(true);
                label2.setVisible(true);
                label1.setText(text("x"));
                label2.setText(text("y"));
                field1.setVisible(true);
                field2.setVisible(true);
                BTransform.Translate translate = (BTransform.Translate)t;
                field1.setText(Double.toString(translate.getX()));
                field2.setText(Double.toString(translate.getY()));
                break;
            case 2:
                label1.setVisible(true);
                label2.setVisible(true);
                label1.setText(text("x"));
                label2.setText(text("y"));
                field1.setVisible(true);
                field2.setVisible(true);
                BTransform.Scale scale = (BTransform.Scale)t;
                field1.setText(Double.toString(scale.getX()));
                field2.setText(Double.toString(scale.getY()));
                break;
            case 3:
                label1.setVisible(true);
                label2.setVisible(false);
                label1.setText(text("angle"));
                field1.setVisible(true);
                field2.setVisible(false);
                BTransform.Rotate rotate = (BTransform.Rotate)t;
                field1.setText(Double.toString(rotate.getAngle()));
                break;
            case 4:
                label1.setVisible(true);
                label2.setVisible(false);
                label1.setText(text("angle"));
                field1.setVisible(true);
                field2.setVisible(false);
                BTransform.SkewX skewX = (BTransform.SkewX)t;
                field1.setText(Double.toString(skewX.getAngle()));
                break;
            case 5:
                label1.setVisible(true);
                label2.setVisible(false);
                label1.setText(text("angle"));
                field1.setVisible(true);
                field2.setVisible(false);
                BTransform.SkewY skewY = (BTransform.SkewY)t;
                field1.setText(Double.toString(skewY.getAngle()));
                break;
            default:
                // Any case number outside 1 to 5 is rejected. The same rule holds in makeTransform
                // and doField1Modified.
                throw new IllegalStateException();
        }
        // The links are restored only after both fields hold the new values, so later user edits
        // are tracked again.
        linkTo("lnkField1Modified", field1, BTextField.textModified, field1Modified);
        linkTo("lnkField2Modified", field2, BTextField.textModified, field2Modified);
    }

    /**
     * Invoke action callback.
     */
    public void doTypeChanged()
    {
        // The new transform has all values zero, so switching the type discards the row's previous
        // numbers. For example, choosing index 1 replaces the row with Scale(0, 0).
        BTransform.Transform t = makeTransform(types.getSelectedIndex() + 1);  // drop-down index is 0-based
        int row = transforms.getSelectedIndex();
        // The selected item is replaced rather than changed in place, and editTransform then
        // reloads the fields from the new object.
        transforms.setItem(row, t);
        editTransform(t);
        setModified();
        repaint();
    }

    /**
     * Make a BTransform.Transform based on one of the types values.
     */
    private static BTransform.Transform makeTransform(int type)
    {
        // Type numbers follow the transform case numbering, from 1 (translate) to 5 (skewY).
        switch (type)
        {
            case 1:
                return new BTransform.Translate(0.0, 0.0);
            case 2:
                return new BTransform.Scale(0.0, 0.0);
            case 3:
                return new BTransform.Rotate(0.0);
            case 4:
                return new BTransform.SkewX(0.0);
            case 5:
                return new BTransform.SkewY(0.0);
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Invoke action callback.
     */
    public void doField1Modified()
    {
        // Builds a new transform of the same case that takes its first value from field1 and
        // copies any second value from the current item. The new transform then replaces the
        // current row.
        int row = transforms.getSelectedIndex();
        BTransform.Transform t = (BTransform.Transform)transforms.getItem(row);
        BTransform.Transform tt = null;
        switch (t.getTransformCase())
        {
            case 1:
                BTransform.Translate translate = (BTransform.Translate)t;
                // Only x comes from the text; y is kept from the existing translate. Editing
                // field1 to "3" on Translate(1, 2) yields Translate(3, 2).
                tt = new BTransform.Translate(atod(field1.getText()), translate.getY());
                break;
            case 2:
                BTransform.Scale scale = (BTransform.Scale)t;
                tt = new BTransform.Scale(atod(field1.getText()), scale.getY());
                break;
            case 3:
                tt = new BTransform.Rotate(atod(field1.getText()));
                break;
            case 4:
                tt = new BTransform.SkewX(atod(field1.getText()));
                break;
            case 5:
                tt = new BTransform.SkewY(atod(field1.getText()));
                break;
            default:
                throw new IllegalStateException();
        }
        // Replacing the item and calling setModified is what makes the edit visible to
        // doSaveValue.
        transforms.setItem(row, tt);
        setModified();
        repaint();
    }

    /**
     * Invoke action callback.
     */
    public void doField2Modified()
    {
        // Field2 is visible only for translate and scale (cases 1 and 2), so those are the only
        // cases handled here. It replaces y and keeps x from the current item.
        int row = transforms.getSelectedIndex();
        BTransform.Transform t = (BTransform.Transform)transforms.getItem(row);
        BTransform.Transform tt = null;
        switch (t.getTransformCase())
        {
            case 1:
                BTransform.Translate translate = (BTransform.Translate)t;
                tt = new BTransform.Translate(translate.getX(), atod(field2.getText()));
                break;
            case 2:
                BTransform.Scale scale = (BTransform.Scale)t;
                tt = new BTransform.Scale(scale.getX(), atod(field2.getText()));
                break;
            // Any other case reaching here throws, because field2 carries no value for
            // single-angle transforms.
            default:
                throw new IllegalStateException();
        }
        transforms.setItem(row, tt);
        setModified();
        repaint();
    }

    /**
     * Get double value of specified string.
     */
    double atod(String s)
    {
        // Text that does not parse falls back to zero: "1.5" gives 1.5, while "abc" or "" gives 0.
        try { return new Double(s); }
        catch (NumberFormatException e) { return 0; }
    }

    /**
     * Set the readonly state of the component.
     */
    protected void doSetReadonly(boolean b)
    {
        // Every control is disabled while read-only, and doTransformSelectionChanged skips
        // its button updates while read-only, so the buttons stay disabled.
        btnAdd.setEnabled(!b);
        // Passing !b as on disables Remove, Up and Down outright in read-only mode, and otherwise
        // enables them by the selected row's position.
        updateRowButtons(transforms.getSelectedIndex(), !b);
        types.setEnabled(!b);
        field1.setEnabled(!b);
        field2.setEnabled(!b);
    }

    /**
     * Load the given value into this component
     */
    protected void doLoadValue(BObject object, Context cx) throws Exception
    {
        // The list is cleared first so that loading replaces rather than appends. Rows keep the
        // transform order of the value.
        BTransform.Transform[] items = ((BTransform)object).getTransforms();
        transforms.removeAllItems();
        for (int row=0; row < items.length; ++row)
            transforms.addItem(items[row]);
        // Deselecting before selecting row 0 leaves no selection when the value has no transforms,
        // which hides the input pane.
        transforms.getSelection().deselectAll();
        if (items.length > 0) transforms.getSelection().select(0);
    }

    /**
     * Get the current value of the editor.
     */
    protected BObject doSaveValue(BObject oldVal, Context cx)
        throws Exception
    {
        // Rows are read in list order, so the order left by the Up and Down commands becomes the
        // order in the saved BTransform.
        int rowCount = transforms.getItemCount();
        BTransform.Transform[] t = new BTransform.Transform[rowCount];
        for (int row=0; row < rowCount; ++row)
            t[row] = (BTransform.Transform)transforms.getItem(row);
        return BTransform.make(t);
    }

////////////////////////////////////////////////////////////////
//  Command
////////////////////////////////////////////////////////////////

    /**
     * Utility for making buttons
     */
    static BButton newButton(Command c)
    {
        // Every command button is left-aligned.
        BButton b = new BButton(c, true, true);
        b.setHalign(BHalign.left);
        return b;
    }

    /**
     * Utility for lexicon lookups.
     */
    static String text(String key) { return lex.getText("transformFE." + key); }
    /**
     * All keys used by text are looked up in the workbench lexicon with the prefix "transformFE.",
     * so text("x") reads "transformFE.x".
     */
    static Lexicon lex = Lexicon.make("workbench");

    /**
     * BTransformFE Add command.
     */
    static class Add
        extends Command
    {
        /**
         * The icon passed to super is the static add image. New rows are added at the end and
         * become the selection.
         */
        Add(BTransformFE owner, BWidget source) { super(source, null, add, null, null); this.owner = owner; }
        public CommandArtifact doInvoke()
        {
            // A new row always starts as Translate(0, 0), the same as the first drop-down choice.
            owner.transforms.addItem(new BTransform.Translate(0, 0));
            owner.transforms.getSelection().deselectAll();
            owner.transforms.getSelection().select(owner.transforms.getItemCount() - 1);
            owner.transforms.relayout();
            owner.setModified();
            return null;
        }
        private final BTransformFE owner;
    }

    /**
     * BTransformFE Remove command.
     */
    static class Remove
        extends Command
    {
        Remove(BTransformFE owner, BWidget source) { super(source, null, remove, null, null); this.owner = owner; }
        public CommandArtifact doInvoke()
        {
            // Throws when there is no selection. After removal, the same index is selected, or the
            // previous one if the last row was removed.
            int row = owner.transforms.getSelectedIndex();
            if (row == -1) throw new IllegalStateException();
            owner.transforms.removeItem(row);
            owner.transforms.getSelection().deselectAll();
            // With 3 rows, removing row 2 leaves rowCount 2, which equals row, so row 1 is
            // selected. Removing row 0 selects the new row 0, which was the old row 1.
            int rowCount = owner.transforms.getItemCount();
            if (rowCount > 0)
                owner.transforms.getSelection().select(row == rowCount ? row - 1 : row);
            owner.transforms.relayout();
            owner.setModified();
            return null;
        }
        private final BTransformFE owner;
    }

    /**
     * BTransformFE Up command.
     */
    static class Up
        extends Command
    {
        /**
         * Moves the selected row one position earlier and keeps it selected. For example, row 2 is
         * removed, reinserted at 1, and row 1 is selected.
         */
        Up(BTransformFE owner, BWidget source) { super(source, null, up, null, null); this.owner = owner; }
        public CommandArtifact doInvoke()
        {
            int row = owner.transforms.getSelectedIndex();
            // Row 0 cannot move up; updateRowButtons disables the Up button in that case.
            if (row == -1 || row == 0) throw new IllegalStateException();
            Object t = owner.transforms.getItem(row);
            owner.transforms.removeItem(row);
            owner.transforms.insertItem(row - 1, t);
            owner.transforms.getSelection().deselectAll();
            owner.transforms.getSelection().select(row - 1);
            owner.transforms.relayout();
            owner.setModified();
            return null;
        }
        private final BTransformFE owner;
    }

    /**
     * BTransformFE Down command.
     */
    static class Down
        extends Command
    {
        Down(BTransformFE owner, BWidget source) { super(source, null, down, null, null); this.owner = owner; }
        public CommandArtifact doInvoke()
        {
            // Mirror of Up: the selected row moves one position later and stays selected. The last
            // row, or no selection, throws.
            int row = owner.transforms.getSelectedIndex();
            if (row == -1 || row == owner.transforms.getItemCount() - 1) throw new IllegalStateException();
            Object t = owner.transforms.getItem(row);
            owner.transforms.removeItem(row);
            owner.transforms.insertItem(row + 1, t);
            owner.transforms.getSelection().deselectAll();
            owner.transforms.getSelection().select(row + 1);
            owner.transforms.relayout();
            owner.setModified();
            return null;
        }
        private final BTransformFE owner;
    }

    // children
    BList transforms = new BList();
    /**
     * The drop-down chooses the transform type of the selected row.
     */
    BListDropDown types;
    /**
     * The labels name the value in each text field: x and y, or angle on label1 alone.
     */
    BLabel label1;
    BLabel label2;
    /**
     * Field1 holds x or angle, and field2 holds y; field2 is hidden for single-angle transforms.
     */
    BTextField field1;
    BTextField field2;
    /**
     * Add is enabled only when the editor is editable, while Remove, Up and Down are also enabled
     * by updateRowButtons according to the selected row.
     */
    BButton btnAdd;
    BButton btnRemove;
    BButton btnUp;
    BButton btnDown;

    // resources
    static final BImage add = BImage.make("module://icons/x16/add.png");
    /**
     * These are the icons handed to the Add, Remove, Up and Down command constructors.
     */
    static final BImage remove = BImage.make("module://icons/x16/delete.png");
    static final BImage up = BImage.make("module://icons/x16/arrowUp.png");
    static final BImage down = BImage.make("module://icons/x16/arrowDown.png");
    /**
     * TYPE is registered through Sys.loadType, and getType returns it for this editor.
     */
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTransformFE.class);

}
