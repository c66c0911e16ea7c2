package com.tridium.ui;

import javax.baja.ui.text.Position;

/**
 * A widget holding a text editor which wants to know where the
 * caret moves to (for example to show the line and column).
 */
public interface CaretTracker
{
  /**
   * Called with the caret's new position each time it moves.
   */
  public void caretMoved(Position p);
}
