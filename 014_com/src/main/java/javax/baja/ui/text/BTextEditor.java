/*
 * Hosts a multi-line text editor widget whose work is split among six support objects (model,
 * controller, renderer, parser, command factory, selection) plus an options object, all created by
 * the no-arg constructor. Each support object is bound back to this editor through installSupport,
 * so the support classes can reach one another through the TextSupport getters. Focus, key, mouse
 * and input-method events are forwarded to the controller. The editor itself keeps the caret
 * position and caret visibility, and painting delegates each visible line and the caret to the
 * renderer. Copy, cut, paste and delete enable states are derived from editable, allowCopying and
 * whether the selection is empty.
 */
package javax.baja.ui.text;

import com.tridium.ui.CaretTracker;
import com.tridium.ui.theme.custom.nss.StyleUtils;

import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.gx.IRectGeom;
import javax.baja.gx.RectGeom;
import javax.baja.sys.BComplex;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.UndoManager;
import javax.baja.ui.event.BFocusEvent;
import javax.baja.ui.event.BInputMethodEvent;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.text.commands.InsertText;
import javax.baja.ui.text.commands.RemoveText;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferEnvelope;
import javax.baja.ui.transfer.TransferFormat;

/*
 A Model-View-Controller (MVC) implementation of a color coded text editor.

 All logic is split into one of these specialized classes:
 TextModel - data model of text
 TextController - manage view and model
 TextRenderer - paint views
 TextSelection - manage the selection state
 TextParser - parse and partition text
 TextCommandFactory - creation of commands
 */
public class BTextEditor
  extends BTransferWidget
  implements UndoManager.Scope
{
  /**
   * Defaults to true; when it changes, changed refreshes the command enable states and toggles the
   * "readonly" style class.
   */
  public static final Property editable = newProperty(0, true, null);

  public boolean getEditable() { return getBoolean(editable); }

  public void setEditable(boolean v) { setBoolean(editable, v, null); }

  /**
   * Published through fireTextModified with the caller's event passed as the payload.
   */
  public static final Topic textModified = newTopic(0, null);

  public void fireTextModified(BWidgetEvent event)
  {
    fire(BTextEditor.textModified, event, null);
  }

  public static final Topic selectionModified = newTopic(0, null);

  public void fireSelectionModified(BWidgetEvent event)
  {
    fire(BTextEditor.selectionModified, event, null);
  }

  public static final Topic inputMethodEvent = newTopic(0);

  /**
   * The event is routed to its handler before the topic fires, so listeners see it only after the
   * controller has processed it; any id other than the two handled ones throws and is never
   * published.
   */
  public final void fireInputMethodEvent(BInputMethodEvent event)
  {
    switch(event.getId())
    {
      // input method text changed
      case 1100: imTextChanged(event); break;
      // caret position changed
      case 1101: caretPositionChanged(event); break;
      default: throw new IllegalStateException();
    }
    fire(BTextEditor.inputMethodEvent, event, null);
  }

  public void caretPositionChanged(BInputMethodEvent e) {controller.caretPositionChanged(e);}

  public void imTextChanged(BInputMethodEvent e) {controller.imTextChanged(e);}

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * Chains to the no-arg constructor first, so every support object already exists when setText
   * reaches the model; enable states are recomputed once editable has its final value.
   */
  public BTextEditor(String text, boolean editable)
  {
    this();
    setText(text);
    setEditable(editable);
    updateEnableStates();
  }

  /**
   * The selection must be installed before updateEnableStates runs, because that method calls
   * selection.isEmpty.
   */
  public BTextEditor()
  {
    setModel(new TextModel());
    setController(new TextController());
    setRenderer(new TextRenderer());
    setParser(new TextParser());
    setCommandFactory(new TextCommandFactory());
    setSelection(new TextSelection());
    setOptions(BTextEditorOptions.make());
    updateEnableStates();
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  public TextModel getModel() { return model; }

  /**
   * Each support setter follows the same order: installSupport validates and rebinds first, and
   * only then is the field replaced, so a rejected instance leaves the old one in place.
   */
  public void setModel(TextModel p)
  {
    installSupport(model, p);
    model = p;
  }

  public TextController getController() { return controller; }

  public void setController(TextController p)
  {
    installSupport(controller, p);
    controller = p;
  }

  public TextParser getParser() { return parser; }

  public void setParser(TextParser p)
  {
    installSupport(parser, p);
    parser = p;
  }

  public TextCommandFactory getCommandFactory() { return commandFactory; }

  public void setCommandFactory(TextCommandFactory p)
  {
    installSupport(commandFactory, p);
    commandFactory = p;
  }


  public TextSelection getSelection() { return selection; }

  public void setSelection(TextSelection p)
  {
    installSupport(selection, p);
    selection = p;
  }


  public TextRenderer getRenderer() { return renderer; }

  public void setRenderer(TextRenderer p)
  {
    installSupport(renderer, p);
    renderer = p;
  }

  public BTextEditorOptions getOptions() {return options;}

  public void setOptions(BTextEditorOptions v)
  {
    if (v==null) throw new NullPointerException();
    options = v;
  }

  /**
   * A null instance throws NullPointerException, and reinstalling the same instance does nothing.
   * Any instance whose editor is already set, even to this editor, throws
   * IllegalArgumentException. The outgoing instance is unbound so it can later be installed
   * elsewhere.
   */
  private void installSupport(TextSupport oldOne, TextSupport newOne)
  {
    if (newOne==null) throw new NullPointerException();
    if (oldOne==newOne) return;
    if (newOne.editor!=null)
      throw new IllegalArgumentException("Already installed on another text widget");
    if (oldOne!=null) oldOne.editor = null;
    newOne.editor = this;
  }

////////////////////////////////////////////////////////////////
// BTextEditor
////////////////////////////////////////////////////////////////

  public final boolean isEditable() { return getEditable(); }

  /**
   * Returning false lets paint draw the margin line when showMargin is positive.
   */
  public boolean isSingleLine() { return false; }

  public String getText() { return model.getText(); }

  public void setText(String text) { model.setText(text); }

  public boolean getAllowCopying() { return allowCopying; }

  public void setAllowCopying(boolean b) { allowCopying = b; }

  public Position getCaretPosition() { return caretPos; }

  /**
   * Positions past the model's end are clamped to the end position, but no lower bound is applied.
   * Blinking pauses only while focused so the caret stays visible as it moves. The parent's
   * parent, not the direct parent, is notified if it is a CaretTracker, then the widget repaints.
   */
  public void moveCaretPosition(Position p)
  {
    Position max = model.getEndPosition();
    if (p.compareTo(max)>0) p = max;
    caretPos = p;
    if (hasFocus()) Blinker.pauseBlinking();
    scrollToVisible(p);

    BComplex parent = getParent();
    if(parent != null)
    {
      parent = parent.getParent();
      if(parent instanceof CaretTracker)
      {
        ((CaretTracker)parent).caretMoved(p);
      }
    }
    repaint();
  }

  public boolean isCaretBlinking() { return this == Blinker.getBlinkingWidget(); }

  /**
   * Stopping the blink also hides the caret so it is not left drawn. Any RuntimeException from
   * repaint is swallowed, so the blink state change still completes.
   */
  public void setCaretBlinking(boolean v)
  {
    if (v)
      Blinker.startBlinking(this);
    else
    {
      Blinker.stopBlinking();
      caretVisible = false;
    }
    try { repaint(); }
    catch(RuntimeException e) {}
  }

  /**
   * Sets caret visibility to the given state and repaints, ignoring any RuntimeException from
   * repaint.
   */
  void blinkCaret(boolean on)
  {
    caretVisible = on;
    try { repaint(); }
    catch(RuntimeException e) {}
  }

  /**
   * Inside a scroll pane, the pane's height minus 4 is used instead of this widget's own height.
   * For example, a pane 204 high with 20-pixel lines gives (204-4)/20 = 10 lines; the result is
   * truncated.
   */
  public int getVisibleLineCount()
  {
    double h = getHeight();
    BWidget parent = getParentWidget();
    if (parent instanceof BScrollPane) h = parent.getHeight()-4;
    return (int)(h/renderer.getLineHeight());
  }

  /**
   * Builds a rectangle padded by one column width on each side and one line height above and below
   * the caret cell, so nearby text scrolls into view too. For example, caret x 50, column width 8
   * and line height 16 give a rectangle from x 42 that is 24 wide. Positions on lines beyond the
   * model return without scrolling.
   */
  public void scrollToVisible(Position p)
  {
    if (p.line >= model.getLineCount()) return;
    Line line = model.getLine(p.line);
    BInsets insets = getInsets();
    double lineHeight = renderer.getLineHeight();
    double colWidth = renderer.getColumnWidth(line, p.column);
    double x = renderer.columnToX(line, p.column) + insets.left;
    double y = p.line*lineHeight + insets.top;
    double w = colWidth;
    double h = renderer.getLineHeight() + insets.top;
    scrollToVisible(new RectGeom(x - colWidth, y - lineHeight, w+colWidth*2.0, h+lineHeight*2.0));
  }

  public Position getPositionAt(double x, double y)
  {
    BInsets insets = getInsets();
    x -= insets.left;
    // The line index truncates toward zero and is then clamped to the lines of the model.
    int line = (int)((y - insets.top)/renderer.getLineHeight());
    line = (int)Math.ceil(line);
    line = Math.max(0, Math.min(line, renderer.getModel().getLineCount()-1));
    Line lineText = renderer.getModel().getLine(line);
    int col = renderer.xToColumn(lineText, x);
    return new Position(line, col);
  }

  /**
   * The model's preferred text size is grown by the static insets on every side.
   */
  public void computePreferredSize()
  {
    BInsets insets = getInsets();
    setPreferredSize(model.getPreferredWidth()+insets.left+insets.right,
                     model.getPreferredHeight()+insets.top+insets.bottom);
  }

  /**
   * The editor has no child widgets to arrange.
   */
  public void doLayout(BWidget[] kids) {}


  protected BInsets getInsets() { return insets; }

  public void paint(Graphics g)
  {
    // our cached items
    TextModel model        = this.model;
    TextRenderer renderer  = this.renderer;
    double count           = model.getLineCount();
    double lineHeight      = renderer.getLineHeight();
    Position selStart      = getSelection().getStart();
    Position selEnd        = getSelection().getEnd();

    // get clipping region
    IRectGeom clip = g.getClipBounds();

    // compute number of lines to paint
    BInsets insets = getInsets();
    int lineStart = Math.max(0, (int)((clip.y()-insets.top)/lineHeight));
    int lineEnd   = (int)Math.min(count-1, (int)((clip.y()+clip.height()-insets.top)/lineHeight));

    // paint background
    getRenderer().paintBackground(g);

    // translate to inset
    g.translate(insets.left, insets.top);

    // paint margin (skipped when showMargin is not positive or the editor is single line)
    int showMargin = getOptions().getShowMargin();
    if (showMargin > 0 && !isSingleLine())
    {
      g.setBrush(getOptions().getColorCoding().getWhitespace());
      // The margin's x position is showMargin columns, each as wide as the renderer's width for
      // column 0 of a null line.
      double x = showMargin*renderer.getColumnWidth(null, 0);
      g.strokeLine(x, clip.y(), x, clip.y()+clip.height());
    }

    // paint lines
    for(int line=lineStart; line<=lineEnd; ++line)
    {
      Line lineText = model.getLine(line);
      lineInfo.line = lineText;
      lineInfo.lineIndex = line;
      lineInfo.selectionStartColumn = -1;
      lineInfo.selectionEndColumn = -1;
      if (selStart != null && selStart.line<=line && line<=selEnd.line)
      {
        lineInfo.selectionStartColumn = selStart.line==line ? selStart.column : 0;
        lineInfo.selectionEndColumn   = selEnd.line==line ? selEnd.column : Integer.MAX_VALUE;
      }
      // The renderer paints each line at y 0, so the graphics origin is shifted to the line's top
      // and shifted back afterward to keep the later translations correct.
      g.translate(0, line*lineHeight);
      renderer.paintLine(g, lineInfo);
      g.translate(0, -line*lineHeight);
    }

    // paint caret
    if (caretVisible)
    {
      // The caret is painted after all lines so it sits on top of them; its selection columns are
      // cleared so it is not drawn as selected.
      int line = caretPos.line;
      lineInfo.line = model.getLine(line);
      lineInfo.lineIndex = line;
      lineInfo.selectionStartColumn = -1;
      lineInfo.selectionEndColumn = -1;
      g.translate(0, line*lineHeight);
      renderer.paintCaret(g, lineInfo, caretPos.column);
      g.translate(0, -line*lineHeight);
    }

    // restore translate
    g.translate(-insets.left, -insets.top);
  }

////////////////////////////////////////////////////////////////
// Widget
////////////////////////////////////////////////////////////////

  public String getStyleSelector() { return "text-editor"; }

  public boolean isFocusTraversable() { return controller.isFocusTraversable(); }

  /**
   * The controller handles focus first, then the caret is scrolled into view.
   */
  public void focusGained(BFocusEvent e)
  {
    controller.focusGained(e);
    scrollToVisible(caretPos);
  }

  public void focusLost(BFocusEvent e)
  {
    controller.focusLost(e);
  }

////////////////////////////////////////////////////////////////
// Key
////////////////////////////////////////////////////////////////

  public void keyPressed(BKeyEvent e)
  {
    controller.keyPressed(e);
  }

  public void keyReleased(BKeyEvent e)
  {
    controller.keyReleased(e);
  }

  public void keyTyped(BKeyEvent e)
  {
    controller.keyTyped(e);
  }

  /**
   * Ids not listed still reach listeners, because the keyEvent topic fires for every event after
   * any routing.
   */
  public void fireKeyEvent(BKeyEvent event)
  {
    switch(event.getId())
    {
      // key typed
      case 400: keyTyped(event); break;
      // key pressed
      case 401: keyPressed(event); break;
      // key released
      case 402: keyReleased(event); break;
    }
    fire(BWidget.keyEvent, event, null);
  }

////////////////////////////////////////////////////////////////
// Mouse
////////////////////////////////////////////////////////////////

  public void mousePressed(BMouseEvent e)
  {
    controller.mousePressed(e);
  }

  public void mouseReleased(BMouseEvent e)
  {
    controller.mouseReleased(e);
  }

  public void mouseEntered(BMouseEvent e)
  {
    controller.mouseEntered(e);
  }

  public void mouseExited(BMouseEvent e)
  {
    controller.mouseExited(e);
  }

  public void mouseMoved(BMouseEvent e)
  {
    controller.mouseMoved(e);
  }

  public void mouseDragged(BMouseEvent e)
  {
    controller.mouseDragged(e);
  }

  public void mousePulsed(BMouseEvent e)
  {
    controller.mousePulsed(e);
  }

////////////////////////////////////////////////////////////////
// Command
////////////////////////////////////////////////////////////////

  public void changed(Property p, Context cx)
  {
    // A null property triggers a full refresh of the command enable states. The editable property
    // also refreshes them and toggles "readonly"; enabled toggles the "disabled" style class.
    if (p == null)
    {
      // Every property change ends with a repaint.
      updateEnableStates();
    }
    else if(p == editable)
    {
      updateEnableStates();
      StyleUtils.toggleStyleClass(this, "readonly", (!getEditable()));
    }
    else if(p == enabled)
    {
      StyleUtils.toggleStyleClass(this, "disabled", (!isEnabled()));
    }
    repaint();
  }

  /**
   * Example: when not editable, allowCopying is true and text is selected, only copy is enabled,
   * and cut, paste and delete are disabled. Paste depends only on editable.
   */
  public void updateEnableStates()
  {
    boolean write  = getEditable();
    boolean sel    = !selection.isEmpty();
    setCopyEnabled(getAllowCopying()  && sel);
    setCutEnabled(getAllowCopying() && write && sel);
    setPasteEnabled(write);
    setDeleteEnabled(write && sel);
  }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////
  public void updateAnchorX() { updateAnchorX(getCaretPosition()); }

  /**
   * Stores in the model the renderer's pixel x for the given position's column; the position's
   * line must exist in the model.
   */
  public void updateAnchorX(Position p)
  {
    TextModel model = getModel();
    Line line = model.getLine(p.line);
    model.setAnchorX(getRenderer().columnToX(line, p.column));
  }

////////////////////////////////////////////////////////////////
// Calling Commands
////////////////////////////////////////////////////////////////

  /**
   * Invoke the find command.
   */
  public CommandArtifact doFind() throws Exception
  {
    // Each find, replace and goto call builds a fresh command by name from the factory and invokes
    // it at once, returning its artifact.
    return commandFactory.make("find").doInvoke();
  }

  /**
   * Invoke the find previous command.
   */
  public CommandArtifact doFindPrev() throws Exception
  {
    return commandFactory.make("findPrev").doInvoke();
  }

  /**
   * Invoke the find next command.
   */
  public CommandArtifact doFindNext() throws Exception
  {
    return commandFactory.make("findNext").doInvoke();
  }

  /**
   * Invoke the replace command.
   */
  public CommandArtifact doReplace() throws Exception
  {
    return commandFactory.make("replace").doInvoke();
  }

  /**
   * Invoke the goto command.
   */
  public CommandArtifact doGoto() throws Exception
  {
    return commandFactory.make("goTo").doInvoke();
  }

  /**
   * Delete selected text.
   */
  public CommandArtifact doDelete() throws Exception
  {
    // Removal is delegated to RemoveText, which is also used for the transfer path.
    return new RemoveText(this).doInvoke();
  }

////////////////////////////////////////////////////////////////
// Transfer
////////////////////////////////////////////////////////////////

  public TransferEnvelope getTransferData() throws Exception
  {
    // Wraps the model's selected text as the transfer payload.
    return TransferEnvelope.make(getModel().getSelectedText());
  }

  public CommandArtifact removeTransferData(TransferContext cx) throws Exception
  {
    return new RemoveText(this).doInvoke();
  }

  public CommandArtifact insertTransferData(TransferContext cx) throws Exception
  {
    // The envelope's string format data is cast to String and inserted through InsertText.
    String s = (String)cx.getEnvelope().getData(TransferFormat.string);
    return new InsertText(this, s).doInvoke();
  }

////////////////////////////////////////////////////////////////
// Undo
////////////////////////////////////////////////////////////////

  public UndoManager getInstalledUndoManager() { return undoManager; }

  /**
   * Stores the undo manager only; nothing else in this class reads it.
   */
  public void setInstalledUndoManager(UndoManager p) { undoManager = p; }

////////////////////////////////////////////////////////////////
// TextSupport
////////////////////////////////////////////////////////////////

  public static abstract class TextSupport
  {
    /**
     * Getters read the bound editor's fields directly, so they always reflect the editor's current
     * support objects. Before the instance is installed, editor is null and these getters throw
     * NullPointerException.
     */
    public final BTextEditor getEditor() { return editor; }

    public TextModel getModel() { return editor.model; }

    public TextController getController() { return editor.controller; }

    public TextRenderer getRenderer() { return editor.renderer; }

    public TextSelection getSelection() { return editor.selection; }

    public BTextEditorOptions getOptions() { return editor.options; }

    public TextParser getParser() { return editor.parser; }

    public TextCommandFactory getCommandFactory() { return editor.commandFactory; }

    public BWidgetShell getShell() { return editor.getShell(); }

    /**
     * Set and cleared only by installSupport; a non-null value marks the instance as bound.
     */
    BTextEditor editor;
  }

////////////////////////////////////////////////////////////////
// Icon
////////////////////////////////////////////////////////////////

  private static final BIcon icon = BIcon.std("widgets/textEditor.png");
  public BIcon getIcon() { return icon; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static BInsets insets  = BInsets.make(0.0, 5.0, 0.0, 5.0);

  private TextModel model;
  private TextController controller;
  private TextRenderer renderer;
  private TextSelection selection;
  private TextParser parser;
  private TextCommandFactory commandFactory;
  private BTextEditorOptions options;
  /**
   * One instance per editor, reused for every painted line and the caret to avoid allocating
   * during paint.
   */
  private TextRenderer.LineInfo lineInfo  = new TextRenderer.LineInfo();

  /**
   * Starts at the first column of the first line and is changed by moveCaretPosition.
   */
  private Position caretPos = new Position(0, 0);
  /**
   * False until blinkCaret turns it on; paint draws the caret only while it is true.
   */
  private boolean caretVisible;
  private boolean firstPaint  = true;
  /**
   * Defaults to true; setting it does not recompute enable states until updateEnableStates runs.
   */
  private boolean allowCopying = true;
  private UndoManager undoManager = null;

  //region Type

  public static final Type TYPE = Sys.loadType(BTextEditor.class);

  //endregion Type
}
