package javax.baja.ui.wizard;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;

/**
 * The banner across the top of a wizard step: a bold title, a
 * description below it and an image at the right.
 */
public class BWizardHeader
  extends BEdgePane
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWizardHeader.class);

  /**
   * This constructor leaves both labels null, and getTitle and getDescription then return empty
   * strings.
   */
  public BWizardHeader() {}

  public BWizardHeader(BImage image, String title)
  {
    this(image, title, null);
  }

  public BWizardHeader(BImage image, String title, String description)
  {
    // A null title or description shows as an empty label.
    titleLabel = new BLabel(title == null ? "" : title, Theme.widget().getBoldText(), BHalign.left);
    descriptionLabel = new BLabel(description == null ? "" : description, BHalign.left);
    BGridPane text = new BGridPane(1);
    text.add("title", titleLabel);
    text.add("description", descriptionLabel);
    setCenter(text);
    // A missing or null image leaves the right edge empty.
    if (image != null && !image.isNull()) setRight(new BLabel(image));
  }

  public String getTitle() { return titleLabel == null ? "" : titleLabel.getText(); }

  public String getDescription() { return descriptionLabel == null ? "" : descriptionLabel.getText(); }

  public void paint(Graphics g)
  {
    // Fills the whole bounds before super.paint draws the labels, so the header has an opaque
    // background.
    g.setBrush(Theme.widget().getWindowBackground());
    g.fillRect(0, 0, getWidth(), getHeight());
    super.paint(g);
  }

  private BLabel titleLabel;
  private BLabel descriptionLabel;
}
