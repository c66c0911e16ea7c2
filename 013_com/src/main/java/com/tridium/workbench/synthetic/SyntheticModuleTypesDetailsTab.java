/*
 * Edits the core attributes of one synthetic type element: its name, its super type and whether
 * sub-types are allowed. `loadValue` turns the element's `extends` class name back into a type
 * spec, first by searching the registry, then by searching this module's own `types` list.
 * `saveValue` writes the editor values back as `name`, `class`, `extends`, `final` and `abstract`.
 * If the stored super type cannot be resolved, the editor's value at that moment is remembered,
 * and `extends` and `abstract` are left untouched unless the user picks a different super type.
 */
package com.tridium.workbench.synthetic;

import com.tridium.workbench.fieldeditors.BBooleanFE;
import com.tridium.workbench.fieldeditors.BStringFE;

import javax.baja.gx.BInsets;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.BTypeSpec;
import javax.baja.workbench.BWbPlugin;
import javax.baja.xml.XElem;

/**
 * SyntheticModuleTypesDetailsTab
 */
public class SyntheticModuleTypesDetailsTab
{
  BSyntheticTypeSpecFE superTypeFE;
  BStringFE typeFE;
  BBooleanFE finalFE;
  
  private BWidget content;
  
  private XElem root = null;
  private XElem moduleXml;
  
  private BWbPlugin parent;
  
  /**
   * Super-type spec recorded when `extends` matched nothing; `saveValue` compares against it to
   * tell "unchanged" from "edited".
   */
  private BTypeSpec unmatchedSuperType;
  
  public SyntheticModuleTypesDetailsTab(BWbPlugin parent)
  {
    this.parent = parent;
    
    BBorderPane p = new BBorderPane();
    p.setPadding(BInsets.make(10,10,10,10));
    
    BEdgePane e = new BEdgePane();
    p.setContent(e);
    
    BGridPane g = new BGridPane(2);
    e.setTop(g);
    
    g.add(null, new BLabel("Type Name"));
    g.add(null, typeFE = new BStringFE());
    
    g.add(null, new BLabel("Super Type"));
    g.add(null, superTypeFE = new BSyntheticTypeSpecFE());
    
    g.add(null, new BLabel("Allow sub-types"));
    g.add(null, finalFE = new BBooleanFE());
    
    content = p;
  }
  
  public void loadValue(XElem root, XElem moduleXml, Context context)
  {
    // Writes the previous type's edits back before switching to the new element.
    if (this.root != null) saveValue(context);
    this.root = root;
    this.moduleXml = moduleXml;
    unmatchedSuperType = null;
    
    String typeName = this.root.get("name", "");
    typeFE.loadValue(BString.make(typeName));
    parent.linkTo(typeFE, BWbPlugin.pluginModified, BWbPlugin.setModified);
    
    try
    {
      superTypeFE.setModuleXml(moduleXml);
      // Limits super-type choices. Types in other modules are rejected if final or a mixin,
      // accepted if complex or a frozen enum, rejected otherwise, and accepted if the registry
      // cannot find them. Types in this module are rejected if they are this type, accepted only
      // when their `final` attribute is exactly "false", and accepted if not listed.
      superTypeFE.setFilter(new BSyntheticTypeSpecFE.Filter()
      {
        public boolean accept(String moduleName, String typeName)
        {
          if (!SyntheticModuleTypesDetailsTab.this.moduleXml.get("name").equalsIgnoreCase(moduleName))
          {
            //it's in another module
            try
            {
              if (Sys.getRegistry().getType(moduleName + ":" + typeName).isFinal()) return false;
              if (Sys.getRegistry().getType(moduleName + ":" + typeName).is(BIMixIn.TYPE)) return false;
              if (Sys.getRegistry().getType(moduleName + ":" + typeName).is(BComplex.TYPE)) return true;
              if (Sys.getRegistry().getType(moduleName + ":" + typeName).is(BFrozenEnum.TYPE)) return true;
              else return false;
            }
            catch(TypeNotFoundException e)
            {
              return true;
            }
          }
          //it's in our own module
          if (SyntheticModuleTypesDetailsTab.this.root.get("name").equalsIgnoreCase(typeName)) return false;
          else
          {
            XElem[] types = SyntheticModuleTypesDetailsTab.this.moduleXml.elem("types").elems("type");
            for(int i = 0; i < types.length; i++)
            {
              if (types[i].get("name").equalsIgnoreCase(typeName))
              {
                return "false".equals(types[i].get("final"));
              }
            }
            return true;
          }
        }
      });
      
      parent.linkTo(superTypeFE, BWbPlugin.pluginModified, BWbPlugin.setModified);
      // Changing the super type also asks the file view to update its tabs, both on action and on
      // modification.
      parent.linkTo(superTypeFE, BWbPlugin.actionPerformed, BSyntheticModuleFileView.updateTabs);
      parent.linkTo(superTypeFE, BWbPlugin.pluginModified, BSyntheticModuleFileView.updateTabs);

      String extendsName = this.root.get("extends", "");
      boolean matchFound = false;
      TypeInfo[] types = Sys.getRegistry().getTypes();
      // There is no break, so if several registry entries share the class name, the last one
      // loaded into the editor wins.
      for (int i = 0; i < types.length; i++)
      {
        if (types[i].getTypeClassName().equals(extendsName))
        {
          superTypeFE.loadValue(types[i].getTypeSpec(), context);
          matchFound = true;
        }
      }
      
      if (!matchFound)
      {
        //it must be in the same module
        
        XElem[] t = moduleXml.elem("types").elems("type");
        for (int i = 0; i<t.length; i++)
        {
          if (t[i].get("class").equals(extendsName))
          {
            // The type name is taken from after the last dot, skipping the leading class-name
            // letter; for `synth.mymod.BFoo` this gives `Foo`, the reverse of the class name built
            // in `saveValue`.
            BTypeSpec spec = BTypeSpec.make(moduleXml.get("name"), extendsName.substring(extendsName.lastIndexOf('.')+2));
            superTypeFE.loadValue(spec, context);
            matchFound = true;
          }
        }
      }
      
      if (!matchFound)
      {
        // Captures whatever the editor now holds; the thrown exception is caught just below, only
        // printed, and loading continues with the final flag.
        unmatchedSuperType = (BTypeSpec)superTypeFE.saveValue();
        throw new Exception("Unable to find type spec for class " + extendsName);
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    
    // The checkbox reads "Allow sub-types", so it holds the inverse of `final`; a missing `final`
    // attribute shows as checked.
    finalFE.loadValue(BBoolean.make(!this.root.getb("final", false)));
    parent.linkTo(finalFE, BWbPlugin.pluginModified, BWbPlugin.setModified);
  }
  
  
  public void saveValue(Context context)
  {
    try
    {
      if (root != null)
      {
        //we save the attributes back
        String typeName = typeFE.saveValue().toString();
        root.setAttr("name", typeName);
        // For example, module `mymod` and type name `Foo` give class `synth.mymod.BFoo`.
        root.setAttr("class", "synth."+moduleXml.get("name")+".B" + typeFE.saveValue().toString());
        
        BTypeSpec spec = (BTypeSpec)superTypeFE.saveValue();
        String extendsName;
        // Same-module super types have no loadable class to resolve, so their class name is built
        // from the naming rule; other modules use the resolved type's Java class name.
        if (spec.getModuleName().equals(moduleXml.get("name")))
        {
          //it is in the same module as us
          extendsName ="synth." + moduleXml.get("name") + ".B" + spec.getTypeName();
        }
        else
        {
          extendsName = spec.getResolvedType().getTypeClass().getName();
        }
        if (!spec.equals(unmatchedSuperType)) root.setAttr("extends", extendsName);
        
        boolean finalValue = !((BBoolean)finalFE.saveValue()).getBoolean();
        root.setAttr("final", finalValue ? "true" : "false");
        
        // A type is marked abstract only when its super type is simple-based and sub-types are
        // allowed; this is skipped while the super type still equals the unmatched value.
        if (!spec.equals(unmatchedSuperType))
          root.setAttr("abstract", spec.getResolvedType().is(BSimple.TYPE) && !finalValue ? "true" : "false");
      }
    }
    catch(Exception e)
    {
      // Any failure, such as a super type that cannot be resolved, is rethrown unchecked to the
      // caller.
      throw new BajaRuntimeException(e);
    }
  }
  
  public BWidget getContent()
  {
    return content;
  }
}
