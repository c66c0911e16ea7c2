/*
 * Holds the identity, addressing, value and capability properties of one rack sub device. When
 * started it checks its suction groups and, if hasCondenser is set, makes sure a child named
 * condenser exists. On each start the condenser is given this rack's rackId and is then asked to
 * read.
 */
package com.tridium.ak255.components;

import com.tridium.ak255.enums.BNodeTypeEnum;

import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAk255RackOnly extends BAk255SubDevice {
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType( BAk255RackOnly.class );

   /**
    * Name, type and node type are plain values with empty or zero defaults; this class sets none
    * of them itself.
    */
   public static final Property deviceName = newProperty( 1, "", null );
   public       String getDeviceName() { return getString( deviceName ); }
   public       void   setDeviceName( String v ) { setString( deviceName, v, null ); }


   public static final Property deviceId = newProperty( 5, "", null );
   public       String getDeviceId() { return getString( deviceId ); }
   public       void   setDeviceId( String v ) { setString( deviceId, v, null ); }


   /**
    * Copied into the condenser child by checkAddCondenser on each start, so a changed rack id
    * reaches the condenser only at the next start or the next call of that method.
    */
   public static final Property rackId = newProperty( 1, 0, null );
   public       int getRackId() { return getInt( rackId ); }
   public       void   setRackId( int v ) { setInt( rackId, v, null ); }


   public static final Property numSuctionGroups = newProperty( 1, 0, null );
   public       int getNumSuctionGroups() { return getInt( numSuctionGroups ); }
   public       void   setNumSuctionGroups( int v ) { setInt( numSuctionGroups, v, null ); }


   public static final Property deviceType = newProperty( 1, "", null );
   public       String getDeviceType() { return getString( deviceType ); }
   public       void   setDeviceType( String v ) { setString( deviceType, v, null ); }


   /**
    * The raw node type and its enum form are separate properties, and this class derives neither
    * from the other.
    */
   public static final Property nodeType = newProperty( 1, 0, null );
   public       int getNodeType() { return getInt( nodeType ); }
   public       void   setNodeType( int v ) { setInt( nodeType, v, null ); }


   public static final Property nodeTypeEnum = newProperty( 1, BNodeTypeEnum.emptyNode, null );
   public       BNodeTypeEnum getNodeTypeEnum() { return (BNodeTypeEnum)get( nodeTypeEnum ); }
   public       void          setNodeTypeEnum( BNodeTypeEnum v ) { set( nodeTypeEnum, v, null ); }


   /**
    * The addressing values default to an empty string or 0, and nothing in this class reads or
    * sets them.
    */
   public static final Property deviceAddr = newProperty( 5, "", null );
   public       String getDeviceAddr() { return getString( deviceAddr ); }
   public       void   setDeviceAddr( String v ) { setString( deviceAddr, v, null ); }


   public static final Property deviceNode = newProperty( 5, 0, null );
   public       int getDeviceNode() { return getInt( deviceNode ); }
   public       void   setDeviceNode( int v ) { setInt( deviceNode, v, null ); }


   public static final Property deviceModule = newProperty( 5, 0, null );
   public       int getDeviceModule() { return getInt( deviceModule ); }
   public       void   setDeviceModule( int v ) { setInt( deviceModule, v, null ); }


   public static final Property devicePoint = newProperty( 5, 0, null );
   public       int getDevicePoint() { return getInt( devicePoint ); }
   public       void   setDevicePoint( int v ) { setInt( devicePoint, v, null ); }


   public static final Property deviceMulti = newProperty( 5, 0, null );
   public       int getDeviceMulti() { return getInt( deviceMulti ); }
   public       void   setDeviceMulti( int v ) { setInt( deviceMulti, v, null ); }


   public static final Property deviceSection = newProperty( 5, 0, null );
   public       int getDeviceSection() { return getInt( deviceSection ); }
   public       void   setDeviceSection( int v ) { setInt( deviceSection, v, null ); }


   public static final Property fileName = newProperty( 5, "", null );
   public       String getFileName() { return getString( fileName ); }
   public       void   setFileName( String v ) { setString( fileName, v, null ); }


   public static final Property model = newProperty( 5, "", null );
   public       String getModel() { return getString( model ); }
   public       void   setModel( String v ) { setString( model, v, null ); }


   /**
    * A boolean reading and a numeric reading are kept side by side, each starting as a default
    * status object.
    */
   public static final Property booleanValue = newProperty( 5, new BStatusBoolean(), null );
   public       BStatusBoolean getBooleanValue() { return (BStatusBoolean)get( booleanValue ); }
   public       void           setBooleanValue( BStatusBoolean v ) { set( booleanValue, v, null ); }


   public static final Property numericValue = newProperty( 5, new BStatusNumeric(), null );
   public       BStatusNumeric getNumericValue() { return (BStatusNumeric)get( numericValue ); }
   public       void           setNumericValue( BStatusNumeric v ) { set( numericValue, v, null ); }


   public static final Property deviceStatus = newProperty( 5, "", null );
   public       String getDeviceStatus() { return getString( deviceStatus ); }
   public       void   setDeviceStatus( String v ) { setString( deviceStatus, v, null ); }

   /**
    * The only capability flag read at start: checkAddCondenser acts only when it is true. Clearing
    * it later leaves an existing condenser in place, since that method only adds a condenser.
    */
   public static final Property hasCondenser = newProperty( 1, false, null );
   public       boolean getHasCondenser() { return getBoolean( hasCondenser ); }
   public       void   setHasCondenser( boolean v ) { setBoolean( hasCondenser, v, null ); }

   /**
    * These capability flags default to false and, unlike hasCondenser, are not consulted when the
    * rack starts.
    */
   public static final Property hasAlarm = newProperty( 5, false, null );
   public       boolean getHasAlarm() { return getBoolean( hasAlarm ); }
   public       void   setHasAlarm( boolean v ) { setBoolean( hasAlarm, v, null ); }

   public static final Property hasMainSwitch = newProperty( 5, false, null );
   public       boolean getHasMainSwitch() { return getBoolean( hasMainSwitch ); }
   public       void   setHasMainSwitch( boolean v ) { setBoolean( hasMainSwitch, v, null ); }

   public static final Property hasLights = newProperty( 5, false, null );
   public       boolean getHasLights() { return getBoolean( hasLights ); }
   public       void   setHasLights( boolean v ) { setBoolean( hasLights, v, null ); }

   public static final Property hasNight = newProperty( 5, false, null );
   public       boolean getHasNight() { return getBoolean( hasNight ); }
   public       void   setHasNight( boolean v ) { setBoolean( hasNight, v, null ); }

   public static final Property hasDefrost = newProperty( 5, false, null );
   public       boolean getHasDefrost() { return getBoolean( hasDefrost ); }
   public       void   setHasDefrost( boolean v ) { setBoolean( hasDefrost, v, null ); }

   public static final Property hasCleaning = newProperty( 5, false, null );
   public       boolean getHasCleaning() { return getBoolean( hasCleaning ); }
   public       void   setHasCleaning( boolean v ) { setBoolean( hasCleaning, v, null ); }

   public static final Property hasShutDown = newProperty( 5, false, null );
   public       boolean getHasShutDown() { return getBoolean( hasShutDown ); }
   public       void   setHasShutDown( boolean v ) { setBoolean( hasShutDown, v, null ); }

   @Override
public void started() throws Exception {
      // Suction groups are checked before the condenser, and both checks run on every start, not
      // only the first.
      checkAddSuctionGroups();
      checkAddCondenser();
   }
   
   public void checkAddCondenser() {
      if( getHasCondenser() ) {
         BAk255Condenser cond = null;
         // Looking up a missing child by name gives null; if the slot holds another type, the
         // failed cast is caught and treated the same as a missing condenser.
         try { cond = (BAk255Condenser)get( "condenser" ); } 
         catch( Exception oops ) { cond = null; }
         if( cond == null ) {
            System.out.println( "adding condenser" );
            // add returns the new Property, and get on it fetches the child as now mounted, so the
            // calls below work on the child in the tree.
            cond = (BAk255Condenser)get( add( "condenser", new BAk255Condenser() ) );
         }
         
         // The rack id is set before read is called, so the condenser reads with this rack's
         // current id.
         cond.setRackId( this.getRackId() );
         cond.read();
      }
   }
}
