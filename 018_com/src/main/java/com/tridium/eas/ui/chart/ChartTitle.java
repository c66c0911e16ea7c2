/*
 * Draws a chart's title and subtitle as centred lines of text inside a filled box, with an
 * optional light grey border. Each text is split into lines at newlines, and the title lines use
 * the component font while the subtitle lines use a smaller subtitle font. Font metrics are
 * computed lazily by checkFont, and changing either font clears them. doLayout sizes and centres
 * the box, and paintComponent depends on that box, so layout must run before painting.
 */
package com.tridium.eas.ui.chart;

import com.tridium.ui.theme.Theme;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Title container for a chart panel.
 */
public class ChartTitle extends JComponent
{
    public ChartTitle()
    {
        init();
    }

    public ChartTitle(String title, String subtitle)
    {
        init();
        setTitle(title);
        setSubtitle(subtitle);
    }

    private void init()
    {
        setBackground(UIManager.getColor("Table.background"));
        Font f = UIManager.getFont("Table.font");
        // The font read from the table settings is overwritten, so the title font is always the
        // theme's text font, bold, at size 16.
        f = new Font(Theme.widget().getTextFont().getName(), Font.BOLD, 16);
        setFont(f);
        new Font(f.getFamily(), Font.PLAIN, 12);
    }

    public void setTitle(String title)
    {
        this.title = parse(title);
    }

    public void setSubtitle(String subtitle)
    {
        this.subtitle = parse(subtitle);
    }

    public void setTitle(String title, String subtitle)
    {
        setTitle(title);
        setSubtitle(subtitle);
    }

    /**
     * StringTokenizer drops empty tokens, so "A\n\nB" gives two lines and an empty string gives an
     * empty array rather than null.
     */
    private String[] parse(String val)
    {
        if (val == null)
        {
            return null;
        }
        ArrayList list = new ArrayList(2);
        StringTokenizer st = new StringTokenizer(val, "\n");
        while (st.hasMoreTokens())
        {
            list.add(st.nextToken());
        }
        return (String[])list.toArray(new String[list.size()]);
    }

    /**
     * Clearing the cached metrics makes checkFont measure the new font on the next layout or
     * paint.
     */
    public void setFont(Font f)
    {
        this.fm = null;
        super.setFont(f);
    }

    /**
     * The subtitle font is derived once from the current font, four points smaller and plain: the
     * default bold 16 gives plain 12. It is then cached.
     */
    public Font getSubtitleFont()
    {
        if (subFont == null)
        {
            Font f = getFont();
            subFont = new Font(f.getFamily(), Font.PLAIN, f.getSize() - 4);
        }
        return subFont;
    }

    public void setSubtitleFont(Font f)
    {
        fm = null;
        this.subFont = f;
    }

    public void setShowBorder(boolean yes)
    {
        showBorder = yes;
    }

    /**
     * Both metrics are rebuilt together whenever the main metrics have been cleared.
     */
    private void checkFont()
    {
        if (fm != null)
        {
            return;
        }
        Font f = getFont();
        fm = Toolkit.getDefaultToolkit().getFontMetrics(f);

        f = getSubtitleFont();
        if (subFont == null)
        {
            subFont = new Font(f.getFamily(), Font.PLAIN, f.getSize() - 6);
        }
        subFm = Toolkit.getDefaultToolkit().getFontMetrics(subFont);
    }

    /**
     * The width is the widest line of either text plus the margins and 4 extra pixels, and the
     * height is the sum of all line heights plus the margins. For example, a widest line of 100
     * with line heights 20 and 16 gives 112 by 44. With no lines at all, the component asks for no
     * space.
     */
    public Dimension getPreferredSize()
    {
        checkFont();
        int pixels = 0;
        int height = 0;

        int count = title == null ? 0 : title.length;
        for (int i = 0; i < count; i++)
        {
            pixels = Math.max(pixels, fm.stringWidth(title[i]));
            height += fm.getHeight();
        }
        count = subtitle == null ? 0 : subtitle.length;
        for (int i = 0; i < count; i++)
        {
            pixels = Math.max(pixels, subFm.stringWidth(subtitle[i]));
            height += subFm.getHeight();
        }
        if (height == 0)
        {
            return new Dimension(0, 0);
        }
        return new Dimension(pixels + 2 * MARGIN + 4, height + 2 * MARGIN);
    }

    public void doLayout()
    {
        checkFont();
        int width = getWidth();
        int height = getHeight();
        int pixels = 0;
        int textHeight = 0;

        int count = title == null ? 0 : title.length;
        for (int i = 0; i < count; i++)
        {
            pixels = Math.max(pixels, fm.stringWidth(title[i]));
            textHeight += fm.getHeight();
        }
        count = subtitle == null ? 0 : subtitle.length;
        for (int i = 0; i < count; i++)
        {
            pixels = Math.max(pixels, subFm.stringWidth(subtitle[i]));
            textHeight += subFm.getHeight();
        }

        if (textBounds == null)
        {
            textBounds = new Rectangle();
        }
        // The box is the text extent plus a margin on each side, centred in the component: a
        // component 300 wide and a 100-pixel line give a box 108 wide starting at x 96. Width and
        // height are one less than that extent so that the drawn border outline covers the same
        // area as the fill.
        pixels += 2 * MARGIN;
        textHeight += 2 * MARGIN;
        textBounds.x = (width - pixels) / 2;
        textBounds.y = (height - textHeight) / 2;
        textBounds.width = pixels - 1;
        textBounds.height = textHeight - 1;
    }

    public void paintComponent(Graphics g)
    {
        if (title == null && subtitle == null)
        {
            return;
        }
        Graphics2D g2d = (Graphics2D)g;
        checkFont();
        int w = getWidth();
        int h = getHeight();
        g2d.setColor(Color.white);
        // textBounds is created by doLayout, so this relies on layout having run first.
        g2d.fill(textBounds);
        if (showBorder)
        {
            g2d.setColor(Color.lightGray);
            g2d.draw(textBounds);
        }
        int startY = textBounds.y;
        if (title != null)
        {
            // drawString places text at its baseline, so the y position moves down one line height
            // before the first line is drawn. Between title lines it also moves by one line
            // height, but not after the last title line.
            startY += fm.getHeight();
            g2d.setFont(getFont());
            g2d.setColor(Color.black);
            int count = title.length;
            for (int i = 0; i < count; i++)
            {
                int startX = (w - fm.stringWidth(title[i])) / 2;
                g2d.drawString(title[i], startX, startY);
                if (i != count - 1)
                {
                    startY += fm.getHeight();
                }
            }
        }
        if (subtitle != null)
        {
            // The first subtitle baseline is one subtitle line height below the last title
            // baseline. Each line is centred on the component width, not on the box.
            startY += subFm.getHeight();
            g2d.setFont(subFont);
            g2d.setColor(Color.black);
            int count = subtitle.length;
            for (int i = 0; i < count; i++)
            {
                int startX = (w - subFm.stringWidth(subtitle[i])) / 2;
                g2d.drawString(subtitle[i], startX, startY);
                startY += subFm.getHeight();
            }
        }
    }

    private final static int MARGIN = 4;

    public String[] title;
    public String[] subtitle;
    private FontMetrics fm;
    private Font subFont;
    private FontMetrics subFm;
    private Rectangle textBounds;
    private boolean showBorder = false;

}
