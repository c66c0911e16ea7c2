package javax.baja.ui.pane;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.Graphics;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.text.BTextEditor;

/**
 * A text editor in a scroll pane, sized by rows and columns.
 */
public class BTextEditorPane
  extends BScrollPane
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTextEditorPane.class);

  public BTextEditorPane()
  {
    this(new BTextEditor(), 10, 40);
  }

  public BTextEditorPane(BTextEditor editor, int rows, int columns)
  {
    super(editor);
    this.rows = rows;
    this.columns = columns;
  }

  public BTextEditorPane(String text, int rows, int columns, boolean editable)
  {
    this(new BTextEditor(text, editable), rows, columns);
  }

  public BTextEditorPane(String text, int rows, int columns)
  {
    this(text, rows, columns, true);
  }

  public BTextEditorPane(int rows, int columns)
  {
    this("", rows, columns, true);
  }

  public BTextEditor getEditor() { return (BTextEditor)getContent(); }

  public String getText() { return getEditor().getText(); }

  public void setText(String text) { getEditor().setText(text); }

  /**
   * Grows the scroll pane's size to at least rows by columns of the editor's text. With 40 columns
   * of 7, 10 lines of 15 and a bar 16 wide, that is 296x166.
   */
  public void computePreferredSize()
  {
    super.computePreferredSize();
    BTextEditor ed = getEditor();
    double w = columns * ed.getRenderer().getColumnWidth(null, 0);
    double h = rows * ed.getRenderer().getLineHeight();
    // The vertical bar's width is added on both axes, leaving room for a bar on either side.
    double sb = getVscrollBar().getPreferredWidth();
    setPreferredSize(Math.max(getPreferredWidth(), w + sb), Math.max(getPreferredHeight(), h + sb));
  }

  public void paint(Graphics g)
  {
    // The border goes on after the content so nothing paints over it.
    super.paint(g);
    Theme.textEditorPane().paintBorder(g, this);
  }

  /**
   * Every constructor sets both values; 10 and 40 match the no-argument constructor.
   */
  private int rows = 10;
  private int columns = 40;
}
