package com.tridium.gx.awt;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.baja.gx.BTransform;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;

/**
 * GifDecoder decodes the bytes of a GIF file into its frames,
 * composed the way a browser shows them, and a GifAnimator to
 * step through them.
 */
class GifDecoder
{

  /**
   * Decode the GIF bytes; scale may be null.
   */
  void decode(byte[] bytes, BTransform.Scale scale)
    throws Exception
  {
    ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes));
    Iterator readers = ImageIO.getImageReadersByFormatName("gif");
    // Thrown when the ImageIO installation registers no GIF reader.
    if (!readers.hasNext()) throw new IllegalStateException("No GIF reader");
    ImageReader reader = (ImageReader)readers.next();
    try
    {
      // The stream is not seek-forward-only, because getNumImages(true) scans it and read(i) then
      // goes back to each frame.
      reader.setInput(in, false);

      // logical screen size from the stream metadata
      int sw = -1, sh = -1;
      IIOMetadata sm = reader.getStreamMetadata();
      if (sm != null)
      {
        Node lsd = child(sm.getAsTree(sm.getNativeMetadataFormatName()), "LogicalScreenDescriptor");
        if (lsd != null)
        {
          sw = intAttr(lsd, "logicalScreenWidth", -1);
          sh = intAttr(lsd, "logicalScreenHeight", -1);
        }
      }

      int count = reader.getNumImages(true);
      ArrayList frames = new ArrayList();
      BufferedImage canvas = null;
      double loopCount = 0;
      double duration = 0;
      for (int i=0; i<count; ++i)
      {
        BufferedImage raw = reader.read(i);
        IIOMetadata md = reader.getImageMetadata(i);
        Node root = md.getAsTree(md.getNativeMetadataFormatName());
        Node desc = child(root, "ImageDescriptor");
        Node gce = child(root, "GraphicControlExtension");
        int left = desc == null ? 0 : intAttr(desc, "imageLeftPosition", 0);
        int top  = desc == null ? 0 : intAttr(desc, "imageTopPosition", 0);
        // GIF delays are in hundredths of a second; for example, 5 becomes 50 ms.
        int delay = gce == null ? 0 : intAttr(gce, "delayTime", 0) * 10;  // 1/100 s -> ms
        // A missing or zero delay becomes 100 ms, so every frame takes time and adds to the
        // duration.
        if (delay <= 0) delay = 100;
        String disposal = gce == null ? "none" : attr(gce, "disposalMethod", "none");
        // Frames without a NETSCAPE extension keep the previous count; if several frames have one,
        // the last one wins.
        loopCount = loops(root, loopCount);

        // The canvas is sized once, from the logical screen and the first frame's offset and size.
        // Later frames are clipped to it.
        if (canvas == null)
        {
          int w = Math.max(sw, left + raw.getWidth());
          int h = Math.max(sh, top + raw.getHeight());
          canvas = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        }

        BufferedImage before = null;
        // Snapshot taken before drawing, so restoreToPrevious returns the canvas to its state
        // before this frame.
        if (disposal.equals("restoreToPrevious")) before = copy(canvas);

        Graphics2D g = canvas.createGraphics();
        g.drawImage(raw, left, top, null);
        g.dispose();

        GifAnimator.Frame f = new GifAnimator.Frame();
        // The frame holds a copy, because the canvas keeps changing with later frames.
        Image frameImage = copy(canvas);
        if (scale != null) frameImage = ImageManager.rescaleImage(frameImage, scale);
        f.image = frameImage;
        f.delay = delay;
        frames.add(f);
        duration += delay;

        // Disposal happens after the frame is recorded. Only this frame's rectangle is cleared to
        // transparent.
        if (disposal.equals("restoreToBackgroundColor"))
        {
          Graphics2D c = canvas.createGraphics();
          c.setComposite(java.awt.AlphaComposite.Clear);
          c.fillRect(left, top, raw.getWidth(), raw.getHeight());
          c.dispose();
        }
        else if (before != null)
        {
          canvas = before;
        }
      }

      // Also reached when count is 0, so an empty GIF never yields an animator.
      if (frames.size() == 0) throw new IllegalStateException("GIF has no frames");

      animator = new GifAnimator();
      animator.frames = (GifAnimator.Frame[])frames.toArray(new GifAnimator.Frame[frames.size()]);
      animator.loopCount = loopCount;
      animator.duration = duration;
      // The first frame as composed, and rescaled when a scale was given.
      image = animator.frames[0].image;
    }
    finally
    {
      // Runs on failure too, so the reader and stream are always released.
      reader.dispose();
      in.close();
    }
  }

  /** The first frame. */
  Image getImage() { return image; }

  /** The animator over all frames (one frame: never animates). */
  ImageAnimator getAnimator() { return animator; }

////////////////////////////////////////////////////////////////
// Util
////////////////////////////////////////////////////////////////

  private static BufferedImage copy(BufferedImage src)
  {
    BufferedImage c = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = c.createGraphics();
    g.drawImage(src, 0, 0, null);
    g.dispose();
    return c;
  }

  /** Loop count of the NETSCAPE2.0 extension (0 = forever), else the previous value. */
  private static double loops(Node root, double def)
  {
    Node apps = child(root, "ApplicationExtensions");
    if (apps == null) return def;
    for (Node n = apps.getFirstChild(); n != null; n = n.getNextSibling())
    {
      // Only extensions whose applicationID is NETSCAPE are read.
      if (!"NETSCAPE".equals(attr(n, "applicationID", ""))) continue;
      Object o = ((javax.imageio.metadata.IIOMetadataNode)n).getUserObject();
      if (o instanceof byte[] && ((byte[])o).length >= 3)
      {
        byte[] b = (byte[])o;
        // A 16-bit little-endian value in bytes 1 and 2; for example, 0x01 0x01 gives 257.
        return (b[1] & 0xFF) | ((b[2] & 0xFF) << 8);
      }
    }
    return def;
  }

  private static Node child(Node n, String name)
  {
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
      if (c.getNodeName().equals(name)) return c;
    return null;
  }

  private static String attr(Node n, String name, String def)
  {
    if (n.getAttributes() == null) return def;
    Node a = n.getAttributes().getNamedItem(name);
    return a == null ? def : a.getNodeValue();
  }

  private static int intAttr(Node n, String name, int def)
  {
    // A missing attribute yields def through its string form; a non-numeric one also yields def.
    try { return Integer.parseInt(attr(n, name, "" + def)); }
    catch (NumberFormatException e) { return def; }
  }

  private Image image;
  private GifAnimator animator;
}
