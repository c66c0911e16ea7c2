/*
 * Modal dialog that sets the unit and the normalizing point for a group of input list items at
 * once. The constructor builds an optional unit row, an optional normalizer row and the OK and
 * Cancel buttons. OK writes the choices to every item's input, while Cancel or closing the window
 * clears items, which isCancelled reports. Picking a normalizer opens a tree dialog, and this
 * class acts as its validator, deciding which objects the tree loads and shows.
 */
package com.tridium.eas.ui.inputlist;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.ui.EasApplication;
import com.tridium.eas.ui.widgets.AllSitesFilter;
import com.tridium.eas.ui.widgets.ClassSelectionModel;
import com.tridium.eas.ui.widgets.DbObjectValidator;
import com.tridium.eas.ui.widgets.FilterRootNode;
import com.tridium.eas.ui.widgets.FilterTreeDialog;
import com.tridium.eas.ui.widgets.GridBagManager;
import com.tridium.eas.ui.widgets.UnitComboBox;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.baja.units.BUnit;
import javax.baja.units.UnitDatabase;
import javax.baja.util.Lexicon;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class InputUnitDialog extends JDialog implements ActionListener, DocumentListener, DbObjectValidator {

/*
// Private data
*/
   private EasApplication easApplication = null;
    /**
     * Set to null by doCancel, which is how isCancelled tells a cancelled dialog.
     */
    private InputListItem[] items;
    /**
     * getParentApplication walks up from this component and overwrites the field with each parent
     * it visits.
     */
    private Component comp;

    /**
     * Null when the unit row is not shown; doOk then leaves units alone, and the OK button stays
     * enabled.
     */
    UnitComboBox unitChoice;

    /**
     * Current normalizer choice. It starts as the first normalizing point found among the items
     * and is replaced by the tree dialog's result.
     */
    private DataPoint normalizer = null;
    private JCheckBox normalizeCheckBox;
    private JLabel normalizerLabel;
    private JButton pickNormalizerButton;

    private JButton okButton;
    private JButton cancelButton;

    private Lexicon lex;

/*
// Types
*/
    static Class dataPointClass;
    /**
     * These Class objects are filled in by loadClass on first use and reused after that.
     */
    static Class staticGroupClass;
    static Class dynGroupClass;
    static Class siteClass;
    static Class meterClass;

/*
// Constructors
*/

   /**
    * Constructor with preset values
    */
   public InputUnitDialog(InputListItem[] items, Lexicon lex, Component comp, boolean showUnit, boolean showNormalizer) {
      // When showUnit is set, items must hold at least one entry, because the unit is read from
      // items[0].
      super((Frame)null, lex.getText("multipleInputs"), true);

      this.lex = lex;
      this.items = items;
      this.comp = comp;

      // Closing the window counts as a cancel, and while modal the dialog brings itself back to
      // the front when it loses focus.
      addWindowListener(new WindowAdapter() {
         public void windowOpened(WindowEvent windowEvent) {
            if(unitChoice != null)
               unitChoice.requestFocus();
         }
         public void windowClosing(WindowEvent windowEvent) { doCancel(); }
         public void windowDeactivated(WindowEvent windowEvent) { if(isModal()) toFront(); }
      });

      // Create Layout
      int row = -1;

      JComponent cp = (JComponent)getContentPane();
      cp.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
      GridBagManager bag = new GridBagManager(cp);

      BUnit unit = null;
      if (showUnit) {
         row++;
         bag.anchor(GridBagConstraints.EAST);
         bag.add(0, 0, 1, 1, 0, row, new JLabel(lex.getText("unit")));
         unit = items[0].getInput().getUnit();
	      // The combo lists the units of the first item's quantity, so all items are expected to
	      // share that quantity.
	      unitChoice = new UnitComboBox(UnitDatabase.getDefault().getQuantity(unit), lex);
         bag.anchor(GridBagConstraints.WEST);
         bag.add(0, 100, 1, 1, 1, row, unitChoice);
      }

      bag.anchor(GridBagConstraints.CENTER);

      // Normalizer
      if (showNormalizer) {
         row++;
         normalizer = null;
         // The first item that has a normalizing point supplies the initial choice. The checkbox
         // starts selected, and the label and button start enabled, only when one is found.
         for(int i = 0; i < items.length; i++) {
            if(items[i].getInput().hasNormalizingPoint()) {
               normalizer = items[i].getInput().getNormalizingPoint();
               break;
            }
         }

         normalizeCheckBox = new JCheckBox(lex.getText("normalizeBy"));
         normalizeCheckBox.setSelected(normalizer != null);
         // Unchecking only disables the controls and keeps normalizer, so checking again brings
         // back the same point.
         normalizeCheckBox.addActionListener(
            new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  normalizerLabel.setEnabled(normalizeCheckBox.isSelected());
                  pickNormalizerButton.setEnabled(normalizeCheckBox.isSelected());
               }
            }
         );
         bag.add(0, 100, 1, 1, 0, row, normalizeCheckBox);
         normalizerLabel = new JLabel(getNormalizerText(normalizer, lex), JLabel.LEFT);
         normalizerLabel.setEnabled(normalizer != null);
         bag.fill(GridBagConstraints.HORIZONTAL);
         bag.add(100, 100, 1, 1, 1, row, normalizerLabel);
         bag.fill(GridBagConstraints.NONE);
         pickNormalizerButton = new JButton(lex.getText("select"));
         pickNormalizerButton.setEnabled(normalizer != null);
         pickNormalizerButton.addActionListener(this);
         bag.add(0, 100, 1, 1, 2, row, pickNormalizerButton);
      }

      // Create the bottom buttons
      row++;
      JPanel bottomPanel = new JPanel(false);
      bottomPanel.setLayout(new FlowLayout());

      // OK Button
      okButton = new JButton(lex.getText("ok"));
      okButton.addActionListener(this);
      bottomPanel.add(okButton);

      // Cancel Button
      cancelButton = new JButton(lex.getText("cancel"));
      cancelButton.addActionListener(this);
      bottomPanel.add(cancelButton);

      bag.add(100, 100, 3, 1, 0, row, bottomPanel);

      pack();

      getRootPane().setDefaultButton(okButton);

      if (unit != null && unitChoice != null)
   	     unitChoice.setSelectedUnit(unit);
   }

/*
// Open / Close / Cancel
*/
   public void open() {

      // Center on screen
      int top = 0, left = 0, width, height;
      
      Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
      width = d.width;
      height = d.height;

      d = getPreferredSize();
      setSize( d.width, d.height );
      // Centers on screen: for a 1920x1080 screen and a 400x200 dialog, the location is (760,
      // 440).
      setLocation( ( (width - d.width) / 2) + left, ( (height - d.height) / 2) +
                  top );
      setVisible(true);
   }

   public void close() {
      this.setVisible(false);
      this.dispose();
   }

   public boolean isCancelled() { return items == null; }

/*
// events
*/
   public void actionPerformed(ActionEvent evt) {
      Object src = evt.getSource();

      if( src == okButton )
         doOk();
      else if(src == cancelButton)
         doCancel();
      else if(src == pickNormalizerButton)
         doSelectNormalizer();
   }

   /**
    * Every item gets the same unit. If the normalizer row is absent or unchecked, each item's
    * normalizing point is set to null, even if it had one.
    */
   public void doOk() {
      // Set unit
      if (unitChoice != null) {
	      for (int i = 0; i < items.length; i++) {
     	      items[i].getInput().setUnit(unitChoice.getSelectedUnit());
	      }
      }

      // Set normalize option
      for(int i = 0; i < items.length; i++) {
         if(normalizeCheckBox != null && normalizeCheckBox.isSelected()) {
            items[i].getInput().setNormalizingPoint(normalizer);
         } else {
            items[i].getInput().setNormalizingPoint(null);
         }
      }

      this.close();
   }

   public void doCancel() {
      items = null;
      this.close();
   }

/*
// Normalize
*/
   private synchronized void doSelectNormalizer() {

      try {
         // While picking, modality is dropped and application input is enabled so the tree dialog
         // can be used. The finally block restores modality and the input restriction even if the
         // picker throws.
         getParentApplication().setInputEnabled(true);
         setModal(false);
		   normalizer = (DataPoint)FilterTreeDialog.getSelection(getParentApplication(),
            normalizer, lex.getText("select"), lex.getText("selectNormalizer"),
            new FilterRootNode(new AllSitesFilter(getParentApplication().getSession(), lex), this),
            new ClassSelectionModel((dataPointClass==null?(dataPointClass=loadClass("com.tridium.eas.api.DataPoint")):dataPointClass)),
             getParentApplication(), lex);
      }
      finally {
         getParentApplication().restrictInputToComponent(this);
         setModal(true);
      }

      // The label is refreshed from the new choice, and revalidate lets the layout fit text of a
      // different length.
      normalizerLabel.setText(getNormalizerText(normalizer, lex));
      ((JComponent)getContentPane()).revalidate();
      repaint();

   }

   /**
    * Text is the meter name, the description and the site name in parentheses: meter "M1",
    * description "Floor 2" and site "HQ" give "M1 Floor 2 (HQ)". If a lookup fails partway, the
    * trace is printed and the text built so far is returned.
    */
   private static String getNormalizerText(DataPoint normalizer, Lexicon lex){
      if(normalizer == null)
         return lex.getText("noPointSelected");
	   String name = normalizer.getName();
      try {
   	   name = normalizer.getDescr();
         if (normalizer.getMeter() != null) {
            name = normalizer.getMeter().getName() + " " + name;
         }
		   name = name + " (" + normalizer.getSite().getName() + ")";
      } catch (Exception e) { e.printStackTrace(); }

      return name;
   }

   private EasApplication getParentApplication() {
      // The result is cached, so the parent walk happens only once. An EasApplication must be
      // among the ancestors of comp.
      if (easApplication != null) return easApplication;
      while (true) {
         if (comp instanceof EasApplication) {
            easApplication = (EasApplication)comp;
            break;
         }
         comp = comp.getParent();
      }
      return easApplication;
   }

   public boolean allowLoadUserObject(Class c) {
      // The tree may load data points, static groups, dynamic groups, sites and meters, including
      // their subclasses.
      return ((dataPointClass==null?(dataPointClass=loadClass("com.tridium.eas.api.DataPoint")):dataPointClass)).isAssignableFrom(c) ||
             ((staticGroupClass == null?(staticGroupClass=loadClass("com.tridium.eas.api.StaticGroup")):staticGroupClass)).isAssignableFrom(c) ||
             ((dynGroupClass == null?(dynGroupClass=loadClass("com.tridium.eas.api.DynGroup")):dynGroupClass)).isAssignableFrom(c) ||
             ((siteClass==null?(siteClass=loadClass("com.tridium.eas.api.Site")):siteClass)).isAssignableFrom(c) ||
             ((meterClass == null?(meterClass=loadClass("com.tridium.eas.api.Meter")):meterClass)).isAssignableFrom(c);
   }

   public boolean allowShowUserObject(Object o) {
      // Objects that are not data points are always shown; a data point is shown only when the
      // exec reports it is not multistate, and is hidden if that check throws.
      if(!(o instanceof DataPoint))
         return true;
      DataPoint pt = (DataPoint)o;
      try {
         if(!getParentApplication().getSession().getDataPointExec().isMultistate(pt.getName()))
            return true;
      }
      catch(Exception ex) {
         ex.printStackTrace();
      }
      return false;
   }

   /* *******************************************************************
    * Document listener
    * *******************************************************************/

   public void changedUpdate(DocumentEvent e) { updateOkButtonState(); }
   public void insertUpdate(DocumentEvent e) { updateOkButtonState(); }
   public void removeUpdate(DocumentEvent e) { updateOkButtonState(); }

   private void updateOkButtonState() {
      okButton.setEnabled(unitChoice == null || unitChoice.getSelectedUnit() != null);
   }

   static Class loadClass(String cls) {
      try
      {
         return Class.forName(cls);
      }
      catch(ClassNotFoundException ex)
      {
         // The checked exception becomes an Error, so the lazy lookups above need no try block.
         throw new NoClassDefFoundError(ex.getMessage());
      }
   }

}
