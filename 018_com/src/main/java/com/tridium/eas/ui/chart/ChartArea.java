/*
 * Lays out and paints a stack of ChartCanvas layers plus an overlay pane, and turns left-button
 * drags into zoom requests on the owning Chart. Canvases are drawn into an off-screen image that
 * is rebuilt only when it is missing or marked stale; every method that changes the canvas list,
 * and each zoom, sets that mark. The overlay pane and the zoom band are drawn straight onto the
 * screen graphics on every paint, so they never enter the buffer. A drag moves through three
 * steps: a press records the start point, a drag past the threshold locks in one zoom direction,
 * and the release sends the pixel span to the chart and resets the drag state.
 */
package com.tridium.eas.ui.chart;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;

public class ChartArea extends JComponent implements MouseListener, MouseMotionListener
{
    /**
     * Zoom state of the current drag; it stays ZOOM_NONE until the drag passes the threshold and
     * goes back to ZOOM_NONE on release.
     */
    private static final int ZOOM_NONE = 0;
    private static final int ZOOM_HORIZONTAL = 1;
    private static final int ZOOM_VERTICAL = 2;
    
    /**
     * Pixels the pointer must move away from the press point along one axis, strictly more than
     * this, before a drag becomes a zoom; pressing at x=100 and dragging to x=105 does nothing,
     * while x=106 starts a horizontal zoom.
     */
    private static final int ZOOM_THRESHOLD = 5;

    /**
     * Supplies the axes and the grid flag for painting, and receives the zoom, status, cursor and
     * axis-value calls.
     */
    private Chart chart;
    
    /** An array of charts (or canvasses). */
    private ChartCanvas[] charts;
    
    /**
     * Set on press and cleared on release; dragEnd is created only once a zoom direction is
     * chosen, and after that it is updated in place.
     */
    private Point dragStart;
    private Point dragEnd;
    private int zoomMode = ZOOM_NONE;
    
    /** The number of pixels reserved at the top of the chart area. */
    private int reserved; 
    
    /** The overlay pane. */
    private OverlayPane overlayPane;
    
    /**
     * Off-screen image at component size; paintComponent redraws it when it is null or
     * repaintRequired is true, and otherwise only copies it to the screen.
     */
    private Image buffer;
    private boolean repaintRequired = true;
    
    
    public ChartArea(Chart chart)
    {
        this.chart = chart;
        
        addMouseListener(this);
        addMouseMotionListener(this);
        
        // Swing's own double buffering is turned off; painting goes through the buffer image
        // instead.
        setDoubleBuffered(false);
        
        overlayPane = new OverlayPane(chart);
    }
    
    
    /**
     * Height in pixels of the strip at the top; doLayout uses it for the overlay pane and for
     * canvases without axes, and paintComponent uses it for the clip, so a change takes effect at
     * the next layout and paint.
     */
    public void setReserved(int reserved)
    {
        this.reserved = reserved;
    }
    

    /**
     * Appends the canvas by copying into an array one element longer; array order is paint order,
     * so later canvases are drawn over earlier ones. Duplicates are not checked.
     */
    public void addCanvas(ChartCanvas canvas)
    {
        repaintRequired = true;
        
        if (charts == null)
        {
            // Array is not yet initialized ...
            
            charts = new ChartCanvas[1];
        }
        else
        {
            // Expand the ivar array 
            
            ChartCanvas[] newArray = new ChartCanvas[charts.length + 1];
            System.arraycopy(charts, 0, newArray, 0, charts.length);
            charts = newArray;
        }
        
        charts[charts.length - 1] = canvas;
    }
    
    
    /**
     * Removes by position and closes the gap; index must lie within 0..length-1. For example, with
     * length 4 and index 1, element 0 is copied, then elements 2..3 move to 1..2. Removing the
     * only canvas sets the array to null, which the other methods treat as having no canvases.
     */
    public ChartCanvas removeCanvas(int index)
    {
        if (charts == null)
        {
            return null;
        }
        
        ChartCanvas c = charts[index];        
        repaintRequired = true;
        
        int l = charts.length;
        
        if ((l == 1) && (index == 0))
        {
            // We are removing the last or only canvas ...
            
            charts = null;
        }
        else
        {
            // A canvas will remain ...
            
            ChartCanvas[] newArray = new ChartCanvas[l - 1];
            
            if (index > 0)
            {
                System.arraycopy(charts, 0, newArray, 0, index);
            }
            
            if (index < (l - 1))
            {
                System.arraycopy(charts, index + 1, newArray, index, l - index - 1);
            }
            
            charts = newArray;
        }
        
        return c;
    }
    

    /**
     * Matches series ids by reference (==), not equals, and returns the first match, or null when
     * nothing matches or there are no canvases.
     */
    public ChartCanvas getCanvas(Id id)
    {
        if (charts == null)
        {
            return null;
        }
        
        int l = charts.length;
        
        for (int i = 0; i < l; ++i)
        {
            if (charts[i].getSeriesId() == id)
            {
                return charts[i];
            }
        }
        
        return null;
    }
    

    /**
     * Uses the same reference match and removes only the first matching canvas, through
     * removeCanvas(int).
     */
    public ChartCanvas removeCanvas(Id id)
    {
        if (charts == null)
        {
            return null;
        }
        
        int l = charts.length;
        
        for (int i = 0; i < l; ++i)
        {
            if (charts[i].getSeriesId() == id)
            {
                return removeCanvas(i);
            }
        }
        
        return null;
    }
    

    public void removeAllCanvases()
    {
        repaintRequired = true;
        charts = null;    
    }
    
    
    public OverlayPane getOverlayPane()
    {
        return overlayPane;
    }
    
    
    public void addOverlay(Id ovlId)
    {
        overlayPane.addOverlay(ovlId);
    }
    
    
    public void removeOverlay(Id ovlId)
    {
        overlayPane.removeOverlay(ovlId);
    }
    
    
    public void removeAllOverlays()
    {
        overlayPane.removeAllOverlays();
    }
    
    
    /**
     * Marks the buffer stale so that the next paint redraws the grid and the canvases instead of
     * copying the old image.
     */
    public void forceRepaint()
    {
        repaintRequired = true;
        repaint();
    }
    
    
    public void doLayout()
    {
        // Configure the overlay pane 

        int w = getWidth();
        int h = getHeight();
        int yReserved = reserved;
        
        // The overlay pane covers everything below the reserved strip; with w=400, h=300 and
        // reserved=20 it sits at (0,20) with size 400x280.
        overlayPane.setBounds(0, yReserved, w, h - yReserved);
        
        // Make sure that if the parent panel has changed size, we flush any 
        // existing buffer image so it can be re-created ...
        
        if (buffer != null)
        {
            // When the component size no longer matches the buffer, the buffer is dropped, and
            // paintComponent creates a new one at the new size.
            if ((w != buffer.getWidth(null)) || (h != buffer.getHeight(null)))
            {
                buffer.flush();
                buffer = null;
            }
        }
        
        // A null array counts as zero canvases, so the loop is skipped.
        int l = (charts == null ? 0 : charts.length);
        
        for (int i = 0; i < l; ++i)
        {
            // If the canvas does not need axes, configure the canvas to 
            // occupy the same space and location as the overlay pane.  
            // Otherwise have the canvas occupy the whole view area, 
            // including the reserved area.
            
            if (!charts[i].requiresAxes())
            {
                charts[i].setBounds(0, yReserved, w, h - yReserved);
            }
            else
            {
                charts[i].setBounds(0, 0, w, h);
            }
            
            // Each canvas lays itself out only after its bounds are set.
            charts[i].doLayout();
        }
    }
    
    
    public void paintComponent(Graphics g)
    {        
        int w = getWidth();
        int h = getHeight();
        
        // If the buffer image has not yet been created, or if a repaint was 
        // requested since the last paint(), create and paint the buffer 
        // image ... 
        
        if ((buffer == null) || (repaintRequired == true))
        {
            // The flag is cleared here, so later paints just copy the image until some method
            // marks it stale again.
            repaintRequired = false;
            
            // Create the buffer image if it hasn't yet been created ... 
            
            if (buffer == null)
            {
                buffer = createImage(w, h); 
            }
            
            // Set up the graphics context ...
           
            Graphics bufferGraphics = buffer.getGraphics();
            bufferGraphics.setColor(Color.white);
            // The buffer is reused between rebuilds, so filling it with white wipes out the
            // previous drawing.
            bufferGraphics.fillRect(0, 0, w, h);
                
            Axis xaxis = chart.getPrimaryXAxis();
            Axis yaxis = chart.getPrimaryYAxis();
            
            // Draw the grid if so configured ...
            
            if (chart.getShowGrid() == true)
            {
                // Draw the row and column lines on the "interval" starting 
                // from the zero origin of the two axes ...  
            
                if (yaxis != null)
                {        
                    bufferGraphics.setColor(Color.lightGray);
                    
                    // Horizontal grid lines start one first-tick spacing above the bottom edge and
                    // step upward until y is 0 or less; with h=300, a first spacing of 10 and a
                    // spacing of 50, lines are drawn at 290, 240, 190, 140, 90 and 40. The tick
                    // spacing must be positive for the loop to end.
                    int y = h - yaxis.getFirstTickSpacing();
                    int delta = yaxis.getTickSpacing();
                    
                    while (y > 0)
                    {
                        bufferGraphics.drawLine(0, y, w, y);
                        y -= delta;
                    }
                }
                
                if (xaxis != null)
                {                
                    // Vertical grid lines start at the first-tick spacing from the left edge and
                    // step right while x is less than the width.
                    int x = xaxis.getFirstTickSpacing();
                    int delta = xaxis.getTickSpacing();
                    
                    int r = w;
                    
                    while (x < r)
                    {
                        bufferGraphics.drawLine(x, 0, x, h);
                        x += delta;
                    }
                }
            }
    
            // Now paint each chart ... 
            
            if (charts != null)
            {                            
                // The clip keeps only the lowest 12 pixels of the reserved strip plus everything
                // below it; with reserved=40, canvases can paint from y=28 downward.
                bufferGraphics.setClip(0, reserved - 12, w, h - (reserved - 12));
                
                int nLines = charts.length;
                
                for (int i = 0; i < nLines; ++i)
                {
                    // Translate the context to the desired xy before painting ...
                    
                    ChartCanvas canvas = charts[i];
                    
                    int x = canvas.getX();
                    int y = canvas.getY();
                    
                    // Each canvas paints in its own coordinates, so the context is shifted to the
                    // canvas location and then shifted back, letting the next canvas start from
                    // the component origin.
                    bufferGraphics.translate(x, y);
                    
                    charts[i].paint(bufferGraphics);
                    
                    bufferGraphics.translate(-x, -y);
                }
            }
            
            // A new graphics context is fetched from the buffer on each rebuild and released here.
            bufferGraphics.dispose();
            bufferGraphics = null;
            
            g.drawImage(buffer, 0, 0, null);
        }
        else
        {
            g.drawImage(buffer, 0, 0, null);
        }
        
        g.getClip();

        // Paint the overlay components on top of everything ...
        
        Graphics og = overlayPane.createGraphics(g);
        overlayPane.paint(og);
        og.dispose();
        
        // If we are performing a zoom operation, draw a feedback band ...
                
        if (zoomMode != ZOOM_NONE)
        {
            g.setColor(Color.white);
            g.setXORMode(Color.black);
            
            if (zoomMode == ZOOM_HORIZONTAL)
            {
                g.fillRect(Math.min(dragStart.x, dragEnd.x), 0, Math.abs(dragEnd.x - dragStart.x), h);
            }
            else if (zoomMode == ZOOM_VERTICAL)
            {
                g.fillRect(0, Math.min(dragStart.y, dragEnd.y), w, Math.abs(dragEnd.y - dragStart.y));             
            }
        }
    }
    
    
    /**
     * Sends the dragged pixel span to the chart ordered low to high, and marks the buffer stale so
     * the next paint shows the new scale.
     */
    private void doHorizontalZoom(int xEnd, int yEnd)
    {
        repaintRequired = true;
        
        // Zoom in or out ... 

        int xmin = Math.min(dragStart.x, xEnd);
        int xmax = Math.max(dragStart.x, xEnd);
        
        chart.zoomHorizontal(xmin, xmax);
    }
    

    private void doVerticalZoom(int xEnd, int yEnd)
    {
        repaintRequired = true;
        
        // Zoom in or out ... 

        int ymin = Math.min(dragStart.y, yEnd);
        int ymax = Math.max(dragStart.y, yEnd);
        
        chart.zoomVertical(ymin, ymax);
    }
    

    /**
     * Records the drag start, which mouseDragged and the zoom methods read, and shows the axis
     * values at the press point.
     */
    public void mousePressed(MouseEvent e)
    {
        dragStart = new Point(e.getX(), e.getY());
        // NotifyCharts to show values ...
        chart.displayAxisValues(dragStart.x, dragStart.y);
    }


    /**
     * Clears the status and restores the crosshair cursor; the zoom is applied only when the
     * release event carries button 1 and a direction was chosen. The drag state is then reset, and
     * the repaint removes the band.
     */
    public void mouseReleased(MouseEvent e)
    {
        chart.clearStatus();

        Cursor crosshairC = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR); 
        chart.setCursor(crosshairC);
        
        // Zoom in or out ... 

        int mods = e.getModifiers();
        
        if ((mods & InputEvent.BUTTON1_MASK) != 0)
        {
            if (zoomMode != ZOOM_NONE)
            {
                switch (zoomMode)
                {
                    case ZOOM_HORIZONTAL:
                        doHorizontalZoom(e.getX(), e.getY());
                        break;
                        
                    case ZOOM_VERTICAL:
                        doVerticalZoom(e.getX(), e.getY());
                        break;
                }
            }
        }            
        
        dragStart = null;
        dragEnd = null;
        zoomMode = ZOOM_NONE;
        
        repaint();
    }


    /**
     * Picks the zoom direction once per drag and then only moves the end point. The horizontal
     * test runs first, so a move that passes the threshold on both axes in one event becomes
     * horizontal; a press at (100,100) followed by a drag to (103,110) fails the x test (3) and
     * passes the y test (10), so it starts a vertical zoom. Axis values are shown for every drag
     * event, whatever the button.
     */
    public void mouseDragged(MouseEvent e)
    {
        // Compute the size of the band bounding region ...
        
        int dx = e.getX();
        int dy = e.getY();
        
        int mods = e.getModifiers();
        
        if ((mods & InputEvent.BUTTON1_MASK) != 0)
        {
            if (zoomMode == ZOOM_NONE)
            {
                if (Math.abs(dx - dragStart.x) > ZOOM_THRESHOLD)
                {
                    // Horizontal zoom ...
                    
                    zoomMode = ZOOM_HORIZONTAL;
                    Cursor cursor = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);            
                    chart.setCursor(cursor);
                    
                    // Create a new drag end point ...
                
                    dragEnd = new Point(dx, dy);
                    
                    repaint();
                }
                else if (Math.abs(dy - dragStart.y) > ZOOM_THRESHOLD)
                {
                    // Vertical zoom ...
                    
                    zoomMode = ZOOM_VERTICAL;
                    
                    dragEnd = new Point(dx, dy);              
                    Cursor cursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
                    chart.setCursor(cursor);
                    
                    repaint();
                }
            }
            else
            {
                // Same direction ...
                
                dragEnd.x = dx;
                dragEnd.y = dy;
    
                repaint();
            }
        }
        
        // NotifyCharts to show values ...
        chart.displayAxisValues(e.getX(), e.getY());
    }


    public void mouseEntered(MouseEvent e)
    {
    }


    public void mouseExited(MouseEvent e)
    {
    }


    public void mouseClicked(java.awt.event.MouseEvent e)
    {
    }


    public void mouseMoved(java.awt.event.MouseEvent e)
    {
    }
}
