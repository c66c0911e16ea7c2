/*
 * Receives the rate that RateList fetches on selection, or null when nothing is selected.
 */
package com.tridium.eas.cost.ui;

import com.tridium.eas.cost.rate.Rate;

public interface RateListParentPanel
{    
    public void setRateEditorValue(Rate value);
}
