package javax.baja.ui.list;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.ui.BWidget;

/**
 * ListRenderer is a simple item renderer use to render list item
 * in a BList.
 *
 */
public class ListRenderer extends BList.ListSupport
{

    /**
     * The foreground brush, which is used if the item is not selected.
     */
    public BBrush getForeground(Item item)
    {
        // a disabled list or parent uses the text editor's disabled brush
        BList list = getList();
        BWidget parent = list.getParentWidget();
        if (!getList().isEnabled() ||
            (parent != null && !parent.isEnabled()))
            return Theme.textEditor().getDisabledTextBrush(list);
        else
            return Theme.dropDown().getTextBrush(list);
    }

    /**
    * The background brush, which is used if the item is not selected.
    */
    public BBrush getBackground(Item item)
    {
        // A null background means unselected items get no fill, so whatever the list painted
        // beneath shows through.
        return null;
    }

    /**
    * The foreground brush, which is used if the item is selected.
    */
    public BBrush getSelectionForeground(Item item)
    {
        return Theme.dropDown().getSelectionForeground(getList());
    }

    /**
    * The background brush, which is used if the item is selected.
    */
    public BBrush getSelectionBackground(Item item)
    {
        return Theme.dropDown().getSelectionBackground(getList());
    }

    /**
    * The standard height of the item.
    **/
    public double getItemHeight()
    {
        // The theme's cell height is raised to at least 18 so an item always has room for the
        // 16-pixel-class icon that paintItem centers vertically.
        return Math.max(Theme.table().getCellHeight(), 18);
    }

    /**
    * This method is used to determine the preferred width of an
    * item: the width of the item text plus padding, plus room
    * for the icon if the item has one.
    *
    * @return preferred width of the item.
    **/
    public double getPreferredItemWidth(Item item)
    {
        String text = getItemText(item);
        // Six units of padding on each side; for text 50 wide with an icon the preferred width is
        // 6 + 6 + 50 + 18 = 80.
        double beveledges = 6 + 6;
        double w = beveledges + Theme.table().getCellFont().width(text);
        if (item.icon != null)
         	w += 18.0d;
         return w;
    }

    /**
    * This method is invoked to paint the specified item.
    * The graphics is expected to be translated to (0,0) at the
    * upper left corner of item.
    *
    * @param g the graphics to use when paint the item
    * @param item the item to paint
    **/
    public void paintItem(Graphics g, Item item)
    {
        // reserve space for left/right (padding)
        double x = 4;
        // The background must be painted before the icon and text, or it would cover them.
        paintItemBackground(g, item);
        if (item.icon != null)
        {
	         // The icon is centered vertically, so an icon taller than the item starts above the
	         // item's top edge.
	         g.drawImage(item.icon, x, (item.height - item.icon.getHeight()) / 2);
        	 // Text starts 20 past the icon's left position, matching the 18 reserved per icon in
        	 // getPreferredItemWidth plus a small gap.
        	 x += 20.0d;
        }
        String text = getItemText(item);
        BFont font = Theme.table().getCellFont(getList());
        double h = font.getHeight();
        // The baseline is the ascent below a top offset that centers the font's full height; item
        // height 20 with font height 14 draws at 3 + ascent.
        double centerOffset = (item.height - h) / 2;
        double baseline = font.getAscent();
        g.setFont(font);
        g.drawString(text, x, centerOffset + baseline);
    }

    public String getItemText(Item item)
    {
        // A null value is shown as the text "null".
        return String.valueOf(item.value);
    }

    /**
    * This method is to paint the background of items in the BList.  It simply paints
    * the background square getSelectionBackground or getBackground,
    * depending if the item is selected or not.
    */
    protected void paintItemBackground(Graphics g, Item item)
    {
        BBrush brush;
        if (item.selected)
        {
            brush = getSelectionBackground(item);
            if (brush != null)
            {
                g.setBrush(brush);
                g.fillRect(0,0,item.width, item.height);
            }
            // The foreground brush is set here so the text drawn after this call uses the colour
            // matching the selection state.
            g.setBrush(getSelectionForeground(item));
        }
        else
        {
            brush = getBackground(item);
            if (brush != null)
            {
                g.setBrush(brush);
                g.fillRect(0,0,item.width, item.height);
            }
            g.setBrush(getForeground(item));
        }
        g.setFont(Theme.table().getCellFont());
    }

    /**
     * Plain mutable holder describing one item for a single paint or measure call; width and
     * height are the item's painted bounds.
     */
    public static class Item
    {
        public int index;
        public BImage icon;
        public Object value;
        public double width;
        public double height;
        public boolean selected;
    }

}
