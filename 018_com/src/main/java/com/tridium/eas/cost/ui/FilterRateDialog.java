/*
 * Shows a modal dialog that narrows a rate list to all rates, or to rates whose name, energy
 * provider or location starts with typed text, ignoring case. The static getFilteredRates builds
 * the dialog, blocks in show() until an action handler calls hide(), then returns the array left
 * in the result field. The combo box enables or disables the prefix field and the OK button. The
 * document listeners keep OK enabled only while the prefix has non-blank text. actionPerformed
 * does the filtering and also rewrites the caller's filter label to describe the chosen filter.
 */
package com.tridium.eas.cost.ui;

import com.tridium.eas.api.EasSession;
import com.tridium.eas.cost.rate.Rate;
import com.tridium.eas.ui.widgets.EasComboBox;
import com.tridium.eas.ui.widgets.EasDialog;
import com.tridium.eas.ui.widgets.EasTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.baja.util.Lexicon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class FilterRateDialog extends EasDialog implements ActionListener, DocumentListener
{
    private JPanel upperPanel = null;
    private JButton okButton = null;
    private JButton cancelButton = null;
    /**
     * Combo indexes follow the order of the four entries built in the constructor: 0 is all rates,
     * 1 is name, 2 is energy provider and 3 is location. actionPerformed switches on these
     * indexes.
     */
    EasComboBox filterTypeComboBox = null;
    private JLabel startsWithLabel = null;
    private EasTextField startsWithTextField = null;
    private JLabel rateFilterLabel = null;

    /**
     * Source of rates for every branch: it is refreshed and read when OK is acted on, and read
     * without a refresh on cancel.
     */
    private RateList rateList = null;
    /**
     * Stays null until OK or cancel runs; whatever it holds then is what getFilteredRates returns.
     */
    private Rate[] result = null;
    private EasSession session = null;
    private Lexicon lex;

    private FilterRateDialog(EasSession session, java.awt.Frame parent, Component c, Lexicon lex, RateList rateList, JLabel filterLabel)
    {
        super(parent, c);

        this.rateList = rateList;
        this.rateFilterLabel = filterLabel;
        this.lex = lex;

        setModal(true);
        this.session = session;
        setTitle(lex.getText("filterRates"));
        JComponent contentPanel = (JComponent)getContentPane();
        contentPanel.setLayout(new BorderLayout());

        JPanel lowerPanel = new JPanel(new FlowLayout(FlowLayout.CENTER), false);
        okButton = new JButton(lex.getText("ok"));
        okButton.addActionListener(this);
        okButton.setActionCommand("ok");
        lowerPanel.add(okButton);
        cancelButton = new JButton(lex.getText("cancel"));
        cancelButton.addActionListener(this);
        cancelButton.setActionCommand("cancel");
        lowerPanel.add(cancelButton);

        contentPanel.add(lowerPanel, BorderLayout.SOUTH);

        upperPanel = new JPanel(new GridBagLayout(), false);
        GridBagConstraints gbc = new GridBagConstraints();

        int row = 0;
        // The post-increment puts every control in grid row 0 and leaves row at 1, which nothing
        // later reads.
        gbc.gridy = row++;

        // filter type
        gbc.weighty = 0.0;
        gbc.insets = new Insets(3, 3, 0, 0);
        gbc.gridx = 0;
        gbc.weightx = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        filterTypeComboBox = new EasComboBox(
            new String[]{lex.getText("allRates"), lex.getText("byRateName"), lex.getText("byEnergyProvider"), lex.getText("byLocation")});
        filterTypeComboBox.addActionListener(this);
        upperPanel.add(filterTypeComboBox, gbc);

        // starting with text
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.WEST;
        startsWithLabel = new JLabel(lex.getText("startingWith"));
        // Disabled because the combo starts on "all rates", which needs no prefix; the combo
        // handler turns these on for the other entries.
        startsWithLabel.setEnabled(false);
        upperPanel.add(startsWithLabel, gbc);
        gbc.gridx = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 1;
        // Against the label's weight of 1 and the combo's 0, this weight gives the text field
        // almost all spare width: with 101 extra pixels, about 100 go to the field and 1 to the
        // label.
        gbc.weightx = 100.0;
        gbc.anchor = GridBagConstraints.WEST;
        startsWithTextField = new EasTextField(15, 50);
        startsWithTextField.setUseLabelAppearanceWhenDisabled(true);
        startsWithTextField.setEnabled(false);
        startsWithTextField.getDocument().addDocumentListener(this);
        upperPanel.add(startsWithTextField, gbc);

        contentPanel.add(upperPanel, BorderLayout.CENTER);

        // Enter and Escape are registered on both the content pane and the text field with
        // WHEN_IN_FOCUSED_WINDOW, so the keys reach actionPerformed whichever control has focus.
        registerKeyboardActions(contentPanel);
        registerKeyboardActions(startsWithTextField);

        // Focus goes to the combo box once the window opens, so the first keystrokes choose the
        // filter type.
        addWindowListener(new WindowAdapter()
        {
            public void windowOpened(WindowEvent e)
            {
                filterTypeComboBox.requestFocus();
            }
        });

    }

    private void registerKeyboardActions(JComponent c)
    {
        c.registerKeyboardAction(this, "ok", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        c.registerKeyboardAction(this, "cancel", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * All three document callbacks apply the same rule: OK is enabled only while the prefix,
     * trimmed of spaces, has at least one character, so "  " keeps OK disabled.
     */
    public void changedUpdate(DocumentEvent documentEvent)
    {
        okButton.setEnabled(startsWithTextField.getText().trim().length() > 0);
    }

    public void insertUpdate(DocumentEvent documentEvent)
    {
        okButton.setEnabled(startsWithTextField.getText().trim().length() > 0);
    }

    public void removeUpdate(DocumentEvent documentEvent)
    {
        okButton.setEnabled(startsWithTextField.getText().trim().length() > 0);
    }

    public void actionPerformed(ActionEvent e)
    {
        // A keyboard "ok" command counts only while the OK button is enabled, so Enter cannot
        // submit a blank prefix that the button itself would refuse.
        if (e.getSource() == okButton || (e.getActionCommand().equals("ok") && okButton.isEnabled()))
        {
            // The list is refreshed before getRates is read, so every branch filters the list's
            // current contents.
            rateList.refreshData(true);

            switch (filterTypeComboBox.getSelectedIndex())
            {
                case 0: // all rates
                    result = rateList.getRates();
                    rateFilterLabel.setText(lex.getText("allRates"));
                    break;
                case 1: // filter by name
                {
                    Rate[] filteredResult;
                    Rate[] allRates = rateList.getRates();
                    String filterText = startsWithTextField.getText();

                    if (allRates == null || filterText == null)
                    {
                        filteredResult = null;
                    }
                    else
                    {
                        // Sized for the case where all rates match. counter tracks how many slots
                        // are filled, and the copy below trims the array, so 5 rates with 2
                        // matches give a 2-element result.
                        Rate[] ratesFiltered = new Rate[allRates.length];
                        int counter = 0;
                        for (int i = 0; i < allRates.length; i++)
                        {
                            // Both sides are lower-cased, so this is a case-insensitive prefix
                            // test: "ab" matches "Abc Rate" but not "Cab".
                            if (allRates[i].getName().toLowerCase().startsWith(filterText.toLowerCase()))
                            {
                                ratesFiltered[counter] = allRates[i];
                                counter++;
                            }
                        }
                        filteredResult = new Rate[counter];
                        System.arraycopy(ratesFiltered, 0, filteredResult, 0, counter);
                    }
                    result = filteredResult;
                    // The label is the "rates" text, a space, the filter-type text, a space, then
                    // the prefix in double quotes; with prefix ab it ends in "ab".
                    rateFilterLabel.setText(new StringBuffer().append(lex.getText("rates")).append(" ").append(lex.getText("byRateName")).append(" \"").append(filterText).append("\"").toString());
                    break;
                }
                case 2: // filter by provider
                {
                    Rate[] filteredResult;
                    Rate[] allRates = rateList.getRates();
                    String filterText = startsWithTextField.getText();

                    if (allRates == null || filterText == null)
                    {
                        filteredResult = null;
                    }
                    else
                    {
                        Rate[] ratesFiltered = new Rate[allRates.length];
                        int counter = 0;
                        for (int i = 0; i < allRates.length; i++)
                        {
                            // Unlike the name branch, each rate is looked up again by name through
                            // rateList.getRate, and the looked-up object is both tested and kept
                            // in the result.
                            Rate r = rateList.getRate(allRates[i].getName(), false);
                            if (r.getEnergyProvider().toLowerCase().startsWith(filterText.toLowerCase()))
                            {
                                ratesFiltered[counter] = r;
                                counter++;
                            }
                        }
                        filteredResult = new Rate[counter];
                        System.arraycopy(ratesFiltered, 0, filteredResult, 0, counter);
                    }
                    result = filteredResult;
                    rateFilterLabel.setText(new StringBuffer().append(lex.getText("rates")).append(" ").append(lex.getText("byEnergyProvider")).append(" \"").append(filterText).append("\"").toString());
                    break;
                }
                case 3: // filter by location
                {
                    Rate[] filteredResult;
                    Rate[] allRates = rateList.getRates();
                    String filterText = startsWithTextField.getText();

                    if (allRates == null || filterText == null)
                    {
                        filteredResult = null;
                    }
                    else
                    {
                        Rate[] ratesFiltered = new Rate[allRates.length];
                        int counter = 0;
                        for (int i = 0; i < allRates.length; i++)
                        {
                            Rate r = rateList.getRate(allRates[i].getName(), false);
                            if (r.getLocation().toLowerCase().startsWith(filterText.toLowerCase()))
                            {
                                ratesFiltered[counter] = r;
                                counter++;
                            }
                        }
                        filteredResult = new Rate[counter];
                        System.arraycopy(ratesFiltered, 0, filteredResult, 0, counter);
                    }
                    result = filteredResult;
                    rateFilterLabel.setText(new StringBuffer().append(lex.getText("rates")).append(" ").append(lex.getText("byLocation")).append(" \"").append(filterText).append("\"").toString());
                    break;
                }
            }

            // hide() ends the modal show() in getFilteredRates, which then reads result.
            hide();
        }
        else if (e.getSource() == cancelButton || e.getActionCommand().equals("cancel"))
        {
            // Cancel still yields the full rate list, read without the refresh that OK performs,
            // and leaves the filter label unchanged.
            result = rateList.getRates();
            hide();
        }
        else if (e.getSource() == filterTypeComboBox)
        {
            // Any choice other than "all rates" needs a prefix, so the label and field follow the
            // selection. OK is enabled either for "all rates" or when the field already has
            // non-blank text.
            startsWithLabel.setEnabled(filterTypeComboBox.getSelectedIndex() != 0);
            startsWithTextField.setEnabled(filterTypeComboBox.getSelectedIndex() != 0);
            upperPanel.revalidate();
            okButton.setEnabled(filterTypeComboBox.getSelectedIndex() == 0 || startsWithTextField.getText().trim().length() > 0);
        }
    }

    private Rate[] getRates()
    {
        return result;
    }

    public static Rate[] getFilteredRates(EasSession session, Component c, Lexicon lex, RateList rateList, JLabel filterLabel)
    {
        // The parent frame is found from the component c. Because the dialog is modal, show()
        // returns only after the dialog is hidden, and the result is read after that.
        FilterRateDialog frd = new FilterRateDialog(session, getParentFrame(c), c, lex, rateList, filterLabel);
        frd.show();

        return frd.getRates();
    }
}
