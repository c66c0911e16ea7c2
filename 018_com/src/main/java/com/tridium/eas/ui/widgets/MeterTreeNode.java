package com.tridium.eas.ui.widgets;

import com.tridium.eas.api.Meter;

import javax.swing.tree.TreeNode;

/**
 * An object to display a Meter in a tree.
 */
public class MeterTreeNode extends FilterTreeNode
{
   /**
    * Constructs a tree node to display a Meter.
    * If the validator allows loading DataPoints, then this node
    * will allow children.
    *
    * @param meter the meter that this node displays
    * @param parent the tree node where this node is located
    * @param validator a validator to check if the user has permission to load this object and subnodes.
    */
   public MeterTreeNode(Meter meter, FilterTreeNode parent, DbObjectValidator validator)
   {
      super(meter, parent, validator);

      this.meter = meter;
   }

   /**
    * Returns the meter's name.
    */
   public String getNodeText()
   {
      // Any failure to read the name falls back to the fixed label "Meter".
      try {
         return meter.getName();
      } catch (Exception e) {
         // can't get meter name
      }
      return "Meter";
   }

   /**
    * Determines if this node will allow children.
    *
    * @return true if this node allows children
    */
   public boolean getAllowsChildren()
   {
      // The DataPoint class is looked up once and stored in a static field shared by all nodes.
      // Children are allowed only when the validator allows loading that class.
      return getValidator().allowLoadUserObject(dataPointClass == null
                                                ? (dataPointClass = classForName("com.tridium.eas.api.DataPoint"))
                                                : dataPointClass);
   }

   /**
    * Returns the children of this node.  The children
    * are the meter's data points.
    *
    * @return an array of nodes representing the data points
    */
   protected TreeNode[] getChildren()
   {
      // Children load lazily on first access; reload() always loads them again.
      if (children == null)
         loadChildren();
      return children;
   }

   /**
    * Reloads the Meter node.
    */
   public void reload()
   {
      loadChildren();
   }

   /**
    * Determines if there are no children for this node.
    */
   public boolean isLeaf()
   {
      if (!getValidator().allowLoadUserObject(dataPointClass == null
                                              ? (dataPointClass = classForName("com.tridium.eas.api.DataPoint"))
                                              : dataPointClass))
         return true;
      
      return super.isLeaf();
   }

   /**
    * Queries the meter for any children nodes.
    */
   public void loadChildren()
   {
      // When DataPoints are not allowed, an empty array still marks the node as loaded.
      if (!getValidator().allowLoadUserObject(dataPointClass == null
                                              ? (dataPointClass = classForName("com.tridium.eas.api.DataPoint"))
                                              : dataPointClass))
      {
         children = new TreeNode[0];
         return;
      }
      
      Object points = null;
      try {
         children = createChildren(meter.getDataPoints());
      } catch (Exception e) {
         e.printStackTrace();
         children = new TreeNode[] { };
      }
   }

   /**
    * Determines if this node has been loaded or not.
    * This method will be called to determine if this branch in the
    * tree needs to be reloaded or not.
    */
   public boolean isLoaded()
   {
      return children != null;
   }

  /**
   * Returns the class object for the passed class name.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // A missing class is reported as an Error, which catch blocks written for Exception do not
      // catch.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private Meter meter;
  private TreeNode[] children;
  static Class dataPointClass;
}
