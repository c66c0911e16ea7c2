package com.tridium.help.bajadoc;

import javax.baja.sys.BIcon;

/**
  * FrameworkDoc models the top level index of a bajadoc
  * tree. It is a list of modules.
  */
public class FrameworkDoc
  extends Doc
{

  /**
   * Uses "Niagara Framework" as the description and no tags.
   */
  public FrameworkDoc(ModuleDoc[] modules)
  {
    this(modules, "Niagara Framework", Tag.none);
  }

  public FrameworkDoc(ModuleDoc[] modules,
                      String desc, Tag[] tags)
  {
    super(desc, tags);
    this.modules = modules;
  }

  public BIcon icon() { return ICON; }

  /**
   * Returns the array given to the constructor itself, so changes to it show here.
   */
  public ModuleDoc[] modules() { return modules; }

  public String toString() { return "framework"; }

  public static final BIcon ICON = BIcon.std("module.png");

  protected ModuleDoc[] modules;
}
