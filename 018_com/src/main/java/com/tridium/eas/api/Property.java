package com.tridium.eas.api;

import javax.baja.units.BUnit;

/**
 * A named value in a group; text values are kept in value and numeric ones in nvalue, chosen by
 * whether a unit is set.
 */
public class Property
{
  /** The group this property belongs to, resolved lazily from group_id. */
  private Group group_ref = null;

  /** Id of the group this property belongs to, or -1 for none. */
  private int group_id = -1;

  /** The session this property belongs to. */
  private EasSession session;

  /** Indicates that this Property has been removed. */
  private boolean removed;

  /** The name of the property. */
  private String name;

  /** The value of the property. */
  private String value;

  /** The value of the property for numeric types. */
  private double nvalue;

  /** The type of the property. */
  private String vtype;

  /** String containing units for this property */
  private String vunit;
  ///////////////////////////////////////////////////////////////////////////
  // Construction
  ///////////////////////////////////////////////////////////////////////////

  public Property()
  {
  }

  public Property(Group group, String name, String value, String vtype, String vunit)
  {
    setGroupField(group);
    this.name = name;
    this.value = value;
    this.nvalue = 0.0;
    this.vtype = vtype;
    this.vunit = vunit;
    this.session = group.getSession();
  }

  public  Property(Group group, String name, double value, String vtype, String vunit)
  {
    setGroupField(group);
    this.name = name;
    this.nvalue = value;
    this.vtype = vtype;
    this.vunit = vunit;
    this.session = group.getSession();
  }

  public  Property(int group_id, String name, String value, double nvalue, String vtype, String vunit, EasSession session)
  {
    setGroupField(group_id);
    this.name = name;
    // A real unit marks the property numeric, so the text value is dropped; the literal "null"
    // counts as no unit.
    this.value = (vunit==null || vunit.equals("null"))?value:null;
    this.nvalue = nvalue;
    this.vtype = vtype;
    this.vunit = vunit;
    this.session = session;
  }
  
  public Property(Group group, String name, String value, double nvalue, String vtype, String vunit)
  {
    setGroupField(group);
    this.name = name;

    this.value = (vunit==null || vunit.equals("null"))?value:null;

    this.nvalue = nvalue;
    this.vtype = vtype;
    this.vunit = vunit;
    this.session = group.getSession();
  }

  ///////////////////////////////////////////////////////////////////////////
  // API calls
  ///////////////////////////////////////////////////////////////////////////

  public Group getGroup()
    throws EasException
  {
    // The group is fetched once by id and cached; with no id, null is returned without a lookup.
    if (group_ref != null)
      return group_ref;
      
    if (group_id != -1)  
      group_ref = Group.get(group_id, session);  
      
    return group_ref;
  }
  
  public int getGroupId()
    throws EasException
  {
    return group_id;
  }

  public void setGroup(Group group) throws EasException
  {
    if (group != null)
    {
      // A non-null group is joined through the group itself, which is expected to set this
      // property's group fields.
      group.addProperty(this);
    }
    else
      setGroupField(group);
  }

  /**
   * Only the local fields change; the group is not notified and the second argument is ignored.
   */
  public void setGroup(Group group, Property property)
  {
    setGroupField(group);
  }

  /**
   * Get the name of this property.
   *
   * @return a String name of the property
   *
   */
  public String getName()
  {
    assertValid();
    return name;
  }

  /**
   * Get the value of this property as a string.
   *
   * @return a String value of the property
   *
   */
  public String getValue()
  {
    assertValid();
    // Numeric properties return their number as text, e.g. 12.5 gives "12.5".
    return (vunit==null || vunit.equals("null"))?value:Double.toString(nvalue);
  }

  /**
   * Get the value of this property as a double.
   *
   * @return a double value of the property
   *
   */
  public double getDouble()
  {
    assertValid();
    return nvalue;
  }


  /**
  * Get the type of the property
  *
  */
  public String getType()
  {
    assertValid();
    return vtype;
  }


  /**
  * Get the Unit of the property
  */
  public String getUnit()
  {
    assertValid();
    return vunit;
  }

  /**
  * Get the Unit of the property as a BUnit object
  */
  public BUnit getUnitObject()
  {
    assertValid();
    return BUnit.getUnit(getUnit());
  }

  /**
   * Set the value of this property and report the change to its group.
   *
   * @param rawValue The value to set; surrounding whitespace is trimmed.
   * @throws EasException
   *
   *
   */
  public void setValue(String rawValue)
    throws EasException
  {
    assertValid();
    // Trimming happens first, so a null argument throws NullPointerException and whitespace-only
    // changes count as a change only if the trimmed text differs.
    String newValue = rawValue.trim();
    if ((newValue == null && value != null) || !newValue.equals(value))
    {
      value = newValue;
      if (getGroup()!= null)
        getGroup().changeProperty(this);
    }
  }

  /**
   * Set the numeric value of this property and report the change to its group.
   *
   * @param newValue The value to set.
   * @throws EasException
   *
   */
  public void setValue(double newValue) throws EasException
  {
    assertValid();

    // Notification happens only on a real change, avoiding needless group updates.
    if (nvalue != newValue)
    {
      nvalue = newValue;

      if (getGroup()!= null)
        getGroup().changeProperty(this);
    }
  }

  public void setVType(String newVType) throws EasException
  {
    assertValid();

    // Setting the same type again does not notify the group; any change from null does.
    if (vtype == null || !vtype.equals(newVType))
    {
      vtype = newVType;
      if (getGroup()!= null)
        getGroup().changeProperty(this);
    }
  }


  /**
  * Set the unit of the property
  * @param newVUnit A String containing the new unit name for the property
  * @throws EasException
  */
  public void setUnit(String newVUnit) throws EasException
  {
    assertValid();

    if (vunit == null || !vunit.equals(newVUnit))
    {
      vunit = newVUnit;
      if (getGroup()!= null)
        getGroup().changeProperty(this);
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Internal methods
  ///////////////////////////////////////////////////////////////////////////

  // Validity checking is currently a no-op.
  private void assertValid()
    throws IllegalStateException
  {
  }

  private void setGroupField(Group group)
  {
    if (group != null)
    {
      // The cached group is replaced only when the id differs, so passing another object with the
      // same id keeps the old reference.
      if (this.group_id != group.getId())
      {
        this.group_ref = group;
        this.group_id = group.getId();
      }
    }
    else
    {
      this.group_ref = null;
      this.group_id   = -1;
    }
  }

  private void setGroupField(int id)
  {
    // A new id clears the cached group so getGroup looks it up again.
    if (this.group_id != id)
    {
      this.group_ref = null;
      this.group_id  = id;
    }
  }
}
