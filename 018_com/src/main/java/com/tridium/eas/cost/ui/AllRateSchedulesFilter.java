/*
 * Supplies a filter whose top-level list holds only the rate schedule of the attached rate
 * component. A FlatFeePerUnit, or a CustomRateComponent whose supportsAdvancedProperties() is
 * true, yields a one-element array; any other component, or none at all, yields null.
 */
package com.tridium.eas.cost.ui;

import com.tridium.eas.api.EasSession;
import com.tridium.eas.cost.datatypes.RateSchedule;
import com.tridium.eas.cost.rate.components.CustomRateComponent;
import com.tridium.eas.cost.rate.components.FlatFeePerUnit;
import com.tridium.eas.cost.rate.components.RateComponent;
import com.tridium.eas.ui.widgets.Filter;

import javax.baja.util.Lexicon;

public class AllRateSchedulesFilter
  extends Filter
{
  /**
   * Stays null after the two-argument constructor, so getTopLevel returns null until
   * setRateComponent supplies a component.
   */
  private RateComponent rateComponent = null;

  public AllRateSchedulesFilter(EasSession s, Lexicon lex)
  {
    super(s,"All Rate Schedules",lex);
  }

  public AllRateSchedulesFilter(EasSession s, Lexicon lex, RateComponent r)
  {
    super(s,"All Rate Schedules",lex);
    setRateComponent(r);
  }

  public void setRateComponent(RateComponent r)
  {
    rateComponent = r;
  }

  /**
   * The force flag is not consulted; the result depends only on the current component.
   */
  public Object[] getTopLevel(boolean force) 
  {
    if ((rateComponent!=null) && (rateComponent instanceof FlatFeePerUnit))
    {
      FlatFeePerUnit flatFeePerUnit = (FlatFeePerUnit)rateComponent;
      RateSchedule rateSchedule = flatFeePerUnit.getRateSchedule();
      return new RateSchedule[]{rateSchedule};
    }
    else if ( (rateComponent!=null) && (rateComponent instanceof CustomRateComponent) && ((CustomRateComponent)rateComponent).supportsAdvancedProperties())
    {
      CustomRateComponent rateComponentWithSchedule = (CustomRateComponent)rateComponent;
      RateSchedule rateSchedule = rateComponentWithSchedule.getRateSchedule();
      return new RateSchedule[]{rateSchedule};
    }
    else
      return null;
  }

  /**
   * Reports no object as top level, whatever getTopLevel returned.
   */
  public boolean isTopLevelObject(Object obj) 
  {
    return false;
  }
}
