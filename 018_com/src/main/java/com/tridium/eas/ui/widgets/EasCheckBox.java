/*
 * Checkbox that can sit in a CardLayout panel, which shows the box while enabled and a dark gray
 * text label while disabled. getPanel builds the panel once and records the two label texts on
 * every call. setEnabled switches the card, and setSelected keeps the label text matching the
 * current selection.
 */
package com.tridium.eas.ui.widgets;

import java.awt.CardLayout;
import java.awt.Color;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/*****************************************************************************************
 * Xp check box for hypergraph apps.
 *****************************************************************************************/
public class EasCheckBox 
  extends JCheckBox
{   
   public EasCheckBox() { }
   public EasCheckBox(Action action) { super(action); }
   public EasCheckBox(Icon icon, boolean f) { super(icon, f); }
   public EasCheckBox(Icon icon) { super(icon); }
   public EasCheckBox(String text, boolean f) { super(text, f); }
   public EasCheckBox(String text) { super(text); }
   public EasCheckBox(String text, Icon icon) { super(text, icon); }
   public EasCheckBox(String text, Icon icon, boolean f) { super(text, icon, f); }

   /***************************************************************************************
    * Get panel which encloses either checkbox (if enabled) or
    * the text with a label constraint (if disabled).
    ***************************************************************************************/
   public JPanel getPanel(String checked, String unCheckedLabel)
   {
      this.checkedLabel = checked;
      this.unCheckedLabel = unCheckedLabel;
      
      // The panel and label are built only once; later calls just replace the texts.
      if (panel == null)
      {
         cards = new CardLayout();
         panel = new JPanel(cards, false);
         // The box itself is one of the cards, so the panel becomes its parent.
         panel.add("box", this);
         label = new JLabel();
         label.setForeground(Color.darkGray);
         panel.add("label", label);
         label.setText(isSelected()? checked :  unCheckedLabel);
      }
      // Reapplies the current state so new texts take effect and the right card shows; for
      // example, with texts "On" and "Off", an unselected and disabled box shows "Off".
      setEnabled(isEnabled());
      return panel;
   }

   public void setEnabled(boolean f)
   {
      super.setEnabled(f);
      // Before getPanel runs there is no panel, so only the box's own state changes.
      if (panel != null)
      {
         // The label text follows the selection here and in setSelected, so a disabled box shows
         // the text of its current selection.
         label.setText(isSelected()? checkedLabel :  unCheckedLabel);
         cards.show(panel, f ? "box" : "label");
      }
   }

   public void setSelected(boolean b)
   {
      super.setSelected(b);
      // Keeps the label in step with selection changes made while the label card is showing.
      if (panel != null) label.setText(isSelected()? checkedLabel :  unCheckedLabel);
   }
   
   /**
    * Created lazily by getPanel, together with cards and label.
    */
   protected JPanel panel;
   protected CardLayout cards;
   protected JLabel label;
   protected String checkedLabel;
   protected String unCheckedLabel;
}
