package javax.baja.ui.text;

import javax.baja.ui.event.BWidgetEvent;

/**
 * TextSelection models the state of the editor which
 * is selected as a region between the anchor and lead
 * positions.
 * 
 */
public class TextSelection
  extends BTextEditor.TextSupport
{
  
  /**
   * Return if the anchor and lead are equal such that
   * there is no linear region selected.
   */
  public boolean isEmpty()
  {
    // A null anchor or lead counts as empty, which is the state after deselect.
    return anchor == null || lead == null || anchor.equals(lead);
  }

  /**
   * Get the anchor position.  The anchor is basically
   * where the selection initially started.
   */
  public Position getAnchor()
  {
    return anchor;
  }
  
  /**
   * Get the lead position.  The lead is basically
   * where the selection ends.
   */
  public Position getLead()
  {
    return lead;
  }

  /**
   * Get the start position, the first of the anchor and
   * lead positions.
   */
  public Position getStart()
  {
    return start;
  }

  /**
   * Get the end position, the last of the anchor and
   * lead positions.
   */
  public Position getEnd()
  {
    return end;
  }

  /**
   * Explicitly select an region of text between
   * the anchor and lead position.
   */
  public void select(Position anchor, Position lead)
  {
    this.anchor = anchor;
    this.lead = lead;
    // Positions are ordered with compareTo; when they are equal, start and end are both the lead.
    if (anchor.compareTo(lead) < 0) 
      { this.start = anchor; this.end = lead; }
    else 
      { this.start = lead; this.end = anchor; }
    // The caret follows the lead, the moving end of the selection.
    getEditor().moveCaretPosition(lead);
    updateEditor();
  }
  
  /**
   * Select the entire document.
   */
  public void selectAll()
  {
    Position start = getModel().getStartPosition();
    Position end = getModel().getEndPosition();
    // An empty document leaves the selection and the caret unchanged and fires no event.
    if (start.equals(end))
    {
      return;
    }

    this.start  = start;
    this.anchor = start;
    this.end    = end;
    this.lead   = end;
    // Unlike select, this puts the caret at the start rather than at the lead.
    getEditor().moveCaretPosition(this.start);
    updateEditor();
  }

  /**
   * Deselect.  Remove all state about the last
   * selection.
   */
  public void deselect()
  {
    // With no anchor there is nothing selected, so no repaint or event is fired.
    if (anchor != null)
    {
      end = null;
      start = null;
      lead = null;
      anchor = null;
      updateEditor();
    }
  }

  public void updateEditor()
  {
    BTextEditor editor = getEditor();
    // Enable states are refreshed before repainting and before selection listeners are notified.
    editor.updateEnableStates();
    editor.repaint();
    editor.fireSelectionModified(new BWidgetEvent(1, getEditor()));
  }

  private Position anchor;  // where selection starts
  private Position lead;    // where selection ends
  private Position start;   // first of anchor/lead
  private Position end;     // last of anchor/lead
  
}
