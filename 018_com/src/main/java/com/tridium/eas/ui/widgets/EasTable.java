/*
 * Provides a Swing table that sizes its columns to their text, shows a right-click export popup,
 * and can export its rows as CSV or print them as pages. Column widths come from
 * calculatePreferredColumnWidth, which measures the header and each rendered cell; doLayout and
 * getPagePrinters then stretch or shrink those widths to fit the component or the printable page.
 * For printing, getPagePrinters feeds rows one at a time into EasTablePage objects, starting a new
 * page whenever a row does not fit, and each page later draws its own title, headers, rows and
 * grid lines. The lazily built fonts and font metrics are shared by measuring, paging and drawing,
 * so all three agree on text sizes. CSV export reads the same rendered text through getText.
 */
package com.tridium.eas.ui.widgets;

import com.tridium.eas.ui.NavigationManager;
import com.tridium.eas.ui.ResourceManager;
import com.tridium.ui.theme.Theme;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.TextAttribute;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.baja.units.UnitDatabase;
import javax.baja.util.Lexicon;
import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class EasTable extends javax.swing.JTable implements MouseListener
{
	public EasTable(TableModel typedModel, boolean editable, Lexicon lex)
	{
		this(null, typedModel, editable, lex);
	}

	public EasTable(ResourceManager resources, TableModel typedModel, Lexicon lex)
	{
		this(resources, typedModel, true, lex);
	}
	
	/**
	 * When editable, builds one shared editor of each kind for subclasses to hand out through the
	 * protected getters; the two tree-based unit editors are only built when resources is
	 * non-null, so their getters return null otherwise. A non-editable table gets no editors and
	 * instead renders Object cells without a focus border.
	 */
	public EasTable(ResourceManager resources, TableModel typedModel, boolean editable, Lexicon lex)
	{
		super(typedModel);
		this.lex = lex;

		if(editable)
		{
			euComboBox = new UnitComboBox(lex);
	
			stringEditor = new DefaultCellEditor(new EasTextField());
			numberEditor = new DefaultCellEditor(new NumberTextField());
			unitEditor = new DefaultCellEditor(euComboBox);
			typeEditor = new DefaultCellEditor(new XpComboBox(UnitDatabase.getDefault().getQuantities()));
			measureEditor = new DefaultCellEditor(new XpComboBox(UnitDatabase.getDefault().getQuantities()));
			
			if(resources!=null)
			{
				unitAndTypeEditor = new TreeComboBoxTableEditor(new UnitTreeComboBox(resources, true, lex));
				unitAndMeasureEditor = new TreeComboBoxTableEditor(new UnitTreeComboBox(resources, false, lex));
			}
		}
		else
			setDefaultRenderer(classForName("java.lang.Object"), new NoFocusCellRenderer());
			
		addMouseListener(new EasTablePopupMouseListener(this));
		
		setTableHeader(new EasTableHeader(this, getColumnModel()));
		
		// The default handler builds its DefaultPopup on the first right-click and reuses it
		// afterwards.
		setPopupHandler(
      new ListPopupHandler()
      {
      	public void openPopup(Object source, int row, int x, int y)
        {
        	if ( defaultPopup == null ) defaultPopup = new DefaultPopup(EasTable.this);
        	defaultPopup.show( EasTable.this, x, y );
        }
      }
    );
	}
	
	/**
	 * Clears the model's sort order when the model supports it, then gives every column whatever
	 * header renderer a freshly built TableColumn carries by default, dropping any per-column
	 * renderer set while sorting, and repaints the header.
	 */
	public void resetSorting()
	{
		TableModel model = getModel();
		if (model != null && (model instanceof AbstractRowMappedTableModel))
		{
			((AbstractRowMappedTableModel)model).resetSorting();
		}
		TableColumnModel columnModel = getColumnModel();
        int numColumns = columnModel.getColumnCount();
        TableCellRenderer defaultHeaderRenderer = new TableColumn().getHeaderRenderer();
		for(int i = 0; i < numColumns; i++)
		{
			TableColumn tc = columnModel.getColumn(i);
			tc.setHeaderRenderer(defaultHeaderRenderer);
		}
		getTableHeader().repaint();
	}

	/**
	 * Shows a tooltip only for a cell whose rendered content is wider than the cell's rectangle,
	 * so text that is already fully visible gets none; the tip is the cell's full text from
	 * getText.
	 */
	public String getToolTipText(MouseEvent eMouse)
	{
		String result = null;

		int row = rowAtPoint(eMouse.getPoint());
		int col = columnAtPoint(eMouse.getPoint());

		if(row < 0 || col < 0)
			return result;

		TableCellRenderer tcr = getCellRenderer(row, col);
		Component    c = tcr.getTableCellRendererComponent(this, getValueAt(row, col), false, false, row, col);

		if((c.getPreferredSize().getWidth() > getCellRect(row, col, true).getWidth()))
			result = getText(row, col);

		return result;
	}
	
	public String getColumnToolTipText(int columnPosition)
	{
		// The view position is converted to a model index first, because columns may have been
		// reordered; blank or null names give no tooltip.
		String columnName = getModel().getColumnName(convertColumnIndexToModel(columnPosition));
		if (columnName == null || columnName.trim().length() == 0) return null;
		return getModel().getColumnName(convertColumnIndexToModel(columnPosition));
	}

	/**
	 * Per-column text length limit applied by the string and number editors; always -1 here, and
	 * subclasses can override it per column.
	 */
	public int getColumnMaxLength(int i)
	{
		return -1;
	}

	public void setTitle(String t)    { this.title = t; }
	public String getTitle()          { return title; }
	public String getSubtitle()       { return subtitle; }
	public void setSubtitle(String s) { this.subtitle = s; }

	protected TableCellEditor getTypeEditor() { return typeEditor; }
	protected TableCellEditor getMeasureEditor() { return measureEditor; }
	protected TableCellEditor getUnitAndTypeEditor() { return unitAndTypeEditor; }
	protected TableCellEditor getUnitAndMeasureEditor() { return unitAndMeasureEditor; }

	protected TableCellEditor getStringEditor()
	{
		return getStringEditor(-1);
	}

	/**
	 * The same editor instance serves every column, so its maximum length is reset on each call;
	 * without a column, or with -1, it gets -1, otherwise the column's limit.
	 */
	protected TableCellEditor getStringEditor(int col)
	{
		EasTextField etf = (EasTextField)stringEditor.getComponent();

		if(col == -1)
			etf.setMaxLength(-1);
		else
			etf.setMaxLength(getColumnMaxLength(col));

		return stringEditor;
	}

	protected TableCellEditor getNumberEditor()
	{
		return getNumberEditor(-1);
	}

	/**
	 * Same scheme as getStringEditor, applied to the shared numeric editor.
	 */
	protected TableCellEditor getNumberEditor(int col)
	{
		EasTextField etf = (EasTextField)numberEditor.getComponent();

		if(col == -1)
			etf.setMaxLength(-1);
		else
			etf.setMaxLength(getColumnMaxLength(col));

		return numberEditor;
	}
	
	public void setPopupHandler(ListPopupHandler ph)
  {
  	this.popupHandler = ph;
  }

  /**
   * Only a right-button release on an enabled table opens the popup; the row argument is always
   * -1, so handlers cannot rely on it to know which row was clicked.
   */
  public void mouseReleased(MouseEvent e)
  {
    if( popupHandler == null ) return;
    if ( ( e.getModifiers() & InputEvent.BUTTON3_MASK ) == 0 ) return;
    if( !isEnabled() ) return;
    if( popupHandler != null ) popupHandler.openPopup( this, -1, e.getX(), e.getY() );
  }
	
  public void mousePressed( MouseEvent e ) { }
  public void mouseClicked( MouseEvent e ) {  }
  public void mouseEntered( MouseEvent e ) { }
  public void mouseExited( MouseEvent e ) { }

  /**
   * Built once and cached. The table sits in a custom viewport painted with the table's
   * background, and the viewport also gets this table as mouse listener, so right-clicks on empty
   * space below the last row still open the popup.
   */
  public JScrollPane getScrollPane()
  {
    if ( scrollPane != null ) {
      return scrollPane;
    }
    EasTableViewport viewport = new EasTableViewport(getBackground());
    viewport.addMouseListener(this);
    viewport.add(this);
    scrollPane = new JScrollPane();
    scrollPane.setViewport(viewport);
    return scrollPane;
  }
  
  //////////////////////////////////////////////////////////////////
  // stretching and the layout manager
  //////////////////////////////////////////////////////////////////
  protected int getColumnWeight(int col) { return 0; }
  
  /**
   * Each column starts at its measured text width plus 2 pixels of margin on each side and 1 for
   * the separator. Example with no weights: columns measured 50 and 30 become 55 and 35, total 91
   * with the right border; in a 200-pixel table the 109 spare pixels are split by size, giving
   * about 120.9 and 76.9.
   */
  public void doLayout()
  {
    double[] columnSize;
    double   totalWidth = 0;

    double horizMargin = 2;
    double horizSep    = 1;
    
    columnSize = new double[getModel().getColumnCount()];

    int totalWeight = 0;

    int width = getSize().width;

    for( int col = 0; col < columnSize.length; col++ )
    {
      columnSize[col] = calculatePreferredColumnWidth( col ) + horizMargin + horizMargin + horizSep;
      totalWidth += columnSize[col];
      totalWeight += getColumnWeight(col);
    }

    totalWidth += horizSep;  // extra for rightmost border

    // Shrinking: weighted columns give up width by weight, while zero-weight columns share the
    // overflow by size relative to all columns except the first. A zero-weight first column is
    // never shrunk.
    if ( totalWidth >= width )
    {
      double diff = totalWidth - width;

      for( int col = 0; col < columnSize.length; col++ )
      {
      	if(getColumnWeight(col) == 0)
      	{
      		if(col > 0) columnSize[col] -= diff * columnSize[col] / (totalWidth - columnSize[0]);
      	}
      	else
        columnSize[col] -= diff * getColumnWeight(col) / totalWeight;
      }
    }
    else
    {
      // Growing: zero-weight columns grow by their share of the total width, weighted ones by
      // weight. totalWeight is only used as a divisor for columns whose own weight is non-zero, so
      // it cannot be zero there.
      double diff = width - totalWidth;

      for( int col = 0; col < columnSize.length; col++ )
      {
      	if(getColumnWeight(col) == 0)
      		columnSize[col] += diff * columnSize[col] / totalWidth ;// columns with zero weight still get a bit bigger
      	else
      		columnSize[col] += diff * getColumnWeight(col) / totalWeight;
      }
    }

    // Preferred widths are set before super.doLayout so the standard layout uses them; fractions
    // are truncated.
    for( int col = 0; col < columnSize.length; col++ ) getColumnModel().getColumn( col ).setPreferredWidth( (int) columnSize[col] );

    super.doLayout();
  }

  ////////////////////////////////////////////////////////////////////////////////
  // Printer Code
  // 
  //  The complexity here is shared between the JTable subclass and the Printable.
  //  JTable computes the preferred column size.  Printable does the printing...
  ////////////////////////////////////////////////////////////////////////////////

  /**
   * Returns a List of pages printed from this EasTable.
   */
  public List getPagePrinters(PageFormat pageFormat)
  {
    ArrayList result = new ArrayList();

    double[] columnSize;
    double   tableWidth = 0;

    double horizMargin = 3;
    double horizSep = 1;

    columnSize = new double[getModel().getColumnCount()];

    int totalWeight = 0;
    // compute preferredSizes for each column
    for( int col = 0; col < columnSize.length; col++ )
    {
      columnSize[col] = calculatePreferredColumnWidth( col ) + horizMargin + horizMargin + horizSep;
      tableWidth += columnSize[col];
      totalWeight += getColumnWeight(col);
    }

    tableWidth += horizSep;  // extra for rightmost border

    // Too wide for the page: every column shrinks by the same fraction, regardless of weight.
    // Example: a 600-pixel table on a 450-pixel page loses 25%, so a 100-pixel column becomes 75;
    // anything ending at 7 or less is raised to 8.
    if ( tableWidth >= pageFormat.getImageableWidth() )
    {
      double reduction = (tableWidth - pageFormat.getImageableWidth()) / tableWidth;
      for( int col = 0; col < columnSize.length; col++ )
      {
        columnSize[col] -= columnSize[col] * reduction;
        if (columnSize[col] <= 7) columnSize[col] = 8; // 7 is an arbitrary rather small size
      }
    }
    else
    {
      // Narrower than the page: weighted columns split the spare width by weight; zero-weight
      // columns only grow when no column has a weight, and then in proportion to their size.
      double gain = pageFormat.getImageableWidth() - tableWidth;

      for( int col = 0; col < columnSize.length; col++ )
      {
      	if(getColumnWeight(col) == 0)
      	{
      		if(totalWeight == 0)
      		  columnSize[col] += gain * columnSize[col] / tableWidth ;
      	}
      	else
          columnSize[col] += gain * getColumnWeight(col) / totalWeight;
      }
    }

    EasTablePage easTablePage = new EasTablePage(pageFormat, columnSize);

    // Rows are added in model order. When addRow reports that a row does not fit, the current page
    // is stored and the next page starts with that row already on it, so every row lands on
    // exactly one page.
    for( int r = 0; r < getModel().getRowCount(); r++ )
    {
      double neededSpace = easTablePage.addRow(r);
      if (neededSpace > 0)
      {
        result.add(easTablePage);
        easTablePage = easTablePage.nextPage(neededSpace);
      }
    }

    // The last page is always added, so a model with no rows still yields one page holding the
    // title and headers.
    result.add(easTablePage);

    return result;
  }

  /**
   * One printed page. Layout state is computed when rows are added, and print draws from it later;
   * the header lines and their heights are shared with following pages through nextPage.
   */
  private class EasTablePage implements Printable
  {
    /**
     * Starting height is the header and title space, which every page reserves.
     */
    public EasTablePage(PageFormat pageFormat, double[] columnSize)
    {
      this.columnSize = columnSize;
      this.pageFormat = pageFormat;
      initHeaders();
      initColumnPosition();
      totalHeight = headerHeight + titleHeight;
      rowIndices = new ArrayList();
    }

    /**
     * Used by nextPage: reuses the header and title measurements, starts at the given height, and
     * seeds the page with the row that did not fit on the previous one.
     */
    private EasTablePage(PageFormat pageFormat, double[] columnSize, double headerHeight, double titleHeight, ArrayList headers, double totalHeight, int remainingRowIndex)
    {
      this.columnSize = columnSize;
      initColumnPosition();
      this.pageFormat = pageFormat;
      this.headerHeight = headerHeight;
      this.titleHeight = titleHeight;
      this.totalHeight = totalHeight;
      this.headers = headers;
      rowIndices = new ArrayList();
      if (remainingRowIndex >= 0) rowIndices.add(new Integer(remainingRowIndex));
    }

    /**
     * Left edge of each column, as a running sum of the widths; e.g. widths 40, 60, 30 give
     * positions 0, 40, 100.
     */
    private void initColumnPosition()
    {
      columnPosition = new double[columnSize.length];
      double pos = 0;
      for(int i=0; i<columnSize.length; i++)
      {
        columnPosition[i] = pos;
        pos += columnSize[i];
      }
    }

    public EasTablePage nextPage(double rowHeightNeeded)
    {
      return new EasTablePage(pageFormat, columnSize, headerHeight, titleHeight, headers, rowHeightNeeded, remainingRowIndex);
    }
    
    /**
     * A row's height is that of its tallest wrapped cell: 3 above, 3 below, 1 separator, plus one
     * font height per wrapped line. Returns 0 when the row fits and was added; otherwise it
     * remembers the row and returns the starting height of the next page, which is header plus
     * title plus this row.
     */
    public double addRow(int r)
    {
      double rowHeight = 0;
      double horizMargin = 3;  // 3 above and 3 below
      double horizSep = 1;

      for( int c = 0; c < getModel().getColumnCount(); c++ )
      {
        JLabel cr = (JLabel) getCellRenderer(r, c).getTableCellRendererComponent(EasTable.this, getModel().getValueAt(r, c), false, false, r, c);

        double preferredSize = columnSize[c] - horizMargin - horizMargin - horizSep;

        ArrayList sa = getCellLines(cr.getText(), getCellFontMetrics(), preferredSize);

        double xRowHeight = horizMargin + horizMargin + horizSep + sa.size() * getCellFontMetrics().getHeight();

        rowHeight = Math.max(rowHeight, xRowHeight);
      }

      // The fit test counts one more separator pixel than is added to totalHeight, so the page
      // keeps a pixel free for its bottom border.
      if ( (totalHeight + rowHeight + horizSep) > pageFormat.getImageableHeight())
      {
        // the row moves to the next page
        this.remainingRowIndex = r;
        return headerHeight + titleHeight + rowHeight;
      }
      else
      {
        rowIndices.add(new Integer(r));
        totalHeight += rowHeight;
        return 0;
      }
    }

    /**
     * Draws only this page's rows; the page index argument is not used. Heights and wraps are
     * recomputed with the same formula addRow used, so the drawn rows match the paging decision.
     */
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
    {
      Graphics2D g2d = (Graphics2D)graphics;
      // Shifting to the imageable origin lets all later coordinates start at 0, 0.
      g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

      int margin = 3;
      int linePad = 1;

      int yPos = 0;

      int tableWidth = getPrintTableWidth();

      // Title and subtitle lines are wrapped to the table width and centred over it, not over the
      // page.
      if (getTitle() != null)
      {
        g2d.setColor(Color.black);
        g2d.setFont(getTitleFont());
        ArrayList sa = getCellLines(getTitle(), getTitleFontMetrics(), tableWidth);
        for(Iterator iter=sa.iterator(); iter.hasNext(); )
        {
          String s = (String)iter.next();
          int xPixels = getTitleFontMetrics().stringWidth(s);
          g2d.drawString(s, (tableWidth / 2) - xPixels / 2,
                        yPos + margin + getTitleFontMetrics().getHeight() - getTitleFontMetrics().getDescent());
          yPos += margin + getTitleFontMetrics().getHeight();

        }
      }

      if (getSubtitle() != null)
      {
        g2d.setColor(Color.black);
        g2d.setFont(getSubtitleFont());
        ArrayList sa = getCellLines(getSubtitle(), getSubtitleFontMetrics(), tableWidth);
        for(Iterator iter=sa.iterator(); iter.hasNext(); )
        {
          String s = (String)iter.next();
          int xPixels = getSubtitleFontMetrics().stringWidth(s);
          g2d.drawString(s, (tableWidth / 2) - xPixels / 2,
                        yPos + getSubtitleFontMetrics().getHeight() - getSubtitleFontMetrics().getDescent());
          yPos += margin + getSubtitleFontMetrics().getHeight();

        }
      }


        // print headers
        int headerStartY = yPos;

        g2d.setFont(getHeaderFont());

      // Headers get a gray background with white text, each wrapped line centred in its column.
      // The gray fill covers the column's left line, which is why the vertical lines are drawn
      // again after the rows.
      Color headerBackColor = new Color(153, 153, 153);

      for( int c = 0; c < getModel().getColumnCount(); c++ )
      {
        g2d.setColor(Color.black);
        g2d.drawLine((int)columnPosition[c], headerStartY, (int)columnPosition[c], headerStartY + (int)headerHeight);
        g2d.setColor(headerBackColor);
        g2d.fillRect((int)columnPosition[c], headerStartY, (int)columnSize[c], (int)headerHeight);


        ArrayList sa = (ArrayList)headers.get( c );

        for (int i = 0; i < sa.size(); i++)
        {
          String s = (String) sa.get(i);
          int xPixels = getHeaderFontMetrics().stringWidth(s);
          int cellXPos = (int)(columnPosition[c] + columnSize[c] / 2.0 - xPixels/2);
          int cellYPos = yPos + margin + (i+1) * getHeaderFontMetrics().getHeight() - getHeaderFontMetrics().getDescent();
          g2d.setColor(Color.white);
          g2d.drawString(s, cellXPos, cellYPos);
        }
      }

      int lineStartY = yPos + (int)headerHeight;

      // draw black lines above the headers
      g2d.setColor(Color.black);
      g2d.drawLine(0,          headerStartY, tableWidth + 0, headerStartY);
      g2d.drawLine(tableWidth, headerStartY, tableWidth,     lineStartY);


      g2d.setFont(getCellFont());

      // print rows
      for (int i = 0; i < rowIndices.size(); i++)
      {
        int rowIndex = ((Integer)rowIndices.get(i)).intValue();
        int rowHeight = 0;
        for( int c = 0; c < getModel().getColumnCount(); c++ )
        {
          JLabel cr = (JLabel) getCellRenderer(rowIndex, c).getTableCellRendererComponent(EasTable.this, getModel().getValueAt(rowIndex, c), false, false, rowIndex, c);

          int preferredWidth = (int)(columnSize[c] - margin - margin - linePad);
          ArrayList sa = getCellLines(cr.getText(), getCellFontMetrics(), preferredWidth);
          for(int j=0; j<sa.size(); j++)
          {
            String s = (String)sa.get(j);
            int xPixels = getCellFontMetrics().stringWidth(s);

            int xInt;
            // Cell text follows the renderer's horizontal alignment: right-aligned text ends 3
            // pixels inside the right edge, centred text is centred in the column, and anything
            // else starts 3 pixels in from the left.
            if (cr.getHorizontalAlignment() == JLabel.RIGHT)
              xInt = (int)(columnPosition[c] + columnSize[c] - margin - xPixels);
            else if (cr.getHorizontalAlignment() == JLabel.CENTER)
              xInt = (int)(columnPosition[c] + columnSize[c] / 2.0 - xPixels/2);
            else
              xInt = (int)(columnPosition[c] + margin);

            int yInt = lineStartY + margin + (j+1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
            g2d.drawString(s, xInt, yInt);
          }
          // Matches the row height addRow measured: lines times font height plus margins and
          // separator.
          int rowHeightNeeded = getCellFontMetrics().getHeight() * sa.size() + margin + margin + linePad;
          rowHeight = Math.max(rowHeightNeeded, rowHeight);
        }

        // draw the black line along the top of each row...
        g2d.drawLine(0,          lineStartY, tableWidth + 0, lineStartY);
        g2d.drawLine(tableWidth, lineStartY, tableWidth,     lineStartY + rowHeight);

        lineStartY += rowHeight;
      }

      // 'vertical' black lines
      for(int c=0; c<getModel().getColumnCount(); c++)
      {
        g2d.drawLine((int)columnPosition[c], headerStartY, (int)columnPosition[c], lineStartY);
      }

      // Right and bottom borders sit one pixel outside the last row and column lines, inside the
      // pixel reserved by getPrintTableWidth and addRow.
      g2d.drawLine(tableWidth + 1, headerStartY, tableWidth + 1, lineStartY + 1);

      g2d.drawLine(0, lineStartY + 1, tableWidth + 1, lineStartY + 1);

      return Printable.PAGE_EXISTS;
    }

    /**
     * Wraps each column name to its column width and keeps the lines for print; the header height
     * is set by the column needing the most lines. Title height counts one font height plus 3
     * pixels per wrapped line, matching how print advances yPos.
     */
    protected void initHeaders()
    {
      // margin above and below
      double margin = 3;
      double linePad = 1;

      headerHeight = 0;
      titleHeight = 0;

      headers = new ArrayList();

      for( int c = 0; c < getModel().getColumnCount(); c++ )
      {
        double preferredSize = columnSize[c] - margin - margin - linePad;
        ArrayList sa = getCellLines(getModel().getColumnName(c), getHeaderFontMetrics(), preferredSize);
        headers.add(sa);
        headerHeight = Math.max(headerHeight, margin + margin + linePad + sa.size() * getHeaderFontMetrics().getHeight());
      }

      if (getTitle() != null)
      {
        // The title height is counted with the title font wrapped against the table width, the
        // same way print wraps it.
        ArrayList sa = getCellLines(getTitle(), getTitleFontMetrics(), getPrintTableWidth());
        titleHeight += sa.size() * (getTitleFontMetrics().getHeight() + margin);
      }
      if (getSubtitle() != null)
      {
        ArrayList sa = getCellLines(getSubtitle(), getSubtitleFontMetrics(), getPrintTableWidth());
        titleHeight += sa.size() * (getTitleFontMetrics().getHeight() + margin);
      }

    }

    /** Table width as print computes it: all columns plus one border pixel. */
    private int getPrintTableWidth()
    {
      double width = 0;
      for (int i = 0; i < columnSize.length; i++) width += columnSize[i];
      return (int) (width + 1);
    }

    /** Splits the text into lines no wider than preferredSize pixels,
     *  breaking at whitespace and, for overlong words, between characters.
     */
    private ArrayList getCellLines(String s, FontMetrics fm, double preferredSize)
    {
      ArrayList sa = new ArrayList();
      if (fm.stringWidth(s) <= preferredSize)
      {
        sa.add(s);
      }
      else
      {
        StringBuffer line = new StringBuffer();
        StringTokenizer st = new StringTokenizer(s);
        while (st.hasMoreTokens())
        {
          String token = st.nextToken();
          if (fm.stringWidth(line.toString() + (line.length() == 0 ? "" : " ") + token) > preferredSize)
          {
            // A word too wide to share a line is cut by moving characters from its front one at a
            // time into a new piece until that piece passes the limit; the rest of the word stays
            // as the current line.
            if (line.length() == 0)
            {
              // break the long token into the last and the remainder
              line = new StringBuffer(token);

              // so we break off the characters one by one
              while (fm.stringWidth(line.toString()) > preferredSize)
              {
                StringBuffer ll = new StringBuffer();
                while (fm.stringWidth(ll.toString()) <= preferredSize)
                {
                  ll.append(line.charAt(0));
                  line.deleteCharAt(0);
                }
                sa.add(ll.toString());
              }
            }
            else
            {
              sa.add(line.toString());
              line = new StringBuffer(token);
            }
          }
          else
          {
            if (line.length() > 0) line.append(" ");
            line.append(token);
          }
        }

        if (line.length() > 0) sa.add(line.toString());
      }
      return sa;
    }

    private double[] columnSize;
    private double[] columnPosition;
    private PageFormat pageFormat;
    private double headerHeight;
    private double titleHeight;
    private ArrayList headers;
    private ArrayList rowIndices;
    private double totalHeight;
    /**
     * Row that did not fit on this page; nextPage carries it over as the first row of the next
     * page.
     */
    private int remainingRowIndex;
  }

  /**
   * Built once from the theme's text font family at 12 points, light weight; header, title and
   * subtitle fonts all derive from it, so a theme change after first use is not picked up.
   */
  protected Font getCellFont()
  {
    if(cellFont == null)
    {
      HashMap map = new HashMap();
      map.put(TextAttribute.FAMILY,    Theme.widget().getTextFont().getName());
      map.put(TextAttribute.SIZE,      new Float( 12f));
      map.put(TextAttribute.WEIGHT,    TextAttribute.WEIGHT_LIGHT);
      cellFont = new Font(map);
    }
    return cellFont;
  }

  protected Font getHeaderFont()
  {
    if(headerFont == null)
    {
      headerFont = getCellFont().deriveFont(Font.BOLD);
    }
    return headerFont;
  }

  protected Font getTitleFont()
  {
    if(titleFont == null) titleFont = getCellFont().deriveFont(Font.BOLD, 16);
    return titleFont;
  }

  protected Font getSubtitleFont()
  {
    if (subtitleFont == null) subtitleFont = getCellFont().deriveFont(14.0f);
    return subtitleFont;
  }

  /**
   * Metrics come from the default Toolkit instead of a Graphics, so column sizing and printing
   * measure text the same way. Each metrics object is cached alongside its font.
   */
  protected FontMetrics getCellFontMetrics()
  {
    if(cellFontMetrics == null)
    {
      cellFontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(getCellFont());
    }
    return cellFontMetrics;
  }

  protected FontMetrics getHeaderFontMetrics()
  {
    if(headerFontMetrics == null)
    {
      headerFontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(getHeaderFont());
    }
    return headerFontMetrics;
  }

  protected FontMetrics getTitleFontMetrics()
  {
    if(titleFontMetrics == null) titleFontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(getTitleFont());
    return titleFontMetrics;
  }

  protected FontMetrics getSubtitleFontMetrics()
  {
    if (subtitleFontMetrics == null) subtitleFontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(getSubtitleFont());
    return subtitleFontMetrics;
  }

  /**
   * Width is the widest of the header name in the header font and every row's rendered text in the
   * cell font. Values come from the model column while the renderer is asked for the view column,
   * keeping reordered columns right. It walks every row and runs for every column on each
   * doLayout, so its cost grows with row count. Renderers are assumed to be JLabels.
   */
  protected double calculatePreferredColumnWidth( int c )
  {
    int cc = convertColumnIndexToModel( c );
    int columnWidth = getHeaderFontMetrics().stringWidth(getModel().getColumnName(cc));

    for( int r = 0; r < getModel().getRowCount(); r++ )
    {
      TableCellRenderer cr = getCellRenderer( r, c );
      JLabel label = (JLabel ) cr.getTableCellRendererComponent( EasTable.this, getModel().getValueAt( r, cc ), false, false, r, c );
      columnWidth = Math.max( columnWidth, getCellFontMetrics().stringWidth( label.getText() ) );
    }

    return columnWidth;
  }

  /**
    Returns a table cell's text
  
    @param row     Table row
    @param col     Table col
    
    @return        Text contained by cell.
  */
  public String getText( int row, int col )
  {
    TableCellRenderer cr = getCellRenderer( row, col );
    Component    c = cr.getTableCellRendererComponent( this, getValueAt( row, col ), false, false, row, col );
    String        txt;
    
    if ( c instanceof JLabel ) txt = ((JLabel)c).getText();
    else
    {
      Object obj = getValueAt( row, col );
      txt = obj != null ? obj.toString() : null;
    }
    
    return txt == null ? "" : txt;
  }
  
  /**
   * Columns come in view order with their header names, and cells are the same text getText shows
   * on screen. Lines end with the platform line separator and bytes use the platform default
   * charset.
   */
  public byte[] getCSV()
  {
    ByteArrayOutputStream	bos = new ByteArrayOutputStream();
    PrintWriter 			pw = new PrintWriter( new BufferedOutputStream( bos ) );
    
    int rows = getRowCount();
    int cols = getColumnCount();
    
    // Output headers
    
    for( int col = 0; col < cols; col++ )
    {	
      if ( col > 0 ) pw.print( ',' );
      pw.print( csvEscape( getColumnName( col ) ) );
    }
    
    pw.println();
    
    // Output data
    
    for( int row = 0; row < rows; row++ )
    {
      for( int col = 0; col < cols; col++ )
      {
        if ( col > 0 ) pw.print( ',' );
        pw.print( csvEscape( getText( row, col ) ) );
      }
      
      pw.println();
    }
    
    pw.flush();
    pw.close();
    
    return bos.toByteArray();
  }
  
  /**
   * A field is wrapped in quotes when it contains a comma, quote or newline, and each quote is
   * doubled; e.g. a"b becomes "a""b", and a,b becomes "a,b". Null becomes an empty field.
   */
  public String csvEscape( String s )
  {
    if ( s == null ) return "";
    
    StringBuffer buf = new StringBuffer();
    boolean      quoteIt = false;
    
    for( int i = 0; i < s.length(); i++ )
    {
      switch( s.charAt( i ) )
      {
        case ',':
          quoteIt = true;
          break;
        
        case '"':
          quoteIt = true;
          buf.append( '"' );
          break;
        
        case '\n':
          quoteIt = true;
          break;
      }
      
      buf.append( s.charAt( i ) );
    }
    
    if ( quoteIt )
    {
      buf.append( '"' );
      buf.insert( 0, '"' );
    }
    
    return buf.toString();
  }
  
  /**
   * Walks up from the table itself through its parents and returns the first one that is a
   * NavigationManager, or null when the top is reached without one.
   */
  protected NavigationManager getNavigationManager()
  {
    Container comp = this;
    
    while( true )
    {
      if ( comp instanceof NavigationManager ) return (NavigationManager)comp;
      comp = comp.getParent();
      if ( comp == null ) return null;
    }
  }
  
  protected void downloadCSV()
  {
    getNavigationManager().open( getCSV(), "text/comma-separated-values", "csv", "_new" );
  }
  
  /**
   * Decodes the CSV bytes with the default charset, which is the one getCSV used to encode them.
   */
  protected void copyCSVToClipboard()
  {
    StringSelection selection = new StringSelection( new String( getCSV() ) );
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents( selection, selection );
  }
  
  ///////////////////////////////////////////////////////////////////////////////////////
  // RowModel specific interface methods
  ///////////////
  
  public void setRowModel(RowModel rowModel)
  {
    if ( getModel() instanceof RowMappedTableModel )
    {
      ((RowMappedTableModel)getModel()).setRowModel(rowModel);
    }
    else
      throw new IllegalStateException("Cannot apply a row model to a table model that isn't a RowMappedTableModel");
  }

  /**
   * Returns null, without throwing, when the model is not a RowMappedTableModel.
   */
  public RowModel getRowModel()
  {
    return getModel() instanceof RowMappedTableModel ?
                ((RowMappedTableModel)getModel()).getRowModel() : null;
  }
  
  ///////////////////////////////////////////////////////////////////////////////////////
  // Private Inner Classes, etc.
  ///////////////
  
  private static class DefaultPopup
    extends EasPopupMenu
  {
    public DefaultPopup( EasTable table )
    {
      this.table = table;
      
      add( new EasPopupMenuItem( table.lex.getText( "exportNewWindow" ), COMMAND_EXPORT_NEW_WINDOW, null ) );
    }
    
    protected void processCommand( int cmd, Object data )
    {
      switch( cmd )
      {
        // Export sends the CSV to the enclosing navigation manager and returns.
        case COMMAND_EXPORT_NEW_WINDOW:
          table.downloadCSV();
          return;
        
        case COMMAND_COPY_CSV:
          table.copyCSVToClipboard();
          break;
        
        default:
          break;
      }
      throw new IllegalArgumentException();
    }
    
    private final EasTable          table;
    private static final int     COMMAND_EXPORT_NEW_WINDOW = 0;
    private static final int     COMMAND_COPY_CSV = 1;
  }
  
  /**
   * Passes false for hasFocus so the focused cell is drawn like any other; installed for Object
   * cells of non-editable tables.
   */
  public static class NoFocusCellRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table,Object value,boolean isSelected,boolean hasFocus,int row,int column)
    {
			return super.getTableCellRendererComponent(table,value,isSelected,false/* no focus!*/,row,column);
		}
	}
	private Font cellFont = null;
	private Font headerFont = null;
	private Font titleFont = null;
	private Font subtitleFont = null;

	private java.awt.FontMetrics cellFontMetrics;
	private java.awt.FontMetrics headerFontMetrics;
	private java.awt.FontMetrics titleFontMetrics;
	private java.awt.FontMetrics subtitleFontMetrics;

	/**
	 * Editors are null unless the table was built as editable, and the two tree-based ones also
	 * need a resource manager.
	 */
	private UnitComboBox euComboBox = null;
	private DefaultCellEditor stringEditor = null;
	private DefaultCellEditor numberEditor = null;
	private TableCellEditor unitEditor = null;
	private TableCellEditor typeEditor = null;
	private TableCellEditor measureEditor = null;
	private TableCellEditor unitAndTypeEditor = null;
	private TableCellEditor unitAndMeasureEditor = null;
	ListPopupHandler popupHandler = null;
	private DefaultPopup defaultPopup = null;
	private javax.swing.JScrollPane scrollPane;
	private String title = null;
	private String subtitle = null;
	
	protected Lexicon lex;

  /**
   * Fills its whole area with the colour given at construction, so the space beneath the table's
   * rows matches the table background.
   */
  static class EasTableViewport extends JViewport
  {
    public EasTableViewport(Color col)
    {
      color = col;
    }

    public void paintComponent(Graphics g)
    {
      g.setColor(color);
      g.fillRect(0, 0, getWidth(), getHeight());
    }

    private Color color;
  }

  /**
   * Header that shows the column name as a tooltip and attaches a mouse listener that drives
   * sorting for its table.
   */
  public static class EasTableHeader extends javax.swing.table.JTableHeader
  {
	  public EasTableHeader(EasTable table, javax.swing.table.TableColumnModel cm)
	  {
		  super(cm);
      this.table = table;
		  // Starts at -1 before any click has been recorded.
		  this.whenClicked = -1;
      
      addMouseListener(new EasTableEasTableHeaderSortListener(this, table));
  }
  
  public String getToolTipText(MouseEvent eMouse)
  {
    int column = columnAtPoint(eMouse.getPoint());
    if(column >= 0)
    {
      return table.getColumnToolTipText(column);
    }
    return null;
  }


		final EasTable table;
		long whenClicked;		
  }
  
	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError so callers such as the
	 * constructor need no try block.
	 */
	static Class classForName(String className)
	{
	  try { return Class.forName(className); }
	  catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
	}
}
