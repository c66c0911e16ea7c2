/*
 * Implements a Swing time editor that shows hour and minute as separately editable two-character
 * cells, plus an AM/PM cell when isTimeWidget is false. It adds up/down spin buttons and, in
 * 24-hour mode with both icons given, two buttons that jump to the start or end of the day. The
 * inner DividedTextField edits one cell per keystroke and reports each change to textCellChanged,
 * which parses, corrects and stores the value. Spin buttons and the up/down arrow keys instead
 * step the focused cell through changeHour, changeMinute or changeAmPm. Stepped and typed changes
 * zero seconds and milliseconds, then notify the editor's own ActionListeners. The hour field
 * holds the displayed hour, so getHour converts it back to 0–23 from the AM/PM cell.
 */
package com.tridium.eas.ui.widgets;

import com.tridium.ui.theme.Theme;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.baja.timezone.BTimeZone;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Acts as the listener for its own children: the text field reports cell edits, Enter and key
 * presses, and the buttons report clicks, focus changes and arrow keys, all handled in this class.
 */
public class EasTimeEditor
  extends JComponent
    implements TextCellListener, ActionListener, FocusListener, KeyListener
{

  /**
   * The mode flag and icons are stored before doInit runs, because doInit reads timeType,
   * startIcon and endIcon to decide which cells and buttons to build; setValues there then
   * replaces hour with its displayed form.
   */
  public EasTimeEditor(boolean isTimeWidget, int hour,
                       int minute, int second, int millisecond,
                       Icon startIcon, Icon endIcon)
  {
    super();

    this.timeType = isTimeWidget;
    this.hour = hour;
    this.minute = minute;
    this.second = second;;
    this.millisecond = millisecond;

    this.startIcon = startIcon;
    this.endIcon = endIcon;

    doInit(hour, minute, second, millisecond);
  }


  /**
   * Builds two 2-character digit cells joined by ':' in 24-hour mode; 12-hour mode adds a third
   * 2-character AM/PM cell after a space, so the separators are {":"} or {":", " "}.
   */
  public void doInit(int hour, int minute, int second, int millisecond)
  {
    int width[];
    String sep[];
    char set[];
    int numCells = 2;
    // AMPM_INDEX is always 2, the logical index after hour and minute; a cell exists there only in
    // 12-hour mode.
    AMPM_INDEX = numCells;

    if (!timeType)
      numCells++;

    width = new int[numCells];
    sep = new String[numCells - 1];

    for (int i = 0; i < width.length; i++)
      width[i] = 2;

    // Here numDividers ends up counting the digit cells, 2 in both modes, because 12-hour mode
    // subtracts the AM/PM cell from the count.
    int numDividers = numCells;

    if (!timeType)
    {
      numDividers--;
      sep[sep.length-1] = " ";
    }

    for (int i = 0; i < numDividers - 1; i++)
      sep[i] = ":";

    divField = new DividedTextField(this, width, sep);
    // Measuring cells by the width of '0' makes each two-character cell exactly two digits wide.
    divField.setWidthChar('0');

    set = new char[10];

    for (int i = 0; i < 10; i++)
      set[i] = (char)('0' + i);

    for (int i = 0; i < numDividers; i++)
    {
      divField.allow(i, set);

      // The 12-hour hour cell is drawn against its right edge with no leading zero; every other
      // digit cell is zero-padded, so 9 shows as 09.
      if (i == 0 && !timeType)
        divField.setRightJustify(i, true);
      else
        divField.setPadChar(i, '0');
    }

    if (!timeType)
    {
      // Only A, P and M can be typed into the AM/PM cell; textCellChanged then settles on AM or PM
      // from the last character.
      set = new char[3];
      set[0] = 'A';
      set[1] = 'P';
      set[2] = 'M';
      divField.allow(AMPM_INDEX, set);
    }

    setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

    add(divField);

    // The spin panel takes the field's preferred height so each arrow button is half as tall as
    // the field.
    spinPanel = buildSpinPanel(divField.getPreferredSize().height);

    add(spinPanel);

    if (timeType && startIcon != null && endIcon != null)
    {
      add(new JLabel("  "));

      quickPickPanel = buildQuickPickPanel(divField.getPreferredSize().height);

      add(quickPickPanel);
    }

    // Values are written only after the character sets and pad chars exist, because the cells
    // filter and pad each character as it is set.
    setValues(hour, minute, second, millisecond);

    upButton.addActionListener(this);
    upButton.addFocusListener(this);
    downButton.addActionListener(this);
    downButton.addFocusListener(this);

    if (timeType && startIcon != null && endIcon != null)
    {
      startButton.addActionListener(this);
      startButton.addFocusListener(this);

      endButton.addActionListener(this);
      endButton.addFocusListener(this);
    }

    // register listeners for divided text field.
    divField.addActionListener(this);
    divField.addTextCellListener(this);
    // Hearing the field's key presses lets the up and down arrows step the focused cell just like
    // the spin buttons.
    divField.addKeyListener(this);
  }


  /**
   * Stacks the two arrow buttons in a one-column grid, each 15 pixels wide and half the given
   * height.
   */
  private JPanel buildSpinPanel(int height)
  {
    int bw = 4;
    int bh = 3;
    int arrowSize = height / 2 - 4;

    JPanel panel = new JPanel(false);

    // The arrow icon reports a 4 by 3 size to the button layout.
    upButton = new JButton(new ArrowIcon(bw, bh, true));
    upButton.addFocusListener(this);
    upButton.addKeyListener(this);
    upButton.setPreferredSize(new Dimension(15, height / 2));

    downButton = new JButton(new ArrowIcon(bw, bh, false));
    downButton.addFocusListener(this);
    downButton.addKeyListener(this);
    downButton.setPreferredSize(new Dimension(15, height / 2));

    panel.setLayout(new GridLayout(2, 1));
    panel.add(upButton);
    panel.add(downButton);

    return panel;  
  }


  /**
   * Both quick-pick buttons are 20 pixels wide and as tall as the text field.
   */
  private JPanel buildQuickPickPanel(int height)
  {
    JPanel panel = new JPanel(false);

    startButton = new JButton(startIcon);
    startButton.addFocusListener(this);
    startButton.addKeyListener(this);
    startButton.setPreferredSize(new Dimension(20, height));

    endButton = new JButton(endIcon);
    endButton.addFocusListener(this);
    endButton.addKeyListener(this);
    endButton.setPreferredSize(new Dimension(20, height));

    panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

    panel.add(startButton);
    panel.add(endButton);

    return panel;
  }


  /**
   * When not editable the buttons are hidden and the field stops taking mouse, key and focus
   * input; revalidate lets the layout reclaim the hidden panels' space.
   */
  public void setEditable(boolean editable)
  {
    spinPanel.setVisible(editable);
    if (quickPickPanel != null)
      quickPickPanel.setVisible(editable);
    divField.setEditable(editable);
    revalidate();
  }


  /**
   * In 12-hour mode the stored hour is 1–12 and is converted with the AM/PM cell: 12 AM gives 0, 3
   * PM gives 15, 12 PM stays 12. In 24-hour mode the stored hour is returned as is, which may be
   * 24 when there is no end button.
   */
  public int getHour()
  {
    boolean amHour = true;
    int hour = this.hour;

    if (!timeType)
    {
      amHour = (divField.getValueAt(AMPM_INDEX).equals(AM_STRING));

      if(amHour && hour == 12)
        hour = 0;
      else if(!amHour && hour != 12)
        hour += 12;
    }
    return hour;
  }


  public int getMinute()
  {
    return minute;
  }


  /**
   * Seconds appear in no cell; they keep the last value set and are zeroed by each stepped or
   * typed edit.
   */
  public int getSecond()
  {
    return second;
  }


  public int getMillisecond()
  {
    return millisecond;
  }


  /**
   * Takes a 0–23 hour. In 12-hour mode hours below 12 mark AM and the rest PM, then the hour is
   * mapped to 1–12: 0 gives 12, 15 gives 3, 12 stays 12. The stored hour is that displayed value,
   * and no action event is fired.
   */
  public void setValues(int hour, int minute, int second, int millisecond)
  {
    int adjHour;

    if (!timeType)
    {
      if(hour < 12)
        divField.setValueAt(AMPM_INDEX, AM_STRING);
      else
        divField.setValueAt(AMPM_INDEX, PM_STRING);

      if (hour == 0)
        adjHour = 12;
      else if (hour > 12)
        adjHour = hour - 12;
      else
        adjHour = hour;
    }
    else
      adjHour = hour;

    divField.setValueAt(HOUR_INDEX, Integer.toString(adjHour));
    divField.setValueAt(MINUTE_INDEX, Integer.toString(minute));

    this.millisecond = millisecond;
    this.hour = adjHour;
    this.minute = minute;
    this.second = second;
  }


  /**
   * Handles spin and quick-pick button clicks and the Enter key forwarded from the text field.
   */
  public void actionPerformed(ActionEvent event)
  {
    Object source = event.getSource();
    int focus;

    if(source == upButton || source == downButton)
    {
      // getFocus gives the logical index of the cell that last held focus, which the field keeps
      // after losing focus, so a spin click steps the cell the user last selected.
      focus = divField.getFocus();

      if (focus == -1)
        focus = 0;

      if (focus == HOUR_INDEX)
        changeHour(source == upButton);
      else if (focus == MINUTE_INDEX)
        changeMinute(source == upButton);
      else if(focus == AMPM_INDEX)
        changeAmPm();

      // A stepped time always has zero seconds and milliseconds.
      second = 0;
      millisecond = 0;

      fireActionEvent();
    }
    else if(source == divField)
    {
      // will forward this event...
      fireActionEvent();
    }
    else if(timeType && startButton != null && source == startButton)
    {
      // The start button sets 00:00:00.000.
      hour = 0;
      divField.setValueAt(HOUR_INDEX, Integer.toString(hour));
      minute = 0;
      divField.setValueAt(MINUTE_INDEX, Integer.toString(minute));
      second = 0;
      millisecond = 0;

      fireActionEvent();
    }
    else if(timeType && endButton != null && source == endButton)
    {
      // The end button sets 23:59:59 and the largest millisecond value of a Calendar for the local
      // zone taken from BTimeZone, which is 999 for the Gregorian calendar.
      hour = 23;
      divField.setValueAt(HOUR_INDEX, Integer.toString(hour));
      minute = 59;
      divField.setValueAt(MINUTE_INDEX, Integer.toString(minute));
      second = 59;
      millisecond =
        Calendar.getInstance(
          (TimeZone)BTimeZone.getLocal().tzSupport()).getMaximum(Calendar.MILLISECOND);

      fireActionEvent();
    }
  }
  

  /**
   * Steps the displayed hour by one and wraps it. In 24-hour mode with an end button the range is
   * 0–23. Without one the hour can reach 24, which setValues pins to 24:00; stepping up from 24
   * gives 25 and wraps to 0, and stepping down from 0 gives 24:00. In 12-hour mode 12 up gives 1
   * and 1 down gives 12, with AM/PM left unchanged.
   */
  private void changeHour(boolean up)
  {
    if (up)
      hour++;
    else
      hour--;

    if (timeType)
    {
      if (hour == 24 && endButton == null)
      {

        // Disallow 24:01 time
        setValues(hour, 0, 0, 0);
      }
      else if (hour >= 24)
        hour = 0;
      else if (hour == -1)
      {
        if (endButton == null)
        {
          hour = 24;
          setValues(hour, 0, 0, 0);

          // disallow 24:01 time
        }
        else
          hour = 23;
      }
    }
    else
    {
      if (hour == 13)
        hour = 1;
      else if (hour == 0)
        hour = 12;
    }

    divField.setValueAt(HOUR_INDEX, Integer.toString(hour));
  }


  /**
   * Leaves minutes untouched at hour 24, which is only reachable without an end button.
   */
  private void changeMinute(boolean up)
  {
    // Minutes are always 00
    if (hour >= 24)
      return;

    // Minutes wrap 59 to 0 and 0 to 59 without carrying into the hour.
    if (up)
      minute++;
    else
      minute--;

    if (minute == 60)
      minute = 0;
    else if (minute < 0)
      minute = 59;

    divField.setValueAt(MINUTE_INDEX, Integer.toString(minute));
  }


  /**
   * Flips the AM/PM cell; the stored hour is unchanged because getHour reads the cell.
   */
  private void changeAmPm()
  {
    if (timeType)  // if 24 hour mode, do nothing
      return;

    if (divField.getValueAt(AMPM_INDEX).equals(AM_STRING))
      divField.setValueAt(AMPM_INDEX, PM_STRING);
    else
      divField.setValueAt(AMPM_INDEX, AM_STRING);
  }
  

  /**
   * Called after each keystroke that changes a cell, with the logical index and the cell's new
   * text. It refills empty cells, settles AM or PM, parses digits and trims out-of-range values,
   * then stores them and notifies listeners.
   */
  public void textCellChanged(TextCellEvent event)
  {
    int cellIndex = event.getCellIndex();
    String value = event.getValue();

    // A cell emptied by backspace is refilled with AM, with 12 for the 12-hour hour, or with 0,
    // which a zero-padded cell shows as 00.
    if (value.length() == 0)
    {
      if (!timeType && cellIndex == AMPM_INDEX)
        value = AM_STRING;
      else if (!timeType && cellIndex == HOUR_INDEX)
        value = "12";          
      else
        value = "0";
        
      divField.setValueAt(cellIndex, value);
    }

    // Only a trailing A gives AM; a trailing P or M gives PM. Typing P into a freshly selected
    // cell leaves P, so the cell becomes PM.
    if(!timeType && cellIndex == AMPM_INDEX)
    {
      if(value.charAt(value.length()-1) == 'A')
        divField.setValueAt(AMPM_INDEX, AM_STRING);
      else
        divField.setValueAt(AMPM_INDEX, PM_STRING);
      return;
    }

    // Text that cannot be parsed counts as 0.
    int newValue = 0;
    
    try
    {
      newValue = Integer.parseInt(value);
    }
    catch (NumberFormatException exc)
    {
    }

    if (cellIndex == HOUR_INDEX)
      hour = newValue;
    else if (cellIndex == MINUTE_INDEX)
      minute = newValue;

    // Without an end button any hour of 24 or more becomes 24:00. Otherwise an hour above the
    // mode's maximum keeps only its last digit: 27 gives 7 in 24-hour mode with an end button, and
    // 15 gives 5 in 12-hour mode.
    int maxHour = (timeType ? 23 : 12);

    if (hour >= 24 && endButton == null)
    {
      // disallow 24:01 time
      hour = 24;
      setValues(hour, 0, 0, 0);
    }
    else if(hour > maxHour)
    {
      hour = hour - ((hour/10) * 10);
      divField.setValueAt(HOUR_INDEX, Integer.toString(hour));
    }  

    // Minutes above 59 keep only their last digit, e.g. 75 gives 5.
    if (minute > 59)
    {
      minute = minute - ((minute/10) * 10);
      divField.setValueAt(MINUTE_INDEX, Integer.toString(minute));
    }

    // A typed change resets seconds and milliseconds, as a stepped one does.
    second = 0;
    millisecond = 0;

    fireActionEvent();
  }


  /**
   * Registered on the spin and quick-pick buttons, so moving focus to a button still underlines
   * the field's focused cell.
   */
  public void focusGained(FocusEvent event)
  {
    divField.showFocus();
  }


  /**
   * The underline is hidden only when none of the buttons holds focus.
   */
  public void focusLost(FocusEvent event)
  {
    if(upButton.hasFocus() ||
       downButton.hasFocus() ||
       (startButton != null && startButton.hasFocus()) ||
       (endButton != null && endButton.hasFocus()))
    {
      return;
    }

    divField.hideFocus();
  }
  

  /**
   * Receives key presses from the text field and the buttons; only the up and down arrows act,
   * stepping the focused cell as the spin buttons do.
   */
  public void keyPressed(KeyEvent event)
  {
    int code = event.getKeyCode();

    if(code != KeyEvent.VK_UP && code != KeyEvent.VK_DOWN)
      return;

    int focus = divField.getFocus();

    if (focus == -1)
      focus = 0;

    // Modify the time via the currently focused field in the divided text field
    if (focus == HOUR_INDEX)
      changeHour(code == KeyEvent.VK_UP);
    else if (focus == MINUTE_INDEX)
      changeMinute(code == KeyEvent.VK_UP);
    else if(focus == AMPM_INDEX)
      changeAmPm();

    second = 0;
    millisecond = 0;

    fireActionEvent();
  }


  public void keyReleased(KeyEvent event)
  {
  }
  

  public void keyTyped(KeyEvent event)
  {
  }  
  

  /**
   * The list is created on first use; a listener added twice is notified twice.
   */
  public void addActionListener(ActionListener listener)
  {
    if (listeners == null)
      listeners = new Vector(1);

    listeners.addElement(listener);
  }
  

  public void removeActionListener(ActionListener listener)
  {
    if (listeners == null)
      return;

    listeners.removeElement(listener);
  }


  /**
   * Each event has this editor as source and a null command, so listeners read the time through
   * the getters; the list size is read once before the loop.
   */
  void fireActionEvent()
  {
    if (listeners == null)
      return;

    ActionEvent event = new ActionEvent(this,
                                        ActionEvent.ACTION_PERFORMED,
                                        null);

    for (int i = 0, size = listeners.size(); i < size; i++)
    {
      ActionListener l = (ActionListener)listeners.elementAt(i);
      l.actionPerformed(event);
    }
  }

  /**
   * Logical cell indices; the text field keeps logical index i in cells[2 * i], with separators at
   * the odd positions.
   */
  private static final int HOUR_INDEX = 0;
  private static final int MINUTE_INDEX = 1;
  private int AMPM_INDEX;
  private static final String AM_STRING = "AM";
  private static final String PM_STRING = "PM";

  protected static final int AM = 0;
  protected static final int PM = 1;

  /**
   * Holds the displayed hour: 1–12 in 12-hour mode, otherwise 0–23, or 24 when there is no end
   * button.
   */
  private int hour = 0;
  private int minute = 0;
  private int second = 0;
  private int millisecond = 0;
  /**
   * True selects 24-hour mode with no AM/PM cell.
   */
  private boolean timeType = true;
  private Icon startIcon = null;
  private Icon endIcon = null;
  
  // Fields  
  private DividedTextField divField;
  private JPanel spinPanel;
  private JButton upButton, downButton;
  /**
   * The quick-pick panel and its buttons exist only in 24-hour mode when both icons are given;
   * several methods test endButton for null to tell which case applies.
   */
  private JPanel quickPickPanel;
  private JButton startButton, endButton;
  private Vector listeners;

  //******************************************************************************  
  // CLASS: DividedTextField
  //******************************************************************************  
  private static class DividedTextField extends JComponent 
    implements ComponentListener, 
      MouseListener, 
      KeyListener, 
      FocusListener,
      Accessible
  {
    // Constructors
    public DividedTextField(EasTimeEditor easTimeEditor, int[] width)
    {
      this(easTimeEditor, width, new String[0]);
    }


    /**
     * Builds alternating cells: n widths give 2n − 1 cells, an editable cell at each even position
     * and a fixed text cell at each odd one, with missing separators as empty zero-width cells.
     * Widths {2, 2} and separators {":"} give [2-char][":"][2-char].
     */
    public DividedTextField(EasTimeEditor easTimeEditor, int[] width, String[] sep)
    {
      super();

      timeEditor = easTimeEditor;

      boundsSet = false;
      showFocus = false;
      focus = 0;
      // selection is a cell index, or −1 when nothing is selected; focus is the cell index last
      // focused and survives loss of focus.
      selection = -1;
      hasFocus = false;
      readOnly = false;
      shiftDown = false;

      setOpaque(true);
      setBorder(UIManager.getDefaults().getBorder("TextField.border"));

      Font font = UIManager.getDefaults().getFont("TextField.font");
      // Uses the theme's text font name with the look-and-feel text field style and size.
      setFont(new Font(Theme.widget().getTextFont().getName(),
                       font.getStyle(),
                       font.getSize()));
      setForeground(UIManager.getDefaults().getColor("TextField.foreground"));
      setBackground(UIManager.getDefaults().getColor("TextField.background"));
      selBg = UIManager.getDefaults().getColor("TextField.selectionBackground");
      selFg = UIManager.getDefaults().getColor("TextField.selectionForeground");

      // The font is set before the cells are built, because separator cells measure their text
      // with fm() in their constructor.
      int numCells = width.length * 2 - 1;
      cells = new TextCell[numCells];

      int even = 0, i = 0, b = 0;

      for (int k = 0; k < numCells; k++)
      {
        if (even == 0)
          cells[k] = new VariableTextCell(width[i++]);
        else
        {
          if (b < sep.length)
            cells[k] = new TextCell(sep[b++]);
          else
            cells[k] = new TextCell(null);
        }

        even = (even == 0 ? 1 : 0);
      }

      // charWidth starts as the width of W and sets the pixel width of every editable cell until
      // setWidthChar replaces it.
      charWidth = fm().stringWidth("W");

      addComponentListener(this);
      addMouseListener(this);
      addKeyListener(this);
      addFocusListener(this);
    }


    // Methods
    public void setEditable(boolean editable)
    {
      // Read-only mode takes the control background and detaches the field's own mouse, key and
      // focus handling, so no cell can be selected or typed into.
      if(!editable)
      {
        setBackground(UIManager.getDefaults().getColor("control"));
        removeMouseListener(this);
        removeKeyListener(this);
        removeFocusListener(this);
      }
      else
      {
        setBackground(UIManager.getDefaults().getColor("TextField.background"));
        // Removing before adding keeps each listener registered once even when editable is set to
        // true repeatedly.
        removeMouseListener(this);
        removeKeyListener(this);
        removeFocusListener(this);
        addMouseListener(this);
        addKeyListener(this);
        addFocusListener(this);
      }
    }


    /**
     * The cached preferred size is not cleared here, so a size computed earlier keeps the old
     * character width.
     */
    public void setWidthChar(char c)
    {
      charWidth = fm().stringWidth("" + c);
    }


    /**
     * Joins every cell, separators included, e.g. 09:30 or 9:30 AM.
     */
    public String getValue()
    {
      StringBuffer buf = new StringBuffer(20);

      for (int i = 0; i < cells.length; i++)
      {
        String value = cells[i].getValue();

        if (value != null)
          buf.append(value);
      }

      return buf.toString();
    }


    /**
     * Returns only the editable cells' text, one entry per logical index: 2n − 1 cells give n
     * entries.
     */
    public String[] getValues()
    {
      String[] values = new String[cells.length / 2 + 1];

      int k = 0;

      for (int i = 0; i < cells.length; i += 2)
        values[k++] = cells[i].getValue();

      return values;
    }


    /**
     * Logical index i maps to cells[2i]; separator cells ignore setValue, and editable cells
     * filter and pad the text.
     */
    public void setValueAt(int index, String value)
    {
      cells[index * 2].setValue(value);
      repaint();
    }


    public String getValueAt(int index)
    {
      return cells[index * 2].getValue();
    }


    public void setPadChar(int index, char c)
    {
      cells[index * 2].setPadChar(c);
    }


    public void allowKeyboardInput(int index, boolean b)
    {
      cells[index * 2].keyIn = b;
    }


    public void setRightJustify(int index, boolean b)
    {
      cells[index * 2].justifyRight = b;
    }


    public void disallow(int index, char[] chars)
    {
      int k = index * 2;
      cells[k].charSet = chars;
      cells[k].allow = false;
    }


    /**
     * The set is stored on the cell and applied by TextCell.isAllowed.
     */
    public void allow(int index, char[] chars)
    {
      int k = index * 2;
      cells[k].charSet = chars;
      cells[k].allow = true;
    }


    public boolean isFocusTraversable()
    {
      return true;
    }


    public boolean isManagingFocus()
    {
      return false;
    }


    /**
     * While a cell is selected, this moves the selection one editable cell forward, or backward
     * when shiftDown is set, and keeps focus here; at the last or first editable cell it returns
     * null.
     */
    public Component getNextFocusableComponent()
    {
      if (selection == -1)
        return null;

      if (!shiftDown)
      {
        if (selection == cells.length - 1)
          return null;

        selection += 2;
        focus = selection;
        cells[selection].newFocus = true;

        repaint();
        return this;
      }

      if (selection == 0)
        return null;

      selection -= 2;
      focus = selection;
      cells[selection].newFocus = true;

      repaint();
      return this;
    }


    public void hideFocus()
    {
      if (!showFocus)
        return;

      showFocus = false;
      repaint();
    }


    public void showFocus()
    {
      if (showFocus)
        return;

      showFocus = true;
      repaint();
    }


    /**
     * Moves the selection one editable cell and wraps at the ends: with three cells, right from
     * cell 2 gives 4, which wraps to 0, and left from 0 gives −2, which wraps to the last cell.
     * With nothing selected it starts at cell 0.
     */
    public void changeSelection(boolean forward)
    {
      if(selection == -1)
      {
        focus = selection = 0;
      }
      else
      {
        if (forward)
        {
          selection += 2;
          focus = selection;
        }
        else
        {
          selection -= 2;
          focus = selection;
        }
      }

      if(selection < 0)
        focus = selection = cells.length - 1;
      else if(selection > (cells.length - 1))
        focus = selection = 0;

      // newFocus makes the next typed character start the cell over instead of extending it.
      cells[selection].newFocus = true;

      repaint();
    }


    /**
     * Clears the cached metrics and preferred size so both are recomputed for the new font.
     */
    public void setFont(Font font)
    {
      fm = null;
      prefSize = null;
      super.setFont(font);
    }


    protected FontMetrics fm()
    {
      if (fm == null)
        fm = Toolkit.getDefaultToolkit().getFontMetrics(getFont());

      return fm;
    }


    /**
     * Width is the sum of the cell pixel widths plus insets and 4 pixels; height is one font line
     * plus insets. The result is cached until the font changes.
     */
    public Dimension getPreferredSize()
    {
      if (prefSize == null)
      {
        Insets i = getInsets();
        int w = 0;

        for (int k = 0; k < cells.length; k++)
          w += cells[k].getWidthInPixels();

        prefSize = new Dimension(w + i.left + i.right + 4,
                                 fm().getHeight() + i.top + i.bottom);
      }

      return prefSize;
    }


    public void paintComponent(Graphics g)
    {
      Dimension size = getSize();
      Insets insets = getInsets();

      g.setColor(getBackground());

      g.fillRect(insets.left,
                 insets.top,
                 size.width - insets.left - insets.right,
                 size.height - insets.top - insets.bottom);

      g.setColor(getForeground());

      // y is the text baseline for every cell.
      int y = insets.top + fm().getHeight() - fm().getDescent();
      int x = insets.left + 1;
      int width;

      for (int i = 0; i < cells.length; i++)
      {
        width = cells[i].getWidthInPixels();

        // Cell bounds are recorded on the first paint after a resize and are what mousePressed
        // hit-tests against.
        if (!boundsSet)
          cells[i].setBounds(x,
                             insets.top,
                             width,
                             size.height - insets.top - insets.bottom);

        cells[i].paint(g, x, y, i == selection, i == focus);
        x += width;
      }

      boundsSet = true;
    }


    /**
     * Requests focus if the field lacks it, then hit-tests only editable cells, so a click on a
     * separator or outside all cells leaves the selection unchanged.
     */
    public void mousePressed(MouseEvent event)
    {
      if (!hasFocus)
        requestFocus();

      int oldSelection = selection;

      for (int i = 0; i < cells.length; i += 2)
      {
        if (cells[i].contains(event.getX(), event.getY()))
        {
          focus = i;
          selection = i;
          break;
        }
      }

      if (selection != oldSelection)
      {
        if (selection != -1)
          cells[selection].newFocus = true;

        repaint();
      }
    }


    public void mouseReleased(MouseEvent event){}


    public void mouseClicked(MouseEvent event){}


    public void mouseEntered(MouseEvent event){}


    public void mouseExited(MouseEvent event){}


    /**
     * Enter fires an action event and Left/Right move the selection; any other key's character
     * goes to the selected cell, where keys with no character, such as the arrows handled by the
     * editor, fail the cell's character set.
     */
    public void keyPressed(KeyEvent event)
    {
      boolean change = false;
      int code = event.getKeyCode();

      if(code == KeyEvent.VK_ENTER)
      {
        fireActionEvent(event.getModifiers());
        return;
      }
      else if(code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_LEFT)
      {
        changeSelection(code == KeyEvent.VK_RIGHT);
        return;
      }
      else if(code == KeyEvent.VK_SHIFT)
        shiftDown = true;

      // Cells with keyboard input switched off ignore typing; shiftDown set above serves
      // getNextFocusableComponent.
      if (!cells[selection].keyIn)
        return;

      // Backspace removes the cell's first character.
      if (code == KeyEvent.VK_BACK_SPACE)
        change = cells[selection].backspace();
      else if (selection != -1)
        change = cells[selection].append(event.getKeyChar());

      // Only a real change is reported, with logical index selection / 2 and the cell's new text;
      // the editor's textCellChanged may then rewrite the cell.
      if (change)
      {
        fireChangeEvent(selection / 2,
                        cells[selection].getValue());
        repaint();
      }
    }


    public void keyReleased(KeyEvent event)
    {
      if(event.getKeyCode() == KeyEvent.VK_SHIFT)
        shiftDown = false;
    }


    public void keyTyped(KeyEvent event){}


    /**
     * Gaining focus always selects the first cell and marks it so typing replaces its text.
     */
    public void focusGained(FocusEvent event)
    {
      showFocus = true;
      focus = 0;
      selection = 0;
      cells[selection].newFocus = true;

      repaint();
      hasFocus = true;
    }


    /**
     * selection −1 removes the highlight, while focus keeps its cell so the editor's spin buttons
     * still know which cell to step.
     */
    public void focusLost(FocusEvent event)
    {
      shiftDown = false;
      showFocus = false;
      selection = -1;

      repaint();
      hasFocus = false;
    }


    /**
     * Converts the cell index to a logical index, e.g. cell 2 is logical 1, the minute.
     */
    public int getFocus()
    {
      return focus / 2;
    }


    /**
     * Forces the next paint to recompute cell bounds for the new size.
     */
    public void componentResized(ComponentEvent event)
    {
      boundsSet = false;
    }


    public void componentShown(ComponentEvent event){}


    public void componentHidden(ComponentEvent event){}


    public void componentMoved(ComponentEvent event){}


    public void addActionListener(ActionListener al)
    {
      if (actionListeners == null)
        actionListeners = new Vector(1);

      actionListeners.addElement(al);
    }


    public void removeActionListener(ActionListener al)
    {
      if (actionListeners == null)
        return;

      actionListeners.removeElement(al);
    }


    /**
     * The command string is the full text from getValue, and the key modifiers are passed through.
     */
    protected void fireActionEvent(int modifiers)
    {
      if (actionListeners == null)
        return;

      ActionEvent ae = new ActionEvent(this,
                                       ActionEvent.ACTION_PERFORMED,
                                       getValue(),
                                        modifiers);

      for (int i = 0; i < actionListeners.size(); i++)
      {
        ActionListener l = (ActionListener)actionListeners.elementAt(i);
        l.actionPerformed(ae);
      }
    }


    public void addTextCellListener(TextCellListener l)
    {
      if (cellListeners == null)
        cellListeners = new Vector(1);

      cellListeners.addElement(l);
    }


    public void removeTextCellListener(TextCellListener l)
    {
      if (cellListeners == null)
        return;

      cellListeners.removeElement(l);
    }


    /**
     * Notifies cell listeners with the logical index and the cell's new text.
     */
    protected void fireChangeEvent(int index, String value)
    {
      if (cellListeners == null)
        return;

      TextCellEvent e = new TextCellEvent(this, index, value);

      for (int i = 0; i < cellListeners.size(); i++)
      {
        TextCellListener l = (TextCellListener)cellListeners.elementAt(i);
        l.textCellChanged(e);
      }
    }
    
    // Fields
    private boolean showFocus;
    private int focus;
    private int selection;
    private int charWidth;
    private FontMetrics fm;
    private TextCell[] cells;
    private boolean boundsSet;
    private Dimension prefSize;
    private Color selBg;
    private Color selFg;
    private Vector actionListeners;
    private Vector cellListeners;
    private boolean hasFocus;
    private boolean readOnly;
    private boolean shiftDown;
    private final EasTimeEditor timeEditor;


    /**
     * Fixed text cell used for separators and as the base of editable cells; here append,
     * backspace and setValue change nothing, so a separator's text and width stay as constructed.
     */
    private class TextCell
    {
      // Fields
      public String value;
      /**
       * -1 means no pad character.
       */
      protected int padChar = -1;
      public char[] charSet;
      public boolean allow;
      protected Rectangle bounds;
      protected int pixelWidth;
      /**
       * Set when the cell becomes selected; the next appended character starts the text over.
       */
      public boolean newFocus = false;
      public boolean justifyRight = false;
      /**
       * When false, the field ignores typing into this cell.
       */
      public boolean keyIn = true;
    
      // Constructors
      public TextCell()
      {
        super();
      }


      /**
       * A null separator measures zero pixels wide and paints nothing.
       */
      public TextCell(String value)
      {
        this.value = value;

        if (this.value == null)
          pixelWidth = 0;
        else
          pixelWidth = fm().stringWidth(this.value);
      }

      
      // Methods
      public void setPadChar(int c)
      {
        padChar = c;
      }


      public int getWidthInPixels()
      {
        return pixelWidth;
      }


      public void paint(Graphics g, int x, int y, boolean selected, boolean focus)
      {
        if (value == null)
          return;

        g.drawString(value, x, y);
      }


      public boolean append(char c)
      {
        return false;
      }


      public boolean backspace()
      {
        return false;
      }


      public void setValue(String s)
      {
        return;
      }


      public String getValue()
      {
        return value;
      }


      public void setBounds(int x, int y, int width, int height)
      {
        bounds = new Rectangle(x, y, width, height);
      }


      /**
       * bounds is set during paint, so hit tests depend on the field having been painted.
       */
      public boolean contains(int x, int y)
      {
        return bounds.contains(x, y);
      }

  
      /**
       * Returns true for any character when no set is given, and in allow mode only for characters
       * listed in the set; a set in disallow mode makes it return false.
       */
      protected boolean isAllowed(char c)
      {
        if (charSet == null)
          return true;

        if (allow)
        {
          for (int i = 0; i < charSet.length; i++)
          {
            if (charSet[i] == c)
              return (allow);
          }
        }

        return false;
      }
    }
    
    
    //******************************************************************************
    // CLASS: VariableTextCell
    //******************************************************************************
    
    private class VariableTextCell extends TextCell
    {
      // Fields
      public int fieldWidth;
      /**
       * Pixel width of the current text, kept in step with value for right-justified drawing and
       * the highlight width.
       */
      private int swidth;
      
      
      /**
       * The text stays null until setValue or setPadChar fills it.
       */
      public VariableTextCell(int fieldWidth)
      {
        super();
        this.fieldWidth = fieldWidth;
      }
      

      /**
       * Left-pads the text to fieldWidth with the pad char, e.g. 5 with 0 gives 05 and null gives
       * 00; text already fieldWidth long is kept. With no pad char the text is unchanged, and
       * swidth is recomputed either way.
       */
      public void setPadChar(int c)
      {
        super.setPadChar(c);

        if (padChar != -1)
        {
          if (value == null)
            value = "";

          if (value.length() < fieldWidth)
          {
            StringBuffer buf = new StringBuffer(fieldWidth);

            for (int i = 0; i < (fieldWidth - value.length()); i++)
              buf.append((char)padChar);

            buf.append(value);
            value = buf.toString();
          }
        }

        swidth = fm().stringWidth(value);
      }


      /**
       * Rejected characters change nothing and return false, so no change event is fired.
       */
      public boolean append(char c)
      {
        if (!isAllowed(c))
          return false;

        // After a selection the text restarts as one pad char, or empty when there is none:
        // selecting 30 and typing 4 gives 04, then typing 5 gives 45.
        if (newFocus)
        {
          if (padChar != -1)
            value = "" + (char)padChar;
          else
            value = null;

          newFocus = false;
        }

        // A full cell drops its first character before appending, so the last fieldWidth
        // characters typed are kept: 05 plus 7 gives 57.
        if (value == null || value.length() == 0)
          value = "" + c;
        else if (value.length() == fieldWidth)
          value = value.substring(1) + c;
        else
          value = value + c;

        swidth = fm().stringWidth(value);

        return true;
      }


      /**
       * Removes the first character, so 45 gives 5; it returns false only when the cell is already
       * empty.
       */
      public boolean backspace()
      {
        if (value == null || value.length() == 0)
          return false;

        value = value.substring(1);
        swidth = fm().stringWidth(value);

        return true;
      }


      /**
       * Rebuilds the text through append, so characters outside the set are dropped and longer
       * text keeps its last characters: 123 in a two-character cell gives 23. An empty result
       * becomes the empty string before padding.
       */
      public void setValue(String s)
      {
        value = null;

        for (int i = 0; i < s.length(); i++)
          append(s.charAt(i));

        if (value == null)
          value = "";

        newFocus = false;
        setPadChar(padChar);
      }


      /**
       * The width depends only on fieldWidth and the measured character width, not on the current
       * text, so the layout does not shift while typing.
       */
      public int getWidthInPixels()
      {
        return fieldWidth * charWidth;
      }


      /**
       * Draws the focus underline one pixel below the baseline, then the selection highlight, then
       * the text, right-aligned in its bounds when justifyRight is set; underline and highlight
       * span the wider of the bounds and the text. isEnabled and showFocus belong to the enclosing
       * field.
       */
      public void paint(Graphics g, int x, int y, boolean selected, boolean focus)
      {
        boolean enabled = isEnabled();
        int width = Math.max(bounds.width, swidth);

        if (enabled && focus && showFocus)
          g.drawLine(bounds.x, y + 1, bounds.x + width - 1, y + 1);

        if (enabled && selected)
        {
          g.setColor(selBg);
          g.fillRect(bounds.x, bounds.y, width, bounds.height);
          g.setColor(selFg);
        }

        if (value != null)
        {
          if (justifyRight)
            g.drawString(value, x + bounds.width - swidth, y);
          else
            g.drawString(value, x, y);
        }

        // Restores the field foreground after drawing in the selection color, so later cells draw
        // normally.
        if (enabled && selected)
          g.setColor(getForeground());
      }
    } 
  } 
  //******************************************************************************      
  // CLASS: ArrowIcon
  //******************************************************************************

  private class ArrowIcon implements Icon
  {
    private boolean up = true;
    private int width, height;
    // Constructors
    public ArrowIcon(boolean up)
    {
      this(3, 2, up);
    }

    /**
     * Width and height are only reported to the layout; paintIcon always draws the same
     * three-pixel-wide triangle.
     */
    public ArrowIcon(int width, int height, boolean up)
    {
      super();
      this.width = width;
      this.height = height;
      this.up = up;
    }


    public int getIconWidth()
    {
      return width;
    }


    public int getIconHeight()
    {
      return height;
    }


    /**
     * Draws a two-row triangle in the component's foreground: one pixel over three for up, three
     * over one for down.
     */
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
      g.setColor(c.getForeground());

      if (up)
      {
        g.drawLine(x + 1, y, x + 1, y);
        g.drawLine(x, y + 1, x + 2, y + 1);
      }
      else
      {
        g.drawLine(x, y, x + 2, y);
        g.drawLine(x + 1, y + 1, x + 1, y + 1);
      }
    }
  }
}
