package com.tridium.ui.theme.custom.nss;

import javax.baja.ui.style.IStylable;

/**
 * A plain IStylable holder. The selector is always empty.
 */
public class StylableAdapter implements IStylable
{
  /* (non-Javadoc)
   * @see javax.baja.ui.style.IStylable#getStyleId()
   */
  public String getStyleId()
  {
    return styleId;
  }

  /* (non-Javadoc)
   * @see javax.baja.ui.style.IStylable#getStyleClasses()
   */
  public String getStyleClasses()
  {
    return styleClasses;
  }

  /* (non-Javadoc)
   * @see javax.baja.ui.style.IStylable#getStyleSelector()
   */
  public String getStyleSelector()
  {
    return "";
  }

  /**
   * @param styleId The styleId to set.
   */
  public void setStyleId(String styleId)
  {
    this.styleId = styleId;
  }

  /**
   * @param styleClasses The styleClasses to set.
   */
  public void setStyleClasses(String styleClasses)
  {
    this.styleClasses = styleClasses;
  }

  private String styleId;
  private String styleClasses;

}
