/*
 * Draws a single BTree row and supplies its icon, colours, font and size from the tree theme;
 * paintNode combines these to paint the background, icon, selection box, focus outline and label,
 * in that order. Row height is the same for every node, while row width depends on each node's
 * text. Three RectGeom fields are created on first paint and then reset on each later paint.
 */
package javax.baja.ui.tree;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;

/**
 * Default tree node renderer.
 */
public class TreeNodeRenderer
    extends BTree.TreeSupport
{
  public BImage getDefaultIcon()
  {
    // The folder icon loads on first call; setting the default icon to null makes the next call
    // load it again.
    if (defaultIcon == null) defaultIcon = BImage.make("module://icons/x16/folder.png");
    return defaultIcon;
  }

  public BImage getIcon(TreeNode node)
  {
    return node.getIcon();
  }

  public void setDefaultIcon(BImage defaultIcon)
  {
    this.defaultIcon = defaultIcon;
  }

  public BBrush getForeground(TreeNode node)
  {
    return Theme.tree().getForeground(getTree());
  }

  public BBrush getBackground(TreeNode node)
  {
    return null;
  }

  public BBrush getSelectionForeground(TreeNode node)
  {
    return Theme.tree().getSelectionForeground();
  }

  public BBrush getSelectionBackground(TreeNode node)
  {
    return Theme.tree().getSelectionBackground();
  }

  public double getWidth(TreeNode node)
  {
    // The width is the 16 icon, the 4 margin, the text width and 2 of padding, so text 50 wide
    // gives 72.
    return ICON_WIDTH + MARGIN + getTextFont().width(getNodeText(node)) + 2;
  }

  public double getHeight()
  {
    BFont font = getTextFont();
    double fontHeight = font.getAscent() + font.getDescent();
    // The height is the largest of 16, the expander height plus top and bottom insets plus 2, and
    // ascent plus descent minus 1.
    return Math.max(Math.max(ICON_HEIGHT, Theme.tree().getExpanderHeight() + Theme.tree().getInsets().top + Theme.tree().getInsets().bottom + 2), fontHeight-1);
  }

  public double getIconWidth()
  {
    return ICON_WIDTH;
  }

  public double getIconHeight()
  {
    return ICON_HEIGHT;
  }

  public static String getNodeText(TreeNode node)
  {
    String text = node.getText();
    // A null label becomes empty, so width measuring and drawString always get a string.
    if (text == null) return "";
    return text;
  }

  public BFont getTextFont()
  {
    return Theme.tree().getFont(getTree());
  }

  public void paintNode(Graphics graphics, TreeNode node, double x, double y)
  {
    boolean treeHasFocus = node.getTree().hasFocus();
    BFont font = getTextFont();
    graphics.setFont(font);
    String text = getNodeText(node);
    double nodeHeight = getHeight();
    double iconY = y + (nodeHeight-ICON_HEIGHT)/2;
    // This centres the ascent in the row and raises it by 1; a height of 16 and an ascent of 10
    // give a baseline at y+12.
    double textY = y + (nodeHeight-font.getAscent())/2 + font.getAscent()-1;
    double textX = x + ICON_WIDTH + MARGIN;
    BBrush background = getBackground(node);
    boolean selected = node.isSelected();
    boolean focus = node.hasFocus();

    // The text is measured only when a selection or focus box needs it; otherwise -1 is left
    // unused.
    double width = -1;
    if (selected || (treeHasFocus && focus))
      width = font.width(text);

    // Draw background if not selected
    if (!selected && background != null)
    {
      // This fill covers both the icon and the text, and only unselected nodes get it.
      if (nodeBounds == null)
        nodeBounds = new RectGeom(x, y, getWidth(node), getHeight());
      else nodeBounds.set(x, y, getWidth(node), getHeight());
      graphics.setBrush(background);
      graphics.fillRect(nodeBounds.x, nodeBounds.y, nodeBounds.width, nodeBounds.height);
    }

    // draw the image
    BImage image = getIcon(node);
    if (image == null) image = getDefaultIcon();
    if (image != null)
      graphics.drawImage(image, x, iconY);

    // Draw selection box
    if (selected)
    {
      // The selection box covers only the text, extends 2 past it on each side, and is inset 1
      // from the top and bottom.
      if (textBounds == null)
        textBounds = new RectGeom(textX - 2, y + 1, width + 4, nodeHeight - 2);
      else textBounds.set(textX - 2, y + 1, width + 4, nodeHeight - 2);
      graphics.setBrush(getSelectionBackground(node));
      graphics.fillRect(textBounds.x, textBounds.y, textBounds.width, textBounds.height);
    }

    if (treeHasFocus && focus)
    {
      // The focus outline shares the selection box's right edge but starts one further left and
      // reaches the row top.
      if (focusBounds == null)
        focusBounds = new RectGeom(textX - 3, y, width + 5, nodeHeight - 1);
      else focusBounds.set(textX - 3, y, width + 5, nodeHeight - 1);
      Theme.tree().paintFocus(graphics, focusBounds);
    }

    // Draw the label
    if (selected)
      graphics.setBrush(getSelectionForeground(node));
    else graphics.setBrush(getForeground(node));

    // The label is drawn last so that it sits on top of the selection box.
    graphics.drawString(text, textX, textY);
  }

  private BImage defaultIcon;

  private RectGeom nodeBounds;
  private RectGeom textBounds;
  private RectGeom focusBounds;

  private static final double ICON_WIDTH = 16;
  private static final double ICON_HEIGHT = 16;
  private static final double MARGIN = 4;

}
