/*
 * Holds a single NPopup reference fixed at construction.
 */
package com.tridium.ui.awt;

final class PopupHolder
{
  PopupHolder(NPopup popup)
  {
    this.popup = popup;    
  }
  
  final NPopup popup;

}
