package javax.baja.ui.spell;

/**
 * SpellingError is a word of a text that the spell checker does not
 * know: the word, where it starts in the text, and the known words that
 * it may have been meant for.
 */
public final class SpellingError
{
  /**
   * The array is kept as given. getSuggestions() hands out copies, so callers cannot change what
   * this error holds.
   */
  public SpellingError(String invalidWord, int position, String[] suggestions)
  {
    this.invalidWord = invalidWord;
    this.position = position;
    this.suggestions = suggestions;
  }

  /** The word that is not known. */
  public String getInvalidWord() { return invalidWord; }

  /** The index in the text of the first character of the word. */
  public int getPosition() { return position; }

  /** Known words one edit (a letter added, dropped, changed or two swapped) away. */
  public String[] getSuggestions() { return suggestions.clone(); }

  /**
   * Word and start index, as in "teh@4".
   */
  public String toString() { return invalidWord + "@" + position; }

  private final String invalidWord;
  private final int position;
  private final String[] suggestions;
}
