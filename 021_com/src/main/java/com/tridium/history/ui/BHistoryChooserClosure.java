/*
 * Package-private holder for one final BHistoryChooser reference.
 */
package com.tridium.history.ui;

/*package scope*/ final class BHistoryChooserClosure
{
  BHistoryChooserClosure(BHistoryChooser chooser)
  {
    this.chooser = chooser;
  }

  final BHistoryChooser chooser;
}
