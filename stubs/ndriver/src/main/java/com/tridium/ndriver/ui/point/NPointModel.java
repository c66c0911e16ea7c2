// Stands in for a part this project does not ship: the network driver framework (com.tridium.ndriver).
package com.tridium.ndriver.ui.point;

import javax.baja.driver.ui.point.PointModel;

/**
 * NPointModel is the model of a network driver point manager.
 */
public class NPointModel
  extends PointModel
{
  public NPointModel(BNPointManager manager)
  {
    super(manager);
  }
}
