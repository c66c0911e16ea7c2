package com.tridium.eas.cost.ui.reports.budget;

import com.tridium.eas.api.Meter;
import com.tridium.eas.ui.EasApplication;
import com.tridium.eas.ui.widgets.EasDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.baja.util.Lexicon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class EnterBudgetDialog extends EasDialog
{
   // Private constructor.

   private EnterBudgetDialog(EasApplication app, Frame parentFrame, Component parent,
                             Lexicon l, Meter a_selectedMeter, String a_year)
   {
      super(parentFrame, parent);
      // Modal, so show() in getBudgetDialog blocks the caller until the dialog is hidden.
      setModal(true);
      setTitle(l.getText("enterBudget"));

      JComponent contentPane = ((JComponent)getContentPane());
      contentPane.setLayout(new BorderLayout());

      // The closing buttons.

      JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER), false);
      JButton b;

      b = new JButton(l.getText("close"));
      b.addActionListener(
         new ActionListener()
         {
            public void actionPerformed(ActionEvent event)
            {
               // Hiding the modal dialog is what returns control to the caller of getBudgetDialog.
               EnterBudgetDialog.this.hide();
            }
         });
      b.setEnabled(true);
      buttons.add(b);
      contentPane.add(buttons, BorderLayout.SOUTH);

      // The actual body of the dialog is the enter budget panel.

      EnterBudgetPanel p = new EnterBudgetPanel(app);
      // The panel must be initialised before the meter and year are set and the budget is loaded,
      // in that order.
      p.initApplication(true);
      p.setSelectedMeter(a_selectedMeter);
      p.setBudgetYear(a_year);
      p.loadBudget(false);
      contentPane.add(p, BorderLayout.CENTER);
   }


   /**
    * This static method brings up a modal dialog box allowing the
    * user to enter a budget for the selected meter and the given
    * budget year.
    */

   public static void getBudgetDialog(EasApplication app, Component parent,
                                      Lexicon l, Meter a_selectedMeter,
                                      String a_year)
   {
      // The owning frame is looked up from the component so the modal dialog is parented to its
      // window.
      Frame parentFrame = getParentFrame(parent);
      (new EnterBudgetDialog(app, parentFrame, parent, l, a_selectedMeter,
                             a_year)).show();
   }
}
