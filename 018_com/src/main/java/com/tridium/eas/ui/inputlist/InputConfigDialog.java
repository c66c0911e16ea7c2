/*
 * Shows a modal dialog that edits one ReportInput's chart color, name, unit and optional
 * normalizing data point. The constructor lays out a grid: color, name and unit on the first row,
 * an optional normalization row, then OK and Cancel. Edits stay in the widgets and the normalizer
 * field until doOk copies them into the input; doCancel nulls the input instead, which isCancelled
 * then reports. Choosing a normalizer briefly drops modality so a tree picker can be used, and the
 * dialog serves as that picker's validator, hiding multistate points.
 */
package com.tridium.eas.ui.inputlist;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.ui.EasApplication;
import com.tridium.eas.ui.chart.ChartColorCellRenderer;
import com.tridium.eas.ui.chart.ChartColors;
import com.tridium.eas.ui.reports.ReportInput;
import com.tridium.eas.ui.reports.ReportInputItem;
import com.tridium.eas.ui.reports.SiteDataPoint;
import com.tridium.eas.ui.widgets.AllSitesFilter;
import com.tridium.eas.ui.widgets.ClassSelectionModel;
import com.tridium.eas.ui.widgets.DbObjectValidator;
import com.tridium.eas.ui.widgets.FilterRootNode;
import com.tridium.eas.ui.widgets.FilterTreeDialog;
import com.tridium.eas.ui.widgets.GridBagManager;
import com.tridium.eas.ui.widgets.UnitComboBox;
import com.tridium.eas.ui.widgets.XpComboBox;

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
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class InputConfigDialog extends JDialog
  implements ActionListener,
             DocumentListener, DbObjectValidator
{
  public InputConfigDialog(ReportInput input,
                           Lexicon     lex,
                           Component   comp)
  {
    // A null owner frame with modal true, so open() blocks the caller until close() hides the
    // dialog.
    super((Frame) null, lex.getText("inputConfiguration"), true);
    this.lex = lex;
    this.input = input;
    this.comp = comp;

    addWindowListener(
      new WindowAdapter()
      {
        public void windowOpened(WindowEvent e)
          {
            nameField.requestFocus();
            nameField.selectAll();
          }

        public void windowClosing(WindowEvent e)
        {
          doCancel();
        }

        // Only pulls itself forward while modal; doSelectNormalizer turns modality off so the
        // picker it opens can stay in front.
        public void windowDeactivated(WindowEvent e)
          {
            // If this window loses focus, put it back on top...
            if (isModal())
              toFront();
          }
      });

    int row = 0;

    JComponent content = (JComponent)getContentPane();
    content.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    GridBagManager mgr = new GridBagManager(content);

    // Items are Integer color indexes 0 to nColors-1 that the renderer draws as swatches; the
    // selected index maps back through ChartColors.getColor in doOk.
    colorChoice = new XpComboBox();
    colorChoice.setRenderer(new ChartColorCellRenderer());
    int nColors = ChartColors.getColorCount();

    for (int i = 0; i < nColors; i++)
    {
      colorChoice.addItem(new Integer(i));
    }
    mgr.anchor(GridBagConstraints.CENTER);
    mgr.add(0, 100, 1, 1, 0, row, colorChoice);

    nameField = new JTextField(20);
    // Each edit re-checks the name, so OK is enabled only while the trimmed name is non-empty.
    nameField.getDocument().addDocumentListener(this);
    mgr.fill(GridBagConstraints.HORIZONTAL);
    mgr.add(100, 100, 1, 1, 1, row, nameField);

    mgr.fill(GridBagConstraints.NONE);
    BUnit unit = input.getUnit();

    // A null unit adds no unit column, and a null-valued unit is shown as a fixed label. In both
    // cases unitChoice stays null, so doOk leaves the input's unit alone.
    if (unit != null)
    {
      if (unit.isNull())
        mgr.add(0, 100, 1, 1, 2, row, new JLabel(" " + unit.toString()));
      else
      {
        // The combo offers only units of the same quantity as the current unit.
        unitChoice = new UnitComboBox(UnitDatabase.getDefault().getQuantity(unit), lex);
        mgr.add(0, 100, 1, 1, 2, row, unitChoice);

        if (unit != null)
          unitChoice.setSelectedUnit(unit);
      }
    }

    // Without this row normalizeCheckBox stays null, and doOk then clears any normalizing point on
    // the input.
    if (supportsDataPointNormalization(input))
    {
      row++;

      if (input.hasNormalizingPoint())
        normalizer = input.getNormalizingPoint();
      else
      {
        normalizer = null;
      }
      normalizeCheckBox = new JCheckBox(lex.getText("normalizeBy"));
      // The checkbox, label and select button all start in step with whether a normalizer already
      // exists.
      normalizeCheckBox.setSelected(normalizer != null);
      normalizeCheckBox.addActionListener(
        new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            normalizerLabel.setEnabled(normalizeCheckBox.isSelected());
            pickNormalizerButton.setEnabled(normalizeCheckBox.isSelected());
          }
        } );
      mgr.add(0, 100, 1, 1, 0, row, normalizeCheckBox);
      normalizerLabel = new JLabel(getNormalizerText(normalizer, lex), SwingConstants.LEFT);
      normalizerLabel.setEnabled(normalizer != null);
      mgr.fill(GridBagConstraints.HORIZONTAL);
      mgr.add(100, 100, 1, 1, 1, row, normalizerLabel);
      mgr.fill(GridBagConstraints.NONE);
      pickNormalizerButton = new JButton(lex.getText("select"));
      pickNormalizerButton.setEnabled(normalizer != null);
      pickNormalizerButton.addActionListener(this);
      mgr.add(0, 100, 1, 1, 2, row, pickNormalizerButton);
    }

    row++;
    JPanel buttons = new JPanel(false);
    buttons.setLayout(new FlowLayout());
    okButton = new JButton(lex.getText("ok"));
    okButton.addActionListener(this);
    buttons.add(okButton);
    cancelButton = new JButton(lex.getText("cancel"));
    cancelButton.addActionListener(this);
    buttons.add(cancelButton);

    // Gridwidth 3 lets the button panel span the color, name and unit columns.
    mgr.add(100, 100, 3, 1, 0, row, buttons);
    pack();

    getRootPane().setDefaultButton(okButton);

    // The name is set only after okButton exists, because setText fires the document listener,
    // which enables or disables okButton.
    int indx = ChartColors.getIndex(input.getColor());
    colorChoice.setSelectedIndex(indx);
    nameField.setText(origName = input.getName());
  }

  public void open()
  {
    // Centers on screen: for a 1280x1024 screen and a 400x200 dialog the location is (440, 412).
    final int X_OFF = 0;
    final int Y_OFF = 0;

    Toolkit kit = Toolkit.getDefaultToolkit();
    Dimension scrSize = kit.getScreenSize();

    final int scrW = scrSize.width;
    final int scrH = scrSize.height;

    Dimension size = getPreferredSize();
    setSize(size.width, size.height);
    setLocation(X_OFF + ((scrW - size.width)/2),
                Y_OFF + ((scrH - size.height)/2));
    setVisible(true);
  }

  public void close()
  {
    setVisible(false);
    dispose();
  }

  /**
   * True after Cancel or the window's close box, since both go through doCancel.
   */
  public boolean isCancelled()
  {
    return input == null;
  }

  public void actionPerformed(ActionEvent e)
  {
    Object src = e.getSource();
    if (src == okButton)
      doOk();
    else if (src == cancelButton)
      doCancel();
    else if (src == pickNormalizerButton)
      doSelectNormalizer();
  }

  /**
   * The name is written only when the text differs from origName, and it is trimmed. Text that
   * differs only by surrounding spaces is still written back, in trimmed form.
   */
  public void doOk()
  {
    input.setColor(ChartColors.getColor(colorChoice.getSelectedIndex()));
    if (!nameField.getText().equals(origName))
      input.setName(nameField.getText().trim());
    if (unitChoice != null)
    {
      BUnit sel = unitChoice.getSelectedUnit();
      input.setUnit(sel);
    }
    if (normalizeCheckBox != null &&
        normalizeCheckBox.isSelected())
    {
      input.setNormalizingPoint(normalizer);
    }
    else
      input.setNormalizingPoint(null);
    close();
  }

  public void doCancel()
  {
    // Nulling input is the cancel flag that isCancelled reads.
    input = null;
    close();
  }

  /**
   * Parent input is re-enabled and modality dropped so the picker can take input. The finally
   * block restores both even if the picker throws. The picker is limited to DataPoint objects and
   * filtered through this dialog's validator methods.
   */
  private synchronized  void doSelectNormalizer()
  {
    try
    {
      getParentApplication().setInputEnabled(true);
      setModal(false);
      normalizer = (DataPoint) FilterTreeDialog.getSelection(
        getParentApplication(),
        normalizer,
        lex.getText("select"),
        lex.getText("selectNormalizer"),
         new FilterRootNode(new AllSitesFilter(getParentApplication().getSession(), lex), this),
        new ClassSelectionModel(dataPointClass != null? dataPointClass : (dataPointClass = classForName("com.tridium.eas.api.DataPoint"))),
        getParentApplication(),
        lex);
    }
    finally
    {
      getParentApplication().restrictInputToComponent(this);
      setModal(true);
    }
    // The label text can change width, so the layout is revalidated before repainting.
    normalizerLabel.setText(getNormalizerText(normalizer, lex));

    JComponent content = (JComponent)getContentPane();
    content.revalidate();
    repaint();
  }

  /**
   * Builds "meter descr (site)". For example, meter "M1", description "kWh" and site "Plant" give
   * "M1 kWh (Plant)". If a lookup throws, the text built so far is returned, which is the point's
   * name when getDescr fails.
   */
  private static String getNormalizerText(DataPoint normalizer, Lexicon lex)
  {
    if (normalizer == null)
      return lex.getText("noPointSelected");
    else
    {
      String retVal = normalizer.getName();
      try
      {
        retVal = normalizer.getDescr();
        if (normalizer.getMeter() != null)
          retVal = normalizer.getMeter().getName() + " " + retVal;
        retVal += " (" + normalizer.getSite().getName() + ")";
      }
      catch (Exception e)
      { e.printStackTrace(); }
      return retVal;
    }
  }


  /**
   * Walks up the component tree from comp to the first EasApplication and caches it. comp is
   * overwritten along the way, so later walks start from that ancestor.
   */
  private EasApplication getParentApplication()
  {
    if (easApplication != null)
      return easApplication;

    while (!(comp instanceof EasApplication))
    {
      comp = comp.getParent();
    }
    easApplication = (EasApplication) comp;
    return easApplication;
  }

  /**
   * True as soon as one item is not a site data point, or is a site data point whose point is not
   * multistate. False for null or empty items, or when every point is multistate or null.
   */
  private boolean supportsDataPointNormalization(ReportInput input)
  {
    ReportInputItem[] items = input.getInputItems();
    if (items != null)
    {
      for (int i = 0; i < items.length; i++)
      {
        // type 1 marks a site data point
        if (items[i].getType() != 1)
        {
          return true;
        }
        SiteDataPoint pt = (SiteDataPoint)items[i];
        DataPoint dp = pt.getDataPoint();
        if (dp != null)
        {
          if (!(getParentApplication().getSession().getDataPointExec().isMultistate(dp.getName())))
            return true;
        }
      }
    }
    return false;
  }

  ////////////////////////////////////////////////////////////////
  // DbObjectValidator
  ////////////////////////////////////////////////////////////////

  public boolean allowLoadUserObject(Class type)
  {
    // Accepts data points, static and dynamic groups, sites, meters and their subtypes. Each Class
    // is looked up once and cached in the shared static fields.
    return  (dataPointClass != null? dataPointClass : (dataPointClass = classForName("com.tridium.eas.api.DataPoint"))).isAssignableFrom(type)
            || (staticGroupClass != null? staticGroupClass : (staticGroupClass = classForName("com.tridium.eas.api.StaticGroup"))).isAssignableFrom(type)
            || (dynGroupClass != null? dynGroupClass : (dynGroupClass = classForName("com.tridium.eas.api.DynGroup"))).isAssignableFrom(type)
            || (siteClass != null? siteClass : (siteClass = classForName("com.tridium.eas.api.Site"))).isAssignableFrom(type)
            || (meterClass != null? meterClass : (meterClass = classForName("com.tridium.eas.api.Meter"))).isAssignableFrom(type);  }

  /**
   * Hides multistate data points, and also any point whose multistate check throws; all other
   * objects are shown.
   */
  public boolean allowShowUserObject(Object userObject)
  {
    boolean retVal = true;
    if (userObject instanceof DataPoint)
    {
      try
      {
        DataPoint pt = (DataPoint) userObject;
        if ((getParentApplication().getSession().getDataPointExec().isMultistate(pt.getName())))
          retVal = false;
      }
      catch (Exception e)
      {
        e.printStackTrace();
        retVal = false;
      }
    }
    return retVal;
  }

  ////////////////////////////////////////////////////////////////
  // DocumentListener
  ////////////////////////////////////////////////////////////////

  public void changedUpdate(DocumentEvent event)
  {
    updateOkButtonState();
  }

  public void insertUpdate(DocumentEvent event)
  {
    updateOkButtonState();
  }

  public void removeUpdate(DocumentEvent event)
  {
    updateOkButtonState();
  }

  private void updateOkButtonState()
  {
    // A name of only spaces counts as empty and disables OK.
    String text = nameField.getText().trim();
    okButton.setEnabled(text.length() > 0);
  }

  /**
   * Turns the checked ClassNotFoundException into an unchecked error, so the lazy lookups above
   * need no try blocks.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Becomes null on cancel; it is the only record of that outcome.
   */
  private ReportInput input;
  /**
   * Starts as the caller's component and is replaced by its EasApplication ancestor once
   * getParentApplication runs.
   */
  private Component comp;
  private EasApplication easApplication = null;
  private XpComboBox colorChoice;
  JTextField nameField;
  private UnitComboBox unitChoice;
  private JButton okButton;
  private JButton cancelButton;
  /**
   * Working selection from the picker; it reaches the input only if OK is pressed with the
   * checkbox selected.
   */
  private DataPoint normalizer = null;
  private JCheckBox normalizeCheckBox;
  private JLabel normalizerLabel;
  private JButton pickNormalizerButton;
  /**
   * Name at open time, used by doOk to skip unchanged names.
   */
  private String origName;
  private Lexicon lex;

  /**
   * Static lazy caches shared by every dialog instance, filled on first use by the ternaries in
   * doSelectNormalizer and allowLoadUserObject.
   */
  static Class dataPointClass;
  static Class staticGroupClass;
  static Class dynGroupClass;
  static Class siteClass;
  static Class meterClass;
}
