/*
 * Edits a seven-bit day mask shown as a row of seven equal cells, one per day, from Sunday at bit
 * 0 to Saturday at bit 6, each labelled with a lexicon short name. Fonts, colors and text widths
 * are measured on first use and cached, and doLayout turns them into the cell size that both
 * painting and hit testing use. Pressing a cell flips that day's bit and repaints. Set days are
 * filled with the table selection colors and clear days are crossed out in red, and mouse handling
 * is attached only while the editor is editable.
 */
package com.tridium.eas.ui.widgets;

import com.tridium.ui.theme.Theme;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.baja.util.Lexicon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.UIManager;

/*****************************************************************************************
 * JComponent editor for day of week field.  This is represented as
 * a 7 bit field where Sunday is bit 0 ... Saturday is bit 6.
 *****************************************************************************************/
public class DaysOfWeekEditor
         extends JComponent
         implements MouseListener
{
   /*************************************************************************************
    * Constructor.
    *************************************************************************************/
   public DaysOfWeekEditor(Lexicon lex)
   {
      // The default value 0x7f sets all seven bits, so every day starts selected.
      this(0x7f, lex);
   }

   /*************************************************************************************
    * Constructor.
    *************************************************************************************/
   public DaysOfWeekEditor(int value, Lexicon lex)
   {
      this.lex = lex;
      // The value is stored as given with no masking, so bits above bit 6 are kept but never
      // drawn.
      setValue(value);
      // Registering here matches editable starting as true, so setEditable(false) has a listener
      // to remove.
      addMouseListener(this);
   }

   /*************************************************************************************
    * Get/set editable flag.
    *************************************************************************************/
   public boolean isEditable() { return editable; }
   public void setEditable(boolean f)
   {
      // The early return stops the listener from being added a second time when editable is
      // already true.
      if (editable == f) return;
      editable = f;
      if (editable)
         addMouseListener(this);
      else
         removeMouseListener(this);
   }

   /*************************************************************************************
    * Getter/setter for value.
    *************************************************************************************/
   public void setValue(int value)
   {
      this.value = value;
   }
   public int getValue() { return this.value; }


   /*************************************************************************************
    * Update theme font, color configuration.
    *************************************************************************************/
   private void updateUiData()
   {
      // The cache is keyed on fm alone, so fonts and colors are read from UIManager once per
      // instance and later look-and-feel changes do not reach it.
      if (fm == null)
      {
         font = UIManager.getFont("Table.font");
         // Only the style of the table font is kept; the face comes from the theme text font and
         // the size is fixed at 10.
         font = new Font(Theme.widget().getTextFont().getName(), font.getStyle(), 10);
         fm = Toolkit.getDefaultToolkit().getFontMetrics(font);
         fg = UIManager.getColor("Table.foreground");
         bg = UIManager.getColor("Table.background");
         selFg = UIManager.getColor("Table.selectionForeground");
         selBg = UIManager.getColor("Table.selectionBackground");
      }
   }

   /*************************************************************************************
    * Get it's preferred size.
    *************************************************************************************/
   public Dimension getPreferredSize()
   {
      updateUiData();
      updateTagData();

      // Adjacent cells share a border line, so the width is seven cell widths plus one pixel for
      // the last right edge; with a widest tag of 14 pixels and MARGIN 2, each cell is 18 wide and
      // the total is 1 + 18 * 7 = 127.
      int w = 1 + (maxTag + 2 * MARGIN) * tags.length;
      int h = fm.getAscent() + 2 * MARGIN;
      return new Dimension(w, h);
   }

   /*************************************************************************************
    * Layout updates.
    *************************************************************************************/
   public void doLayout()
   {
      updateUiData();
      updateTagData();
      // These cached sizes feed both paintComponent and mousePressed, which divides by buttonWidth
      // to find the cell under the cursor.
      buttonWidth  = maxTag + 2 * MARGIN;
      buttonHeight = fm.getAscent() + 2 * MARGIN;
      baseline     = fm.getAscent();
   }

   /*************************************************************************************
    * Paint the component.
    *************************************************************************************/
   public void paintComponent(Graphics g1)
   {
      Graphics2D g = (Graphics2D)g1;
      updateUiData();
      updateTagData();

      int w = getWidth();
      int h = getHeight();

      g.setFont(font);
      g.setColor(bg);
      g.fillRect(0, 0, w, h);

      int x = 0;
      int n = tags.length;
      for (int i=0; i<n; ++i)
      {
         // Bit i maps to tags[i]; for example a value of 0x41 selects only Sunday (bit 0) and
         // Saturday (bit 6).
         boolean selected = (value & (1 << i)) != 0;

         g.setColor(fg);
         // The outline is buttonWidth wide, so it ends on the pixel where the next cell's outline
         // starts.
         g.drawRect(x, 0, buttonWidth, buttonHeight-1);

         if (selected)
         {
            g.setColor(selBg);
            // The fill is inset by one pixel so the outline stays visible.
            g.fillRect(x+1, 1, buttonWidth-1, buttonHeight-2);
            g.setColor(selFg);
         }

         // Text is centered in the cell, so a 10 pixel tag in an 18 pixel cell starts 4 pixels in;
         // selected cells draw it in the selection foreground set above, other cells in fg.
         g.drawString(lex.getText(tags[i]), x + (buttonWidth - tagLens[i])/2, baseline);

         if (!selected)
         {
            // The previous antialiasing hint is saved and restored after the cross, so only the
            // two red lines are antialiased.
            Object oldHint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.red);
            // The two corner-to-corner diagonals inside the outline form an X that marks a day
            // that is not selected.
            g.drawLine(x+1, 1, x+buttonWidth-1, buttonHeight-2);
            g.drawLine(x+1, buttonHeight-2, x+buttonWidth-1, 1);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
         }

         // Cells advance by exactly buttonWidth, which matches the division in mousePressed.
         x += buttonWidth;
      }
   }

   /*************************************************************************************
    * Update tag related cache data.
    *************************************************************************************/
   private void updateTagData()
   {
      // Widths are measured only once, so the cell size stays fixed after first use.
      if (tagLens == null)
      {
         // updateUiData runs first because the measurements below need fm.
         updateUiData();
         maxTag = 0;
         tagLens = new int[tags.length];
         for (int i=0; i<tags.length; ++i)
         {
            tagLens[i] = fm.stringWidth(lex.getText(tags[i]));
            // maxTag ends as the width of the widest short name, which sets the width of every
            // cell.
            maxTag = Math.max(tagLens[i], maxTag);
         }
      }
   }

   /*************************************************************************************
    * Selectable.
    *************************************************************************************/
   public boolean isFocusTraversable() { return true; }

   /*************************************************************************************
    * Mouse pressed.
    *************************************************************************************/
   public void mousePressed(MouseEvent e)
   {
      // Focus is taken on every press; isFocusTraversable returns true.
      requestFocus();
      int x = e.getX();
      // Integer division picks the cell; with cells 18 pixels wide, a press at x = 45 gives i = 2
      // and toggles Tuesday.
      int i = x / buttonWidth;
      // Presses to the right of the last cell give an index outside 0..6 and are ignored.
      if (i < 0 || i >= tags.length)
         return;
      // XOR flips only the pressed day's bit and leaves every other bit, including any above bit
      // 6, unchanged.
      value = value ^ (1 << i);
      repaint();
   }

   /*************************************************************************************
    * Unused mouse events; clicks are handled in mousePressed.
    *************************************************************************************/
   public void mouseReleased(MouseEvent e) { }
   public void mouseClicked(MouseEvent e) { }
   public void mouseEntered(MouseEvent e)  { }
   public void mouseExited(MouseEvent e)   { }

   /*************************************************************************************
    * Test harness.
    *************************************************************************************/
   public static void main(String[] args)
   {
      final JFrame frame = new JFrame();
      // The day tags are looked up in the lexicon of the part.
      final DaysOfWeekEditor editor = new DaysOfWeekEditor(Lexicon.make("eas"));
      JComponent panel = (JComponent)frame.getContentPane();
      // A FlowLayout gives the editor its preferred size, so the frame shows the computed strip of
      // cells without stretching it.
      panel.setLayout(new FlowLayout());
      panel.add(editor);
      frame.addWindowListener(new WindowAdapter()
      {
         public void windowClosing(WindowEvent e)
         {
            System.exit(0);
         }
      });
      frame.setBounds(300, 300, 300, 300);
      frame.setVisible(true);
   }

   private static final int MARGIN  = 2;

   /**
    * Lexicon keys for the short day names, indexed by bit position.
    */
   private static final String[] tags =
   {
      "sunday.short",
      "monday.short",
      "tuesday.short",
      "wednesday.short",
      "thursday.short",
      "friday.short",
      "saturday.short",
   };

   private int value;
   private int buttonWidth;
   private int buttonHeight;
   private int baseline;
   /**
    * Holds -1 until updateTagData measures the tags.
    */
   private int maxTag = -1;
   private int[] tagLens;
   private FontMetrics fm;
   private Font font;
   private Color fg, bg, selFg, selBg;
   private boolean editable = true;
   /**
    * Used on every paint and measurement to turn the tag keys into displayed text.
    */
   public Lexicon lex;
}
