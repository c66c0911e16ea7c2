/*
 * Lets the user edit the facets of one or more properties of a container in a single dialog.
 * doInvoke folds the facets of every property into one set, hands it to a facets editor that is
 * loaded and called by reflection, and then writes the edited set back to every property. When the
 * container is a BComponent, the writes happen inside a transaction. getDynamicProps is a separate
 * helper that picks out the dynamic properties of a container.
 */
package com.tridium.workbench.slotsheet;

import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.baja.sync.Transaction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;

/**
 *  ConfigFacetsCommand edits the facets of one or more properties
 *  of a property container.
 */
public class ConfigFacetsCommand extends Command
{
  /**
   *  Create a config facets command for a single property.
   */
  public ConfigFacetsCommand(BWidget owner, BIPropertyContainer component, Property prop)
  {
    // Wraps the single property in a one-element array, so every path works on the props array.
    this(owner, component, new Property[] { prop });
  }

  /**
   *  Create a config facets command for a set of properties.
   */
  public ConfigFacetsCommand(BWidget owner, BIPropertyContainer component, Property[] props)
  {
    super(owner, UiLexicon.bajaui().module, "commands.configFacets");

    this.component = component;
    this.props     = props;
  }

  public CommandArtifact doInvoke() throws Exception
  {
    // Starts from BFacets.NULL and merges in each property's facets with BFacets.make, so the
    // editor opens with the combined set of all the properties.
    BFacets oldFacets = BFacets.NULL;
    for (int i=0; i<props.length; i++)
      oldFacets = BFacets.make(oldFacets, props[i].getFacets());

    BFacets newFacets = editFacets(oldFacets);
    // A null result from the editor means the dialog was dismissed, so nothing is written.
    if (newFacets == null) return null;
    // The unchanged-value shortcut applies only to a single property; with several properties the
    // merged set is still written, which leaves them all with identical facets.
    if ((props.length == 1) && newFacets.equals(oldFacets)) return null;

    boolean isComponent = (component instanceof BComponent);
    // Only a BComponent gets a transaction context; other containers get a null context for
    // setFacets.
    Context cx = (isComponent) ? Transaction.start((BComponent)component, null) : null;
    for (int i=0; i<props.length; i++)
      component.setFacets(props[i], newFacets, cx);
    // The transaction is ended only when one was started above.
    if (isComponent) Transaction.end((BComponent)component, cx);
    return null;
  }

  /**
   * Loads BFacetsEditor from the wbutil module with Sys.loadClass and looks up its open(BWidget,
   * BFacets) method. It then invokes the method with a null receiver, which means open is static,
   * and passes this command's owner as the parent.
   */
  private BFacets editFacets(BFacets facets) throws Exception
  {
    Class  cls = Sys.loadClass("wbutil", "com.tridium.workbench.fieldeditors.facets.BFacetsEditor");
    Method m   = cls.getMethod("open",
                                new Class[] { ((bWidgetClass != null) ? bWidgetClass : (bWidgetClass = classForName("javax.baja.ui.BWidget"))),
                                              ((bFacetsClass != null) ? bFacetsClass : (bFacetsClass = classForName("javax.baja.sys.BFacets")))});

    // BFacetsEditor.open ( owner, facets );
    return (BFacets)m.invoke(null, new Object[] { getOwner(), facets });
  }

  /**
   * Returns only the properties whose isDynamic is true, in the order getPropertiesArray gives
   * them, and an empty array when there are none.
   */
  public static Property[] getDynamicProps(BIPropertyContainer props)
  {
    ArrayList dynamics = new ArrayList();
    Property[] ps = props.getPropertiesArray();
    for (int i=0; i<ps.length; i++)
      if (ps[i].isDynamic())
        dynamics.add(ps[i]);
    return (Property[])dynamics.toArray(new Property[dynamics.size()]);
  }
  
  BIPropertyContainer component;
  Property[] props;
  
  /**
   * Cached class references used for the reflective editor lookup.
   */
  static Class bWidgetClass;
  static Class bFacetsClass;
  /**
   * Turns a ClassNotFoundException into a NoClassDefFoundError, so callers need no
   * checked-exception handling for the cached class lookups.
   */
  static Class classForName(String arg0)
  {
    try
    {
      return Class.forName(arg0);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
