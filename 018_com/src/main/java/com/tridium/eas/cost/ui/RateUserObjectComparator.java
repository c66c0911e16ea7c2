package com.tridium.eas.cost.ui;

import com.tridium.eas.cost.datatypes.RateSchedule;
import com.tridium.eas.cost.rate.Rate;
import com.tridium.eas.cost.rate.components.RateComponent;
import com.tridium.eas.ui.widgets.UserObjectComparator;

public class RateUserObjectComparator extends UserObjectComparator
{
  /**
   * Compare two user objects. This implementation returns: 
   * <ul>
   * <li> 1 if both are rate components or both are rate schedules
   * <li> 0 if both are null
   * <li> -1 if obj1 is null and obj2 is not
   * <li> 1 if obj1 is not null and obj2 is null
   * <li> 1 if the user objects are not of the same class
   * <li> for rates, a case-insensitive name comparison, falling back to a
   *      case-sensitive one when the names are equal ignoring case
   * <li> otherwise return the results of super.compare.
   * </ul>
   */
  public int compare(Object obj1, Object obj2)
  {
    // Any two rate components, or any two rate schedules, compare as 1 regardless of order, so in
    // the tree node's sorted set none are treated as duplicates and insertion order decides
    // placement.
    if (obj1 instanceof RateComponent && obj2 instanceof RateComponent)
      return 1;
    
    if (obj1 instanceof RateSchedule && obj2 instanceof RateSchedule)
      return 1;
    
    if (obj1 == null && obj2 == null)
      return 0;
  
    if (obj1 == null)
      return -1;
  
    if (obj2 == null)
      return 1;
  
    // Objects of different classes always compare as 1, whichever comes first.
    if (obj1.getClass() != obj2.getClass())
      return 1;
    else if (obj1 instanceof Rate) {
      // Names are compared ignoring case first so "abc" and "ABC" sort together; the
      // case-sensitive pass then gives them a fixed order.
      int compare = ((Rate)obj1).getName().toUpperCase().compareTo(
        ((Rate)obj2).getName().toUpperCase());
      if (compare == 0)
        compare = ((Rate)obj1).getName().compareTo(((Rate)obj2).getName());
      return compare;
    }
    else
      return super.compare(obj1,obj2);
  }
}
