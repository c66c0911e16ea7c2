// Stands in for devices this project does not ship: the pictures video stand-ins send.
package videostandins;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The frames of the video stand-ins: the picture file given, with a caption (the camera and the
 * frame's time) written on it, as JPEG.
 */
public class Pictures
{
  public Pictures(File picture)
    throws IOException
  {
    this.picture = ImageIO.read(picture);
    if (this.picture == null) throw new IOException("Not a picture: " + picture);
  }

  /** The picture with the caption on its bottom line, as JPEG bytes. */
  public byte[] frame(String caption)
    throws IOException
  {
    BufferedImage img = new BufferedImage(picture.getWidth(), picture.getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.drawImage(picture, 0, 0, null);
    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, picture.getHeight() / 14)));
    g.setColor(Color.black);
    g.fillRect(0, picture.getHeight() - g.getFontMetrics().getHeight() - 4, picture.getWidth(), g.getFontMetrics().getHeight() + 4);
    g.setColor(Color.white);
    g.drawString(caption, 4, picture.getHeight() - g.getFontMetrics().getDescent() - 2);
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "jpeg", out);
    return out.toByteArray();
  }

  public int getWidth() { return picture.getWidth(); }
  public int getHeight() { return picture.getHeight(); }

  private final BufferedImage picture;
}
