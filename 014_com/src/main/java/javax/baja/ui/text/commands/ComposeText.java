package javax.baja.ui.text.commands;

import javax.baja.log.Log;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.text.BKeyBindings;
import javax.baja.ui.text.BTextEditor;

/**
 * ComposeText is for composing text which uses the
 * selection end position as a rewrite position to
 * insert text or used the selected region for remove
 * if not collapsed. 
 * compose information like
 * composed text, committed text position and text length.
 */
public class ComposeText extends EditCommand
{

  public ComposeText(BTextEditor editor, String composedText, String committedText, int composedStart, int composedEnd, int caretCharIndex, boolean commit, boolean delete)
  {
    // composedText must be non-null, since it is converted with toCharArray.
    this(editor, composedText.toCharArray(), committedText, composedStart, composedEnd, caretCharIndex, commit, delete);
  }
  
  public ComposeText(BTextEditor editor, char[] composedText, String committedText, int composedStart, int composedEnd, int caretCharIndex, boolean commit, boolean delete)
  {
    // Registered under the paste key binding.
    super(editor, BKeyBindings.paste);
    this.composedText = composedText;
    this.composedStart = composedStart;
    this.composedEnd = composedEnd;
    this.caretCharacterIndex = caretCharIndex;
    this.committedText = committedText;
    this.commit = commit;
    this.deleteComposed = delete;
    log.trace("ComposeText - composed:" + new String(composedText) + ", committed:" + committedText + ", caretCharIndex:" + caretCharIndex + ", commit:" + commit + ", delete:" + delete);    
  }
  
  /**
   * All values are captured at construction and passed unchanged to compose when the command is
   * invoked. Composition state is not read again at that time.
   */
  public CommandArtifact doInvoke()
  {
    return compose(composedText, committedText, composedStart, composedEnd, caretCharacterIndex, commit, deleteComposed);
  }
  
  private char [] composedText;
  private int composedStart;
  private int composedEnd;
  private boolean commit;
  private boolean deleteComposed;
  private String committedText;
  private int caretCharacterIndex;
  private static Log log = Log.getLog("ui.command");
}
