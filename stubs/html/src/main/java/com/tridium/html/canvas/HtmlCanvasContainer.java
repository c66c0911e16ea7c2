// Stands in for a part this project does not ship: the HTML canvas of the module "html".
package com.tridium.html.canvas;

/**
 * HtmlCanvasContainer is a widget that lays out HTML canvases as its children.
 */
public interface HtmlCanvasContainer
{
}
