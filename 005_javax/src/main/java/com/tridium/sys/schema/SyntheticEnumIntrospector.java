/*
 * Builds an enum type whose tags and ordinals come from the module's META-INF/module.xml instead
 * of from declared constants. introspect checks the class modifiers and runs mapEnums to fill the
 * ordinal array and the by-ordinal and by-tag tables. It then passes a trimmed copy of the
 * ordinals, along with the class, to a SyntheticEnumType. Each entry's instance is made through
 * the class's public int constructor, and the first entry becomes the default.
 */
package com.tridium.sys.schema;

import com.tridium.sys.Nre;
import com.tridium.sys.module.NModule;
import com.tridium.util.jar.JarEntry;

import java.io.BufferedInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.ModuleException;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class SyntheticEnumIntrospector extends EnumIntrospector {
  public SyntheticEnumIntrospector(int moduleId,Class type) {
    super(moduleId, type);
  }

  Type introspect()
          throws Exception
  {
    int modifiers = cls.getModifiers();
    if (Modifier.isFinal(modifiers) || Modifier.isAbstract(modifiers))
    {
      mapEnums();

      // compact
      int[] ords = new int[count];
      // Only the first count cells of ordinals are filled, so they are copied into an array of
      // exact size; for three entries with ordinals 0, 5 and 7 the result is {0, 5, 7}.
      System.arraycopy(ordinals, 0, ords, 0, count);

      return new SyntheticEnumType(this, def, ords, byOrdinal, byTag,cls);
    }
    else
    {
      throw err("BFrozenEnum subclasses must be declared final or abstract");
    }
  }

  protected void mapEnums() throws Exception {
    NModule mod = Nre.moduleManager.getModuleForClass(cls);
    // A module without a jar file maps nothing, which leaves count at zero and def null.
    if (mod.jarFile != null)
    {
      JarEntry je = mod.jarFile.getJarEntry("META-INF/module.xml");
      if (je == null) je = mod.jarFile.getJarEntry("meta-inf/module.xml");
      if (je == null) throw new ModuleException("Module missing META-INF/module.xml: " + mod.jarFile.getFile());

      XElem root = XParser.make(new BufferedInputStream(je.getInputStream())).parse();
      if (root.elem("types")!=null) {
        XElem[] types = root.elem("types").elems("type");
        for (int i = 0; i < types.length; i++)
        {
          // The search uses only the first type element whose name matches typeName and has an
          // entries element; the return below ends it.
          if (types[i].get("name").equals(typeName))
          {
            XElem elems=types[i].elem("entries");
            if (elems!=null) {
              XElem[] children = elems.elems("entry");
              for (int j = 0; j < children.length; j++) {
                final String tag = children[j].get("name");
                final int ordinal = children[j].geti("ordinal");

                ordinals[count++] = ordinal;
                if (byOrdinal.get(ordinal) != null)
                  throw err("Duplicate ordinal " + ordinal);

                // Any reflective failure is wrapped in a BajaRuntimeException, so one bad
                // constructor fails the whole type.
                BFrozenEnum e = null;
                try
                {
                  e = (BFrozenEnum)cls.getConstructor(int.class).newInstance(new Integer(ordinal));
                }
                catch (NoSuchMethodException ex)
                {
                  throw new BajaRuntimeException("Missing enumeration constructor.", ex);
                }
                catch (InvocationTargetException ex)
                {
                  throw new BajaRuntimeException("Unable to create enumeration instance.", ex);
                }
                catch (IllegalAccessException ex)
                {
                  throw new BajaRuntimeException("Unable to create enumeration instance.", ex);
                }
                catch (InstantiationException ex)
                {
                  throw new BajaRuntimeException("Unable to create enumeration instance.", ex);
                }

                if (def == null) def = e;

                EnumType.Entry entry = new EnumType.Entry(ordinal, tag, e);
                byOrdinal.put(ordinal, entry);
                byTag.put(tag, entry);
              }
              return;
            }
          }
        }
      }
    }
  }
}
