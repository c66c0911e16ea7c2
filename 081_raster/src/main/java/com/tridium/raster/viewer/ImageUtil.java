/*
 * Reads image files into BufferedImages with a decoder chosen by file type, passes them through a
 * Processor such as Resize or Rotate, and writes the result back over the same file as JPEG or
 * PNG. process() checks every file is writable, then hands the array to a Worker run by a progress
 * dialog, which reads, processes and writes each file in turn. ResizeInput builds a width/height
 * form that keeps the two fields at the original aspect ratio. Resize and Rotate both draw with
 * the shared highQuality rendering hints.
 */
package com.tridium.raster.viewer;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.tridium.gx.GxEnv;
import com.tridium.gx.awt.AwtEnv;
import com.tridium.gx.awt.ImageManager;
import com.tridium.raster.codec.png.PNGImageDecoder;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BProgressDialog;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.text.TextController;
import javax.imageio.ImageIO;

public class ImageUtil
{    

  /**
   * The decoder follows the file type: JPEG codec, PNG decoder, then ImageIO for the rest; if
   * decoding throws an Exception, the whole file is decoded again by the AWT toolkit and copied
   * into an ARGB image.
   */
  public static BufferedImage read(BIFile file) throws Exception
  {    
    InputStream in = file.getInputStream();
    BufferedImage image;
    try
    {
      if (file.getType().is(jpegFileType)) image = JPEGCodec.createJPEGDecoder(in).decodeAsBufferedImage();
      else if (file.getType().is(pngFileType)) image = new PNGImageDecoder(in).decode();
      else image = ImageIO.read(in);
    }
    catch(Exception e)
    {
      // fall back to the AWT toolkit decoder
      in.close();
      byte[] b = file.read();
      Image img = Toolkit.getDefaultToolkit().createImage(b);
      // Toolkit images load asynchronously and report -1 for width and height until ready, so the
      // sync call has to come before the size reads below.
      ImageManager.sync(img);      
      BufferedImage r = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
      Graphics g = r.createGraphics();
      g.drawImage(img, 0, 0, null);
      g.dispose();
      return r;
    }
    catch(Throwable e)
    {
      in.close();
      throw e;
    }
    in.close();
    return image;
  }

  /**
   * Matches the two branches write() supports, so process() can reject a batch before any file is
   * touched.
   */
  public static boolean canWrite(BIFile file)
  {
    return file.getType().is(jpegFileType) || file.getType().is(pngFileType);      
  }

  /**
   * The encoder format is chosen from the target file's type and the output replaces the file's
   * content; any other type throws before a stream is opened.
   */
  public static void write(BIFile file, BufferedImage orig, BufferedImage image) throws Exception
  {    
    if (file.getType().is(jpegFileType))
    {
      OutputStream out = file.getOutputStream();      
      ImageIO.write(image, "jpg", out);
      out.close();
    }
    else if (file.getType().is(pngFileType))
    {
      OutputStream out = file.getOutputStream();      
      ImageIO.write(image, "png", out);
      out.close();
    }
    else
    {
      throw new Exception("Cannot write file type: " + file.getType());
    }
  }

  public static BImage toBImage(Image image)
  {
    return ((AwtEnv)GxEnv.get()).makeImage(image, false);
  }
  
  /**
   * Every file is checked before work starts; the first unwritable one shows an error and returns,
   * so none of the batch is processed.
   */
  public static void process(BWidget parent, BIFile[] files, Processor processor)
  {
    for(int i=0; i<files.length; ++i)
    {
      BIFile file = files[i];
      if (!canWrite(file))
      {
        BDialog.error(parent, "No support for writing \""+file.getMimeType()+"\" files ("+file.getFileName()+")");
        return;
      }
    }
    
    BImage icon = BImage.make("module://icons/x32/clock.png");
    BProgressDialog.open(parent, "Processing Files", new Worker(files, processor), icon);
  }
  
  /**
   * Runs the read, process, write cycle for each file in turn, counting each stage as one progress
   * step.
   */
  static class Worker extends BProgressDialog.Worker
  {
    Worker(BIFile[] files, Processor proc) 
    { 
      this.files = files; 
      this.proc = proc;
    }
    
    public void doCancel() { canceled = true; }
    
    public void doRun()
    {
      // Three steps per file: with two files nfiles is 6 and the post-incremented counter yields
      // 0, 16, 33, 50, 66 and 83 percent.
      double nfiles = files.length * 3;
      double cur = 0;
      // Cancellation is seen only between files; a file already being read or written is finished
      // first.
      for(int i=0; i<files.length && !canceled; ++i)
      {
        BIFile file = files[i];
        String filename = file.getFileName();

        try 
        {
          updateProgress((int)((cur++/nfiles)*100), "Reading "+filename);
          BufferedImage orig = read(file);

          updateProgress((int)((cur++/nfiles)*100), "Processing " + filename);
          BufferedImage proc = this.proc.process(orig);

          updateProgress((int)((cur++/nfiles)*100), "Writing " + filename);
          write(file, orig, proc);
        }
        catch(Exception e)
        {
          String msg = "Cannot process: " + filename;          
          // A failure is reported per file; only a dialog result of 2 stops the loop, any other
          // answer moves on to the next file.
          if (BDialog.open(getDialog(), BDialog.TITLE_ERROR, msg, 3, BDialog.ERROR_ICON, e) == 2)
            canceled = true;
        }
      }
    }
    
    BIFile[] files;
    Processor proc;
    boolean canceled;
  }
  
  /**
   * Types come from the Sys registry, and is() also matches subtypes, so any image file subtype
   * counts as an image file.
   */
  public static final Type imageFileType = Sys.getType("file:ImageFile");
  public static final Type gifFileType   = Sys.getType("file:GifFile");
  public static final Type jpegFileType  = Sys.getType("file:JpegFile");  
  public static final Type pngFileType   = Sys.getType("file:PngFile");  
  public static final Type pxFileType    = Sys.getType("file:PxFile");

  public static class ResizeInput
  {
    public ResizeInput(int origWidth, int origHeight)
    {
      // Width over height, e.g. 800 by 600 gives 1.333, used by checkAspect to derive one field
      // from the other.
      this.ratio = ((double)origWidth) / origHeight;
      aspect.setCommand(new AspectToggle(this), false, false);
      aspect.setSelected(true);
      w.setController(new Controller(this));
      h.setController(new Controller(this));
      setWidth(origWidth);  
      setHeight(origHeight);

      BGridPane wh = new BGridPane(2);
      wh.add(null, new BLabel("Width"));
      wh.add(null, w);
      wh.add(null, new BLabel("Height"));
      wh.add(null, h);      
      BGridPane p = new BGridPane(1);
      p.add(null, wh);
      p.add(null, aspect);
      content = new BBorderPane(p);
    }

    public BWidget getContent() { return content; }

    public int getWidth()  { return Integer.parseInt(w.getText()); }
    public int getHeight() { return Integer.parseInt(h.getText()); }

    void setWidth(int width)
    {
      w.setText(String.valueOf(width));
    }

    void setHeight(int height)
    {
      h.setText(String.valueOf(height));
    }    

    /**
     * Editing width sets height to width/ratio, otherwise width to height*ratio, truncated to int:
     * with ratio 1.333 a width of 400 gives 300. Empty or non-numeric text makes parseInt throw,
     * and that is swallowed so the other field stays as it was.
     */
    void checkAspect(BTextField from)
    {
      try
      {
        if (!aspect.isSelected()) return;
        if (from == w)
          setHeight((int)(getWidth() / ratio));
        else
          setWidth((int)(getHeight() * ratio));
      }
      catch(Exception e) {}
    }

    /**
     * Each change of the check box recomputes height from the current width, so turning the option
     * on snaps the fields back to the ratio.
     */
    static class AspectToggle extends ToggleCommand
    {
      AspectToggle(ResizeInput pane) { super(pane.aspect, "aspect"); this.pane = pane; }
      public void setSelected(boolean selected)
      {
        super.setSelected(selected);
        pane.checkAspect(pane.w);
      }
      ResizeInput pane;
    }

    /**
     * Each key event first reaches the normal text handling, then updates the other field from the
     * one being edited.
     */
    static class Controller extends TextController
    {
      Controller(ResizeInput pane) { this.pane = pane; }
      public void keyPressed(BKeyEvent event)
      {
        super.keyPressed(event);
        pane.checkAspect((BTextField)getEditor());
      }
      public void keyReleased(BKeyEvent event)
      {
        super.keyReleased(event);
        pane.checkAspect((BTextField)getEditor());
      }
      public void keyTyped(BKeyEvent event)
      {
        super.keyTyped(event);
        pane.checkAspect((BTextField)getEditor());
      }
      ResizeInput pane;
    }
    
    BWidget content;
    double ratio;
    BTextField w = new BTextField("", 8);
    BTextField h = new BTextField("", 8);
    BCheckBox aspect = new BCheckBox("Maintain aspect ratio");
  }

  public static class Resize extends Processor
  {
    public Resize(int dw, int dh)
    {
      this.dw = dw;
      this.dh = dh;
    }
    
    public BufferedImage process(BufferedImage orig)
    {
      // Stretches to exactly dw by dh; the aspect ratio is kept only if the caller's sizes keep
      // it.
      BufferedImage img = new BufferedImage(dw, dh, orig.getType());
      Graphics2D g = (Graphics2D)img.getGraphics();
      g.setRenderingHints(highQuality);
      g.drawImage(orig, 0, 0, dw, dh, null);
      g.dispose();
      return img;
    }
    
    int dw;
    int dh;
  }
  
  public static class Rotate extends Processor
  {
    public Rotate(int angle)
    {
      // Only quarter turns are accepted, since process() swaps width and height for the output.
      if (angle != 90 && angle != 270) throw new IllegalArgumentException(""+angle);
      this.angle = angle;
    }
    
    public BufferedImage process(BufferedImage orig)
    {
      int w = orig.getWidth();
      int h = orig.getHeight();
      // Turning about the centre leaves the result offset in the swapped canvas; for 400 by 200,
      // diff is 100, and at 90 degrees translate(100,100) becomes a device shift of (-100,100),
      // bringing the image into x 0..200, y 0..400.
      int diff = (w-h)/2;
      double cx = 0.5*w;
      double cy = 0.5*h;
      AffineTransform transform = new AffineTransform();
      transform.rotate(Math.toRadians(angle),cx,cy);
      if (angle == 90) 
        transform.translate(diff, diff);
      else if (angle == 270)
        transform.translate(-diff, -diff);
      // Output dimensions are swapped: a w by h source becomes h by w.
      BufferedImage img = new BufferedImage(h, w, orig.getType());
      Graphics2D g = (Graphics2D)img.getGraphics();
      g.setRenderingHints(highQuality);
      g.transform(transform);
      g.drawImage(orig,0,0,null);
      g.dispose();
      return img;
    }
    
    int angle;
  }

  /**
   * A subclass gets the decoded image and returns the image to write; Worker calls it once per
   * file.
   */
  public static abstract class Processor
  {
    public abstract BufferedImage process(BufferedImage orig);
  }
    
  /**
   * The hints are filled in by the static block below and shared by every Resize and Rotate.
   */
  public static final RenderingHints highQuality = new RenderingHints(null);  
  static
  {
    highQuality.put(RenderingHints.KEY_RENDERING,      RenderingHints.VALUE_RENDER_QUALITY);
    highQuality.put(RenderingHints.KEY_ANTIALIASING,   RenderingHints.VALUE_ANTIALIAS_ON);
    highQuality.put(RenderingHints.KEY_INTERPOLATION,  RenderingHints.VALUE_INTERPOLATION_BICUBIC);                
  }    
}
