/*
 * Lists the rate links of one rate history and passes the selected link to a detail panel. Set the
 * history before calling init. init stores the session and fills the list, and refreshData can
 * then rebuild it at any time.
 */
package com.tridium.eas.cost.ui.linking;

import com.tridium.eas.api.EasSession;
import com.tridium.eas.cost.rate.RateHistory;
import com.tridium.eas.cost.rate.RateLink;
import com.tridium.eas.cost.ui.RateListCellRenderer;
import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.ui.dbconfig.EasList;

import java.awt.Cursor;

import javax.swing.DefaultListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class RateLinkList
    extends EasList
    implements ListSelectionListener
{
  public void setRateLinkEditor(RateLinkDetailPanel rle)
  {
    rateLinkDetails = rle;
  }

  public void setRateHistory(RateHistory rh)
  {
    rateHistory = rh;
  }

  public void init(EasSession easSession)
  {
    session = easSession;
    refreshData();
  }

  /**
   * Returns the current session.
   * @return Current session
   */
  public EasSession getSession()
  {
    return session;
  }

  public void refreshData()
  {
    DefaultListModel model = (DefaultListModel)getModel();
    // The list is cleared first, so repeated refreshes replace the entries. A null history or link
    // array leaves the list empty.
    model.removeAllElements();

    if (rateHistory != null)
    {
      RateLink[] rateLinks = rateHistory.getRateLinks();
      if (rateLinks != null)
      {
        for (int i = 0; i < rateLinks.length; i++)
        {
          model.addElement(rateLinks[i]);
        }
      }
    }
  }

  /**
   * Our selection has changed, so update the rate link editor.
   */
  public void valueChanged(ListSelectionEvent evt)
  {
    // If no detail panel is attached, selection changes are ignored.
    if (rateLinkDetails == null)
      return;

    // This is null when the selection is cleared, and it is passed to the panel unchanged.
    RateLink rateLink = (RateLink)getSelectedValue();
    // The wait cursor shows while the panel loads the link, and the default cursor comes back
    // afterwards.
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    rateLinkDetails.setRateLinkEditorValue(rateLink);

    setCursor(Cursor.getDefaultCursor());
  }

  /**
   * Constructor
   * @param rm Resource manager
   */
  public RateLinkList(ResourceManager rm)
  {
    // refreshData casts the model to DefaultListModel, so it must stay this type.
    setModel(new DefaultListModel());
    setCellRenderer(new RateListCellRenderer(rm));
    addListSelectionListener(this);
  }

  private RateHistory rateHistory = null;
  private RateLinkDetailPanel rateLinkDetails = null;
  private EasSession session = null;
}
