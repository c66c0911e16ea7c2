package com.tridium.eas.ui.widgets;

/*****************************************************************************************
 * DbObjectValidator interface defines a class of objects
 * which can qualify filterable/selectable db objects.  It is
 * used by widgets like the DbTree to decide which objects
 * can be selected by the user.
 *****************************************************************************************/
public interface DbObjectValidator
{
  /***************************************************************************************
   * For a given db class, return true if an object of that
   * type is allowed to be loaded into the tree or list.
   ***************************************************************************************/
  public boolean allowLoadUserObject(Class clazz);

   /***************************************************************************************
    * For a given db object, return true if an object of that
    * type is allowed to be displayed in the tree or list based
    * on it's custom criteria.
    ***************************************************************************************/
  public boolean allowShowUserObject(Object userObject);
}
