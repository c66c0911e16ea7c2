package javax.baja.ui.options;

import javax.baja.nre.util.IFilter;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BButton;
import javax.baja.ui.BMenu;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;

/**
 * BMruButton is a button whose menu lists the entries of a most
 * recently used list; choosing one hands it to the MruController.
 */
public class BMruButton
  extends BButton
  implements BIMruWidget
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMruButton.class);

  public BMruButton() { this("mru"); }

  public BMruButton(String mruOptionsName)
  {
    this.mruOptionsName = mruOptionsName;
    // The menu is built anew on every open, so it shows the history as saved at that moment.
    setMenuController(new MenuController());
  }

  public String getMruOptionsName() { return mruOptionsName; }
  public void setMruOptionsName(String v) { mruOptionsName = v; }
  /**
   * The options are looked up by name on every call; the options manager keeps one instance per
   * name.
   */
  public BMruOptions getMruOptions() { return BMruOptions.make(mruOptionsName); }
  public IFilter getFilter() { return filter; }
  public void setFilter(IFilter v) { filter = v; }

  public MruController getMruController() { return mruController; }
  public void setMruController(MruController c) { mruController = c; }

  /**
   * Pressing the button opens the menu of entries.
   */
  public void doInvokeAction(javax.baja.ui.CommandEvent event)
  {
    openMenu();
  }

  /**
   * Make the menu of the entries that pass the filter.
   */
  BMenu makeMenu()
  {
    BMenu menu = new BMenu();
    String[] h = getMruOptions().getHistory();
    for (int i=0; i<h.length; ++i)
      if (filter == null || filter.accept(h[i]))
        menu.add("mru" + i, new SelectCommand(h[i]));
    return menu;
  }

  /**
   * MruController is told which entry was chosen.
   */
  public static abstract class MruController
  {
    public abstract void select(String entry);

    /**
     * Get the text the menu shows for an entry: the entry itself.
     */
    public String toDisplayString(String entry) { return entry; }
  }

  class MenuController
    implements BAbstractButton.MenuController
  {
    public BMenu getMenu(BAbstractButton owner) { return makeMenu(); }
    public boolean isMenuDistinct() { return false; }
  }

  class SelectCommand
    extends Command
  {
    SelectCommand(String entry)
    {
      super(BMruButton.this, entry);
      this.entry = entry;
    }

    public CommandArtifact doInvoke()
    {
      // With no controller set, choosing an entry does nothing.
      if (mruController != null) mruController.select(entry);
      return null;
    }

    final String entry;
  }

  private String mruOptionsName;
  private IFilter filter;
  private MruController mruController;
}
