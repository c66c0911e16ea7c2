package javax.baja.ui.text;

/**
 * Parse buffer into a single line, keeping only the first
 * line without its newline.
 *
 */
public class SingleLineParser
  extends TextParser
{

  public Line[] parse(char[] buf)
  {
    // Assumes the base parser always returns at least one line; an empty result would fail on
    // lines[0].
    Line[] lines = super.parse(buf);
    if (lines.length > 1)
      lines = new Line[] { lines[0] };
    // The trailing newline is removed, so the single line holds only its text.
    lines[0] = lines[0].stripNewline();
    return lines;
  }

}
