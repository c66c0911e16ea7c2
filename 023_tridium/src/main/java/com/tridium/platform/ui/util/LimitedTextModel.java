package com.tridium.platform.ui.util;

import javax.baja.ui.text.Line;
import javax.baja.ui.text.TextModel;

/**
 * Extends the TextModel class by limiting the 
 * number of Lines in the TextModel to a maximum. 
 * Using this class as the model for a BRichTextPane prevents the 
 * creation of an unmanageable number of Line objects that accumulate, 
 * because of frequent text updates, over time, leading to out of memory 
 * exceptions and application crashes.
 *
 */
public class LimitedTextModel extends TextModel
{

  /**
   * Use default maximum number of lines
   */
  public LimitedTextModel()
  {
    this(MAX_LINES_DEFAULT);
  }

  /**
   * Use developer set maximum number of lines
   */
  public LimitedTextModel(int maxLines)
  {
    // No check is made here; the value is trusted as given.
    setMaxLines(maxLines);
  }
  
  public void setMaxLines(int maxLines)
  {
    this.maxLines = maxLines;
  }
  
  public int getMaxLines()
  {
    return maxLines;
  }
  
  /**
   * @exclude
   */
  protected void update(Line[] lines)
  {
    // Batches that fit are passed through unchanged.
    if(lines.length <= getMaxLines())
    {
      super.update(lines);
    }
    else
    {
      Line[] newLines = new Line[getMaxLines()];

      // If the lines array contains more than
      // getMaxLines, keep only the last ones.
      int diff = lines.length - getMaxLines();

      // Keeps the newest lines: e.g. 520 lines with a limit of 500 gives diff 20, so lines 20 to
      // 519 are kept.
      System.arraycopy(lines,  diff, newLines, 0, getMaxLines());

      super.update(newLines);

    }
  }
  
  private int maxLines;

  /**
   * Used when no limit is given.
   */
  private static int MAX_LINES_DEFAULT = 500;
}
