/*
 * Shows one content widget scaled by a zoom factor. Its zoomLevel property becomes a uniform scale
 * transform, rebuilt from the level before each size computation and each layout. The child is
 * laid out in unscaled coordinates: its preferred size is scaled up for the pane, and the pane's
 * size is scaled down for the child's bounds. paint draws the child through the transform, and
 * childAt and the translate methods map points through the same transform or its inverse, so
 * hit-testing matches what is drawn. The nested commands call zoomIn, zoomOut and zoomReset on the
 * pane they were given.
 */
package com.tridium.ui;

import javax.baja.gx.BTransform;
import javax.baja.gx.Graphics;
import javax.baja.gx.Point;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.pane.BPane;
import javax.baja.ui.util.UiLexicon;

public final class BZoomPane extends BPane
{
    public static final Property content = newProperty(0, new BNullWidget(), null);
    /**
     * Scale factor applied on both axes; 1.0 shows the content at its own size.
     */
    public static final Property zoomLevel = newProperty(0, 1.0, null);

    public final BWidget getContent() { return (BWidget)get(content); }
    public final void setContent(BWidget v) { set(content, v, null); }
    public final double getZoomLevel() { return getDouble(zoomLevel); }
    public final void setZoomLevel(double v) { setDouble(zoomLevel, v, null); }

    //Type
    @Override
    public final Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BZoomPane.class);

    public BZoomPane(BWidget content) {
        initFields();
        setContent(content);
    }

    public BZoomPane() {
        initFields();
    }

    @Override
    public final Object fw(int type, Object a1, Object a2, Object a3, Object a4)
    {
        // 2 = property changed
        if (type == 2)
        {
            // Any change of zoomLevel, from the zoom methods or from elsewhere, requests a new
            // layout, which rebuilds the transform.
            if (a1.equals(zoomLevel))
            {
                relayout();
            }
        }

        return super.fw(type, a1, a2, a3, a4);
    }

    @Override
    public final void computePreferredSize()
    {
        calcTransform();

        BWidget child = getContent();

        child.computePreferredSize();

        Point p = new Point(child.getPreferredWidth(), child.getPreferredHeight());
        // Scales the child's preferred size, e.g. a 300 by 200 child at zoom 1.5 gives a 450 by
        // 300 pane, rounded to whole pixels.
        p = transform.transform(p, p);

        setPreferredSize(Math.round(p.x), Math.round(p.y));
    }

    @Override
    public final void doLayout(BWidget[] kids)
    {
        calcTransform();

        Point p = new Point(getWidth(), getHeight());
        // The inverse transform turns the pane's size into the child's unscaled size, e.g. a 450
        // by 300 pane at zoom 1.5 gives the child 300 by 200.
        p = transform.getInverse().transform(p, p);

        BWidget child = getContent();
        child.setBounds(0, 0, Math.round(p.x), Math.round(p.y));
    }

    @Override
    public final void paint(Graphics g)
    {
        BWidget child = getContent();

        // Nothing is drawn when either the pane or its content is hidden.
        if (!isVisible()) return;
        if (!child.isVisible()) return;

        double w = getWidth();
        double h = getHeight();

        if (g.getClip().intersects(0.0, 0.0, w, h))
        {
            // The push and the pop in finally keep the clip and the transform from leaking into
            // whatever the caller paints next.
            g.push();
            try
            {
                g.clip(0.0, 0.0, w, h);
                g.translate(0.0, 0.0);
                g.transform(transform);

                child.paint(g);
            }
            catch(Exception e)
            {
                // An exception from the child's paint is printed and not rethrown, so painting of
                // the rest of the window goes on.
                e.printStackTrace();
            }
            finally
            {
                g.pop();
            }
        }
    }

    @Override
    public final BWidget childAt(Point p)
    {
        // The point is mapped back into unscaled coordinates before the inherited hit test,
        // matching the bounds set in doLayout.
        BTransform inverseTransform = transform.getInverse();
        p = inverseTransform.transform(p, null);
        return super.childAt(p);
    }

    @Override
    public final Point translateToChild(BWidget child, Point pos)
    {
        if (child == getContent())
        {
            // For the content, pos itself is changed in place and returned.
            transform.getInverse().transform(pos, pos);
        }
        else
        {
            pos = super.translateToChild(child, pos);
        }

        return pos;
    }

    @Override
    public final Point translateFromChild(BWidget child, Point pos)
    {
        if (child == getContent())
        {
            transform.transform(pos, pos);
        }
        else
        {
            pos = super.translateFromChild(child, pos);
        }

        return pos;
    }

    public final void zoomIn()
    {
        double level = getZoomLevel() + zoomIncrement;
        // Adds 0.2 to the level, e.g. 1.0 becomes 1.2; when the sum reaches maxZoomLimit the level
        // is set to maxZoomLimit - zoomIncrement, 9.8.
        setZoomLevel(round(level < maxZoomLimit ? level : maxZoomLimit - zoomIncrement));
    }

    public final void zoomOut()
    {
        double level = getZoomLevel() - zoomIncrement;
        // The level never goes below zoomIncrement, e.g. 0.3 becomes 0.2 instead of 0.1.
        setZoomLevel(round(level < zoomIncrement ? zoomIncrement : level));
    }

    public final void zoomReset()
    {
        setZoomLevel(1.0);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Internal Classes
    ///////////////////////////////////////////////////////////////////////////

    public static final class ZoomInCommand extends ZoomCommand
    {
        public ZoomInCommand(BWidget owner, BZoomPane zoomPane) {
            super(owner, zoomPane, "commands.zoomIn");
        }

        @Override
        public final CommandArtifact doInvoke() throws Exception {
            zoomPane.zoomIn();
            return null;
        }
    }

    public static final class ZoomOutCommand extends ZoomCommand
    {
        public ZoomOutCommand(BWidget owner, BZoomPane zoomPane) {
            super(owner, zoomPane, "commands.zoomOut");
        }

        @Override
        public final CommandArtifact doInvoke() throws Exception {
            zoomPane.zoomOut();
            return null;
        }
    }

    public static final class ZoomResetCommand extends ZoomCommand
    {
        public ZoomResetCommand(BWidget owner, BZoomPane zoomPane) {
            super(owner, zoomPane, "commands.zoomReset");
        }

        @Override
        public final CommandArtifact doInvoke() throws Exception {
            zoomPane.zoomReset();
            return null;
        }
    }

    /**
     * Holds the target pane for the three concrete commands; the label string is a key looked up
     * in the bajaui lexicon.
     */
    private static abstract class ZoomCommand extends Command
    {
        public BZoomPane getZoomPane() { return zoomPane; }

        protected ZoomCommand(BWidget owner, BZoomPane zoomPane, String label)
        {
            super(owner, UiLexicon.bajaui(), label);
            this.zoomPane = zoomPane;
        }

        protected BZoomPane zoomPane;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Utility Methods
    ///////////////////////////////////////////////////////////////////////////

    private final void calcTransform()
    {
        double zoom = getZoomLevel();
        transform = BTransform.makeScale(zoom, zoom);
    }

    private static final double round(final double v)
    {
        // Keeps two decimal places so repeated 0.2 steps do not drift, e.g. 1.4 + 0.2 =
        // 1.5999999999999999 becomes 1.6.
        return Math.round(v * 100.0) / 100.0;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Object Fields
    ///////////////////////////////////////////////////////////////////////////

    private volatile BTransform transform;
    private static final double zoomIncrement = 0.2;
    /**
     * Bounds used by zoomIn and zoomOut; the level can still be set directly outside this range
     * through setZoomLevel.
     */
    private static final double maxZoomLimit = 10.0;

    private final void initFields()
    {
        // The transform stays DEFAULT until the first size computation or layout calls
        // calcTransform, so childAt and the translate methods use it until then.
        transform = BTransform.DEFAULT;
    }
}
