/*
 * Toolbar that lets the user turn data cleansing on and set a window (integer, default 4) and a
 * percentage (default 100) for the owning EasApplication. The check box controls whether both
 * fields are editable, and each check box action or text change in either field calls the
 * application's dataCleansingChanged; the getters return the current values. For applications with
 * id "dbconfig" or "reportAdmin" the controls are built but never added, so they stay hidden while
 * the getters and setters still work on them.
 */
package com.tridium.eas.ui;

import com.tridium.eas.ui.widgets.NumberTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.baja.util.Lexicon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DataCleansingBar extends JComponent implements ActionListener, FocusListener, DocumentListener
{
  public DataCleansingBar(EasApplication app)
  {
    this.app = app;
    final Lexicon lex = BEasApplet.lex;

    setLayout(new BorderLayout());

    JPanel buttonPanel = new JPanel(false);
    buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 3));

    dataCleansingCheckBox = new JCheckBox(lex.getText("dataCleanse"));
    dataCleansingCheckBox.setSelected(false);
    dataCleansingCheckBox.addActionListener(this);
    // The same two ids are excluded here and in both editor panels below; changing the list means
    // changing all three checks.
    if (!app.getId().equals("dbconfig") && !app.getId().equals("reportAdmin"))
      buttonPanel.add(dataCleansingCheckBox);

    dataCleanseWindowEditor = new NumberTextField(3, true);
    dataCleanseWindowEditor.setAllowNegative(false);
    dataCleanseWindowEditor.setUseLabelAppearanceWhenDisabled(true);
    dataCleanseWindowEditor.addFocusListener(this);
    // Initial values are set before the document listener is attached, so building the bar does
    // not call dataCleansingChanged.
    dataCleanseWindowEditor.setText(4);
    dataCleanseWindowEditor.setEditable(false);
    dataCleanseWindowEditor.getDocument().addDocumentListener(this);
    if (!app.getId().equals("dbconfig") && !app.getId().equals("reportAdmin"))
    {
      JPanel dwPanel = new JPanel(false);
      dwPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 3, 0));
      dwPanel.add(dataCleanseWindowEditor);
      dwPanel.add(new JLabel(lex.getText("dataCleanseWindow")));
      buttonPanel.add(dwPanel);
    }

    dataCleansePercentageEditor = new NumberTextField(5, false);
    dataCleansePercentageEditor.setAllowNegative(false);
    dataCleansePercentageEditor.setUseLabelAppearanceWhenDisabled(true);
    dataCleansePercentageEditor.addFocusListener(this);
    dataCleansePercentageEditor.setText(100.f);
    dataCleansePercentageEditor.setEditable(false);
    dataCleansePercentageEditor.getDocument().addDocumentListener(this);
    if (!app.getId().equals("dbconfig") && !app.getId().equals("reportAdmin"))
    {
      JPanel dpPanel = new JPanel(false);
      dpPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 3, 0));
      dpPanel.add(dataCleansePercentageEditor);
      dpPanel.add(new JLabel(lex.getText("dataCleansePercentage")));
      buttonPanel.add(dpPanel);
    }

    add(buttonPanel, BorderLayout.CENTER);
  }

  /**
   * dataCleansingChanged is called for any action event reaching this listener, not only check box
   * toggles; the editors follow the box, so they are editable only while cleansing is on.
   */
  public void actionPerformed(ActionEvent e)
    {
      if (e.getSource() == dataCleansingCheckBox)
      {
        boolean dc = dataCleansingCheckBox.isSelected();
        dataCleanseWindowEditor.setEditable(dc);
        dataCleansePercentageEditor.setEditable(dc);
      }
      app.dataCleansingChanged();
    }

  //called when the text of either editor changes
  public void insertUpdate(DocumentEvent e) { changedUpdate(e); }
  public void removeUpdate(DocumentEvent e) { changedUpdate(e); }

  /**
   * Insert and remove events are forwarded here too, so text changes made through the setters also
   * notify the application.
   */
  public void changedUpdate(DocumentEvent e)
  {
    app.dataCleansingChanged();
  }

  // focus handlers
  public void focusGained(FocusEvent e)
  {
      Component source = e.getComponent();
      if (source instanceof JTextField && ((JTextField) source).isEditable())
          DataCleansingBar.selectItLater(source);
  }

  public void focusLost(FocusEvent e)
  {

  }

  /**
   * The selection is posted with invokeLater so it runs after the current focus event has
   * finished; focusGained asks for it only on editable fields, so read-only ones keep their caret.
   */
  private static void selectItLater(Component c)
  {
      if (c instanceof JTextField)
      {
          final JTextField ftf = (JTextField) c;
          SwingUtilities.invokeLater(new Runnable() {

              public void run()
              {
                  ftf.selectAll();
              }
          });

      }
  }

  public boolean getDataCleanse()
  {
    if (dataCleansingCheckBox != null)
      return dataCleansingCheckBox.isSelected();
    return false;
  }

  /**
   * setSelected fires no action event, so this does not call dataCleansingChanged itself, but it
   * syncs editability as a click would.
   */
  public void setDataCleanse(boolean dc)
  {
    if (dataCleansingCheckBox != null)
    {
      dataCleansingCheckBox.setSelected(dc);
      dataCleanseWindowEditor.setEditable(dc);
      dataCleansePercentageEditor.setEditable(dc);
    }
  }

  /**
   * The fallbacks here and in getDataCleansePercentage, 4 and 100, match the constructor's initial
   * values.
   */
  public int getDataCleanseWindow()
  {
    if (dataCleanseWindowEditor != null)
      return dataCleanseWindowEditor.getIntValue();
    return 4;
  }

  public void setDataCleanseWindow(int dw)
  {
    if (dataCleanseWindowEditor != null)
      dataCleanseWindowEditor.setText(dw);
  }

  public double getDataCleansePercentage()
  {
    if (dataCleansePercentageEditor != null)
      return dataCleansePercentageEditor.getDoubleValue();
    return 100.;
  }

  public void setDataCleansePercentage(double dp)
  {
    if (dataCleansePercentageEditor != null)
    dataCleansePercentageEditor.setText(dp);
  }

  private EasApplication app;
  private JCheckBox dataCleansingCheckBox = null;
  private NumberTextField dataCleanseWindowEditor = null;
  private NumberTextField dataCleansePercentageEditor = null;
}
