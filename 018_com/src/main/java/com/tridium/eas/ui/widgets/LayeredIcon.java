package com.tridium.eas.ui.widgets;

import com.tridium.eas.ui.ResourceManager;

import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.util.Hashtable;

import javax.swing.ImageIcon;

/**
 * LayeredIcon is a class that takes any number of icons and
 * overlays them to form a single icon.
 */
public class LayeredIcon extends ImageIcon
{
    /**
     * Constructs object to hold the displayed information.
     */
    public LayeredIcon(ImageIcon[] layers)
    {
        this(layers, null);
    }

  /**
   * Constructs object to hold the displayed information.
   */
  public LayeredIcon(ResourceManager resman, int[] layerIds)
  {
    this(resman, layerIds, null);
  }

  /**
   * Constructs object to hold the displayed information.
   */
  public LayeredIcon(ResourceManager resman, int[] layerIds, String description)
  {
    setDescription(description);
    ImageIcon[] layers = new ImageIcon[layerIds.length];
    for(int i=0;i<layerIds.length;i++)
      layers[i] = new ImageIcon(resman.getIconImage(layerIds[i]));
    setLayers(layers);
  }


    /**
    * Constructs object to hold the displayed information.
    */
    public LayeredIcon(ImageIcon[] layers, String description)
    {
        setDescription(description);
        setLayers(layers);
    }

    /**
     * The canvas is as large as the largest layer in each direction, so a 16x16 layer and a 24x8
     * layer give a 24x16 image. An empty array gives a zero-sized canvas.
     */
    public void setLayers(ImageIcon[] layers)
    {
        int maxHeight = 0;
        int maxWidth  = 0;

        for(int i =0;i<layers.length;i++)
        {
            maxHeight = Math.max(maxHeight, layers[i].getImage().getHeight(component));
            maxWidth  = Math.max(maxWidth,  layers[i].getImage().getWidth(component));
       }

        if (maxWidth == 0 || maxHeight == 0)
        {
            setImage(Toolkit.getDefaultToolkit().createImage(
                    new MemoryImageSource(maxWidth, maxHeight, new int[0], 0, maxWidth)));
            return;
        }

        // A fresh raster is fully transparent, so only painted pixels show through.
        BufferedImage newIcon = new BufferedImage(ColorModel.getRGBdefault(),
                ColorModel.getRGBdefault().createCompatibleWritableRaster(
                        maxWidth, maxHeight),
                        false,
                        new Hashtable());

        Graphics2D g = newIcon.createGraphics();

        // Layers are painted in array order, all at the top left, so later layers cover earlier
        // ones where they are opaque.
        for(int i =0;i<layers.length;i++)
        {
            layers[i].paintIcon(component, g, 0, 0);
        }

        setImage(newIcon);
    }
}
