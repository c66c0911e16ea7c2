/*
 * Holds one day's open and close times and pushes them to the device whenever either time is
 * edited on a running component. changed works out a day number, 1 to 7, from where the parent
 * sits inside a BAk255StoreHours and then invokes writeStoreHours. post hands that action to the
 * device's postAsync. doWriteStoreHours then builds a store schedule write request from the
 * current open and close values and sends it synchronously.
 */
package com.tridium.ak255.components;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.BAk255Network;
import com.tridium.ak255.comm.req.BAk255WriteStoreScheduleRequest;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;

import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * BAk255OpenCloseHours represents the open and closing times for weekly events
 *
 */
public class BAk255OpenCloseHours extends BComponent {

   /**
    * Open and close are shown without seconds and without a time zone.
    */
   public static BFacets TIME_FACETS = 
      BFacets.make( 
         BFacets.SHOW_SECONDS, BBoolean.make( false ),
         BFacets.SHOW_TIME_ZONE, BBoolean.make( false )
         );

   public static final Property open = newProperty( 
      0, 
      BTime.make( 0, 0, 0 ), 
      TIME_FACETS 
   );
   public BTime getOpen() { return (BTime)get( open ); }
   public void setOpen( BTime t ) { set( open, t, null ); }

   public static final Property close = newProperty( 
      0, 
      BTime.make( 0, 0, 0 ), 
      TIME_FACETS 
   );
   public BTime getClose() { return (BTime)get( close );  }
   public void  setClose( BTime t ) { set( close, t, null ); }

   /**
    * The default argument is 0, which changed never sends; a day outside 1 to 7 is passed to the
    * request as given.
    */
   public static final Action writeStoreHours = newAction(
         20,
         BInteger.make( 0 ),
         null
  );
   public void writeStoreHours( BInteger day ) { invoke( writeStoreHours, day, null ); }
   
   public static final Type TYPE = Sys.loadType( BAk255OpenCloseHours.class );
   @Override
   public Type getType() { return TYPE; }

   @Override
public void changed(Property property, Context context)  {
   // Skipping changes made before the component runs, and changes made while decoding, stops the
   // loading of saved values from writing each day's hours back to the device.
   if( !isRunning() ) { return; }
   
   if( context != null && context.equals( Context.decoding ) ) { return; }

   // Open and close changes are handled here and are not passed to super.changed; every other
   // property goes to the superclass.
   if( property.equals( close ) || property.equals( open ) ) {
      System.out.println( "BAk255OpenCloseHours.changed with open or close" );
      BComplex ctx, day;
      int dow = 0;
      
      ctx = day = null;
      // The expected layout is this component inside a day container, which sits in a
      // BAk255StoreHours property such as wednesday; with that layout dow becomes 3. Any other
      // layout leaves dow at 0, and nothing is written.
      day = getParent();
      if( day != null ) ctx = day.getParent();

      // the day is identified by which property of the store hours holds this component
      if( ctx != null && ctx instanceof BAk255StoreHours ) {
         Property prop = day.getPropertyInParent();
         if( prop.equals( BAk255StoreHours.monday ) )        dow = 1;
         else if( prop.equals( BAk255StoreHours.tuesday ) )  dow = 2;
         else if( prop.equals( BAk255StoreHours.wednesday ) )dow = 3;
         else if( prop.equals( BAk255StoreHours.thursday ) ) dow = 4;
         else if( prop.equals( BAk255StoreHours.friday ) )   dow = 5;
         else if( prop.equals( BAk255StoreHours.saturday ) ) dow = 6;
         else if( prop.equals( BAk255StoreHours.sunday ) )   dow = 7;
      }
      
      // Each edit of open or close sends its own write, so setting both sends two; each write
      // carries both times as they stand when it runs.
      if( dow != 0 ) writeStoreHours( BInteger.make( dow ) );
   }
   else { super.changed( property, context ); }
}


   @Override
   public IFuture post( Action a, BValue v, Context cx ) {
      System.out.println( new StringBuffer( "post call back with action: " ).append( a ).append( " and value: " ).append( v ).toString() );
      // Only writeStoreHours is handed to the device's postAsync as an Invocation instead of
      // running on the caller's thread; other actions use the default post.
      if( a.equals( writeStoreHours ) ) {
         return getDevice().postAsync( new Invocation(this, a, v, cx) );
      } 
      return super.post( a, v, cx );
   }
   public void doWriteStoreHours( BInteger value ) {
      System.out.println( new StringBuffer( "doWriteStoreHours called with: " ).append( value ).toString() );
      
      BAk255Device d;
      
      d = getDevice();
      if( d != null ) {
         int day;
         day = value.getInt();  // 1=mon ... 7=sunday
         // Open and close are read when the request is built, not when the change happened.
         BAk255WriteStoreScheduleRequest req = new BAk255WriteStoreScheduleRequest( d, day, getOpen(), getClose() ); 
         BAk255Network net = (BAk255Network)d.getNetwork();
         // No request is sent when there is no device above this component or the device has no
         // network.
         if( net != null ) DdfRequestUtil.communicateSync( d.getDdfCommunicator(), req );
      }      
      
      return;
   }
    
   /**
    * Walks up the ancestors and returns the nearest BAk255Device, or null when there is none, so
    * this component can sit at any depth below the device.
    */
   public BAk255Device getDevice() {
      BComplex p = getParent();
      while( p != null ) {
         if( p instanceof BAk255Device ) { return (BAk255Device)p; }
         p = p.getParent();
      }
      return null;
   }
   
}
