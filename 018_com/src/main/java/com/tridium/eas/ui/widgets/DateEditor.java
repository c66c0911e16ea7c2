package com.tridium.eas.ui.widgets;

import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.api.ReportPeriod;
import com.tridium.ui.theme.Theme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.baja.timezone.BTimeZone;
import javax.baja.util.Lexicon;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * DateEditor widget.
 * Provides functionality for selecting a date.
 */
public class DateEditor extends JComponent
  implements MouseListener, ActionListener, FocusListener, KeyListener {
  private static final int MARGIN = 2;

  private static final int DAY = 0;
  private static final int MONTH = 1;
  private static final int YEAR = 2;

  private static final int INIT_DELAY = 3;
  private static final String[] monthNames
    = { "january.short",
        "february.short",
        "march.short",
        "april.short",
        "may.short",
        "june.short",
        "july.short",
        "august.short",
        "september.short",
        "october.short",
        "november.short",
        "december.short" };

  private DateField dateField;
  private JButton upButton;
  private JButton downButton;
  private JButton activeButton;
  private Timer timer;
  private int pulseDelay = 0;

  private Vector listeners;
  private boolean editable = true;

  public Lexicon lex;

  /**
   * Constructor
   */
  public DateEditor(Lexicon lex) {
    dateField = new DateField(this);
    add(dateField, BorderLayout.CENTER);

    upButton = new JButton(new ArrowIcon(4, 3, true));
    upButton.addMouseListener(this);
    upButton.addFocusListener(this);
    upButton.addKeyListener(this);
    add(upButton);

    downButton = new JButton(new ArrowIcon(4, 3, false));
    downButton.addMouseListener(this);
    downButton.addFocusListener(this);
    downButton.addKeyListener(this);
    add(downButton);

    this.lex = lex;
  }

  /**
   * Get whether the editor is editable.
   */
  public boolean isEditable() { return editable; }

  /**
   * Set whether the editor is editable.
   */
  public void setEditable(boolean editable) {
    // Returns early when the value is unchanged. Otherwise DateField would register its listeners
    // a second time.
    if (editable == this.editable) return;
    this.editable = editable;
    dateField.setEditable(this.editable);

    upButton.setVisible(this.editable);
    downButton.setVisible(this.editable);
    upButton.setEnabled(this.editable);
    downButton.setEnabled(this.editable);
  }

  public boolean getAllowFuture() { return dateField.getAllowFuture(); }
  public void setAllowFuture(boolean allowFuture) { dateField.setAllowFuture(allowFuture); }

  /**
   * Get edited date.
   */
  public EasLocalTime getValue() { return dateField.getValue(); }

  /**
   * Get edited date, offset towards the end of the day.
   */
  public EasLocalTime getEndValue() { return dateField.getEndValue(); }

  /**
   * Set date to edit.
   */
  public void setValue(EasLocalTime localTime) { dateField.setValue(localTime); }

  /**
   * Clear the editors time.
   */
  public void clearTime() { dateField.clearTime(); }

  /**
   * Add an action listener which is notified when the date changes.
   */
  public void addActionListener(ActionListener listener) {
    if (listeners == null) listeners = new Vector(1);
    listeners.addElement(listener);
  }

  /**
   * Remove an action listener.
   */
  public void removeActionListener(ActionListener listener) {
    if (listeners == null) return;
    listeners.removeElement(listener);
  }

  /**
   * Inform all listeners that an action event has occured.
   */
  void fireActionEvent() {
    if (listeners == null) return;

    ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null);
    // The size is read once before calling the listeners.
    int size = listeners.size();
    for (int i = 0; i < size; i++) ((ActionListener)listeners.elementAt(i)).actionPerformed(event);
  }

  ///////////////////////////////////////////////////////////////////////
  // Layout
  ///////////////////////////////////////////////////////////////////////

  /**
   * Get the preferred size.
   */
  public Dimension getPreferredSize() {
    Dimension dateFieldPrefSize = dateField.getPreferredSize();
    // Adds the field height to the width to leave a square column for the stacked arrow buttons.
    return new Dimension(dateFieldPrefSize.width + dateFieldPrefSize.height,
                         dateFieldPrefSize.height);
  }

  /**
   * Layout the field and buttons.
   */
  public void doLayout() {
    Dimension dateFieldPrefSize = dateField.getPreferredSize();
    dateField.setBounds(0, 0, dateFieldPrefSize.width, dateFieldPrefSize.height);
    // The down button takes the rest of the height, so an odd height still fills the column.
    // DateField rounds its preferred height up to an even number so both halves match.
    int buttonHeight = dateFieldPrefSize.height / 2;
    int buttonWidth  = dateFieldPrefSize.height;
    upButton.setBounds(dateFieldPrefSize.width, 0, buttonWidth, buttonHeight);
    downButton.setBounds(dateFieldPrefSize.width, buttonHeight,
                         buttonWidth, getHeight() - buttonHeight);
  }

  /**
   * Is the editor transversable.
   */
  public boolean isFocusTraversable() { return true; }

  /**
   * Called when either the text field or one of the buttons gets focus.
   */
  public void focusGained(FocusEvent event) {
    dateField.repaint();
  }

  /**
   * Called when either the text field or one of the buttons loses focus.
   */
  public void focusLost(FocusEvent event) {
    dateField.repaint();
  }

  /**
   * Does this component contain focus either directly, or
   * inside a child component (e.g. a child text editor).
   */
  public boolean containsFocus() {
    return dateField.hasFocus() || upButton.hasFocus() || downButton.hasFocus();
  }

  ///////////////////////////////////////////////////////////////////////
  // Mouse Handling
  ///////////////////////////////////////////////////////////////////////

  /**
   * A mouse button has been pressed
   * Called when either the up or down button has been pressed.
   */
  public void mousePressed(MouseEvent event) {
    if (!editable) return;
    if (timer == null) {
      // Created lazily and shared with the space-bar path. setCoalesce merges ticks that pile up
      // when the event thread lags, so a slow repaint does not cause a burst of steps.
      timer = new Timer(50, this);
      timer.setRepeats(true);
      timer.setCoalesce(true);
    }

    // Check whether up or down button has been pressed
    Object source = event.getSource();
    if (source == upButton) {
      dateField.incrementSelection();
      activeButton = upButton;
      // Resets the repeat delay so every new press waits before auto-repeating.
      pulseDelay = INIT_DELAY;
      timer.start();
    } else if (source == downButton) {
      dateField.decrementSelection();
      activeButton = downButton;
      pulseDelay = INIT_DELAY;
      timer.start();
    }
  }

  /**
   * A mouse button has been released.
   * Called when either the up or down button is no longer pressed.
   */
  public void mouseReleased(MouseEvent event) {
    if (!editable) return;
    if (timer != null) timer.stop();
    activeButton = null;
  }

  public void mouseEntered(MouseEvent event) {}

  public void mouseExited(MouseEvent event) {}

  public void mouseClicked(MouseEvent event) {}

  /**
   * Timer callback.
   */
  public void actionPerformed(ActionEvent event) {
    if (event.getSource() == timer) {
      // The timer ticks every 50 ms, and the first INIT_DELAY ticks are skipped. That makes about
      // 200 ms pass after the press before the value starts repeating. The press itself has
      // already stepped the value once.
      if (pulseDelay != 0) {
        pulseDelay--;
        return;
      }
      if (activeButton == upButton) dateField.incrementSelection();
      else if (activeButton == downButton) dateField.decrementSelection();
    }
  }

  ///////////////////////////////////////////////////////////////////////
  // Key Handling
  ///////////////////////////////////////////////////////////////////////

  /**
   * A key has been pressed.  If it is a SPACE bar and one of the buttons
   * has focus, then pretend its a mouse press.  Else just pass it to the
   * text field.
   */
  public void keyPressed(KeyEvent event) {
    // Space on a focused arrow button acts like a mouse press, and the key release stops the
    // repeat. Any other key is forwarded to the date field, so typing still edits the date while a
    // button has focus.
    if (event.getKeyCode() == KeyEvent.VK_SPACE) {
      if (timer == null) {
        timer = new Timer(50, this);
        timer.setRepeats(true);
        timer.setCoalesce(true);
      }

      // Check whether up or down button has been pressed
      Object source = event.getSource();
      if (source == upButton) {
        dateField.incrementSelection();
        activeButton = upButton;
        pulseDelay = INIT_DELAY;
        timer.start();
      } else if (source == downButton) {
        dateField.decrementSelection();
        activeButton = downButton;
        pulseDelay = INIT_DELAY;
        timer.start();
      }
    } else {
      dateField.keyPressed(event);
    }
  }

  /**
   * Called when a key has been released.
   */
  public void keyReleased(KeyEvent event) {
    if (timer != null) timer.stop();
    if (activeButton != null) activeButton = null;
  }

  public void keyTyped(KeyEvent event) {}

  public static void main(String[] args) {
    JFrame frame = new JFrame();
    // Demo frame. layoutFields and paintComponent read month names through editor.lex.
    DateEditor editor = new DateEditor(Lexicon.make("eas"));
    JComponent contentPane = (JComponent)frame.getContentPane();
    contentPane.setLayout(new FlowLayout());
    contentPane.add(editor);
    frame.addWindowListener(new WindowAdapter() { public void windowClosing(WindowEvent event) { System.exit(0); } });
    frame.setBounds(300, 300, 300, 300);
    frame.setVisible(true);
  }
  ///////////////////////////////////////////////////////////////////////
  // Inner Classes
  ///////////////////////////////////////////////////////////////////////

  /**
   * Field for previewing/editing a day/month/year.
   */
  public static class DateField extends JComponent
    implements KeyListener, FocusListener, MouseListener {

    /////////////////////////////////////////////////////////////////
    // State
    /////////////////////////////////////////////////////////////////
    /** Setting to allow editing dates in the future, instead of only the past/present */
    private boolean allowFuture;

    /** The value fields */
    private int day, month, year, hr, min, sec, millis;

    /** Today, according to the system clock (in the local timezone) */
    private int thisDay, thisMonth, thisYear;

    /** The maximum editing values */
    private int maxDay, maxMonth, maxYear;

    private Font font;
    private FontMetrics fm;
    private int digitWidth;

    private Border border;
    private Insets borderInsets;

    /////////////////////////////////////////////////////////////////
    // Style
    /////////////////////////////////////////////////////////////////
    private Color fg;
    private Color bg;
    private Color selFg;
    private Color selBg;

    /////////////////////////////////////////////////////////////////
    // Layout
    /////////////////////////////////////////////////////////////////
    private int baseline;
    private int[] fieldLocs;
    private int[] fieldWidths;
    private int fieldHeight;

    /////////////////////////////////////////////////////////////////
    // Selection/Focus
    /////////////////////////////////////////////////////////////////
    private int selection;
    private boolean newSelection;

    private final DateEditor editor;
    /////////////////////////////////////////////////////////////////
    // Constructor
    /////////////////////////////////////////////////////////////////
    public DateField(DateEditor editor) {
      this.editor = editor;
      hr = 0; min = 0; sec = 0; millis = 0;
      allowFuture = false;
      selection = -1;
      newSelection = false;
      addKeyListener(this);
      addFocusListener(this);
      addMouseListener(this);

      // Start off with the current date
      Calendar calendar = Calendar.getInstance((TimeZone) BTimeZone.getLocal().tzSupport());
      // Captures "today" once, in the station's local time zone. Later range checks use this
      // snapshot, not the live clock.
      calendar.setTime(new Date(System.currentTimeMillis()));
      thisDay   = calendar.get(Calendar.DAY_OF_MONTH);
      thisMonth = calendar.get(Calendar.MONTH) - 0;
      thisYear  = calendar.get(Calendar.YEAR);
      // Starts the editor at today's date with the time set to midnight.
      setValue(new EasLocalTime(thisYear, thisMonth, thisDay));
    }

    /////////////////////////////////////////////////////////////////
    // Accessors
    /////////////////////////////////////////////////////////////////
    /**
     * Set whether this component is editable.
     */
    public void setEditable(boolean editable) {
      // Adding and removing the field as its own listener turns input on and off. setEditable in
      // DateEditor returns early on an unchanged value, so the listeners are never added twice.
      if (!editable) {
        removeKeyListener(this);
        removeFocusListener(this);
        removeMouseListener(this);
      } else {
        addKeyListener(this);
        addFocusListener(this);
        addMouseListener(this);
      }
    }

    public EasLocalTime getValue() { return new EasLocalTime(year, month, day, hr, min, sec, millis); }

    /**
     * Return the edited date, corresponding to the end of the day
     */
    public EasLocalTime getEndValue() { return new EasLocalTime(year, month, day, 24, 00, 00, 00); }

    public void setValue(EasLocalTime localTime) {
      year   = localTime.getYear();
      month  = localTime.getMonth();
      day    = localTime.getDay();
      // The range is recomputed from the new date before the time fields are copied. This can
      // clamp year, month or day to the allowed limits.
      updateValidRange();
      hr     = localTime.getHour();
      min    = localTime.getMinute();
      sec    = localTime.getSecond();
      millis = localTime.getMillisecond();
      repaint();
    }

    /**
     * Clear the time fields
     */
    public void clearTime() {
      hr = 0; min = 0; sec = 0; millis = 0;
    }

    public void setFont(Font font) {
      this.font = font;
      fm = null;                // Set to null to indicate needs update
    }

    /**
     * Set whether the date field allows dates in the future (as opposed to only the past/present)
     */
    public void setAllowFuture(boolean allowFuture) {
      this.allowFuture = allowFuture;
      updateValidRange();
    }

    /**
     * Get whether the date field allows dates in the future (as opposed to only the past/present)
     */
    public boolean getAllowFuture() { return allowFuture; }

    /////////////////////////////////////////////////////////////////
    // Internals
    /////////////////////////////////////////////////////////////////
    /**
     * Update the valid range according to the current date and the allowFuture flag.
     */
    private void updateValidRange() {
      // First update the maxYear
      if (!allowFuture) maxYear = thisYear;
      else maxYear = 9999;
      if (year >= maxYear)  { year = maxYear;  repaint(); }

      // Now, check the month range
      if (!allowFuture) {
        // thisMonth is zero-based, like Calendar.MONTH, so it compares directly with month and
        // indexes monthNames.
        if (year == thisYear) maxMonth = thisMonth;
        else maxMonth = 11;
      } else {
        maxMonth = 11;
      }
      if (month > maxMonth) { month = maxMonth; repaint(); }

      // Now, check the day range
      if (!allowFuture) {
        // Limits the day to today only when both the year and the month are the current ones. Any
        // other month allows its full length.
        if (year == thisYear && month == thisMonth) maxDay = thisDay;
        else maxDay = ReportPeriod.getDaysInMonth(month, year);
      } else {
        maxDay = ReportPeriod.getDaysInMonth(month, year);
      }

      // Finally, clamp the day. The year and month are clamped as soon as their limits are known,
      // so the limits after them are taken from the clamped values.
      if (day  > maxDay)    { day  = maxDay;   repaint(); }
    }

    /**
     * Update UI data needed for fast layout/rendering.
     */
    private void updateUiData() {
      // fm being null is the flag for "metrics and styles need refreshing". setFont sets it back
      // to null.
      if (fm == null) {
        // With no font set, the theme's large-font family is used at 10 pt.
        if (font == null) font = new Font(Theme.widget().getLargeFont().getName(), Font.PLAIN, 10);
        fm = Toolkit.getDefaultToolkit().getFontMetrics(font);

        // Border
        border = UIManager.getBorder("TextField.border");
        borderInsets = border.getBorderInsets(this);
        setBorder(border);

        // Colors
        this.fg = UIManager.getColor("TextField.foreground");
        this.bg = UIManager.getColor("TextField.background");
        this.selFg = UIManager.getColor("TextField.selectionForeground");
        this.selBg = UIManager.getColor("TextField.selectionBackground");

        // Calc the width of a digit
        this.digitWidth = fm.stringWidth("0");
      }
    }

    /**
     * Get the preferred size.
     */
    public Dimension getPreferredSize() {
      updateUiData();

      int width = 0;
      int height = 0;
      // Sized for a two-digit day, a short month and a four-digit year in this font, plus margins
      // and border insets.
      width += fm.stringWidth("00 JAN 0000");
      width += MARGIN * 2;
      width += borderInsets.left + borderInsets.right;

      height += fm.getAscent() + MARGIN * 2;
      height += borderInsets.top + borderInsets.bottom;
      // Rounds the height up to an even number so the two arrow buttons split it equally.
      if (height%2 != 0) height += 1;
      return new Dimension(width, height);
    }

    /**
     * Layout the text items.
     */
    public void doLayout() {
      updateUiData();

      baseline = fm.getAscent() + borderInsets.top;

      // Lazy init
      if (fieldLocs == null) layoutFields();
    }

    /**
     * Calculate locations of the fields.
     */
    private void layoutFields() {
      // Determine the field height
      this.fieldHeight = getHeight() - borderInsets.top - borderInsets.bottom;

      // Get the maximum widths for each item type
      fieldWidths = new int[3];

      // Day and year
      fieldWidths[DAY] = fm.stringWidth("00");
      fieldWidths[YEAR] = fm.stringWidth("0000");

      // Month names
      int maxMonthWidth = 0;
      for (int i=0; i<monthNames.length; i++) {
        // The month column is as wide as the widest localized short name, so names of different
        // lengths never move the year.
        maxMonthWidth = Math.max(maxMonthWidth, fm.stringWidth(editor.lex.getText(monthNames[i])));
      }
      fieldWidths[MONTH] = maxMonthWidth;

      // Calc the width of a space
      int spaceWidth = fm.stringWidth(" ");

      // Calc where all the fields should start
      fieldLocs = new int[3];
      fieldLocs[DAY] = border.getBorderInsets(this).left;
      fieldLocs[MONTH]  = fieldLocs[DAY]   + fieldWidths[DAY] + spaceWidth;
      fieldLocs[YEAR]   = fieldLocs[MONTH] + fieldWidths[MONTH] + spaceWidth;
    }

    /**
     * Render the component.
     */
    public void paintComponent(Graphics g) {
      int width = getWidth();
      int height = getHeight();

      // Fill in background
      g.setColor(this.bg);
      g.fillRect(0, 0, width, height);

      // Set the foreground font
      g.setFont(font);

      // Render all the text
      int daySpacing = 0;

      // DAY
      if (editor.containsFocus() && selection == DAY) {
        g.setColor(this.selBg);
        g.fillRect(fieldLocs[DAY]-1, borderInsets.top, fieldWidths[DAY]+3, fieldHeight-1);
        g.setColor(this.selFg);
      } else {
        g.setColor(this.fg);
      }
      // A single-digit day is shifted by one digit width so it lines up on the right with
      // two-digit days.
      if (day < 10) daySpacing = digitWidth;
      g.drawString(Integer.toString(day), fieldLocs[DAY] + daySpacing, baseline);

      // MONTH
      if (editor.containsFocus() && selection == MONTH) {
        g.setColor(this.selBg);
        g.fillRect(fieldLocs[MONTH]-1, borderInsets.top, fieldWidths[MONTH]+2, fieldHeight-1);
        g.setColor(this.selFg);
      } else {
        g.setColor(this.fg);
      }
      g.drawString(editor.lex.getText(monthNames[month]), fieldLocs[MONTH], baseline);

      // YEAR
      if (editor.containsFocus() && selection == YEAR) {
        g.setColor(this.selBg);
        g.fillRect(fieldLocs[YEAR]-1, borderInsets.top, fieldWidths[YEAR]+2, fieldHeight-1);
        g.setColor(this.selFg);
      } else {
        g.setColor(this.fg);
      }
      g.drawString(Integer.toString(year), fieldLocs[YEAR], baseline);
    }

    /**
     * Increment the item currently selected.
     */
    public void incrementSelection() {
      // The first press with nothing selected only selects DAY. It does not change the value or
      // fire an event.
      if (selection == -1) { selection = DAY; repaint(); return; }

      if (selection == DAY) {
        day++;
        hr = 0; min = 0; sec = 0; millis = 0;
        // Going up past maxDay wraps to 1, and going up past maxYear wraps to year 1. Every step
        // also zeroes the time of day, so the value means the start of the day.
        if (day > maxDay) day = 1;
      }
      else if (selection == MONTH) {
        month++;
        hr = 0; min = 0; sec = 0; millis = 0;
        if (month > maxMonth) month = 0;
      }
      else if (selection == YEAR) {
        year++;
        hr = 0; min = 0; sec = 0; millis = 0;
        if (year > maxYear) year = 1;
      }
      // Called after each step so a changed month or year shrinks maxDay, and the day is clamped
      // to it. For example, stepping from 31 Jan to Feb gives 28 or 29.
      updateValidRange();
      repaint();
      editor.fireActionEvent();
    }

    /**
     * Decrement the item currently selected.
     */
    public void decrementSelection() {
      if (selection == -1) { selection = DAY; repaint(); return; }

      if (selection == DAY) {
        day--;
        hr = 0; min = 0; sec = 0; millis = 0;
        // Going down from 1 wraps to the current maxDay, from month 0 to maxMonth, and from year 1
        // to maxYear.
        if (day == 0) day = maxDay;
      }
      else if (selection == MONTH) {
        month--;
        hr = 0; min = 0; sec = 0; millis = 0;
        if (month == -1) month = maxMonth;
      }
      else if (selection == YEAR) {
        year--;
        hr = 0; min = 0; sec = 0; millis = 0;
        if (year == 0) year = maxYear;
      }
      updateValidRange();
      repaint();
      editor.fireActionEvent();
    }

    /**
     * Modify the item currently selected.
     */
    public void modifySelection(char keyChar) {
      if (selection == -1) return;

      if (Character.isDigit(keyChar)) {
        if (selection == MONTH) return;
        if (selection == DAY) {
          // Digits build on the current value unless the field was just selected. For example, day
          // 1 followed by '2' gives 12. Right after a selection change, the typed digit replaces
          // the value.
          int temp_day = (newSelection ? keyChar - '0' : (day*10 + keyChar - '0'));
          newSelection = false;

          // Out of range, so start again with the typed digit
          if (temp_day > maxDay) temp_day = keyChar - '0';

          // Zero is not a valid day
          if (temp_day != 0) {
            day = temp_day;
            hr = 0; min = 0; sec = 0; millis = 0;
          }

          // Update the valid range
          updateValidRange();

          repaint();
          editor.fireActionEvent();
        } else if (selection == YEAR) {
          // Works like the day field but against maxYear. With maxYear 9999 and year 2024, typing
          // '1' gives 20241, which is over the limit, so the year becomes 1.
          int temp_year = (newSelection ? keyChar - '0' : (year*10 + keyChar - '0'));
          newSelection = false;

          // Out of range, so start again with the typed digit
          if (temp_year > maxYear) temp_year = keyChar - '0';

          // Zero is not a valid year
          if (temp_year != 0) {
            year = temp_year;
            hr = 0; min = 0; sec = 0; millis = 0;
          }

          // Update the valid range
          updateValidRange();

          repaint();
          editor.fireActionEvent();
        }
      } else if (Character.isLetter(keyChar)) {
        if (selection != MONTH) return;
        // Jump to the next month whose name starts with the typed letter
        char upperKeyChar = Character.toUpperCase(keyChar);
        int temp_month = month;
        // The search wraps modulo maxMonth+1, so it skips months past the allowed range. It stops
        // when it comes back to the current month. If no month name starts with the letter, the
        // month stays as it is.
        int i = (month+1) % (maxMonth+1);
        while (i != month) {
          // Matches only the first character of the localized name, compared with the upper-cased
          // key. This needs editor.lex to be non-null.
          char c = editor.lex.getText(monthNames[i]).charAt(0);
          if (c == upperKeyChar) {
            temp_month = i;
            break;
          }
          i = (i+1) % (maxMonth+1);
        }
        if (temp_month != month) {
          month = temp_month;
          hr = 0; min = 0; sec = 0; millis = 0;

          // Update the valid range
          updateValidRange();

          repaint();
          editor.fireActionEvent();
        }
      }
    }

    /////////////////////////////////////////////////////////////////
    // Listener Callbacks
    /////////////////////////////////////////////////////////////////
    /**
     * Is focus transversable.
     */
    public boolean isFocusTraversable() { return true; }

    /**
     * Called when gain focus.
     */
    public void focusGained(FocusEvent focusEvent) {
      // Focus with nothing selected starts on DAY, so the arrow keys have a field to act on.
      if (selection == -1) selection = DAY;
      repaint();
    }

    /**
     * Called on losing focus.
     */
    public void focusLost(FocusEvent focusEvent) {
      repaint();
    }

    /**
     * Called on key press.
     */
    public void keyPressed(KeyEvent keyEvent) {
      // Then check the key code of the event
      switch (keyEvent.getKeyCode()) {
        case KeyEvent.VK_UP:
          incrementSelection();
          break;
        case KeyEvent.VK_DOWN:
          decrementSelection();
          break;
        case KeyEvent.VK_RIGHT:
          // Moves the selection one field right, wrapping from YEAR back to DAY.
          if (selection == -1) selection = DAY;
          else selection = (selection + 1) % 3;
          newSelection = true;
          repaint();
          break;
        // Moves the selection one field left, wrapping from DAY back to YEAR. With no selection
        // yet it starts at DAY.
        case KeyEvent.VK_LEFT:
          if (selection == -1) {
            selection = DAY;
          } else {
            selection--;
            if (selection < 0) selection = YEAR;
          }
          newSelection = true;
          repaint();
          break;
        default:
          modifySelection(keyEvent.getKeyChar());
          break;
      }
    }

    /**
     * Called when a key has been released.
     */
    public void keyReleased(KeyEvent keyEvent) {
      // No-op
    }

    /**
     * Called when a key has been pressed and released.
     */
    public void keyTyped(KeyEvent keyEvent) {
    }

    public void mousePressed(MouseEvent e) {
      if (!hasFocus()) requestFocus();
      int x = e.getX();
      // Finds the field under the x coordinate. A click in a field that is already selected keeps
      // newSelection as it is. A click outside every field leaves the selection unchanged.
      for (int i=0; i<3; ++i) {
        if (x >= fieldLocs[i] && x < fieldLocs[i]+fieldWidths[i]) {
          if (selection != i) {
            selection = i;
            // Marks the field as newly selected, so the next typed digit replaces its value
            // instead of adding to it.
            newSelection = true;
          }
          repaint();
          return;
        }
      }
    }

    public void mouseReleased(MouseEvent mouseEvent) { }
    public void mouseClicked(MouseEvent mouseEvent) { }
    public void mouseEntered(MouseEvent mouseEvent) { }
    public void mouseExited(MouseEvent mouseEvent) { }
  }

  /**
   * Small arrow icon.
   */
  public class ArrowIcon implements Icon {
    private boolean up = true;
    private int width, height;

    /**
     * Constructor for a default-sized icon.
     */
    public ArrowIcon(boolean up) { this(3, 2, up); }

    /**
     * Constructor for an icon of the given size.
     */
    public ArrowIcon(int width, int height, boolean up) {
      this.width = width;
      this.height = height;
      this.up = up;
    }

    /**
     * Returns the icon's width.
     */
    public int getIconWidth() { return width; }

    /**
     * Returns the icon's height.
     */
    public int getIconHeight() { return height; }

    /**
     * Draw the icon at the specified location.
     */
    public void paintIcon(Component component, Graphics g, int x, int y) {
      g.setColor(component.getForeground());
      if (up) {
        // Draws a 3-pixel-wide, 2-row caret whose point is at the top for up and at the bottom for
        // down.
        g.drawLine(x+1, y, x+1, y);
        g.drawLine(x, y+1, x+2, y+1);
      } else {
        g.drawLine(x, y, x+2, y);
        g.drawLine(x+1, y+1, x+1, y+1);
      }
    }
  }
}
