package com.tridium.eas.api;

/**
 * Wrapper interface which allows saving a protected version 
 * of various objects 
 */
public interface EasProtected
{

////////////////////////////////////////////////////////////////
// Object types
////////////////////////////////////////////////////////////////  

  /**
   * Site Type wrapper
   */
  int SITE_TYPE = 0;

  /**
   * Meter Type Wrapper
   */
  int METER_TYPE = 1;

  /**
   * DataPoint Type wrapper
   */
  int DATA_POINT_TYPE = 2;


  /**
   * Group Type wrapper
   */
  int GROUP_TYPE = 3;

  /**
   * Rate Type wrapper
   */
  int RATE_TYPE = 4;
  
  /**
   * Report Type wrapper
   */
  int REPORT_TYPE = 5;
  
////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////  
  
  int getProtectedType();
  
  /**
   * Paired with getProtectedType, whose value is one of the type constants above.
   */
  String getProtectedIdentifier();

}
