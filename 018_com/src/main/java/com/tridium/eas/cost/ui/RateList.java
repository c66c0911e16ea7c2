/*
 * Shows rates in a list sorted by RateUserObjectComparator and keeps a separate cache array of
 * Rate objects, matched by name, for server lookups and edits. refreshData(true) fetches rate
 * names through EasCostClient and fills cache and model with Rate objects built from names;
 * getRate later swaps in a fully fetched rate. Selection changes fetch the chosen rate and hand it
 * to the RateListParentPanel set with setRateEditor. Save, rename and delete call the server first
 * and then patch only the cache, not the model. Every server call passes getSession(), so init
 * must run first.
 */
package com.tridium.eas.cost.ui;

import com.tridium.eas.api.EasSession;
import com.tridium.eas.cost.rate.Rate;
import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.ui.dbconfig.EasList;
import com.tridium.eas.ui.widgets.SortedListModel;

import java.awt.Cursor;
import java.awt.Dimension;

import javax.swing.JOptionPane;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The list of rates. Keeps a cached array of the loaded rates.
 *  
 */
public class RateList
    extends EasList
    implements ListSelectionListener 
{
    /**
     * Null until refreshData or getRate fills it; kept in load order, not display order. Every
     * lookup here stops at the first entry with the wanted name.
     */
    private Rate[] rates;
    /**
     * While null, selection changes still fetch a rate but pass it to no one.
     */
    private RateListParentPanel rateEditor = null;
    private EasSession session = null;

    public RateList(ResourceManager resMgr)
    {
        super();
        setModel(new SortedListModel(new RateUserObjectComparator()));
        setCellRenderer(new RateListCellRenderer(resMgr));
        addListSelectionListener(this);
    }

    public void setRateEditor(RateListParentPanel rateEditor)
    {
        this.rateEditor = rateEditor;
    }
    
    public void init(EasSession session)
    {
        this.session = session;
    }    
    
    public EasSession getSession()
    {
        return session;
    }

    /**
     * With false, the model is rebuilt from the current cache. With true, the model is cleared
     * before the names are fetched, so a failed fetch leaves the list empty while the cache keeps
     * its old contents, and the exception is only printed.
     */
    public void refreshData(boolean hierarchicalReload)
    {
        if (!hierarchicalReload) 
        {
            // we only want to redraw the JList in the traditional way; ie,
            // we don't need to copy the objects from the DB into the list data
            refreshData(rates);
        } 
        else 
        {
            SortedListModel model = (SortedListModel)getModel();
            model.removeAllElements();
    
            // Load the rate names and add a rate for each to the list.
            try 
            {
                String[] rateArray = EasCostClient.retrieveRateNames(getSession());
                
                // Filter out the custom components entry from the result.
                if (rateArray != null)
                {
                    // Example: names [A, CustomComponents, B] give newRateArray [A, B, null] with
                    // offset 2, and the copy trims it to [A, B].
                    String[] newRateArray = new String[rateArray.length];
                    int offset = 0;
                    for (int i = 0; i < rateArray.length; i++)
                    {
                        if (!rateArray[i].equals("CustomComponents"))
                        {
                            newRateArray[offset] = rateArray[i];
                            offset++;
                        }
                    }
                    String[] trimmedRateArray = new String[offset];
                    System.arraycopy(newRateArray, 0, trimmedRateArray, 0, offset);
                    rateArray = trimmedRateArray;
                }
                
                // A null name array leaves the old cache even though the model is now empty.
                if (rateArray != null)
                {
                    rates = new Rate[rateArray.length];
                    
                    for (int i = 0; i < rateArray.length; i++)
                    {
                        rates[i] = new Rate(rateArray[i]);
                        model.addElement(rates[i]);
                    }
                }
            } 
            catch (Exception err) 
            {
                err.printStackTrace();
            }
        }
    }

    /**
     * The given array becomes the cache itself, not a copy, so in-place replacements by getRate or
     * saveRate show in the caller's array. Null empties both the cache and the model.
     */
    public void refreshData(Rate[] rates)
    {
        this.rates = rates;
        SortedListModel model = (SortedListModel)getModel();
        model.removeAllElements();

        try 
        {
            if (rates != null)
            {
                for (int i = 0; i < rates.length; i++)
                {
                    model.addElement(rates[i]);
                }
            }
        }
        catch (Exception err) 
        {
            err.printStackTrace();
        }
    }

    /**
     * Fetches the first selected rate by name through getRate without forcing a refresh and passes
     * it to the editor, or passes null when nothing is selected. Each selection change made by
     * setSelectedValues also lands here.
     */
    public void valueChanged(ListSelectionEvent event)
    {
        Rate selected = (Rate)getSelectedValue();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try
        {
            Rate rate = null;
            if (selected != null)
            {
                rate = getRate(selected.getName(), false);
            }
            if (rateEditor != null)
                rateEditor.setRateEditorValue(rate);
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }
        setCursor(Cursor.getDefaultCursor());
    }

    public Rate[] getRates()
    {
        return rates;
    }
    
    /**
     * The same lookup as valueChanged, but the rate goes back to the caller instead of the editor;
     * null when nothing is selected or the fetch fails.
     */
    public Rate getSelectedRate()
    {
        Rate selected = (Rate)getSelectedValue();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        Rate rate = null;
        try
        {
            if (selected != null)
            {
                rate = getRate(selected.getName(), false);
            }
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }
        setCursor(Cursor.getDefaultCursor());
        return rate;
    }
    
    /**
     * With no cache, the fetched rate starts a one-entry cache. A cached entry with this name is
     * returned unless its resync flag or refresh asks for a server copy, which then replaces it
     * with the flag cleared. Otherwise the fetched rate is appended, so cache [A, B] with
     * getRate("C", false) becomes [A, B, C]. A null fetch is not cached, and an exception gives
     * null.
     */
    public Rate getRate(String rateName, boolean refresh)
    {
        try
        {
            if (rates == null)
            {
                Rate rate = EasCostClient.retrieveRate(getSession(), rateName);
                if (rate != null)
                {
                    rates = new Rate[1];
                    rates[0] = rate;
                }
                return rate;
            }
            
            for (int i = 0; i < rates.length; i++)
            {
				if (rates[i].getName().equals(rateName))
                {
					if (rates[i].getResync() || refresh)
                    {
                        Rate fetched = EasCostClient.retrieveRate(
                            getSession(),
                            rateName);
                        fetched.setResync(false);
                        rates[i] = fetched;
                    }
                    return rates[i];
                }
            }
            
            Rate rate = EasCostClient.retrieveRate(getSession(), rateName);
            if (rate != null)
            {
                Rate[] newRates = new Rate[rates.length + 1];
                for (int i = 0; i < rates.length; i++)
                {
                    newRates[i] = rates[i];
                }
                newRates[rates.length] = rate;
                rates = newRates;
            }
            return rate;
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }
        return null;
    }

    /**
     * The server store runs first, so if it throws the cache is unchanged and an error dialog
     * shows. On success this object replaces the cached entry with its name, or it is appended.
     * refreshData(false) rebuilds the visible list from the cache.
     */
    public void saveRate(Rate rate)
    {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try
        {
            if (rate == null)
                return;
            
            EasCostClient.storeRate(getSession(), rate);
            
            if (rates != null)
            {
                boolean found = false;
                for (int i = 0; i < rates.length; i++)
                {
                     if (rates[i].getName().equals(rate.getName()))
                     {
                         rates[i] = rate;
                         found = true;
                         break;
                     }
                }
                if (!found)
                {
                    // Add rate to list
                    Rate[] newRates = new Rate[rates.length + 1];
                    for (int i = 0; i < rates.length; i++)
                    {
                         newRates[i] = rates[i];
                    }
                    newRates[rates.length] = rate;
                    rates = newRates;
                }
            }
            else
            {
                rates = new Rate[1];
                rates[0] = rate;
            }
        }
        catch (Exception err)
        {
            err.printStackTrace();
            JOptionPane.showMessageDialog(this, BEasApplet.lex.getText("unrecoverableError"),
                BEasApplet.lex.getText("error"), JOptionPane.ERROR_MESSAGE);
        }
        setCursor(Cursor.getDefaultCursor());
    }
    

    /**
     * The server rename happens only when a cached rate has this name; a rate absent from the
     * cache is renamed nowhere. The cached entry's name changes only after the server call
     * returns.
     */
    public void renameRate(Rate rate, String newName)
    {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try
        {
            if (rate == null)
                return;
            
            if (rates != null)
            {
                for (int i = 0; i < rates.length; i++)
                {
                     if (rates[i].getName().equals(rate.getName()))
                     {
                         String oldName = rate.getName();
                         EasCostClient.renameRate(getSession(), oldName, newName);
                         rates[i].setName(newName);
                         return;
                     }
                }
            }
        }
        catch (Exception err)
        {
            err.printStackTrace();
            JOptionPane.showMessageDialog(this, BEasApplet.lex.getText("unrecoverableError"),
                BEasApplet.lex.getText("error"), JOptionPane.ERROR_MESSAGE);
        }
        setCursor(Cursor.getDefaultCursor());
    }
    
    /**
     * The server delete runs before the cache is checked, so a rate missing from the cache is
     * still deleted there. The matching entry is then dropped and the rest keep their order: [A,
     * B, C] without B becomes [A, C]. A failure is only printed, with no dialog.
     */
    public void deleteRate(Rate rate)
    {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try
        {
            if (rate == null)
                return;

            EasCostClient.deleteRate(getSession(), rate.getName());
            if (rates == null || rates.length <= 0)
                return;

            int index = -1;
            
            for (int i = 0; i < rates.length; i++)
            {
                if (rates[i].getName().equals(rate.getName()))
                {
                    index = i;
                    break;
                }
            }

            if (index >= 0)
            {
                Rate[] newRates = new Rate[rates.length - 1];

                int newIndex = 0;
                for (int i = 0; i < rates.length; i++)
                {
                    if (i != index)
                    {
                        newRates[newIndex] = rates[i];
                        newIndex++;
                    }
                }
                rates = newRates;
            }
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }
        setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Reads only the cache with no server call, so the result may still be an entry built from a
     * name by refreshData(true).
     */
    public Rate getRateObject(String name)
    {
        if (rates != null)
        {
            for (int i = 0; i < rates.length; i++)
            {
                if (rates[i].getName().equals(name))
                    return rates[i];
            }
        }
        return null;
    }

    /**
     * Passes refresh as true, so the selected rate is fetched again and replaces its cache entry.
     * The editor gets the new object, and edits held in the old one are no longer in the cache.
     */
    public void reloadRate()
    {
        Rate selected = (Rate)getSelectedValue();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try
        {
            Rate rate = null;
            if (selected != null)
            {
                rate = getRate(selected.getName(), true);
                if (rate != null)
                {
                    Rate reloadedRate = rate;
                }
            }
            if (rateEditor != null)
                rateEditor.setRateEditorValue(rate);
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }
        setCursor(Cursor.getDefaultCursor());
    }

    /**
     * The width is at least 175 and the height is kept: a natural width of 120 becomes 175, and
     * one of 240 stays 240.
     */
    public Dimension getPreferredSize()
    {
        Dimension d = super.getPreferredSize();

        final int MIN_WIDTH = 175;
        int width = MIN_WIDTH;
        if (d.width > MIN_WIDTH)
            width = d.width;
        
        return new Dimension(width, d.height);
    }
    
    
    /**
     * Changes one index and leaves the rest of the selection alone, so repeated calls build a
     * multiple selection.
     */
    public void setSelected(int index, boolean selected) 
    {
        if (selected)
            addSelectionInterval(index, index);
        else
            removeSelectionInterval(index, index);
    }
    
    /**
     * Clears first, then selects each model index whose element equals one of the values. Values
     * not in the model are ignored, and null leaves nothing selected.
     */
    public void setSelectedValues(Object[] values)
    {
        clearSelection();
        ListModel model = getModel();
        int size = model.getSize();

        if (values != null)
        {
            for (int i = 0; i < values.length; i++)
            {
                Object value = values[i];

                for (int j = 0; j < size; j++)
                {
                    if (value.equals(model.getElementAt(j)))
                        setSelected(j, true);
                }
            }
        }
    }
    
    /**
     * With a null cache this only clears the selection; model entries missing from the cache stay
     * unselected.
     */
    public void selectAll()
    {
        setSelectedValues(rates);
    }
}
