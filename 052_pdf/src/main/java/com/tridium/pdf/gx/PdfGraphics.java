package com.tridium.pdf.gx;

import com.tridium.gx.micro.MicroEnv;
import com.tridium.gx.micro.MicroFontPeer;
import com.tridium.pdf.PdfCidFontInfo;

import java.io.IOException;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BPen;
import javax.baja.gx.BTransform;
import javax.baja.gx.Graphics;
import javax.baja.gx.IEllipseGeom;
import javax.baja.gx.IGeom;
import javax.baja.gx.ILineGeom;
import javax.baja.gx.IPathGeom;
import javax.baja.gx.IPolygonGeom;
import javax.baja.gx.IRectGeom;
import javax.baja.gx.Point;
import javax.baja.gx.RectGeom;
import javax.baja.gx.Size;
import javax.baja.log.Log;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.util.Lexicon;

/* ----------------------------------------------------------------
 * PdfGraphics
 * ---------------------------------------------------------------- */

/** 
  * PdfGraphics implements a subset of Graphics, which is used to 
  * generate PDF documents.
  */
public class PdfGraphics
  implements Graphics
{  

  /* ----------------------------------------------------------------
   * Graphics interface
   * ---------------------------------------------------------------- */

  /**
   * Anti-aliasing is not supported; this does nothing.
   * @param flag Ignored.
   */
  public void useAntiAliasing(boolean flag)
  {
  }
  
  /**
   * Gets the brush.
   * @return The brush.
   */
  public BBrush getBrush()
  {
    // Returns the brush last stored by setBrush; the constructor starts it at BBrush.DEFAULT,
    // which is never written to the content stream.
    return brush;
  }

  /**
   * Sets the brush.
   * @param brush The brush to set.
   */
  public void setBrush(BBrush brush)
  {
    // The brush is stored before any output, so it stays recorded even when the stream write below
    // throws.
    this.brush = brush;

    try
    {
      //
      // PDF color operators take RGB values expressed as floating point
      // values between 0.0 and 1.0 inclusive.
      //
      
      BColor color = BColor.white;
      
      // Paints that are neither Solid nor Gradient fall through and draw in white.
      BBrush.Paint paint = brush.getPaint();
      if( paint instanceof BBrush.Solid )
        color = ((BBrush.Solid)paint).getColor();
      else if( paint instanceof BBrush.Gradient )
      {
        // A gradient is reduced to the color of its first stop, so a gradient with no stops throws
        // here.
        BBrush.Gradient gradient = (BBrush.Gradient)brush.getPaint();
        color = gradient.getStops()[0].getColor();
      }
      
      // Each 0..255 channel maps onto 0.0..1.0, for example 255 gives 1.0 and 128 gives about
      // 0.502.
      float red   = (float)color.getRed()   / 255.0f;
      float green = (float)color.getGreen() / 255.0f;
      float blue  = (float)color.getBlue()  / 255.0f;
      
      PdfStream s = target.getContentStream();
      // The same color goes to both fill and stroke, so a later setBrush also recolors lines.
      s.println(red + " " + green + " " + blue + " rg"); // set RGB nonstroking color
      s.println(red + " " + green + " " + blue + " RG"); // set RGB stroking color
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }
  
  /**
   * Sets the brush.
   * @param color The color to use with the new brush.
   */
  public void setBrush(BColor color)
  {
    // The color is wrapped in a brush so that it goes through the same output path as
    // setBrush(BBrush).
    setBrush(color.toBrush());
  }
  
  /**
   * Gets the pen.
   * @return The pen.
   */
  public BPen getPen()
  {
    return pen;
  }
  
  /**
   * Sets the pen.
   * @param pen The pen to set.
   */
  public void setPen(BPen pen)
  {
    this.pen = pen;

    try
    {
      PdfStream s = target.getContentStream();
      
      // The pen width is written as given, in the current user-space units.
      s.println(pen.getWidth() + " w"); // set line width
      
      // set cap style
      switch( pen.getCap() )
      {
        // Cap codes 101..103 map onto PDF J values; any other code emits nothing and keeps the
        // previous cap style.
        case 101: // butt
          s.println("0 J");
          break;
        case 102: // square
          s.println("2 J");
          break;
        case 103: // round
          s.println("1 J");
          break;
      }
      
      // set join style
      switch( pen.getJoin() )
      {
        // Join codes 201..203 map onto PDF j values; any other code keeps the previous join style.
        case 201: // miter
          s.println("0 j");
          break;
        case 202: // round
          s.println("1 j");
          break;
        case 203: // bevel
          s.println("2 j");
          break;
      }
      
      // set dash pattern
      double[] dash = pen.getDash();
      // An empty dash array writes "[] 0 d", which PDF treats as a solid line. The phase is always
      // 0.
      s.print("[");
      for( int i = 0; i < dash.length; i++ )
      {
        s.print((dash[i]+" "));
      }
      s.println("] 0 d");
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }
  
  /**
   * Gets the font.
   * @return the font
   */
  public BFont getFont()
  {
    return font;
  }
  
  /**
   * Sets the font.
   * @param font the font to set
   */
  public void setFont(BFont font)
  {
    this.font = font;
  }
  
  /**
   * Gets the transform for this Graphics; not tracked, always null.
   * @return null
   */
  public BTransform getTransform()
  {
    // Always returns null, even after transform() has set the public tx field.
    return null;
  }
  
  /**
   * Modifies the current transform for this Graphics.
   * @param tx A [non-inverse] transform that represents a relative change 
   * to be applied to all future drawing operations.
   */
  public void transform(BTransform tx)
  {
    //
    // Since PDF only supports a transformation matrix to modify the current
    // transformation matrix (cm), each transform is converted into the
    // matching matrix for the PDF content stream operator.
    //
    // Supported Transforms:
    // Transform "t0" is one of translate, scale, rotate, skewX, skewY
    // Translate: t0 -> translate(double x); translate(double x, double y)
    // Scale: t0 -> scale(double x); scale(double x, double y)
    // Rotate: t0 -> rotate(double theta)
    // Shear: t0 -> skewX(double theta), skewY(double theta)
    //

    try
    {
      PdfStream s = target.getContentStream();
      
      // Each component is written as its own cm operator, in array order, and each one multiplies
      // onto the current matrix.
      BTransform.Transform ta[] = tx.getTransforms();
      for( int i = 0; i < ta.length; i++ )
      {
        // detect transform type
        switch( ta[i].getTransformCase() )
        {
          // Y is negated because PDF's y axis points up while the caller's points down. The clip
          // origin is shifted in the opposite direction so that later clip queries stay in local
          // coordinates.
          case 1: // translate
          {
            BTransform.Translate t =
              (BTransform.Translate)ta[i];
            
            // set new matrix
            s.println("1 0 0 1 " + t.getX() + " " + -t.getY() + " cm");
            
            // adjust clipping
            clip.set(
              clip.x()-t.getX(),
              clip.y()-t.getY(),
              clip.width(),
              clip.height());
            
            break;
          }
          // The clip size is divided by the scale, so a zero scale factor gives an infinite or NaN
          // clip.
          case 2: // scale
          {
            BTransform.Scale t =
              (BTransform.Scale)ta[i];
            
            // set new matrix
            s.println("" + t.getX() + " 0 0 " + t.getY() + " 0 0 cm");
            
            // adjust clipping (backwards)
            clip.set(
              clip.x(),
              clip.y(),
              clip.width()/t.getX(),
              clip.height()/t.getY());
            
            // at this point, we need to stop remembering transform
            // for defining the rectangles of text drawing regions
            if( t.getY() != 1.0 )
            {
              // strategy: invert the transform to get original
              // shape coordinates
              this.tx = tx.getInverse();
            }
            
            break;
          }
          // Negating the angle turns the caller's clockwise degrees into PDF's counter-clockwise
          // convention; 90 degrees gives sin -1 and cos 0.
          case 3: // rotate
          {
            BTransform.Rotate t =
              (BTransform.Rotate)ta[i];
            
            // calculate parameters for new matrix
            double theta = -t.getAngle()/180.0*Math.PI; // convert to radians
            // round() snaps values like cos(90 degrees), about 6e-17, to an exact 0.
            double a = round(Math.sin(theta));
            double d = round(Math.cos(theta));
            
            // set new matrix
            s.println("" + d + " " + a + " " + -a + " " + d + " 0 0 cm");
            
            break;
          }
          // The skew angle is negated for the same flip of the y axis. Near plus or minus 90
          // degrees, tan becomes very large.
          case 4: // skewX
          {
            BTransform.SkewX t =
              (BTransform.SkewX)ta[i];
            
            // calculate parameters for new matrix
            double theta = -t.getAngle()/180.0*Math.PI; // convert to radians
            double c = round(Math.tan(theta));
            
            // set new matrix
            s.println("1 0 " + c + " 1 0 0 cm");
            
            break;
          }
          case 5: // skewY
          {
            BTransform.SkewY t =
              (BTransform.SkewY)ta[i];
            
            // calculate parameters for new matrix
            double theta = -t.getAngle()/180.0*Math.PI; // convert to radians
            double b = round(Math.tan(theta));
            
            // set new matrix
            s.println("1 " + b + " 0 1 0 0 cm");
            
            break;
          }
          // Any transform kind other than 1..5 is rejected here instead of being silently ignored.
          default:
            throw new IllegalStateException();
        }
      }
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }
  
  /**
   * Translates the drawing context origin.
   */
  public void translate(double x, double y)
  {
    try
    {
      PdfStream s = target.getContentStream();
      // Unlike transform(translate), this does not move the stored clip rectangle.
      s.println("1 0 0 1 " + x + " " + -y + " cm");
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }
  
  /**
   * Gets the clip rect.
   */
  public IGeom getClip()
  {
    // Only a rectangular clip is tracked, so the clip geometry and its bounds are the same object.
    return getClipBounds();
  }
  
  /**
   * Gets the clip rect as a rectangle.
   */
  public IRectGeom getClipBounds()
  {
    return clip;
  }
  
  /**
   * Updates the clip rect to be the intersection.
   */
  public void clip(IGeom g)
  {
    // get clipping rectangle... we only support a rectangle clip
    IRectGeom rect = g.bounds();
    // Non-rectangular shapes clip to their bounding box.
    this.clip(rect.x(), rect.y(), rect.width(), rect.height());
  }
  
  /**
   * Updates the clip rect to be the intersection.
   */
  public void clip(double x, double y, double w, double h)
  {
    try
    {
      PdfStream s = target.getContentStream();
      // PDF's re operator takes the lower-left corner, so the height is subtracted from the
      // flipped top y. On a 792-high page, y=10 and h=20 give 762.
      s.println("" + transX(x) + ' ' + (transY(y)-h) + ' ' + w + ' ' + h + " re");
      // "W n" intersects the current clip with the path without painting it. The tracked clip
      // field is not updated.
      s.println("W n"); // create clipping rectangle
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }
  
  /**
   * Strokes a geometric shape.
   */
  public void stroke(IGeom g)
  {
    // Geometry cases other than 1..5 draw nothing.
    switch( g.getGeomCase() )
    {
      case 1: // line
        ILineGeom lg = (ILineGeom)g;
        this.strokeLine(lg.x1(), lg.y1(), lg.x2(), lg.y2());
        break;
      case 2: // rectangle
        IRectGeom rg = (IRectGeom)g;
        this.strokeRect(rg.x(), rg.y(), rg.width(), rg.height());
        break;
      case 3: // ellipse
        this.strokeEllipse((IEllipseGeom)g);
        break;
      case 4: // polygon
        this.strokePolygon((IPolygonGeom)g);
        break;
      case 5: // path
        this.strokePath((IPathGeom)g);
        break;
    }
  }
  
  /**
   * Fills a geometric shape.
   */
  public void fill(IGeom g)
  {
    // Lines (case 1) have no area and are ignored by fill.
    switch( g.getGeomCase() )
    {
      case 2: // rectangle
        IRectGeom rg = (IRectGeom)g;
        this.fillRect(rg.x(), rg.y(), rg.width(), rg.height());
        break;
      case 3: // ellipse
        this.fillEllipse((IEllipseGeom)g);
        break;
      case 4: // polygon
        this.fillPolygon((IPolygonGeom)g);
        break;
      case 5: // path
        this.fillPath((IPathGeom)g);
        break;
    }
  }
  
  /**
   * Strokes a line.
   */
  public void strokeLine(double x1, double y1, double x2, double y2)
  {
    // test values
    if( Double.isNaN(x1) || Double.isNaN(y1) || Double.isNaN(x2) || Double.isNaN(y2) )
    {
      // A NaN coordinate would write "NaN" into the stream and corrupt the content, so the line is
      // skipped.
      return;
    }

    try
    {
      PdfStream s = target.getContentStream();
      s.println("" + transX(x1) + ' ' + transY(y1) + ' ' + "m");
      s.println("" + transX(x2) + ' ' + transY(y2) + ' ' + "l");
      s.println("S"); // stroke
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * Fills a rectangle with the default brush.
   */
  public void fillRect(double x, double y, double w, double h)
  {
    try
    {
      PdfStream s = target.getContentStream();
      s.println("" + transX(x) + ' ' + (transY(y)-h) + ' ' + w + ' ' + h + " re");
      // "B" both fills and strokes, so filled rectangles also get an outline in the pen.
      s.println("B"); // fill and stroke
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * Draws a rectangle with the default pen.
   */
  public void strokeRect(double x, double y, double w, double h)
  {
    try
    {
      PdfStream s = target.getContentStream();
      s.println("" + transX(x) + ' ' + (transY(y)-h) + ' ' + w + ' ' + h + " re");
      s.println("S"); // stroke
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }
  
  /**
   * Draws a string starting at the origin.
   */
  public void drawString(String str, double x, double y)
  {
    try
    {
      String fontName = null;
      String encoding = "ISO-8859-1";
      
      // A non-zero value selects a CID font and its encoding; zero keeps the Type1 font with
      // ISO-8859-1, which maps unrepresentable characters to '?'.
      int cjkFont = cjkFontType(str);
      if( cjkFont != 0 )
      {
        // manage Cid fonts
        fontName = PdfCidFontInfo.getFontNameForType(cjkFont);
        encoding = PdfCidFontInfo.getFontEncodingForType(cjkFont);
        // The font is registered on the page under the same name that is used in the Tf operator
        // below.
        target.addFont(
          fontName,
          target.getParent().getReferenceFontId(fontName, cjkFont));
        log.trace("Added CJK font " + fontName + " with encoding " + encoding +
          " with ID = " + target.getParent().getReferenceFontId(fontName, cjkFont));
      }
      else
      {
        // manage normal Type font
        MicroFontPeer peer = (MicroFontPeer)env.makeFontPeer(font);
        fontName = peer.getPostScriptName();
        target.addFont(
          fontName,
          target.getParent().getFontId(peer));
        log.trace("Added micro font " + fontName + " with encoding " + encoding +
          " with ID = " + target.getParent().getFontId(peer));
      }
      
      // The bytes come from the chosen encoding, so the escaping below works on encoded bytes
      // rather than chars.
      byte[] a = str.getBytes(encoding);

      //
      // Since PDF is both binary and ASCII, we'll keep all of the data
      // binary until it becomes necessary to make it part of an ASCII
      // format, such as a string contained in an ASCII PDF stream.
      //
      
      PdfByteBuffer b = new PdfByteBuffer(a.length*4);
      for( int i = 0; i < a.length; i++ )
      {
        switch( a[i] )
        {
          //
          // Escape the PDF string delimiters and the backslash.
          //
          
          case '(':
          // Each case falls through to default on purpose: the backslash is written first and then
          // the byte itself.
          case ')':
          case '\\':
            b.append_i('\\');
          
          default:
            b.append_i(a[i]);
        }
      }
      // The buffer was sized at four times the input, so escaping never forces it to grow; at most
      // it doubles the length.
      a = b.toByteArray();
      
      PdfStream s = target.getContentStream();
      {
        s.print("BT "); // begin text
          // The font size becomes the Tf size in user-space units.
          s.print("/" + fontName + " " + font.getSize() + " " + "Tf ");
          // Td places the baseline start at x and the flipped y.
          s.print("" + transX(x) + ' ' + transY(y) + ' ' + "Td");
          s.print(" (");
          s.print(a); // write string
          s.println(") Tj ET"); // end of text
      }
      
      // draw underline?
      if( font.isUnderline() )
        // underline the string
        drawUnderline(str, x, y);
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * Draws a string starting at the origin.
   */
  public void drawString(char[] data, int off, int len, double x, double y)
  {
    this.drawString(new String(data, off, len), x, y);
  }

  /**
   * Image width is not supported; always returns 0.
   */
  public double getWidth(BImage image)
  {
    // This prints to standard output on every call.
    System.out.println("getWidth(image)");
    return 0.0;
  }

  /**
   * Image height is not supported; always returns 0.
   */
  public double getHeight(BImage image)
  {
    System.out.println("getHeight(image)");
    return 0.0;
  }

  /**
   * Draws an image.
   */
  public void drawImage(BImage image, double x, double y)
  {
    // Fractional image sizes are truncated to whole pixels.
    int w = (int)image.getWidth();
    int h = (int)image.getHeight();
    this.drawImage(image.getPixels(), w, h, x, y);
  }

  /**
   * Draws an image.
   */
  public void drawImage(int[] image, int w, int h, double x, double y)
  {
      /*
       q                     % Save gstate
       cm                    % Concat matrix
       /Image1 Do            % Paint the image
       Q                     % Restore gstate
       */

    if( image == null || image.length == 0 ) return;

    //
    // The trick is to convert the ARGB Java array format into a three-sample
    // (RGB) array that stores the high-order sample first, similar to the
    // memory layout of the ARGB structure.
    //

    try
    {
    
      PdfStream s = target.getContentStream();
      
      // create image resource
      PdfImageStream imageStream = target.getParent().createImageStream();
      // Image names run Im1, Im2, and so on for each PdfGraphics, because init starts the counter
      // at 1.
      String imageName = "Im" + imageNum++;
      target.addXObject(imageName, imageStream);
      
      int offset = 0;
      
      // create bitmap of paint area
      BitStream bits = new BitStream();
      
      // create color part of image
      for( int row = 0; row < h; row++ )
      {
        // Pixels are read row-major, so the array must hold at least w*h entries or indexing
        // throws.
        for( int col = 0; col < w; col++ )
        {
          offset = row*w+col;
          
          // isolate sample bytes
          byte alpha  = (byte)((image[offset]>>24)&0xff);
          byte red    = (byte)((image[offset]>>16)&0xff);
          byte green  = (byte)((image[offset]>>8)&0xff);
          byte blue   = (byte)(image[offset]&0xff);
          
          // add mask bit
          int m = 0; // opaque by default
          // Only fully transparent pixels are masked; partial alpha counts as opaque.
          if( alpha == 0x00 )
            m = 1; // setting a mask bit makes it invisible
          // A set mask bit hides the pixel. Each row is padded to a whole byte by next().
          bits.write(m);
          
          // write sample into stream
          imageStream.print(new byte[] {red, green, blue});
        }
        
        // next scan line
        bits.next();
      }
      
      // add any masks to image
      byte[] a = bits.bits;
      for( int i = 0; i < a.length; i++ )
        imageStream.mask(a[i]);
      
      // add final line feed to stream
      imageStream.println("");
      
      // The size is set after the samples are written so the image dictionary matches the data.
      imageStream.setImageSize(w, h);

      // draw to current location
      s.println("q"); // save current graphics state
      {
        // This moves to the image's lower-left corner, then scales the unit square up to w by h,
        // because PDF images fill the unit square.
        s.println("1 0 0 1 " + transX(x) + " " + (transY(y)-h) + " cm");
        s.println("" + w + " 0 0 " + h + " 0 0 cm");
        s.println("/" + imageName + " Do");
      }
      // Q undoes both cm operators, so the image transform does not leak into later drawing.
      s.println("Q"); // restore graphics state
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException(e);
    }

  }
  
  /**
   * Saves the current PDF graphics state.
   */
  public void push()
  {
    try
    {
      PdfStream s = target.getContentStream();
      s.println("q");
      // The counter lets pop() ignore unmatched calls instead of emitting a Q with no q, which PDF
      // rejects.
      clipStackSize++;
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }
  
  /**
   * Restores the PDF graphics state saved by the matching push.
   */
  public void pop()
  {
    try
    {
      // An unmatched pop is ignored.
      if( clipStackSize == 0 ) return; // nothing to pop
      PdfStream s = target.getContentStream();
      s.println("Q");
      clipStackSize--;
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  //////////////////////////////////////////////////////////////////
  // Local Functions
  //////////////////////////////////////////////////////////////////

  public void setPage(PdfPage target)
  {
    // save current page
    this.target = target;

    // create default pen
    setPen(BPen.make("1 capSquare joinMiter"));

    // creating clipping rect from page size
    Size s = this.target.getParent().getPageSize();
    // The clip starts as the whole page. The transform() and getClip() calls fail until setPage
    // has set it.
    this.clip = new RectGeom(0.0, 0.0, s.width, s.height);
  }

  /**
   * Disposes the graphics context; nothing to release.
   */
  public void dispose()
  {
  }
  
  /**
   * Gets the underlying support handle; there is none.
   */
  public Object support()
  {
    return null;
  }
  
  private final int cjkFontType(String str)
  {
    if( pdfFontDescription == null )
    {
      // The lexicon text is loaded on first use and then cached.
      pdfFontDescription = Lexicon.make("pdf").getText("pdf.font");
    }
    
    //
    // Figures out which CJK font, if any, should be used to draw the
    // string. The CJK type comes from the configured font description;
    // it is only used if the string contains a character beyond the
    // default font's range.
    //
    
    int type = PdfCidFontInfo.cjkFontType(pdfFontDescription);
    if( type != 0 )
    {
      char[] a = str.toCharArray();
      for( int i = 0; i < a.length; i++ )
      {
        //
        // If any character is bigger than the default font implying
        // it is foreign writing, then we should use the CJK font
        // instead of the default Type1 font.
        //

        if( a[i] > 0x0100 )
        {
          // some character past 0x0100 was found,
          // must be a CJK character
          return type;
        }
      }
    }

    // assume a default font
    return 0;
  }

  /**
   * Strokes an ellipse.
   */
  protected void strokeEllipse(IEllipseGeom ellipse)
  {
    try
    {
      doEllipse(ellipse);
      PdfStream s = target.getContentStream();
      s.println("h S");
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  /** 
   * Fills an ellipse.
   */
  protected void fillEllipse(IEllipseGeom ellipse)
  {
    try
    {
      doEllipse(ellipse);
      PdfStream s = target.getContentStream();
      s.println("h f");
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  /** 
   * A helper function for <code>fillEllipse</code> and <code>strokeEllipse</code>.
   * Approximates the ellipse with two cubic bezier curves.
   */
  protected void doEllipse(IEllipseGeom ellipse)
  {
    try
    {
      
      // The shape is two cubic curves running from the left-middle point to the right-middle point
      // through control points on the top and bottom edges, a quarter width in from each side.
      double x0 = transX(ellipse.x());
      double x5 = transX(ellipse.x() + ellipse.width());
      double y0 = transY(ellipse.y() + ellipse.height()/2);
      
      double x1 = x0 + ellipse.width()/4;
      double y1 = transY(ellipse.y());
      
      double x2 = x5 - ellipse.width()/4;
      double x3 = x1;
      
      double y2 = y1;
      double y3 = transY(ellipse.y()+ellipse.height());
      
      double x4 = x2;
      double y4 = y3;
      
      double y5 = y0;
      
      
      PdfStream s = target.getContentStream();
      
      s.println("" + x0 + ' ' + y0 + ' ' + "m");

      s.println(""+x1+' '+y1 + ' ' + x2+' '+y2 + ' ' + x5+' '+y5+' '+"c");
      
      // The second curve returns along the other edge to the start point, which closes the
      // outline.
      s.println(""+x4+' '+y4 + ' ' + x3+' '+y3 + ' ' + x0+' '+y0+' '+"c");
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }
  
  /**
   * Strokes a polygon.
   */
  protected void strokePolygon(IPolygonGeom g)
  {
    try
    {
      doPolygon(g);
      PdfStream s = target.getContentStream();
      s.println("h S"); // close and stroke
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }
  
  /**
   * Fills a polygon.
   */
  protected void fillPolygon(IPolygonGeom g)
  {
    try
    {
      doPolygon(g);
      PdfStream s = target.getContentStream();
      s.println("h f"); // close and fill
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * Emits the vertices as one subpath; callers close it with h. An empty polygon emits nothing.
   */
  protected void doPolygon(IPolygonGeom g)
  {
    try
    {
      PdfStream s = target.getContentStream();
      for( int i = 0; i < g.size(); i++ )
      {
        // get next point
        double px = transX(g.x(i));
        double py = transY(g.y(i));

        // The first point starts the subpath and every later point adds a straight edge.
        if( i == 0 )
          s.println("" + px + ' ' + py + ' ' + "m"); // move to initial point
        else
          s.println("" + px + ' ' + py + ' ' + "l"); // line to each point
      }
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }
  
  /**
   * Strokes a path.
   */
  protected void strokePath(IPathGeom g)
  {
    try
    {
      // draw path
      PdfStream s = target.getContentStream();
      // PathSupport writes the path operators through this object; the close and paint operators
      // come after.
      PathSupport.doPath(this, g);
      s.println("h S");
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * Fills a path.
   */
  protected void fillPath(IPathGeom g)
  {
    try
    {
      PdfStream s = target.getContentStream();
      PathSupport.doPath(this, g);
      s.println("h f");
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * X is not flipped or shifted; only tiny values are snapped to zero.
   */
  public double transX(double x)
  {
    return round(x);
  }

  public double transY(double y)
  {
    // With no inverse transform stored, y is flipped against the page height; a 792-high page maps
    // y=0 to 792.
    if( tx == null )
      return round(target.getParent().getPageSize().height-y);
    else
    {
      double h = target.getParent().getPageSize().height;
      // The page-height point is mapped through the stored inverse transform, so the flip uses the
      // origin before scaling.
      Point p = tx.transform(new Point(0.0, h), null);

      // apply offset of origin
      return round(p.y - y);
    }
  }

  /** 
   * Underlines some text by drawing a line just below the baseline.
   */
  protected void drawUnderline(String str, double x, double y)
  {
    // The underline sits 2 units below the baseline, in the caller's downward-y coordinates.
    double finalY = y + 2;
    double finalX = x + font.width(str);

    strokeLine(x, finalY, finalX, finalY);
  }

  /**
   * Snaps values whose magnitude is below 1e-05 to zero, removing
   * floating point residue from the output.
   * 
   * @param value  Number being rounded off 
   * @return       Rounded number
   */
  protected double round(double value)
  {
    // For example, 3e-6 becomes 0.0 while 2e-5 is kept.
    if( Math.abs(value) < 1.0e-05 ) value = 0.0;

    return value;
  }

  /* ----------------------------------------------------------------
   * Public Fields
   * ---------------------------------------------------------------- */

  public BTransform tx;

  /* ----------------------------------------------------------------
   * Protected Fields
   * ---------------------------------------------------------------- */

  protected PdfPage target;

  /* ----------------------------------------------------------------
   * Private Fields
   * ---------------------------------------------------------------- */

  // current font
  private BFont font;

  // lexicon font description for determining which font should
  // be used, standard Type1 or Asian CJK font
  private String pdfFontDescription;

  // brush color
  private BBrush brush;

  // pen properties
  private BPen pen;

  // counter for naming image resources
  private int imageNum;

  // default clipping parameters
  private RectGeom clip;

  // clipping stack size
  private int clipStackSize;

  /**
   * Resets per-instance state. The font is set separately, in the constructor.
   */
  private final void init()
  {
    pdfFontDescription = null;
    brush = BBrush.DEFAULT;
    pen = BPen.DEFAULT;
    tx = null;
    imageNum = 1;
    clip = null;
    clipStackSize = 0;
  }

  protected PdfGraphics()
  {
    init();
    // The MicroEnv is shared by every instance and created lazily, with no synchronization.
    if( env == null )
      env = new MicroEnv();
    // The default font comes from the same lexicon key that the CJK check reads.
    font = BFont.make(Lexicon.make("pdf").getText("pdf.font"));
  }
  
  /* ----------------------------------------------------------------
   * Static Fields
   * ---------------------------------------------------------------- */

  public static final Log log = Log.getLog("pdf");
  
  static MicroEnv env;

  /* ----------------------------------------------------------------
   * PdfByteBuffer
   * ---------------------------------------------------------------- */

  /**
   * A growable byte buffer.
   */
  class PdfByteBuffer
  {
    public PdfByteBuffer append_i(int b)
    {
      int newcount = count + 1;
      if (newcount > buf.length)
      {
        // Growth doubles the capacity, or grows it to exactly the needed size if that is larger.
        byte newbuf[] = new byte[Math.max(buf.length << 1, newcount)];
        System.arraycopy(buf, 0, newbuf, 0, count);
        buf = newbuf;
      }
      // Only the low 8 bits of b are stored.
      buf[count] = (byte)b;
      count = newcount;
      
      return this;
    }
    
    public byte toByteArray()[]
    {
        byte newbuf[] = new byte[count];
        System.arraycopy(buf, 0, newbuf, 0, count);

        return newbuf;
    }
    
    public PdfByteBuffer()
    {
      this(128);
    }

    public PdfByteBuffer(int i)
    {
      // A non-positive capacity falls back to 128, so the array always has room to grow by
      // doubling.
      if (i < 1)
          i = 128;

      buf = new byte[i];
    }

    protected int count;
    protected byte buf[];
  }
  
  /* ----------------------------------------------------------------
   * BitStream
   * ---------------------------------------------------------------- */
  
  /**
   * A bit stream utility used for generating image masks.
   */
  class BitStream
  {
    public void write(int bit)
    {
      // see if we need to create a new byte
      if( shift == -1 )
      {
        // create a new array of length+1
        byte[] temp = new byte[bits.length+1];
        // The array grows by one byte at a time, so a mask costs quadratic copying in its size.
        System.arraycopy(bits, 0, temp, 0, bits.length);
        bits = temp;
        
        // set shift
        shift = 7;
      }
      
      // append bit to last byte
      bits[bits.length-1] |= (byte)((bit&0xff)<<shift--);
    }

    public void next()
    {
      // Row ends are byte-aligned. A row that exactly fills its last byte already reads -1 here,
      // so no empty byte is added.
      shift = -1;
    }
    
    // bit array
    byte[] bits;
    
    // current shift value for appending bits
    int shift;

    private final void init()
    {
      // initialize byte array
      bits = new byte[1];

      // set upper limit for shifting bits into a byte intended for
      // storing a queue of bits to use as an image mask
      shift = 7;
    }

    BitStream()
    {
      init();
    }
  }
  
}
