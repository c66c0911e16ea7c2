package javax.baja.ui.pane;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;
import org.junit.runner.RunWith;

import javax.baja.gx.BColor;
import javax.baja.ui.BBorder;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.enums.BValign;

import auto.Box;
import com.tridium.gx.awt.se.AwtSeGraphics;
import com.tridium.ui.test.InUi;

/**
 * The layout rules of the grid and edge panes: where children go for given preferred sizes;
 * the borders that panes draw.
 */
@RunWith(InUi.class)
public class PaneLayoutTest
{
  public static class Checks
  {
    static void bounds(BWidget w, double x, double y, double width, double height)
    {
      assertEquals("x", x, w.getX(), 0.001);
      assertEquals("y", y, w.getY(), 0.001);
      assertEquals("width", width, w.getWidth(), 0.001);
      assertEquals("height", height, w.getHeight(), 0.001);
    }

    static void layout(BWidget w, double width, double height)
    {
      w.setBounds(0, 0, width, height);
      w.relayout();
      w.layout();
    }

    @Test public void gridFillsRowsOfColumnCountSizedByTheirLargestCell()
    {
      BGridPane g = new BGridPane(2);
      g.setColumnGap(5);
      g.setRowGap(3);
      Box a = new Box(10, 20), b = new Box(30, 5), c = new Box(15, 8), d = new Box(4, 4), e = new Box(7, 9);
      g.add("a", a); g.add("b", b); g.add("c", c); g.add("d", d); g.add("e", e);

      g.computePreferredSize();
      assertEquals(15 + 5 + 30, g.getPreferredWidth(), 0.001);          // widest of each column
      assertEquals(20 + 3 + 8 + 3 + 9, g.getPreferredHeight(), 0.001);  // highest of each row

      layout(g, 50, 46);
      bounds(a, 0, 0, 10, 20);
      bounds(b, 20, 7.5, 30, 5);     // second column starts after 15 + 5; rows centered
      bounds(c, 0, 23, 15, 8);
      bounds(d, 20, 25, 4, 4);
      bounds(e, 0, 34, 7, 9);
    }

    @Test public void gridGivesExtraSpaceToTheStretchColumnElseAlignsTheWhole()
    {
      BGridPane g = new BGridPane(2);
      g.setColumnGap(0);
      g.setRowGap(0);
      g.setColumnAlign(BHalign.fill);
      Box a = new Box(10, 10), b = new Box(20, 10);
      g.add("a", a); g.add("b", b);

      g.setStretchColumn(1);
      layout(g, 100, 10);
      bounds(a, 0, 0, 10, 10);
      bounds(b, 10, 0, 90, 10);

      g.setStretchColumn(-1);
      g.setHalign(BHalign.center);
      layout(g, 100, 10);
      bounds(a, 35, 0, 10, 10);
      bounds(b, 45, 0, 20, 10);

      g.setHalign(BHalign.right);
      g.setUniformColumnWidth(true);
      layout(g, 100, 10);
      bounds(a, 60, 0, 20, 10);
      bounds(b, 80, 0, 20, 10);
    }

    @Test public void gridSkipsHiddenChildren()
    {
      BGridPane g = new BGridPane(1);
      g.setRowGap(2);
      g.setValign(BValign.top);
      Box a = new Box(10, 10), b = new Box(10, 10), c = new Box(10, 10);
      g.add("a", a); g.add("b", b); g.add("c", c);
      b.setVisible(false);
      g.computePreferredSize();
      assertEquals(22, g.getPreferredHeight(), 0.001);
      layout(g, 10, 22);
      bounds(c, 0, 12, 10, 10);
    }

    @Test public void edgePaneGivesTopAndBottomTheirHeightSidesTheirWidthCenterTheRest()
    {
      BEdgePane e = new BEdgePane();
      Box top = new Box(50, 10), bottom = new Box(40, 12), left = new Box(8, 30), right = new Box(6, 20), center = new Box(20, 20);
      e.setTop(top); e.setBottom(bottom); e.setLeft(left); e.setRight(right); e.setCenter(center);

      e.computePreferredSize();
      assertEquals(50, e.getPreferredWidth(), 0.001);                  // widest of top, bottom, 8+20+6
      assertEquals(10 + 30 + 12, e.getPreferredHeight(), 0.001);       // top + highest middle + bottom

      layout(e, 200, 100);
      bounds(top, 0, 0, 200, 10);
      bounds(bottom, 0, 88, 200, 12);
      bounds(left, 0, 10, 8, 78);
      bounds(right, 194, 10, 6, 78);
      bounds(center, 8, 10, 186, 78);
    }

    @Test public void edgePaneEmptyEdgesTakeNoSpace()
    {
      BEdgePane e = new BEdgePane();
      Box center = new Box(20, 20), top = new Box(5, 7);
      e.setCenter(center);
      e.setTop(top);
      layout(e, 100, 50);
      bounds(center, 0, 7, 100, 43);
      top.setVisible(false);
      layout(e, 100, 50);
      bounds(center, 0, 0, 100, 50);
    }

    @Test public void tabbedPaneWithOneTabSizesToItsContent()
    {
      BTabbedPane t = new BTabbedPane();
      t.addPane("one", new Box(120, 60));
      t.computePreferredSize();
      assertTrue(t.getPreferredWidth() < 200);                // the content and the tab strip
      assertTrue(t.getPreferredHeight() > 60 && t.getPreferredHeight() < 200);
      t.setShowSingleTab(false);
      t.computePreferredSize();
      assertEquals(120, t.getPreferredWidth(), 0.001);
      assertEquals(60, t.getPreferredHeight(), 0.001);
    }

    @Test public void splitPaneTakesAnAbsoluteDividerOnlyOnceSized()
    {
      BSplitPane s = new BSplitPane(BOrientation.horizontal, 30);
      s.setAbsoluteDividerLocation(50);
      assertEquals(30, s.getDividerPosition(), 0.001);
      s.setBounds(0, 0, s.getDividerWidth() + 200, 50);
      s.setAbsoluteDividerLocation(50);
      assertEquals(25, s.getDividerPosition(), 0.001);
    }

    /** A border with its own colors keeps them through its text form and when set on a pane. */
    @Test public void borderKeepsItsColors() throws Exception
    {
      BBorder b = BBorder.make(1.0, 0, null, 1.0, 0, null,
        1.0, 1, BColor.make(0x800000).toBrush(), 1.0, 1, BColor.make(0x0000ff).toBrush());
      BBorder back = (BBorder)BBorder.DEFAULT.decodeFromString(b.encodeToString());
      BufferedImage img = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      g.setColor(Color.white);
      g.fillRect(0, 0, 20, 20);
      back.paint(new AwtSeGraphics(g), 0, 0, 20, 20);
      assertEquals(0x800000, img.getRGB(10, 19) & 0xffffff);     // bottom
      assertEquals(0x0000ff, img.getRGB(0, 10) & 0xffffff);      // left
      assertEquals(0xffffff, img.getRGB(10, 0) & 0xffffff);      // no top
      assertEquals(BBorder.make("2px groove"), BBorder.DEFAULT.decodeFromString(BBorder.make("2px groove").encodeToString()));

      BBorderPane p = new BBorderPane(new Box(10, 10), BBorder.solid);
      BBorder red = BBorder.make(1.0, 1, BColor.make(0x800000).toBrush());
      p.setBorder(red);
      assertSame(red, p.getBorder());
    }
  }
}
