package javax.baja.ui.transfer;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;

/**
 * BTransferWidget is a widget that takes part in clipboard and drag
 * and drop transfers. It keeps the enable state of its cut, copy, paste
 * and delete commands, and does the clipboard work of doCut, doCopy and
 * doPaste through getTransferData, removeTransferData and insertTransferData,
 * which subclasses supply.
 */
public class BTransferWidget
  extends BWidget
  implements TransferConst
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTransferWidget.class);

////////////////////////////////////////////////////////////////
// Enable states
////////////////////////////////////////////////////////////////

  /**
   * Start dragging env from this widget, shown with renderer; a copy
   * unless the drop target asks otherwise.
   */
  public void startDrag(javax.baja.ui.event.BMouseEvent gesture, TransferEnvelope env, DragRenderer renderer)
  {
    // The envelope is wrapped in the context makeTransferContext gives, which subclasses can
    // override.
    startDrag(gesture, makeTransferContext(env), renderer);
  }

  public void startDrag(javax.baja.ui.event.BMouseEvent gesture, TransferContext cx, DragRenderer renderer)
  {
    com.tridium.ui.ShellManager sm = getShellManager();
    // Without a shell manager the drag does nothing.
    if (sm != null) sm.startDragOperation(this, gesture, cx, renderer);
  }

  /**
   * The transfer context a drag of env from this widget starts with.
   */
  public TransferContext makeTransferContext(TransferEnvelope env)
  {
    return new TransferContext(null, TransferConst.ACTION_COPY, env);
  }

  /**
   * All enable flags start false, so doCut, doCopy, doPaste, doDelete, doDuplicate and dragOver do
   * nothing until a subclass turns them on.
   */
  public boolean isCutEnabled() { return cutEnabled; }
  public void setCutEnabled(boolean b) { cutEnabled = b; }

  public boolean isCopyEnabled() { return copyEnabled; }
  public void setCopyEnabled(boolean b) { copyEnabled = b; }

  public boolean isPasteEnabled() { return pasteEnabled; }
  public void setPasteEnabled(boolean b) { pasteEnabled = b; }

  public boolean isPasteSpecialEnabled() { return pasteSpecialEnabled; }
  public void setPasteSpecialEnabled(boolean b) { pasteSpecialEnabled = b; }

  public boolean isDeleteEnabled() { return deleteEnabled; }
  public void setDeleteEnabled(boolean b) { deleteEnabled = b; }

  public boolean isDuplicateEnabled() { return duplicateEnabled; }
  public void setDuplicateEnabled(boolean b) { duplicateEnabled = b; }

  public boolean isRenameEnabled() { return renameEnabled; }
  public void setRenameEnabled(boolean b) { renameEnabled = b; }

////////////////////////////////////////////////////////////////
// Clipboard
////////////////////////////////////////////////////////////////

  /**
   * Copy the transfer data to the clipboard, then remove it.
   */
  public CommandArtifact doCut()
    throws Exception
  {
    if (!isCutEnabled()) return null;
    TransferEnvelope env = getTransferData();
    if (env == null) return null;
    // The clipboard is set before removal, so the data is already there even if removeTransferData
    // throws.
    Clipboard.getDefault().setContents(env);
    // The move action tells removeTransferData that the data leaves this widget.
    return removeTransferData(new TransferContext(null, ACTION_MOVE, env));
  }

  /**
   * Copy the transfer data to the clipboard.
   */
  public CommandArtifact doCopy()
    throws Exception
  {
    if (!isCopyEnabled()) return null;
    TransferEnvelope env = getTransferData();
    if (env != null) Clipboard.getDefault().setContents(env);
    // Copy changes nothing here, so there is no artifact to undo.
    return null;
  }

  /**
   * Insert the clipboard contents.
   */
  public CommandArtifact doPaste()
    throws Exception
  {
    if (!isPasteEnabled()) return null;
    // An empty clipboard leaves paste doing nothing.
    TransferEnvelope env = Clipboard.getDefault().getContents();
    if (env == null) return null;
    // Paste inserts with the copy action, since the clipboard keeps its contents.
    return insertTransferData(new TransferContext(null, ACTION_COPY, env));
  }

  /**
   * Remove the transfer data without touching the clipboard.
   */
  public CommandArtifact doDelete()
    throws Exception
  {
    if (!isDeleteEnabled()) return null;
    TransferEnvelope env = getTransferData();
    if (env == null) return null;
    // Delete uses the same removal as cut but leaves the clipboard unchanged.
    return removeTransferData(new TransferContext(null, ACTION_MOVE, env));
  }

  /**
   * Insert a copy of the transfer data.
   */
  public CommandArtifact doDuplicate()
    throws Exception
  {
    if (!isDuplicateEnabled()) return null;
    TransferEnvelope env = getTransferData();
    if (env == null) return null;
    // Duplicate inserts what getTransferData returned, without going through the clipboard.
    return insertTransferData(new TransferContext(null, ACTION_COPY, env));
  }

  /**
   * Rename the selection; nothing to rename by default.
   */
  public CommandArtifact doRename()
    throws Exception
  {
    return null;
  }

////////////////////////////////////////////////////////////////
// Transfer data
////////////////////////////////////////////////////////////////

  /**
   * Get the data to copy, cut or drag, or null if there is none.
   */
  public TransferEnvelope getTransferData()
    throws Exception
  {
    // By default there is no data, so cut, copy, delete and duplicate do nothing unless this is
    // overridden.
    return null;
  }

  /**
   * Remove the data that getTransferData returned.
   */
  public CommandArtifact removeTransferData(TransferContext cx)
    throws Exception
  {
    // Return an artifact that undoes the removal, or null. The default removes nothing.
    return null;
  }

  /**
   * Insert the data of the context's envelope.
   */
  public CommandArtifact insertTransferData(TransferContext cx)
    throws Exception
  {
    // Return an artifact that undoes the insert, or null. The default inserts nothing.
    return null;
  }

////////////////////////////////////////////////////////////////
// Drag and drop
////////////////////////////////////////////////////////////////

  /**
   * The mouse entered this widget while dragging.
   */
  public void dragEnter(TransferContext cx)
  {
  }

  /**
   * The mouse left this widget while dragging.
   */
  public void dragExit(TransferContext cx)
  {
  }

  /**
   * Return the actions this widget accepts for the drag, 0 for none.
   * By default a widget that can paste accepts what it can insert:
   * copy and move of string data.
   */
  public int dragOver(TransferContext cx)
  {
    if (!isPasteEnabled()) return ACTION_NONE;
    TransferEnvelope env = cx.getEnvelope();
    // Only envelopes that offer the string format are accepted by default.
    if (env == null || !env.supports(TransferFormat.string)) return ACTION_NONE;
    // This is the same value as ACTION_COPY_OR_MOVE.
    return ACTION_COPY | ACTION_MOVE;
  }

  /**
   * Drop the context's envelope here.
   */
  public CommandArtifact drop(TransferContext cx)
    throws Exception
  {
    // A drop inserts directly and does not check dragOver again.
    return insertTransferData(cx);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private boolean cutEnabled;
  private boolean copyEnabled;
  private boolean pasteEnabled;
  private boolean pasteSpecialEnabled;
  private boolean deleteEnabled;
  private boolean duplicateEnabled;
  private boolean renameEnabled;
}
