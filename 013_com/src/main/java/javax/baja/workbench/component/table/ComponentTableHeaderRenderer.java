/*
 * Switches header colors to the theme's drop-ok foreground and background while the component
 * table's dropActive flag is set, and otherwise uses the base header colors.
 */
package javax.baja.workbench.component.table;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BBrush;
import javax.baja.ui.table.TableHeaderRenderer;

public class ComponentTableHeaderRenderer extends TableHeaderRenderer
{

  public BBrush getForeground(Header h)
  {
    if (((BComponentTable)getTable()).dropActive)
      return Theme.widget().getDropOkForeground();
    else
      return super.getForeground(h);
  }

  public BBrush getBackground(Header h)
  {
    if (((BComponentTable)getTable()).dropActive)
      return Theme.widget().getDropOkBackground();
    else
      return super.getBackground(h);
  }

}
