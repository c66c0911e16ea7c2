/*
 * Builds a drop-down tree whose root has one node per RcType; each type gets child nodes for its
 * valid subtypes only when it has more than one. A selection is therefore either a type node or a
 * subtype node, and the getters turn either case into a type and a subtype. The label and the
 * selection setter walk tree paths to find the type that owns a subtype.
 */
package com.tridium.eas.ui.widgets;

import com.tridium.eas.api.RcSubtype;
import com.tridium.eas.api.RcType;
import com.tridium.eas.ui.ResourceManager;

import javax.baja.util.Lexicon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Extends TreeComboBox to provide specialized handling of RcSubtypes.
 * The main reason for this is to enforce the constraint that the
 * selected RcSubtype must be valid for the current RcType.
 */
public class RcSubtypeTreeComboBox extends TreeComboBox
{
   /**
    * Create the drop down with all options.
    *
    */
   public RcSubtypeTreeComboBox(ResourceManager resManager)
   {
      this(resManager, false);
   }

   /**
    * Create the drop down with all options.
    *
    */
   public RcSubtypeTreeComboBox(ResourceManager resManager, boolean excludeOthers)
   {
      super(resManager);
      DefaultMutableTreeNode root = new DefaultMutableTreeNode("Type");

      RcType[] types = RcType.getAll();
      for(int i = 0; i < types.length; i++)
      {
         RcSubtype[] subtypes = types[i].getValidSubtypes();
         DefaultMutableTreeNode node = new DefaultMutableTreeNode(types[i]);
         root.add(node);

         // A type with a single valid subtype gets no children, so the user picks the type node
         // itself; getSelectedRcSubtype then maps it to that first subtype.
         if (subtypes.length > 1)
         {
            for(int j = 0; j < subtypes.length; j++)
            {
               // With excludeOthers, OTHER is dropped from every subtype list; for example, a type
               // with two subtypes, one of them OTHER, ends up with one child node.
               if(excludeOthers && subtypes[j] == RcSubtype.OTHER)
               {
                  // We don't want other right now.  Good thing we check.
               }
               else
               {
                  node.add(new DefaultMutableTreeNode(subtypes[j]));
               }
            }
         }
      }

      setTree(new JTree(root));

   }

   /**
    * Create the drop down with all options, with translations.
    *
    */
   public RcSubtypeTreeComboBox(ResourceManager resManager, boolean excludeOthers, Lexicon lexicon)
   {  
      super(resManager, lexicon);
      DefaultMutableTreeNode root = new DefaultMutableTreeNode("Type");

      RcType[] types = RcType.getAll();
      for(int i = 0; i < types.length; i++)
      {
         RcSubtype[] subtypes = types[i].getValidSubtypes();
         DefaultMutableTreeNode node = new DefaultMutableTreeNode(types[i]);
         root.add(node);

         if (subtypes.length > 1)
         {
            for(int j = 0; j < subtypes.length; j++)
            {
               if(excludeOthers && subtypes[j] == RcSubtype.OTHER)
               {
                  // We don't want other right now.  Good thing we check.
               }
               else
               {
                  node.add(new DefaultMutableTreeNode(subtypes[j]));
               }
            }
         }
      }
      JTree newTree = new JTree(root);

    // Wraps the tree's default renderer so node labels go through the lexicon; the constructor
    // without a lexicon keeps the plain renderer.
    newTree.setCellRenderer(new TreeComboBoxRenderer(newTree.getCellRenderer(),lexicon)); 
    setTree(newTree);
   
   }

   /** Returns the selected subtype. */
   public RcSubtype getSelectedRcSubtype()
   {
      if (getSelectedItem() instanceof RcSubtype)
      {
         return (RcSubtype) getSelectedItem();
      }
      else if (getSelectedItem() instanceof RcType)
      {
         // A selected type node yields its first valid subtype, or OTHER when the type has none or
         // the first entry is null.
         RcSubtype[] types = ((RcType) getSelectedItem()).getValidSubtypes();
         if (types != null && types.length > 0 && types[0] != null)
         {
            return types[0];
         }
         else
         {
            return RcSubtype.OTHER;
         }
      }
      // Also covers an empty selection and the root node, whose user object is a String.
      return RcSubtype.OTHER;
   }

   protected String getLabelText()
   {
       TreePath path = getTree().getSelectionPath();
       if (path == null)
       {
           return "";
       }
       else if (getSelectedItem() instanceof RcType)
       {
           if(lex != null)
           {
              return lex.getText(getSelectedItem().toString());
           }
           else
           {
              return getSelectedItem().toString();
           }
           
       }
       else
       {
         RcSubtype subtype = (RcSubtype) getSelectedItem();
         // A subtype node sits directly under its type, so the second-to-last path element holds
         // the RcType; for the path root, type, subtype, the count is 3 and index 1 is the type.
         RcType type = (RcType) ((DefaultMutableTreeNode) path.
                                 getPathComponent(path.getPathCount() - 2)).
                                 getUserObject();
         // Subtypes under OTHER are shown alone, without the type name in front.
         if (type == RcType.OTHER)
         {
             if(lex != null)
             {
                return lex.getText(subtype.toString());
             }
             else
             {
                return subtype.toString();
             }
            
         }
         if(lex != null)
         {
           return lex.getText(type.toString()) + " " + lex.getText(subtype.toString()); 
    
         }
         else
         {
           return type.toString() + " " + subtype.toString();  
         }  
       }
       
   }

   /** Returns the selected RcType. */
    public RcType getSelectedRcType()
    {
        if (getSelectedItem() instanceof RcType)
        {
            return (RcType) getSelectedItem();
        }
        else if (getSelectedItem() instanceof RcSubtype)
        {
            // Reads the type from the parent of the selected subtype node.
            return (RcType) ( (DefaultMutableTreeNode) getTree().getSelectionPath().
               getParentPath().getLastPathComponent()).getUserObject();
       }
       return RcType.OTHER;
    }


    public void clearSelection()
    {
       getTree().clearSelection();
    }

    public void setSelection(RcType type, RcSubtype subtype)
    {
       if (type == null)
       {
          getTree().clearSelection();
          return;
       }
       TreePath typePath = getUserObjectTreePath(type);
       // A type that is not in the tree clears the selection rather than leaving an older one in
       // place.
       if (typePath == null)
       {
          getTree().clearSelection();
       }
       else if (subtype == null || type.getValidSubtypes().length == 1)
       {
          // A null subtype, or a type with only one valid subtype and so no subtype nodes, selects
          // the type node itself.
          getTree().setSelectionPath(typePath);
       }
       else
       {
          // Searches only beneath the type's path, so the subtype is matched under the given type.
          TreePath subtypePath = getUserObjectTreePath(typePath, subtype);
          if (subtypePath == null)
          {
             getTree().clearSelection();
          }
          else
          {
             getTree().setSelectionPath(subtypePath);
          }
       }
    }
}
