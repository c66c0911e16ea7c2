package com.tridium.eas.ui.widgets;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * A Panel which has a maximum size.
 */
public class MaxSizePanel extends JPanel
{
   /**
    * Constructs a panel with the specified max width and height.
    * Maximum dimensions of this GUI should be set through this constructor
    * because they define the absolute values by which preferred size 
    * will be limited.
    */
   public MaxSizePanel(int maxWidth, int maxHeight)
   {
      // false turns off double buffering for this panel.
      super(false);

      this.maxWidth = maxWidth;
      this.maxHeight = maxHeight;
   }

   /**
    * Constructor that takes a width, height, and inner
    * component for the panel to display.
    */
   public MaxSizePanel(int maxWidth, int maxHeight, Component comp)
   {
      this(maxWidth, maxHeight);
      setLayout(new BorderLayout());
      add(comp, BorderLayout.CENTER);
   }

   /**
    * Returns the preferred size of this panel, limited by the maximum size.
    *
    * @return the preferred size of the panel
    */
   public Dimension getPreferredSize()
   {
      // Each dimension is capped on its own, so a 500x80 preference under a 300x200 limit gives
      // 300x80.
      Dimension prefSize = super.getPreferredSize();
      return new Dimension(Math.min(prefSize.width, maxWidth), Math.min(prefSize.height, maxHeight));
   }

   /**
    * Returns the absolute maximum size for this panel.  This is the value
    * specified in the constructor.
    *
    * @return  the maximum size of the component
    */
   public Dimension getMaximumSize()
   {
      return new Dimension(maxWidth, maxHeight);
   }

   private int maxWidth;
   private int maxHeight;
}
