/*
 * A spinner-style editor for a signed time interval held in milliseconds and shown as sign, days,
 * hours and minutes. The inner IntervalField stores those four parts, paints them, and lets the
 * user select one part and change it by keys, digits or the mouse. Two arrow buttons to its right
 * call incrementSelection or decrementSelection once on press. While a button is held, a Swing
 * timer repeats the call. Every change made through the field notifies the editor's
 * ActionListeners. When a Lexicon is given, the unit labels come from its keys "d", "h" and "mo"
 * instead of the letters d, h and m.
 */
package com.tridium.eas.ui.widgets;

import com.tridium.ui.theme.Theme;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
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
import java.util.Vector;

import javax.baja.util.Lexicon;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class IntervalEditor extends JComponent
    implements MouseListener, ActionListener, FocusListener, KeyListener
{
    /**
     * Number of timer ticks skipped after a press before auto-repeat begins. With the 50 ms timer,
     * the first repeat lands about 200 ms after the press, then one every 50 ms.
     */
    private static final int INIT_DELAY = 3;

	private IntervalField intervalField;
    private JButton upButton, downButton;
    private JButton activeButton;
    private Timer timer;
    /**
     * Counts down the remaining skipped ticks in actionPerformed; each press resets it to
     * INIT_DELAY.
     */
    private int pulseDelay = 0;
    /**
     * Created on the first addActionListener call; while it is null, fireActionEvent does nothing.
     */
    private Vector listeners;
    private Lexicon lex = null;

    public IntervalEditor(boolean showSign)
    {
        this(showSign, 0);
    }

    public IntervalEditor(long step)
    {
        this(false, step);
    }

    public IntervalEditor()
    {
        this(false, 0);
    }

    public IntervalEditor(Lexicon metricLexicon)
    {
        this(false, 0);
        // Set after the field is built, which still works because the field reads editor.lex only
        // when it sizes, lays out or paints.
        this.lex = metricLexicon;
    }


    /**
     * A step of 0 lets each part be edited on its own. A nonzero step snaps the value to multiples
     * of step, and the arrows move it in whole steps.
     */
    public IntervalEditor(boolean showSign, long step)
    {
        intervalField = new IntervalField(this, showSign, step);
        add(intervalField);

        // Each button listens for mouse presses to start auto-repeat, for focus to repaint the
        // field's highlight, and for keys to handle space and pass other keys to the field.
        upButton = new JButton(new ArrowIcon(4, 3,true));
        upButton.addMouseListener(this);
        upButton.addFocusListener(this);
        upButton.addKeyListener(this); //upButton and downButton consume their own Keyevents.
        add(upButton);

        downButton = new JButton(new ArrowIcon(4, 3, false));
        downButton.addMouseListener(this);
        downButton.addFocusListener(this);
        downButton.addKeyListener(this);
        add(downButton);
    }

    public long getValue()
    {
        return intervalField.getValue();
    }

    public void setValue(long new_val)
    {
        intervalField.setValue(new_val);
    }

    public void setStep(long step)
    {
        intervalField.setStep(step);
    }

    ///////////////////////////////////////////////////////////////
    // ActionListener Interface support
    ///////////////////////////////////////////////////////////////

    public void addActionListener(ActionListener l)
    {
        if (listeners == null)
            listeners = new Vector(1);

        listeners.addElement(l);
    }

    public void removeActionListener(ActionListener l)
    {
        if (listeners == null)
            return;

        listeners.removeElement(l);
    }

    void fireActionEvent()
    {
        if (listeners == null)
            return;

        // The event carries this editor as its source and a null action command, so listeners must
        // read the new value with getValue.
        ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null);
        int listenerCnt = listeners.size();
        for (int i = 0; i < listenerCnt; i++)
            ((ActionListener)listeners.elementAt(i)).actionPerformed(event);
    }

    ///////////////////////////////////////////////////////////////
    // JComponent Interface
    ///////////////////////////////////////////////////////////////

    public Dimension getPreferredSize()
    {
        Dimension prefSize = intervalField.getPreferredSize();

        // Adds the field height to the width because doLayout places a column of buttons as wide
        // as the field is tall.
        int width = prefSize.width + prefSize.height;
        int height = prefSize.height;

        return new Dimension(width, height);
    }

    public void doLayout()
    {
        Dimension prefSize = intervalField.getPreferredSize();
        intervalField.setBounds(0 ,0, prefSize.width, prefSize.height);
        // The two buttons split the field height in half. The field rounds its preferred height up
        // to an even number so these halves fill it: a height of 22 gives two 11-pixel buttons.
        int midY = prefSize.height / 2;
        int width = prefSize.height;
        upButton.setBounds(prefSize.width, 0, width, midY);
        downButton.setBounds(prefSize.width, midY, width, midY);
    }

    public boolean isFocusTraversable()
    {
        return true;
    }

    public void focusGained(FocusEvent evt)
    {
        // Repaints the field so its selection highlight follows focus moving onto or off a button.
        intervalField.repaint();
    }

    public void focusLost(FocusEvent evt)
    {
        intervalField.repaint();
    }

    public boolean containsFocus()
    {
        // The field draws its selection highlight only while one of these three components has
        // focus.
        return intervalField.hasFocus() ||
               upButton.hasFocus() ||
               downButton.hasFocus();
    }

    ///////////////////////////////////////////////////////////////
    // MouseListener interface
    ///////////////////////////////////////////////////////////////

    public void mousePressed(MouseEvent evt)
    {
        // The timer is created on the first press and reused. It fires every 50 ms, and
        // setCoalesce merges queued ticks so a slow handler does not cause a burst of steps.
        if (timer == null)
        {
            timer = new Timer(50, this);
            timer.setRepeats(true);
            timer.setCoalesce(true);
        }

        Object src = evt.getSource();
        if (src == upButton)
        {
            // One step happens right on the press, so a short click changes the value exactly
            // once.
            intervalField.incrementSelection();
            activeButton = upButton;

            pulseDelay = INIT_DELAY;
            timer.start();
        }
        else if (src == downButton)
        {
            intervalField.decrementSelection();
            activeButton = downButton;

            pulseDelay = INIT_DELAY;
            timer.start();
        }
    }

    public void mouseReleased(MouseEvent evt)
    {
        // Releasing the mouse stops repeating; clearing activeButton makes any late tick change
        // nothing.
        if (timer != null)
            timer.stop();
        activeButton = null;
    }

    public void mouseEntered(MouseEvent evt)
    {
    }

    public void mouseExited(MouseEvent evt)
    {
    }

    public void mouseClicked(MouseEvent evt)
    {
    }

    ///////////////////////////////////////////////////////////////
    // ActionListener Interface
    ///////////////////////////////////////////////////////////////

    public void actionPerformed(ActionEvent evt)
    {
        // Only timer ticks count here. The first INIT_DELAY ticks just count down, and later ticks
        // repeat the step of the button still held.
        if (evt.getSource() == timer)
        {
            if (pulseDelay != 0)
            {
                pulseDelay--;
                return;
            }

            if (activeButton == upButton)
                intervalField.incrementSelection();
            else if (activeButton == downButton)
                intervalField.decrementSelection();
        }
    }

    public void keyPressed(KeyEvent evt)
    {
        int key = evt.getKeyCode();

        // Space on a focused button acts like pressing it with the mouse, including auto-repeat
        // until the key is released.
        if(key == KeyEvent.VK_SPACE)
        {
	        if (timer == null)
	        {
	            timer = new Timer(50, this);
	            timer.setRepeats(true);
	            timer.setCoalesce(true);
	        }

	        Object src = evt.getSource();
	        if (src == upButton)
	        {
	            intervalField.incrementSelection();
	            activeButton = upButton;

	            pulseDelay = INIT_DELAY;
	            timer.start();
	        }
	        else if (src == downButton)
	        {
	            intervalField.decrementSelection();
	            activeButton = downButton;

	            pulseDelay = INIT_DELAY;
	            timer.start();
	        }
        }
        else
        {
        	// Other keys pressed while a button has focus go to the field, so arrows and digits
        	// still edit the value.
        	intervalField.keyPressed(evt);
        }
    }

    public void keyReleased(KeyEvent evt)
    {
        // Any key release stops auto-repeat, not only the space bar.
        if (timer != null)
            timer.stop();
        if (activeButton != null)
            activeButton = null;
    }

    public void keyTyped(KeyEvent evt) 
    {
	}

    ///////////////////////////////////////////////////////////////
    // ArrowIcon Inner Class
    ///////////////////////////////////////////////////////////////

    public class ArrowIcon implements Icon
    {

        public ArrowIcon(boolean direction)
        {
            // Builds an icon that reports a size of 3 by 2 pixels.
            this(3, 2, direction);
        }

        public ArrowIcon(int width, int height, boolean direction)
        {
            this.width = width;
            this.height = height;
            isArrowUp = direction;
        }

        public int getIconWidth()
        {
            return width;
        }

        public int getIconHeight()
        {
            return height;
        }

        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            // Always draws a 3-pixel-wide, 2-row arrow at (x, y), whatever width and height were
            // given. Those two values only set the size the icon reports. Up puts one pixel above
            // a row of three, and down is the reverse.
            g.setColor(c.getForeground());
            if (isArrowUp)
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

		private boolean isArrowUp = true;
        private int width;
        private int height;

    }

    ///////////////////////////////////////////////////////////////
    // IntervalField Inner Class
    ///////////////////////////////////////////////////////////////

    public static class IntervalField extends JComponent
        implements KeyListener, FocusListener, MouseListener
    {

        /**
         * A selection of -1 means no part is selected yet. setValue(0) starts the field at
         * positive zero after step is set.
         */
        public IntervalField(IntervalEditor editor, boolean showSign, long step)
        {
            this.editor = editor;
            this.step = 0;
            selection = -1;
            addKeyListener(this);
            addFocusListener(this);
            addMouseListener(this);
            this.showSign = showSign;
            this.step = step;
            setValue(0);
        }

        public void setStep(long step)
        {
        	this.step = step;
        	// Re-snaps the current value down toward zero so it is a multiple of the new step.
        	if ( step != 0 )	setValue( getValue() - ( getValue() % step));
        }

        public long getValue()
        {
            // Example: +1d 2h 3m gives 86,400,000 + 7,200,000 + 180,000 = 93,780,000 ms.
            long sum =
                (sign * ((DAY_MILLIS * day) +
                                (HOUR_MILLIS * hour) +
                                (MINUTE_MILLIS * minute)));
            return sum;
        }

        public void setValue(long millis)
        {
        	long temp = millis;
        	// Java's % keeps the sign of the dividend, so snapping moves toward zero. With a
        	// 15-minute step (900,000), 1,000,000 becomes 900,000 and -1,000,000 becomes -900,000.
        	if ( step != 0 ) temp = temp - ( temp % step);		//snap to step value if desired else don't worry
        	
            if(millis >= 0)
                sign = 1;
            else
                sign = -1;
            // After dividing by the sign, the parts are split from the absolute value by whole
            // days, hours and minutes. Any seconds left over are dropped, so 90,000 ms shows as 0d
            // 0h 1m.
            temp /= sign;  // take abs. value
            day = (int)(temp / DAY_MILLIS);
            temp %= DAY_MILLIS;
            hour = (int)(temp / HOUR_MILLIS);
            temp %= HOUR_MILLIS;
            minute = (int)(temp / MINUTE_MILLIS);
            repaint();
        }

        public void setFont(Font font)
        {
            this.font = font;
            // Clearing fm makes the next updateUiData reload the metrics, border and colors for
            // the new font.
            fm = null;
        }

        private void updateUiData()
        {
            // Runs once per font: fm is the marker that the metrics, border, colors and digit
            // width are loaded. With no font set, it uses the theme's large font name at plain
            // size 10.
            if (fm == null)
            {
                if (font == null)
                    font = new Font(Theme.widget().getLargeFont().getName(), Font.PLAIN, 10);

                fm = Toolkit.getDefaultToolkit().getFontMetrics(font);

                border = UIManager.getBorder("TextField.border");
                borderInsets = border.getBorderInsets(this);
                setBorder(border);

                fg = UIManager.getColor("TextField.foreground");
                bg = UIManager.getColor("TextField.background");
                selFg = UIManager.getColor("TextField.selectionForeground");
                selBg = UIManager.getColor("TextField.selectionBackground");

                digitWidth = fm.stringWidth("0");
            }
        }

        @Override
		public Dimension getPreferredSize()
        {
            updateUiData();

            int w = 0, h = 0;
            // Width comes from a sample string of the widest text: sign, two-digit days, hours and
            // minutes with their unit labels, plus margins and border insets.
            if(editor.lex != null)
            {
	            // size for the widest text the field shows: sign, days, hours and minutes
	            String prefString = "+00" + editor.lex.getText("d") + " 00" + editor.lex.getText("h") + " 00" + editor.lex.getText("mo");
	            w = fm.stringWidth(prefString) +
	                MARGIN * 2 +
	                borderInsets.left +
	                borderInsets.right;
            }
            else
            {
            	w = fm.stringWidth("+00d 00h 00m") + MARGIN * 2 + borderInsets.left + borderInsets.right;
            }
                
            h = fm.getAscent() + MARGIN*2 + borderInsets.top + borderInsets.bottom;
            //need an even number for height. odd heights make fields
            //not fill entire field.
            if ( (h % 2) != 0)
            	h++;
           
            return new Dimension(w, h);
        }

        @Override
		public void doLayout()
        {
            updateUiData();

            // The baseline is recomputed on every layout. The field positions are computed only on
            // the first layout and kept afterward.
            baseline = fm.getAscent() + borderInsets.top;

            if (fieldLocs == null)
                layoutFields();
        }

        private void layoutFields()
        {
//          Calculate width and height of various fields
            fieldHeight = getHeight() - borderInsets.top - borderInsets.bottom;
            // The sign column is one "-" wide, and each number column is two digits wide, since
            // values are drawn without a leading zero.
            fieldWidths = new int[4];
            fieldWidths[0] = fm.stringWidth("-");
            fieldWidths[1] = fm.stringWidth("00");
            fieldWidths[2] = fm.stringWidth("00");
            fieldWidths[3] = fm.stringWidth("00");

            int spaceWidth = fm.stringWidth(" ");

//          Calc the field locations in relation to the left inside the
//          edge of the text box   sign         days        hours       min
            fieldLocs = new int[4];
            fieldLocs[0] = border.getBorderInsets(this).left;
            // Each column starts after the previous column's width, its unit label and one space.
            // Days start after the sign plus a space.
            fieldLocs[1] = fieldLocs[0] + fieldWidths[0] + spaceWidth;

            if(editor.lex != null)
            {
				fieldLocs[2] =
					fieldLocs[1] + fieldWidths[1] +
	            	fm.stringWidth(editor.lex.getText("d")) + spaceWidth;
					fieldLocs[3] =
					fieldLocs[2] + fieldWidths[2] +
	            	fm.stringWidth(editor.lex.getText("h")) + spaceWidth;
            }
            else
            {
            	fieldLocs[2] = fieldLocs[1] + fieldWidths[1] +
	            			   fm.stringWidth("d") + spaceWidth;
	            fieldLocs[3] = fieldLocs[2] + fieldWidths[2] +
	            			   fm.stringWidth("h") + spaceWidth;
            }
        }

        @Override
		public void paintComponent(Graphics g)
        {
            // Clears the whole field to the background first, because each part below paints only
            // its own text or highlight.
            int width = getWidth(), height = getHeight();
            g.setColor(bg);
            g.fillRect(0, 0, width, height);

            g.setFont(font);
            width = 0;

            // Highlights a part only while the editor holds focus, so a selection made earlier
            // stays hidden once focus leaves.
            if (editor.containsFocus() && selection == 0)
            {
                g.setColor(selBg);
                g.fillRect(fieldLocs[0] - 1,
                           borderInsets.top,
                           fieldWidths[0] + 3,
                           fieldHeight - 1);
                g.setColor(selFg);
            } 
            else
            {
                g.setColor(fg);
            }
            if(sign < 0)
            {
                g.drawString("-", fieldLocs[0], baseline);
            }
            else if(showSign)
            {
                g.drawString("+", fieldLocs[0], baseline);
            }
            else
            {
                // With no sign shown and a positive value, the sign column is filled with the
                // selection-foreground color.
                g.setColor(selFg);
                g.fillRect(fieldLocs[0] - 1,
                           borderInsets.top,
                           fieldWidths[0] + 3,
                           fieldHeight - 1);
            }
            
            if (editor.containsFocus() && selection == 1) 
            {
                g.setColor(selBg);
                g.fillRect(fieldLocs[1] - 1,
                           borderInsets.top,
                           fieldWidths[1] + 2,
                           fieldHeight - 1);
                g.setColor(selFg);
            }
            else
            {
                g.setColor(fg);
            }

            // A one-digit value is shifted right by one digit width so it lines up with two-digit
            // values in the same column.
            int zero = day < 10 ? digitWidth : 0;
            g.drawString(Integer.toString(day), fieldLocs[1] + zero, baseline);

            // Unit labels always use the normal foreground, even when the number before them is
            // selected.
            g.setColor(fg);
            if(editor.lex != null)
            {
            	g.drawString(editor.lex.getText("d"), fieldLocs[1] + fieldWidths[1], baseline);
            }
            else
            {
            	g.drawString("d", fieldLocs[1] + fieldWidths[1], baseline);
            }
            
            if (editor.containsFocus() && selection == 2) 
            {
                g.setColor(selBg);
                g.fillRect(fieldLocs[2] - 1,
                           borderInsets.top,
                           fieldWidths[1] + 2,
                           fieldHeight - 1);
                g.setColor(selFg);
            } else 
            {
                g.setColor(fg);
            }
            zero = hour < 10 ? digitWidth : 0;

            g.drawString(Integer.toString(hour), fieldLocs[2] + zero, baseline);

            g.setColor(fg);
            if(editor.lex != null)
            {
            	g.drawString(editor.lex.getText("h"), fieldLocs[2] + fieldWidths[2], baseline);
            }
            else
            {
            	g.drawString("h", fieldLocs[2] + fieldWidths[2], baseline);
            }
            
            if (editor.containsFocus() && selection == 3) 
            {
                g.setColor(selBg);
                g.fillRect(fieldLocs[3] - 1,
                           borderInsets.top,
                           fieldWidths[3] + 2,
                           fieldHeight - 1);
                g.setColor(selFg);
            } else 
            {
                g.setColor(fg);
            }
            zero = minute < 10 ? digitWidth : 0;

            g.drawString(Integer.toString(minute), fieldLocs[3] + zero, baseline);

            g.setColor(fg);
            if(editor.lex != null)
            {
            	g.drawString(editor.lex.getText("mo"), fieldLocs[3] + fieldWidths[3], baseline);
            }
            else
            {
            	g.drawString("m", fieldLocs[3] + fieldWidths[3], baseline);
            }
        }

        ///////////////////////////////////////////////////////////////
        // Selection editing
        ///////////////////////////////////////////////////////////////

        public void incrementSelection()
        {
        	// The first arrow press with nothing selected only selects minutes and leaves the
        	// value as it is.
        	if ( selection == -1 )
        	{
        		selection = 3;
        		repaint();
        		return;
        	}
        	
            // The sign flips only when it is shown. When it is hidden, the sign column falls
            // through to the step handling.
            if (selection == SIGN && showSign) 
            {
                sign *= -1;
            }
            else if ( step == 0 )
            {
            	// With no step, each part wraps within its own range and never carries: day 99
            	// goes to 0, hour 23 goes to 0, minute 59 goes to 0.
            	if (selection == DAY) 
            	{
                	day++;
                	if (day > 99)
                    	day = 0;
            	} 
            	else if (selection == HOUR) 
            	{
                	hour++;
                	if (hour > 23)
                    	hour = 0;
            	}
            	else if (selection == MINUTE) 
            	{
                	minute++;
                	if (minute > 59)
                    	minute = 0;
            	}
            }
            else
            {
            	long accum = 0;
            	// Moves by the largest whole number of steps that fits in a day or hour. With a
            	// step of 7,000,000, a day selection adds 86,400,000 - 2,400,000 = 84,000,000 (12
            	// steps). setValue then carries the result across the parts.
            	if ( selection == DAY && (step < DAY_MILLIS))   
            		accum = DAY_MILLIS - (DAY_MILLIS % step);		// move to next day
            	else if ( selection == HOUR && (step < HOUR_MILLIS))
            		accum = HOUR_MILLIS - (HOUR_MILLIS % step);		// move to next hour
            	else if ( ! (selection == SIGN) )
            		accum = step;
            	 	
            	setValue( getValue() + accum);
            	
            }
            repaint();
            // Listeners hear of every arrow step, including flipping the sign.
            editor.fireActionEvent();
        }

        public void decrementSelection()
        {
            if (selection == -1)
            {
        		selection = 3;
        		repaint();
        		return;
            }
            if (selection == SIGN && showSign)
            {
                sign *= -1;
            }
            else if ( step == 0 )
            {
            	if (selection == DAY) 
            	{
                	day--;
                	// Days stop at 0 instead of wrapping, while hours and minutes wrap to 23 and
                	// 59.
                	if (day == -1)
                    	day = 0;
            	}
            	else if (selection == HOUR) 
            	{
                	hour--;
                	if (hour == -1)
                    	hour = 23;
            	}
            	else if (selection == MINUTE) 
            	{
                	minute--;
                	if (minute == -1)
                    	minute = 59;
            	}
            }
            else
            {
            	long accum = 0;
            	if ( selection == DAY && (step < DAY_MILLIS))   
            		accum = DAY_MILLIS - (DAY_MILLIS % step);		// move back a day
            	else if ( selection == HOUR && (step < HOUR_MILLIS))
            		accum = HOUR_MILLIS - (HOUR_MILLIS % step);		// move back an hour
            	else if ( ! (selection == SIGN) )
            		accum = step;
            	 	
            	// Subtracting can cross zero, and setValue then flips the sign and splits the
            	// absolute value again.
            	setValue( getValue() - accum);
            }
            repaint();
            editor.fireActionEvent();
        }

        public void modifySelection(char ch)
        {
            int val;

            // Typed characters are ignored when nothing is selected or when a step is set, so with
            // a step the value changes only through the arrows.
            if (selection == -1 || step != 0)
                return;
            // When the sign is shown, '+' or '-' sets it whatever part is selected.
            if (showSign && ch == '-') {
                sign = -1;
                repaint();
                editor.fireActionEvent();
                return;
            } else if (showSign && ch == '+') {
                sign = 1;
                repaint();
                editor.fireActionEvent();
                return;
            }

            if (Character.isDigit(ch))
            {
                if (selection == SIGN)
                    return;
                if (selection == DAY)
                {
                    // Digits shift in from the right. If the result is over the part's maximum,
                    // the new digit starts over. For hours, 1 then '7' gives 17, but 2 then '5'
                    // would be 25 and becomes 5.
                    val = day * 10 + (ch - '0');
                    if (val > 99)
                        val = ch - '0';
                    if (val >= 0)
                        day = val;
                    repaint();
                    editor.fireActionEvent();
                } else if (selection == HOUR)
                {
                    val = hour * 10 + (ch - '0');
                    if (val > 23)
                        val = ch - '0';
                    if (val >= 0)
                        hour = val;
                    repaint();
                    editor.fireActionEvent();
                } else if (selection == MINUTE)
                {
                    val = minute * 10 + (ch - '0');
                    if (val > 59)
                        val = ch - '0';
                    if (val >= 0)
                        minute = val;
                    repaint();
                    editor.fireActionEvent();
                }
                return;
            }
        }

        @Override
		public boolean isFocusTraversable()
        {
            return true;
        }

        public void focusGained(FocusEvent evt)
        {
        	// The first time the field gains focus with nothing selected, minutes are selected.
        	if ( selection == -1)
        		selection = MINUTE;
            repaint();
        }

        public void focusLost(FocusEvent evt)
        {
            repaint();
        }

        ///////////////////////////////////////////////////////////////
        // KeyListener support
        ///////////////////////////////////////////////////////////////

        public void keyPressed(KeyEvent evt)
        {
            int key = evt.getKeyCode();

            switch (key) {
            case KeyEvent.VK_LEFT:

            	// Left with nothing selected picks the sign column. Otherwise it moves one column
            	// left, wrapping from the sign to minutes.
            	if ( selection == -1 )
            		selection = 0;
            	else
            	{
                	selection--;
                	if (selection < 0)
                    	selection = MINUTE;
            	}
                repaint();
                break;

            case KeyEvent.VK_RIGHT:

            	// Right cycles through 0 to 3 and wraps from minutes back to the sign. Left and
            	// right reach the sign column even when it is hidden.
            	if (selection == -1 )
            			selection = 0;
            	else
            			selection = (selection + 1) % 4;
                repaint();
                break;

            case KeyEvent.VK_UP:
                incrementSelection();
                break;

            case KeyEvent.VK_DOWN:
                decrementSelection();
                break;

            default:
                // Any other key goes to modifySelection as its character, so digits and signs are
                // handled on key press.
                modifySelection(evt.getKeyChar());
            }
        }

        public void keyReleased(KeyEvent keyevent)
        {
        }

        public void keyTyped(KeyEvent keyevent)
        {
        }

        ///////////////////////////////////////////////////////////////
        // MouseListener support
        ///////////////////////////////////////////////////////////////

        public void mousePressed(MouseEvent e)
        {
            // Requests focus first so the highlight for the clicked part is shown.
            if (hasFocus() == false)
                requestFocus();
            int xPos = e.getX();
            for(int i = 0; i < 4; i++) {
                // A click selects the column whose range contains x. Clicks on unit labels or gaps
                // do nothing. The sign column can be chosen by mouse only when it is shown, but a
                // hit on it still repaints.
                if (xPos >= fieldLocs[i] && xPos < (fieldLocs[i] + fieldWidths[i])) {
                    if (showSign || (showSign == false && i != 0))
                        selection = i;
                    repaint();
                    return;
                }
            }
        }

        public void mouseReleased(MouseEvent e)
        {
        }

        public void mouseClicked(MouseEvent e)
        {
        }

        public void mouseEntered(MouseEvent e)
        {
        }

        public void mouseExited(MouseEvent e)
        {
        }

        ///////////////////////////////////////////////////////////////
        // Private Data
        ///////////////////////////////////////////////////////////////

        private boolean showSign;
        /**
         * Always 1 or -1. It is set by setValue from the sign of the value passed in, and day,
         * hour and minute hold the absolute value.
         */
        private int sign;
        private int day, hour, minute;
        private int thisSign, thisDay, thisHour, thisMinute;
        private Font font;
        private FontMetrics fm;
        private int digitWidth;
        private Border border;
        private Insets borderInsets;
        private Color fg, bg;
        private Color selFg, selBg;
        private int baseline;
        private int []fieldLocs;
        private int []fieldWidths;
        private int fieldHeight;
        private long step;

        /**
         * Millisecond sizes of a day, an hour and a minute, used to split and rebuild the value.
         */
        private static final long DAY_MILLIS = 24*60*60*1000L; //86,400,000
        private static final long HOUR_MILLIS = 60*60*1000; //3,600,000
        private static final long MINUTE_MILLIS = 60*1000;  // 60,000

        private static final int MARGIN = 2;
        // constants for fields
        private static final int SIGN = 0;
        /**
         * Indexes into fieldLocs and fieldWidths and values of selection, which is -1 when no part
         * is selected.
         */
        private static final int DAY = 1;
        private static final int HOUR = 2;
        private static final int MINUTE = 3;
        private int selection;

        private final IntervalEditor editor;

    }
}
