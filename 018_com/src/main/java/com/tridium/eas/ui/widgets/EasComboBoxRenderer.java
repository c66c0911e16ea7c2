/*
 * Wraps another list cell renderer and, when a lexicon is given, passes it the lexicon text for
 * each item's toString instead of the item itself. The list then shows translated text while the
 * model keeps the keys. Null items, or a missing lexicon, pass through unchanged.
 */
package com.tridium.eas.ui.widgets;

import java.awt.Component;

import javax.baja.util.Lexicon;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/*****************************************************************************************
 * Xp combo box list cell renderer for hypergraph apps.
 *****************************************************************************************/
public class EasComboBoxRenderer 
  implements ListCellRenderer
{
   /***************************************************************************************
    * Constructor.
    ***************************************************************************************/
   public EasComboBoxRenderer(ListCellRenderer renderer, Lexicon lex) 
   {
      this.origRenderer = renderer;
      this.lex = lex;
   }
   
   /***************************************************************************************
    * Get cell renderer for value.
    ***************************************************************************************/
   public Component getListCellRendererComponent(JList list, 
                                                 Object value, 
                                                 int index, 
                                                 boolean isSelected, 
                                                 boolean cellHasFocus) 
   {
      Component origComp;
      if (lex != null && value != null)
      {
         // Only the value is replaced; index, selection and focus reach the wrapped renderer as
         // given.
         origComp = origRenderer.getListCellRendererComponent(list, lex.getText(value.toString()), index, isSelected, cellHasFocus);
      }
      else 
      {
         origComp = origRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      }
      // The component comes straight from the wrapped renderer, so its look is unchanged apart
      // from the text.
      return origComp;
   }

   private ListCellRenderer origRenderer;
   private Lexicon lex;
}
