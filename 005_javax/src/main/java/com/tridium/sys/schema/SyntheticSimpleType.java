/*
 * Simple type built for synthetic classes; its type info can be replaced after creation, and it
 * reports itself transient when its module has no zip file.
 */
package com.tridium.sys.schema;

import com.tridium.sys.module.NModule;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BSimple;

public class SyntheticSimpleType extends SimpleType {
  public SyntheticSimpleType(SimpleIntrospector i, BSimple def, char ch) {
    super(i, def, ch);
  }

  public void setTypeInfo(TypeInfo typeInfo) {
    this.typeInfo=typeInfo;
  }

  public boolean isTransient() {
    boolean trans = false;
    NModule m = (NModule)getModule().fw(405);
    if (m.getZipFile() == null) trans = true;
    return trans;
  }

}
