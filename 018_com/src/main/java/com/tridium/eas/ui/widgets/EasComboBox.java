/*
 * Combo box that can sit in a CardLayout panel, which shows the combo while enabled and a dark
 * gray label with the selected item's text while disabled. The label text goes through the lexicon
 * when one is set.
 */
package com.tridium.eas.ui.widgets;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.baja.util.Lexicon;
import javax.swing.ComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;

/*****************************************************************************************
 * Xp combo box for hypergraph apps.
 *****************************************************************************************/
public class EasComboBox 
  extends XpComboBox
{   
   public EasComboBox(ComboBoxModel aModel) { super(aModel); }
   public EasComboBox() { super(); }
   public EasComboBox(Vector items) { super(items); }
   public EasComboBox(Object[] items) { super(items); }

   public String getSelectedItemString()
   {
      if (lex != null)
      {
         // With a lexicon, the item's toString is used as a lexicon key; with no selection, the
         // result is the empty string.
         return getSelectedItem() == null ? "" : lex.getText(getSelectedItem().toString());
      }
      else 
      {
         return getSelectedItem() == null ? "" : getSelectedItem().toString();
      }
   }
   
   public JPanel getPanel()
   {
      // Everything here, including the action listener, is set up once, so repeated calls do not
      // add extra listeners.
      if (panel == null)
      {
         cards = new CardLayout();
         panel = new JPanel(cards, false);
         panel.add("combo", this);
         label = new JLabel();
         label.setForeground(Color.darkGray);
         panel.add("label", label);
         this.addActionListener( 
            new ActionListener() 
            {
               public void actionPerformed(ActionEvent e) 
               {
                  // Updates the label on each selection action so the disabled view shows the
                  // current choice.
                  label.setText(getSelectedItemString());
               }
            }
         );
         label.setText(getSelectedItemString());
         // Shows the card that matches the current enabled state right after the panel is built.
         setEnabled(isEnabled());
      }
      return panel;
   }

   public void setEnabled(boolean f)
   {
      super.setEnabled(f);
      if (panel != null)
      {
         cards.show(panel, f ? "combo" : "label");
      }
   }
   
   protected JPanel panel;
   protected CardLayout cards;
   protected JLabel label;
   /**
    * When null, items are shown by their toString unchanged.
    */
   protected Lexicon lex;
}
