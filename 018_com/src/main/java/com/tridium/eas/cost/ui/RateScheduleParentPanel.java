/*
 * Callbacks a host panel supplies: the selected rate component, whether schedules may be edited,
 * and notice of component changes.
 */
package com.tridium.eas.cost.ui;

import com.tridium.eas.cost.rate.components.RateComponent;

public interface RateScheduleParentPanel
{
     public RateComponent getSelectedRateComponentBase();
     public boolean rateSchedulesEditable();
     public void handleRateComponentChange(boolean repaint);
}
