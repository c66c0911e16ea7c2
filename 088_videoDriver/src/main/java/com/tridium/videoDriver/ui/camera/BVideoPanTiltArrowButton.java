/*
 * Renders a hold-down button as an arrow button that points in one of eight directions, with a
 * diamond-shaped face for the directions coded 1, 3, 7 and 9. paint calls the superclass and then
 * drawArrows, which squares the drawing area and derives four diamond vertices. drawArrowHashes
 * maps the direction property to an arrow line and two parallel side paths, splits the arrow line
 * into numArrows padded segments and strokes two arrowhead lines per segment. The inner Line class
 * supplies the slope, intercept, padding and division math. The dbs scheme object created in init
 * provides the brushes for both the arrows and the diamond background. Presses outside the diamond
 * are dropped, and so is the matching release.
 */
package com.tridium.videoDriver.ui.camera;

import com.tridium.ui.PaintUtil;
import com.tridium.ui.theme.palladium.PalladiumButtonTheme;
import com.tridium.videoDriver.enums.BVideoPanTiltEnum;
import com.tridium.videoDriver.ui.holdDownButton.BHoldDownButton;

import javax.baja.gx.BBrush;
import javax.baja.gx.BPen;
import javax.baja.gx.Graphics;
import javax.baja.gx.Point;
import javax.baja.gx.PolygonGeom;
import javax.baja.gx.RectGeom;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BButton;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.event.BMouseEvent;

/**
 * BVideoPanTiltArrowButton is a BButton with arrows drawn on it.
 *
 */
public class BVideoPanTiltArrowButton extends BHoldDownButton
{
  ////////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>numArrows</code> property.
   */
  public static final Property numArrows = newProperty(0, 1, null);

  /**
   * Slot for the <code>direction</code> property.
   */
  public static final Property direction = newProperty(0, 6, null);

  /**
   * Returns how many arrows this button draws.
   */
  public int getNumArrows() { return getInt(numArrows); }
  
  /**
   * Sets how many arrows this button draws.
   */
  public void setNumArrows(int arrowCount) { setInt(numArrows, arrowCount, null); }

  /**
   * Returns the direction the Arrow button points.
   */
  public int getDirection() { return getInt(direction); }
  
  /**
   * Sets the direction the Arrow button points.
   */
  public void setDirection(int dir) { setInt(direction, dir, null); }
  
  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  /**
   * Type for BVideoPanTiltArrowButton.
   */
  public Type getType() { return TYPE; }
  /**
   * Registers this class with the type system; getType returns this value.
   */
  public static final Type TYPE = Sys.loadType(BVideoPanTiltArrowButton.class);

  ////////////////////////////////////////////////////////////////
  // Math Helpers
  ////////////////////////////////////////////////////////////////

  protected Point computeMidpoint(Point p1, Point p2)
  {
    // Averages each coordinate, so (0,15) and (15,0) give (7.5,7.5).
    double x1 = p1.x(), y1 = p1.y();
    double x2 = p2.x(), y2 = p2.y();
    
    return new Point((x1+x2)/2, (y1+y2)/2);
  }
  
  /**
   * Rise over run as doubles, so a vertical line yields an infinite or NaN slope instead of
   * throwing; getPaddedLine and getLineDivision test dx first and avoid using the slope in that
   * case.
   */
  protected double computeSlope(Point p1, Point p2)
  {
    return (p2.y-p1.y)/(p2.x-p1.x);
  }
  
  protected double computeB(Point p1, Point p2)
  {
    // Intercept of the line through both points, found by taking the slope from the two points and
    // then applying the slope-point form below to p1.
    return computeB(computeSlope(p1, p2), p1);
  }
  
  protected double computeB(double m, Point p)
  {
    // Solves y = m*x + b for b, so slope 2 through (3,10) gives b = -6 + 10 = 4.
    return -1 * m * p.x + p.y;
  }
  
  /**
   * Euclidean length, e.g. (0,0) to (3,4) gives 5.
   */
  protected double computeDistance(Point p1, Point p2)
  {
    double dx = p2.x() - p1.x();
    double dy = p2.y() - p1.y();
    return Math.sqrt(dx*dx + dy*dy);    
  }
  
  /**
   * Draws the part of the line through point1 and point2 that is left after trimming 12.5% of the
   * x span from each end; the y values come from the line equation, so this needs a non-vertical
   * line.
   */
  protected void drawArrowLine(Graphics g, Point point1, Point point2)
  {
    Point startPt = new Point();
    Point endPt = new Point();
    startPt.x = computeStartArrowX(point1, point2);
    endPt.x = computeEndArrowX(point1, point2);
    double m = computeSlope(point1, point2);
    double b = computeB(m, point1);
    startPt.y = m * startPt.x + b;
    endPt.y = m * endPt.x + b;
    
    g.strokeLine(startPt.x, startPt.y,
                 endPt.x, endPt.y);
  }
  /**
   * draws hashes for rectangle buttons (they have 3 paths, sides/median of the arrow)
   */
  protected void drawArrowHashes(Graphics g, Line arrow, Line path1, Line path2)
  {
    // Read once so that each division in the loop uses the same count.
    int numArrows = getNumArrows();
    // For directions 1, 4, 7 and 8 the roles of each segment's start and end are swapped, which
    // mirrors where the arrowhead point and base sit.
    boolean invertedHash = isRightToLeft();
    for(int i = 0; i < numArrows; i++)
    {
      // determine the line division to draw the arrowhead on (based on the number of arrows to draw).
      Line currentLine = arrow.getLineDivision(i, numArrows).getPaddedLine();

      // use the current arrow's midline to determine the arrow point of the arrowhead line.
      Line arrowMid = new Line(currentLine.computeMidpoint(), invertedHash ? currentLine.start : currentLine.end);
      // Lies a quarter of the segment from its end when not inverted, or from its start when
      // inverted; the horizontal and vertical cases place their hash points level with it.
      Point centerPt = arrowMid.computeMidpoint();
      
      // flip the arrowhead line if the start and end point are identified as needing to be flipped
      Point arrowPt = invertedHash ? currentLine.end : currentLine.start;
      // Both arrowhead lines start here, so this end of the segment is the tip that the two
      // strokes meet at.
      Point basePt = invertedHash ? currentLine.start : currentLine.end;
      
      Point hashPt1 = new Point(),
            hashPt2 = new Point();
      
      // compute the hashmark positions
      if (isDiagonalArrow())
      {
        // Both side paths run parallel to the arrow, so they share slope m1 and differ only in
        // their intercepts.
        double m1 = path1.computeSlope(), b1 = path1.computeB(),
               m2 = m1, b2 = path2.computeB();
        // The perpendicular through arrowPt has slope -1/m1; solving m*x + b = m1*x + b1 for x
        // gives (b - b1)/(m1 - m), the point where it meets a side path. This needs m1 to be
        // nonzero and finite, as it is for the diamond edges.
        double m = -1/m1, b = computeB(m, arrowPt);
        hashPt1.x = (b - b1) / (m1 - m);
        hashPt1.y = m1 * hashPt1.x + b1;

        hashPt2.x = (b - b2) / (m2 - m);
        hashPt2.y = m2 * hashPt2.x + b2;
      }
      else if (isHorizontalArrow())
      {
        // Horizontal arrows have horizontal side paths, so the hash points keep the quarter
        // point's x and take each path's constant y.
        hashPt1.x = centerPt.x;
        hashPt1.y = path1.start.y;

        hashPt2.x = centerPt.x;
        hashPt2.y = path2.start.y;
      }
      else if (isVerticalArrow())
      {
        // Vertical arrows mirror the horizontal case: each path's constant x with the quarter
        // point's y.
        hashPt1.x = path1.start.x;
        hashPt1.y = centerPt.y;

        hashPt2.x = path2.start.x;
        hashPt2.y = centerPt.y;
      }
      else
      {
        // Only reached when the direction matches none of the three orientation tests, i.e. values
        // other than 1-4 and 6-9.
        throw new IllegalStateException("Unrecognized arrow orientation");
      }
      
      // Each stroke runs from the tip to halfway between arrowPt and a side path, so the head
      // opens to half the distance between the two paths.
      Line hashLine1 = new Line(basePt, computeMidpoint(arrowPt, hashPt1));
      Line hashLine2 = new Line(basePt, computeMidpoint(arrowPt, hashPt2));
      

      // draw the arrowhead
      hashLine1.draw(g);
      // Two strokes per division, so numArrows divisions give numArrows arrowheads.
      hashLine2.draw(g);
    }
  }
  
  /**
   * draws hashes for diamond buttons (the path differs based on the direction);
   * they have 3 paths, sides/median of the arrow)
   */
  protected void drawArrowHashes(Graphics g, Point upperLeft, Point upperRight, Point lowerLeft, Point lowerRight)
  {
    // In drawArrows the four arguments are the diamond's left (upperLeft), top (upperRight), right
    // (lowerRight) and bottom (lowerLeft) vertices. Each case below picks an arrow line and two
    // side paths parallel to it.
    Line arrowLine, path1Line, path2Line;
    int direction = getDirection();
    
    switch(direction)
    {
      // Arrow runs between the midpoints of two opposite diamond edges; with a 30-pixel square
      // that is (7.5,22) to (22,7.5), and the side paths are the two diamond edges parallel to it.
      case 1:
        arrowLine = new Line(computeMidpoint(lowerLeft, upperLeft), computeMidpoint(lowerRight, upperRight));
        path1Line = new Line(upperRight, upperLeft);
        path2Line = new Line(lowerRight, lowerLeft);
        break;
      // The top and bottom vertices give a vertical arrow. Scaling x by 0.2 and 1.8 gives parallel
      // paths on either side: with centre x 15 they sit at x 3 and x 27.
      case 2:
        arrowLine = new Line(upperRight, lowerLeft);
        path1Line = new Line(new Point(upperRight.x*0.2, upperRight.y), new Point(lowerLeft.x*0.2, lowerLeft.y));
        path2Line = new Line(new Point(upperRight.x*1.8, upperRight.y), new Point(lowerLeft.x*1.8, lowerLeft.y));
        break;
      case 3:
        arrowLine = new Line(computeMidpoint(upperLeft, upperRight), computeMidpoint(lowerLeft, lowerRight));
        path1Line = new Line(upperLeft, lowerLeft);
        path2Line = new Line(upperRight, lowerRight);
        break;
      // The right and left vertices give a horizontal arrow. Scaling y by 0.2 and 1.8 offsets the
      // side paths above and below. These lines are padded here and again after the switch, so 75%
      // of 75%, i.e. 56.25% of the original length, remains.
      case 4:
        Line diagArrowLine = new Line(lowerRight, upperLeft);
        Line diagPath1Line = new Line(new Point(lowerRight.x, lowerRight.y*.2), new Point(upperLeft.x, upperLeft.y*.2));
        Line diagPath2Line = new Line(new Point(lowerRight.x, lowerRight.y*1.8), new Point(upperLeft.x, upperLeft.y*1.8));
        arrowLine = diagArrowLine.getPaddedLine();
        path1Line = diagPath1Line.getPaddedLine();
        path2Line = diagPath2Line.getPaddedLine();
        break;
      // Same construction as case 4 with the arrow running from the left vertex to the right
      // vertex.
      case 6:
        diagArrowLine = new Line(upperLeft, lowerRight);
        diagPath1Line = new Line(new Point(upperLeft.x, upperLeft.y*0.2), new Point(lowerRight.x, lowerRight.y*0.2));
        diagPath2Line = new Line(new Point(upperLeft.x, upperLeft.y*1.8), new Point(lowerRight.x, lowerRight.y*1.8));
        arrowLine = diagArrowLine.getPaddedLine();
        path1Line = diagPath1Line.getPaddedLine();
        path2Line = diagPath2Line.getPaddedLine();
        break;
      case 7:
        arrowLine = new Line(computeMidpoint(lowerLeft, lowerRight), computeMidpoint(upperLeft, upperRight));
        path1Line = new Line(lowerLeft, upperLeft);
        path2Line = new Line(lowerRight, upperRight);
        break;
      case 8:
        arrowLine = new Line(lowerLeft, upperRight);
        path1Line = new Line(new Point(lowerLeft.x*0.2, lowerLeft.y), new Point(upperRight.x*0.2, upperRight.y));
        path2Line = new Line(new Point(lowerLeft.x*1.8, lowerLeft.y), new Point(upperRight.x*1.8, upperRight.y));
        break;
      case 9:
        arrowLine = new Line(computeMidpoint(upperLeft, lowerLeft), computeMidpoint(upperRight, lowerRight));
        path1Line = new Line(upperLeft, upperRight);
        path2Line = new Line(lowerLeft, lowerRight);
        break;
      default:
        // Direction 5 and any value outside 1-9 end here before any drawing happens.
        throw new IllegalArgumentException("Direction must be 1,2,3,4,6,7,8,9; not " + direction);
    }
    
    // Trims 12.5% from each end of all three lines before they are divided.
    arrowLine = arrowLine.getPaddedLine();
    path1Line = path1Line.getPaddedLine();
    path2Line = path2Line.getPaddedLine();
    
   // Uses the Line-based overload, which does the per-division arrowhead geometry.
   drawArrowHashes(g, arrowLine, path1Line, path2Line);
  }
  
  /**
   * Selects which end of each arrow segment is the tip in drawArrowHashes; true for 1, 4, 7 and 8.
   */
  protected boolean isRightToLeft()
  {
    switch(getDirection())
    {
      case 1:
      case 4:
      case 7:
        return true;
      case 8:
        return true;
      default:
        return false;
    }
  }
  
  /**
   * Directions 1, 3, 7 and 9 get the diamond background, the diamond hit test and the
   * perpendicular hash geometry.
   */
  protected boolean isDiagonalArrow()
  {
    switch(getDirection())
    {
      case 1:
      case 3:
      case 7:
      case 9:
        return true;
      default:
        return false;
    }
  }
  
  /**
   * Directions 4 and 6 have horizontal arrow lines in the diamond layout.
   */
  protected boolean isHorizontalArrow()
  {
    switch(getDirection())
    {
      case 4:
      case 6:
        return true;
      default:
        return false;
    }
  }
  
  /**
   * Directions 2 and 8 have vertical arrow lines in the diamond layout.
   */
  protected boolean isVerticalArrow()
  {
    switch(getDirection())
    {
      case 2:
      case 8:
        return true;
      default:
        return false;
    }
  }
  
  /**
   * draws the shaft of lines for the given arrow line, split into numArrows divisions
   * @param g
   * @param arrow
   * @param numArrows
   */
  protected void drawArrowLines(Graphics g, Line arrow, int numArrows)
  {
    // draw the arrows
    for(int i = 0; i < numArrows; i++)
    {
      // Divisions are ordered left to right, or top to bottom for vertical lines, whatever the
      // direction of the arrow line.
      Line currentLine = arrow.getLineDivision(i, numArrows);
      // Each division is trimmed by 12.5% at both ends, which leaves gaps between consecutive
      // segments.
      currentLine = currentLine.getPaddedLine();
      currentLine.draw(g);
    }    
  }
  
  /**
   * Paints an arrow inside the shape.
   * the direction and number of arrows displayed are controlled via the 'direction' and 'numArrows' properties.
   */
  protected void drawArrows(Graphics g)
  {
    // Brush colour follows the enabled state through the scheme created in init, so dbs must be
    // set before painting.
    g.setBrush(dbs.getTextBrush(getEnabled()));
    // One-unit pen shared by every arrowhead stroke.
    g.setPen(BPen.make(1d));
    
    // Uses the smaller side for both dimensions so the diamond stays square and anchored at the
    // top-left; 40 by 30 becomes 30 by 30.
    double width = getWidth();
    double height = getHeight();
    if (width > height) width = height;
    else if (height > width) height = width;
    
    // With a 30-pixel square the vertices are (0,15), (15,0), (29,15) and (15,29); subtracting 1
    // keeps the right and bottom vertices inside the last pixel.
    double centerX = width / 2,
           centerY = height / 2;
    
    Point upperLeft = new Point(0, centerY),
          upperRight = new Point(centerX, 0),
          lowerRight = new Point(width-1, centerY),
          lowerLeft = new Point(centerX, height-1);
    
    // Only the arrowheads are drawn here, each from its division of the arrow line.
    drawArrowHashes(g, upperLeft, upperRight, lowerLeft, lowerRight);

  }
  
  //////////////////////////////////////////////////////////////////////
  
  class Line
  {
    /**
     * Endpoints are referenced, not copied, so derived lines share Point objects with the line
     * they came from unless a method builds new points.
     */
    Point start, end;
    
    /**
     * Delegates to the enclosing button's helpers, so the math stays in one place and can be
     * overridden there.
     */
    double computeSlope() { return BVideoPanTiltArrowButton.this.computeSlope(start, end); }
    
    double computeB() { return BVideoPanTiltArrowButton.this.computeB(start, end); }
    
    Point  computeMidpoint()  { return BVideoPanTiltArrowButton.this.computeMidpoint(start, end); }
    
    /**
     * Absolute spans, never negative; the padding and division code compares dx against a small
     * threshold to detect vertical lines.
     */
    double dx() { return Math.abs(start.x - end.x); }
    double dy() { return Math.abs(start.y - end.y); }
    
    /**
     * Draws a line using the start and end points.
     */
    void draw(Graphics g)
    {
      // Strokes with whatever brush and pen the caller last set on g.
      g.strokeLine(start.x, start.y,
                   end.x,   end.y);
    }
    
    /**
     * returns a padded line based on this current line.
     */
    Line getPaddedLine()
    {
      // Computed before the vertical test; for a vertical line they are infinite or NaN but are
      // not used on that path.
      double m = computeSlope(),
             b = computeB();
      Point startPt = new Point(), endPt = new Point();
      
      // A vertical line cannot use y = m*x + b, so x is kept and only y is trimmed.
      if (dx() < 0.0001 && dx() > -0.0001)  // Inifinite slope barrier
      {
        startPt.x = start.x;
        // Trims 12.5% of the span from each end, e.g. y 0 to 80 becomes 10 to 70.
        startPt.y = computeStartArrowY(start, end);
        
        endPt.x = end.x;
        endPt.y = computeEndArrowY(start, end);
        
        return new Line(startPt, endPt);
      }
      
      // Non-vertical: trim x by 12.5% at each end and recompute y on the same line, e.g. x 0 to
      // 100 becomes 12.5 to 87.5.
      startPt.x = computeStartArrowX(start, end);
      startPt.y = m * startPt.x + b;
      
      endPt.x = computeEndArrowX(start, end);
      endPt.y = m * endPt.x + b;
      
      return new Line(startPt, endPt);
    }
    
    /**
     * Returns the currentDiv-th of numDivs equal segments of this line.
     */
    Line getLineDivision(int currentDiv, int numDivs)
    {
      // Converted to double so n/numD is a fraction rather than integer division.
      double n = currentDiv,
             numD = numDivs;
      double dx = dx(),
             b = computeB(),
             m = computeSlope();
      Point startPt = new Point(), endPt = new Point();
      
      // Vertical lines are split along y, since the slope form cannot be used.
      if (dx < 0.0001 && dx > -0.0001)  // Inifinite slope barrier
      {
        // Requires start above end; otherwise it recurses once on the reversed line, which then
        // satisfies the test.
        if (start.y < end.y)
        {
          double dy = dy();
            
          startPt.x = start.x;
          // Division n of numD spans the fractions n/numD to (n+1)/numD of dy, e.g. dy 90, 3
          // divisions, n 1 gives start.y+30 to start.y+60.
          startPt.y = start.y + (n / numD) * dy;
          
          endPt.x = end.x;
          endPt.y = start.y + ((n+1) / numD) * dy;
        }
        else
          return new Line(end, start).getLineDivision(currentDiv, numDivs);
      }
      else
      {
        // Requires start left of end, reversing otherwise, so results always run left to right.
        if (start.x < end.x)
        {
          // Splits the x span evenly and places y on the line; x 0 to 90 in 3 divisions gives 30
          // to 60 for n 1.
          startPt.x = start.x + (n / numD) * dx;
          startPt.y = m * startPt.x + b;
          
          endPt.x = start.x + ((n+1) / numD) * dx;
          endPt.y = m * endPt.x + b;
        }
        else
          return new Line(end, start).getLineDivision(currentDiv, numDivs);
      }
      
      // Built from fresh points, so the segment does not share endpoints with this line.
      return new Line(startPt, endPt);
    }
    
    Line(Point p1, Point p2)
    {
      this.start = p1;
      this.end = p2;
    }
  }

  /**
   * Moves from pA toward pB by 12.5% of the x span (0.25 × 0.5).
   */
  public double computeStartArrowX(Point pA, Point pB)
  {
    double x1 = pA.x(), x2 = pB.x();
    return x1 + PERCENTAGE_EMPTY_PER_ARROW * .5 * (x2 - x1);
  }
  
  public double computeStartArrowY(Point pA, Point pB)
  {
    double y1 = pA.y(), y2 = pB.y();
    return y1 + PERCENTAGE_EMPTY_PER_ARROW * .5 * (y2 - y1);
  }
  
  public double computeEndArrowX(Point pA, Point pB)
  {
    double x1 = pA.x(), x2 = pB.x();
    // Moves back from pB toward pA by the same 12.5%, so the two ends keep the middle 75%.
    return x2 - PERCENTAGE_EMPTY_PER_ARROW * .5 * (x2 - x1);
  }
  
  public double computeEndArrowY(Point pA, Point pB)
  {
    double y1 = pA.y(), y2 = pB.y();
    return y2 - PERCENTAGE_EMPTY_PER_ARROW * .5 * (y2 - y1);
  }
  
  /**
   * Superclass painting first, so the arrows are drawn on top of the background.
   */
  public void paint(Graphics g)
  {
    super.paint(g);
    // Antialiasing is enabled before the arrows are drawn and is left enabled afterwards.
    g.useAntiAliasing(true);
    drawArrows(g);
  }

  /**
   * Paints the diamond background using the colours of the assigned button scheme.
   */
  protected void paintDiamondBackground(Graphics g)
  {
    // Antialiasing is enabled for the diamond's sloped edges and switched off again at the end.
    g.useAntiAliasing(true);
    BButton b = this;
    boolean enabled = b.getEnabled();
    boolean cursor = b.isMouseOver();
    boolean pushed = b.isPressed();
    boolean menu = b.isMenuPressed();
    boolean menuPresent = b.getMenuController() != null;
    // Consults the menu controller only when one exists, avoiding a call on null.
    boolean menuDistinct = menuPresent ? b.getMenuController().isMenuDistinct() : false;
    // Always false here, so the inactive-painting branches below are never taken.
    boolean inactivePainting = false;

    g.setPen(BPen.make(1d));

    // compute some sizing values
    double w = b.getWidth();
    double h = b.getHeight();
    if (w > h) w = h;                   // Always paint the button square
    else     if (h > w) h = w;
    // Captured before w is reduced so the separator lines can reach the full original width.
    double mWidth = getMenuWidth();
    if (menuPresent) w -= getMenuWidth();
    // With no menu, treating the menu as distinct keeps the pushed-menu shadow test from firing.
    if (!menuPresent) menuDistinct = true;

    boolean twoToneEdges = true;
    boolean singleColorBg = true;
    // A toolbar-style button that is not hovered (or is disabled), with no menu pressed, gets
    // neither the outer edge nor the inner bevel.
    if (b.getButtonStyle() == BButtonStyle.toolBar && (!cursor || !enabled) && !menu)
    {
      twoToneEdges = false;
      if (!inactivePainting) singleColorBg = false;
    }

    // initialize sizes/coordinates
    double hw = w / 2;
    double hh = h / 2;

    // fill diamond background
    g.setBrush(dbs.getBackground(b, pushed, inactivePainting));
    // Diamond vertices left, top, right and bottom, inset one pixel; isMouseInButton builds the
    // same polygon.
    double[] poly = { 1, hw, w - 2, hw };
    double[] poly2 = { hh, 1, hh, h - 2 };
    g.fill(new PolygonGeom(poly, poly2, 4));  // xPoints, yPoints, nPoints

    // outer edge - repeat the tweaked hard coded values
    if (twoToneEdges)
    {
      if (enabled) g.setBrush(dbs.getControlForeground());
      else          g.setBrush(dbs.getControlShadow());
      // Outer edge drawn one pixel further out than the fill, on the square's border.
      double[] xPts2 = { 0, hw, w - 1, hw };
      double[] yPts2 = { hh, 0, hh, h - 1 };
      g.stroke(new PolygonGeom(xPts2, yPts2, 4));
    }
    // inner edge - repeat the tweaked hard coded values
    if (singleColorBg)
    {
      // A pressed menu without a distinct area, or a press while hovering, gives a sunken look by
      // using shadow on the upper edges.
      if (menu && !menuDistinct || (!menu && pushed && cursor) || inactivePainting)
        g.setBrush(dbs.getControlShadow());
      else
        g.setBrush(dbs.getControlHighlight());
      // Upper-left and upper-right inner edges, two pixels in.
      g.strokeLine(2, hh, hw, 2);
      g.strokeLine(hw, 2, w - 3, hh);

      if (enabled || inactivePainting)
        g.setBrush(dbs.getControlShadow());
      else
        g.setBrush(dbs.getControlAuxiliary());
      // Lower inner edges get shadow when enabled, so together with the upper highlight the face
      // looks raised.
      g.strokeLine(2, hh, hw, h - 3);
      g.strokeLine(hw, h - 3, w - 3, hh);

      // draw menu separater bars
      if (menuPresent && menuDistinct &&
         (b.getButtonStyle() != BButtonStyle.toolBar || pushed || cursor))
      {
        // Separator lines use the reduced w plus the menu width, placing them at the right and
        // bottom of the menu strip.
        g.strokeLine(w+mWidth-2, 1, w+mWidth-2, h-2);
        g.strokeLine(w, h-2, w+mWidth-2, h-2);
      }
    }

    // paint the focus
    if (b.hasFocus() && (b.getButtonStyle() != BButtonStyle.toolBar))
    {
      // Focus outline inset three pixels and drawn only for non-toolbar styles.
      dbs.paintFocus(g, new RectGeom(3, 3, w-7, h-7));  // x, y, dx, dy
    }

    // paint the web look's border
    dbs.paintDefaultBorder(g, b, pushed);

    g.useAntiAliasing(false);
  }
  /**
   * Paints the diamond background for diagonal arrows, otherwise the default background.
   */
  public void paintBackground(Graphics g)
  {
    // Only directions 1, 3, 7 and 9 get the diamond; the others keep the superclass background.
    if (isDiagonalArrow())
    {
      paintDiamondBackground(g);
    }
    else
      super.paintBackground(g);
  }

  /**
   * For diamond buttons, mouse presses outside of the diamond are ignored.
   */
  private boolean mousePressed = false;
  /**
   * In diamond mode, presses in the square's corners outside the diamond are ignored and the flag
   * stays false.
   */
  public void mousePressed(BMouseEvent event)
  {
    if (isDiagonalArrow())
    {
      if (isMouseInButton(event))
      {
        // Records the accepted press so that mouseReleased forwards the matching release.
        mousePressed = true;
        super.mousePressed(event);
      }
    }
    else
    {
      mousePressed = true;
      super.mousePressed(event);
    }
  }
  
  /**
   * Only passes the release on if the press was accepted by this button.
   */
  public void mouseReleased(BMouseEvent event)
  {
    // The finally block clears the flag even if the superclass throws, so one press never allows
    // two releases.
    try
    {
      if (mousePressed)
        super.mouseReleased(event);
    } finally 
    {
      mousePressed = false;
    }
  }
  
  /**
   * When determining if the mouse event occurred within the bounds of this diamond button,
   * generate a polygon using the button's bounds and then see if the events position lands within it.
   */
  protected boolean isMouseInButton(BMouseEvent event)
  {
    // Squares the bounds the same way as paintDiamondBackground, so the hit area matches the
    // painted diamond.
    if (isDiagonalArrow())
    {

      double eX = event.getX(), eY = event.getY();
      double bW = getWidth(), bH = getHeight();
      if (bW > bH) bW = bH;                   // Always paint the button square
      else     if (bH > bW) bH = bW;

      // initialize sizes/coordinates
      double hw = bW / 2;
      double hh = bH / 2;

      // repeat the hard coded values
      double[] poly = { 1, hw, bW - 2, hw };
      double[] poly2 = { hh, 1, hh, bH - 2 };
      PolygonGeom pg = new PolygonGeom(poly, poly2, 4);
      return pg.contains(eX,eY);  // x, y
    }
    // Only valid in diamond mode; mousePressed calls it only after isDiagonalArrow returns true.
    throw new IllegalStateException("Should only compute 'isMouseInButton' for diamond button mode.");
  }

  /**
   * Theme for PanTilt buttons.
   *
   */
  class DiagonalButtonScheme extends PalladiumButtonTheme
  {
    /**
     * Passes through to the Palladium theme's background.
     */
    public BBrush getBackground(BAbstractButton b, boolean pushed, boolean isInactiveMode)
    {
      return super.getBackground(b, pushed, isInactiveMode);
    }
    
    public void paintDefaultBorder(Graphics g, BAbstractButton btn, boolean pushed) 
    {
      super.paintDefaultBorder(g, btn, pushed);
    }

    /**
     * Draws a dashed line between each pair of consecutive vertices; the last vertex is not joined
     * back to the first, and fewer than two vertices draw nothing.
     */
    public void paintFocus(Graphics g, PolygonGeom bounds)
    {
      g.setBrush(focusBrush);
      double[] xPts = bounds.x();
      double[] yPts = bounds.y();
      if (xPts.length > 1)
        for (int i = 0; i < xPts.length-1; i++)
        {
          PaintUtil.drawDashedLine( g, xPts[i], yPts[i], xPts[i+1], yPts[i+1]);
        }
    }
  }
  
  
  
  // Constants used in the arrow drawing code.
  private static final double PERCENTAGE_EMPTY_PER_ARROW = .25;
  /**
   * Declared alongside PERCENTAGE_EMPTY_PER_ARROW; the padding helpers use only that constant.
   */
  private static final double HALF_PERCENTAGE_EMPTY_PER_ARROW = .125;
  
  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  protected static Point noOffset = new Point(0, 0);
  protected static Point pressedOffset = new Point(1, 1);
  /**
   * Created in init and read by both the arrow painting and the diamond painting.
   */
  protected DiagonalButtonScheme dbs;
  
  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  private final void init()
  {
    // Both constructors call init, so the scheme exists before the first paint.
    dbs = new DiagonalButtonScheme();
    mousePressed = false;
  }

  /**
   * Default constructor.
   */
  public BVideoPanTiltArrowButton()
  {
    init();
  }

  /**
   * Constructs a BVideoPanTiltArrowButton.
   */
  public BVideoPanTiltArrowButton(BVideoPtzCtrlPanel parent, 
                                  BVideoPanTiltEnum velItem,
                                  BVideoPanTiltEnum xItem,
                                  int numArrows,
                                  int direction)
  {
    // Passes the panel's move action and the two enum items to the hold-down button before the
    // arrow properties are set.
    super(parent, BVideoPtzCtrlPanel.move, velItem, xItem);
    init();
    setNumArrows(numArrows);
    // Must be 1-4 or 6-9 for painting to succeed; other values throw from drawArrowHashes.
    setDirection(direction);
  }

}
