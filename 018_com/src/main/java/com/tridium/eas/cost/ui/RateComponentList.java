/*
 * Lists the rate components of one rate followed by those of a custom rate. Each choice component
 * is expanded into its children, nested to any depth and indented by level. Selecting an entry
 * hands it to the attached detail panel, and the save and delete methods change only the custom
 * rate and store it through EasCostClient. setRate and setCustomRate only store the rates, so
 * refreshData, or init (which also sets the session), must run afterwards for the list to show
 * them.
 */
package com.tridium.eas.cost.ui;

import com.tridium.eas.api.EasSession;
import com.tridium.eas.cost.rate.Rate;
import com.tridium.eas.cost.rate.components.ChoiceComponent;
import com.tridium.eas.cost.rate.components.ChoiceComponentChild;
import com.tridium.eas.cost.rate.components.RateComponent;
import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.ui.dbconfig.EasList;

import java.awt.Cursor;

import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class RateComponentList extends EasList implements ListSelectionListener
{
    private Rate rate = null;
    private Rate custom = null;
    /**
     * Optional; while it is null, selection changes are ignored.
     */
    private RateComponentDetailPanel rateComponentDetails = null;
    /**
     * Set by init. Save and delete pass it to EasCostClient.storeRate, so init must run before
     * them.
     */
    private EasSession session = null;

    public RateComponentList(ResourceManager resourceManager)
    {
        setModel(new DefaultListModel());
        setCellRenderer(new RateListCellRenderer(resourceManager));
        addListSelectionListener(this);
    }

    public void setRateComponentEditor(RateComponentDetailPanel rateComponentDetails)
    {
        this.rateComponentDetails = rateComponentDetails;
    }

    public void setRate(Rate rate)
    {
        this.rate = rate;
    }

    public void setCustomRate(Rate custom)
    {
        this.custom = custom;
    }

    public void init(EasSession s)
    {
        session = s;
        refreshData();
    }

    public EasSession getSession()
    {
        return session;
    }

    public void refreshData()
    {
        DefaultListModel model = (DefaultListModel)getModel();

        // The model is emptied first, so each refresh rebuilds the list from scratch rather than
        // appending to it.
        model.removeAllElements();

        if (rate != null)
        {
            RateComponent[] rateComponents = rate.getRateComponents();
            if (rateComponents != null)
            {
                for (int i = 0; i < rateComponents.length; i++)
                {
                    model.addElement(rateComponents[i]);
                    // A choice component is added before its children, so the list shows the
                    // parent first and then its entries, depth-first.
                    if (rateComponents[i] instanceof ChoiceComponent)
                    {
                        model = addChoiceComponentChildren(model, (ChoiceComponent)rateComponents[i], 0);
                    }
                }
            }
        }
        // Custom-rate components follow the ones from rate in the same list; either rate may be
        // null and is then skipped.
        if (custom != null)
        {
            RateComponent[] rateComponents = custom.getRateComponents();
            if (rateComponents != null)
            {
                for (int i = 0; i < rateComponents.length; i++)
                {
                    model.addElement(rateComponents[i]);
                    if (rateComponents[i] instanceof ChoiceComponent)
                    {
                        model = addChoiceComponentChildren(model, (ChoiceComponent)rateComponents[i], 0);
                    }
                }
            }
        }
    }

    /**
     * Returns the same model it was given. indent is the depth of the choice being expanded, and
     * its children are marked with that depth.
     */
    private static DefaultListModel addChoiceComponentChildren(DefaultListModel model, ChoiceComponent choiceComp, int indent)
    {
        if (choiceComp == null)
        {
            return model;
        }

        ChoiceComponentChild[] rateComponents = choiceComp.getRateComponents();
        if (rateComponents != null)
        {
            // After the increment, children get indent - 1 and nested choices recurse with indent.
            // A top-level choice, called with 0, gives its children indent 0, and a nested choice
            // among them gives its own children indent 1.
            indent++;
            for (int i = 0; i < rateComponents.length; i++)
            {
                rateComponents[i].setIndent(indent - 1);
                model.addElement(rateComponents[i]);
                RateComponent comp = rateComponents[i].getRateComponent();
                if (comp instanceof ChoiceComponent)
                {
                    model = addChoiceComponentChildren(model, (ChoiceComponent)comp, indent);
                }
            }
        }
        return model;
    }

    public void valueChanged(ListSelectionEvent e)
    {
        if (rateComponentDetails == null)
        {
            return;
        }

        // With the selection cleared this is null, and the null is passed on to the detail panel.
        RateComponent selectedRateComponent = (RateComponent)getSelectedValue();

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        rateComponentDetails.setRateComponentEditorValue(selectedRateComponent);

        setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Adds the component to the custom rate and stores the whole rate. A failed store is shown to
     * the user, and the list is not refreshed here. The finally block restores the cursor even on
     * the early return.
     */
    public void saveRateComponent(RateComponent rateComponent)
    {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        try
        {
            if (custom == null)
            {
                return; // can't save a component if they're not looking at a custom rate
            }

            custom.addRateComponent(rateComponent);
            EasCostClient.storeRate(getSession(), custom);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, BEasApplet.lex.getText("unrecoverableError"),
                BEasApplet.lex.getText("error"), JOptionPane.ERROR_MESSAGE);
        }
        finally
        {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Removes the component from the custom rate and stores the whole rate. It uses the same early
     * return, error dialog and cursor handling as saveRateComponent, and the list is not refreshed
     * here.
     */
    public void deleteRateComponent(RateComponent rateComponent)
    {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        try
        {
            if (custom == null)
            {
                return; // can't delete a component if they're not looking at a custom rate
            }

            custom.removeRateComponent(rateComponent);
            EasCostClient.storeRate(getSession(), custom);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, BEasApplet.lex.getText("unrecoverableError"),
                BEasApplet.lex.getText("error"), JOptionPane.ERROR_MESSAGE);
        }
        finally
        {
            setCursor(Cursor.getDefaultCursor());
        }
    }
}
