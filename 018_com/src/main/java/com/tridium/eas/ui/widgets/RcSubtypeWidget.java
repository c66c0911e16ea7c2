package com.tridium.eas.ui.widgets;

import com.tridium.eas.api.RcSubtype;
import com.tridium.eas.api.RcType;
import com.tridium.eas.ui.ResourceManager;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.baja.util.Lexicon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This componenet allows a user to choose an RcType and RcSubtype using either
 * a tree or a combobox, depending on whether or not an RCType was specified
 * using <code>constrainRcType</code>.
 */

public class RcSubtypeWidget
  extends JPanel
  implements ActionListener
{
  /**
   * Blank entries are not allowed in either list.
   */
  public RcSubtypeWidget(ResourceManager rm) { this(rm, false); }

  public RcSubtypeWidget(ResourceManager rm, boolean blankAllowed)
  {
    // The panel is not double-buffered. Both cards are built here so that switching between tree
    // and combo mode never rebuilds them.
    super(false);
    cards = new CardLayout();
    setLayout(cards);
    treeCombo = new RcSubtypeTreeComboBox(rm, blankAllowed, lex);
    treeCombo.addActionListener(this);
    add("tree", treeCombo);
    comboBox = new RcSubtypeComboBox(blankAllowed, lex);
    comboBox.addActionListener(this);
    add("combo", comboBox);
    // The tree card is shown first, so a new widget starts unconstrained.
    cards.show(this, "tree");
    listeners = new ArrayList();
    // The default action command is this widget's toString value, as setActionCommand describes.
    actionCommand = toString();
    holdEvents = false;
  }
  public RcSubtypeWidget(ResourceManager rm, Lexicon lex)
  {
    super(false);
    this.lex = lex;
    cards = new CardLayout();
    setLayout(cards);
    treeCombo = new RcSubtypeTreeComboBox(rm, false, lex);
    treeCombo.addActionListener(this);
    add("tree", treeCombo);
    comboBox = new RcSubtypeComboBox(false,lex);
    comboBox.addActionListener(this);
    add("combo", comboBox);
    cards.show(this, "tree");
    listeners = new ArrayList();
    actionCommand = toString();
    holdEvents = false;
  }


  /**
   * This creates and returns a new JPanel which contains this component.
   * This is to be used when you wish to enable and disable this component.
   * Disabling this component will change which card of the JPanel is
   * showing.  See JPanel for information about how this works.
   */
  public JPanel getPanel()
  {
    // Each call builds a new wrapper and label and replaces the ones kept in fields. Only the
    // latest wrapper follows setEnabled and selection changes, and adding this widget to it takes
    // the widget out of any earlier wrapper.
    panelLayout = new CardLayout();
    panel = new JPanel(panelLayout, false);
    panel.add("enabled", this);
    label = new JLabel();
    if (getSelectedRcSubtype() != null)
      label.setText(getSelectedRcSubtype().toString());
    panel.add("disabled", label);
    return panel;
  }

  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);
    // The panel stays null until getPanel is called, so before that only the widget itself is
    // enabled or disabled.
    if (panel != null)
      panelLayout.show(panel, enabled ? "enabled" : "disabled");
  }

  /**
   * If a string is passed in, this will be the ActionCommand for the
   * ActionEvent that will be fired by this widget when its state
   * changes.  If this widget is enabled, the user changing the
   * selection is included in the definition of "state change".
   * The default ActionCommand is the string representation of
   * this widget.
   */
  public void setActionCommand(String str)
  {
    actionCommand = str;
  }

  /**
   * Add an ActionListener to this widget.  The listener will
   * get notified when this widget's state changes.
   */
  public void addActionListener(ActionListener l)
  {
    listeners.add(l);
  }

  /**
   * Remove an ActionListener from this widget.
   */
  public void removeActionListener(ActionListener l)
  {
    listeners.remove(l);
  }

  private void fireActionEvent()
  {
    fireActionEvent(new ActionEvent(this, 0, actionCommand));
  }

  private void fireActionEvent(ActionEvent event)
  {
    // Holding events mutes outgoing events as well as the mirroring done in actionPerformed.
    if (holdEvents) return;
    for (Iterator iter = listeners.iterator() ; iter.hasNext() ; )
    {
      ActionListener l = (ActionListener)iter.next();
      l.actionPerformed(event);
    }
  }


  /**
   * Handles events from the currently selected component.
   */
  public void actionPerformed(ActionEvent event)
  {
    // While constrainRcType holds events, changes it makes to the children are neither mirrored
    // nor passed on.
    if (holdEvents) return;

    // Only events from the visible card are forwarded. The selection is copied into the hidden
    // card, and any event that copy raises comes from the hidden card, so it falls through without
    // firing again.
    if (!constrained && event.getSource() == treeCombo)
    {
      comboBox.setSelectedSubtype(treeCombo.getSelectedRcSubtype());
      fireActionEvent();
    }
    else if (constrained && event.getSource() == comboBox)
    {
      treeCombo.setSelectedItem(comboBox.getSelectedRcSubtype());
      fireActionEvent();
    }
    // The label follows every child event and is empty when nothing is selected.
    if (label != null)
      label.setText(getSelectedRcSubtype() == null ? "" : getSelectedRcSubtype().toString() );
  }

  /**
   * This constrains the object to use the combo box instead of the tree.
   * All items in the combo box will be of the specified type.  If the
   * type is null, the tree continues to be used.
   */
  public void constrainRcType(RcType type)
  {
    // The previous flag is restored rather than cleared, so a hold that was already in force stays
    // in force.
    boolean save = holdEvents;
    holdEvents = true;
    if (type != null)
    {
      constrained = true;
      // The combo is reloaded only when it is empty or the type differs by reference. The tree
      // selection is dropped because it may belong to another type.
      if (comboBox.getItemCount() == 0 || type != comboBox.getRcType())
      {
        comboBox.setRcType(type);
        treeCombo.clearSelection();
      }
      cards.show(this, "combo");
    }
    holdEvents = save;
  }

  /**
   * This constrains the object to use the combo box instead of the tree.
   * All items in the combo box will be of the specified subtypes.  If
   * the subtypes array is null, the tree continues to be used.
   */
  public void setRcSubtypes(RcSubtype [] subtypes)
  {
    // Events are not held here, so any event the combo fires while reloading reaches listeners.
    // The tree selection is left as it was.
    if (subtypes != null)
    {
      constrained = true;
      comboBox.setRcSubtypes(subtypes);
      cards.show(this, "combo");
    }
  }

  /**
   * This sets the selection to be the specified RcSubtype and its
   * RcType.  This assumes that the specified subtype is indeed one
   * of the subtypes of the specified type.
   */
  public void setSelection(RcType type, RcSubtype subtype)
  {
    // Both children are set so that either card shows the same selection when the mode changes.
    treeCombo.setSelection(type, subtype);
    comboBox.setSelectedSubtype(subtype);
  }

  public void setSelectedRcSubtype(RcSubtype subtype)
  {
    // A subtype alone cannot choose the tree's type, so this works only in combo mode.
    if (constrained)
      comboBox.setSelectedSubtype(subtype);
    else
      throw new IllegalStateException("cannot set selected RcSubtype by itself unless type is first constrained using setRcType");
  }

  /**
   * Returns the currently selected RcType.  If <code>constrainRcType</code>
   * was called with a non-null argument, it returns the last specified
   * RcType unless <code>removeConstraints</code> has been called since then.
   */
  public RcType getSelectedRcType()
  {
    if (constrained)
      return comboBox.getRcType();
    else
      return treeCombo.getSelectedRcType();
  }

  /**
   * Returns the currently selected RcSubtype.  If <code>constrainRcType</code>
   * was called with a non-null value, this returns the subtype selected
   * in the combo box; otherwise it returns the subtype selected in the tree.
   */
  public RcSubtype getSelectedRcSubtype()
  {
    if (constrained)
      return comboBox.getSelectedRcSubtype();
    else
      return treeCombo.getSelectedRcSubtype();
  }

  /**
   * This removes all constraints on the RcType and allows the object
   * to use the tree to select a new type.
   */
  public void removeConstraints()
  {
    if (constrained)
    {
      // The combo selection is copied back into the tree before switching, so the choice survives
      // leaving combo mode.
      RcType type = comboBox.getRcType();
      RcSubtype subtype = comboBox.getSelectedRcSubtype();
      treeCombo.setSelection(type, subtype);
    }
    constrained = false;
    cards.show(this, "tree");
  }

  private boolean constrained = false;
  private boolean holdEvents = false;

  private ArrayList listeners;
  private String actionCommand;

  private RcSubtypeTreeComboBox treeCombo;
  private RcSubtypeComboBox comboBox;
  private CardLayout cards;

  private JPanel panel;
  private JLabel label;
  private CardLayout panelLayout;

  protected Lexicon lex;
}
