package com.tridium.eas.ui.partitioning;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.EasPartition;
import com.tridium.eas.api.EasPartitionList;
import com.tridium.eas.api.EasProtected;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Meter;
import com.tridium.eas.api.Site;
import com.tridium.eas.api.StaticGroup;
import com.tridium.eas.cost.rate.Rate;
import com.tridium.eas.xml.XmlDecoder;
import com.tridium.eas.xml.XmlEncoder;
import com.tridium.eas.xml.XmlMessage;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class represents the client side of the partitioning service and is responsible
 * for invoking the servlet to execute a named task
 */
public class EasPartitionClient
{
   /**
    * Retrieve the set of available user names
    *
    * @param session EasSession to invoke the task
    * @return the user names, or null if the server reports a negative count
    */
   public static String[] retrieveUserNames(EasSession session) throws Exception
   {
      // Reply format: an int count followed by that many UTF strings. A count of 0 gives an empty
      // array, and only a negative count gives null.
      DataInputStream dis = new DataInputStream(session.get("/eas/partition/userList"));

      String [] names = null;

      int count = dis.readInt();
      if (count < 0)
         return null;

      names = new String[count];
      for (int i=0; i<count; ++i)
         names[i] = dis.readUTF();

      dis.close();

      return names;
   }

   /**
    * Create and store a partition
    *
    * @param session EasSession to invoke the task
    * @return the created partition, or null if none was returned
    */
   public static EasPartition storePartition(EasSession session,  String name) throws Exception
   {
      if (name == null )
         return null;

      // The name is URL-encoded so reserved characters in it do not break the query string.
      InputStream in = session.get("/eas/partition/createPartition?partitionName="+XmlEncoder.encodeUrl(name));

      DataInputStream dis = new DataInputStream(in);

      // The server writes an int count before the XML; a count of zero or less means no document
      // follows, and the method returns without closing the stream.
      int count = dis.readInt();
      if (count <=0)
         return null;

      XmlDecoder decoder = new XmlDecoder(dis);
      EasPartition partition = (EasPartition)decoder.decodeDocument();
      dis.close();

      return partition;
   }

   /**
    *
    * @param session EasSession to invoke the task
    * @return the renamed partition, or null if none was returned
    */
   public static EasPartition renamePartition(EasSession session, int partId, String name) throws Exception
   {
      if (name == null )
         return null;

      InputStream in = session.get("/eas/partition/renamePartition?oldId="+partId+"&newName="+XmlEncoder.encodeUrl(name));

      DataInputStream dis = new DataInputStream(in);

      int count = dis.readInt();
      if (count <= 0)
         return null;

      XmlDecoder decoder = new XmlDecoder(dis);
      EasPartition partition = (EasPartition)decoder.decodeDocument();
      dis.close();

      return partition;
   }

   /**
    *
    * @param session EasSession to invoke the task
    * @return false if no partition was given, otherwise true
    */
   public static boolean deletePartition(EasSession session, EasPartition part) throws Exception
   {
      if (part == null)
         return false;

      String partitionId = String.valueOf(part.getId());
      // The request is sent with an empty body; flush and close are what complete the put.
      OutputStream out = session.put("/eas/partition/deletePartition?partitionId="+partitionId);

      out.flush();
      out.close();

      return true;
   }

   /**
    *
    * @param session EasSession to invoke the task
    * @return all partitions, or null if none were returned
    */
   public static EasPartition [] retrievePartitions(EasSession session) throws Exception
   {
      DataInputStream dis = new DataInputStream(session.get("/eas/partition/partitionList"));

      int count = dis.readInt();
      // Here a count of 0 also gives null, unlike the user name lists, so callers must treat null
      // as an empty result.
      if (count <= 0)
         return null;

      XmlDecoder decoder = new XmlDecoder(dis);
      EasPartitionList partList = (EasPartitionList)decoder.decodeDocument();
      dis.close();

      return partList.getPartitions();
   }

   /**
    *
    * @param session EasSession to invoke the task
    * @return the partitions of the user, or null if none were returned
    */
   public static EasPartition [] retrievePartitions(EasSession session, String userName) throws Exception
   {
      if (userName == null )
         return null;

      DataInputStream dis = new DataInputStream(session.get("/eas/partition/userPartitions?userName="+XmlEncoder.encodeUrl(userName)));

      int count = dis.readInt();
      if (count <= 0)
         return null;

      XmlDecoder decoder = new XmlDecoder(dis);

      EasPartitionList partList = (EasPartitionList)decoder.decodeDocument();
      dis.close();

      return partList.getPartitions();
   }

   /**
    *
    * @param session EasSession to invoke the task
    * @return the partitions of the object, or null if none were returned
    */
   public static EasPartition [] retrievePartitions(EasSession session, EasProtected protectedObj) throws Exception
   {
      if (protectedObj == null )
         return null;

      int protectedType = protectedObj.getProtectedType();
      String protectedId = protectedObj.getProtectedIdentifier();

      // Objects are identified by their protected type together with their URL-encoded protected
      // identifier.
      DataInputStream dis = new DataInputStream(session.get("/eas/partition/objectPartitions?easType="+protectedType+
                                                         "&easId="+ XmlEncoder.encodeUrl(protectedId)));

      int count = dis.readInt();
      if (count <= 0)
         return null;

      XmlDecoder decoder = new XmlDecoder(dis);

      EasPartitionList partList = (EasPartitionList)decoder.decodeDocument();
      dis.close();

      return partList.getPartitions();
   }

   /**
    *
    * @param session EasSession to invoke the task
    * @return false if no user name was given, otherwise true
    */
   public static boolean storePartitions(EasSession session, String userName, EasPartition [] parts) throws Exception
   {
      if (userName == null )
         return false;

      // Create xml doc and encode
      EasPartitionList xml = new EasPartitionList("partitionList", parts);

      OutputStream os = session.put("/eas/partition/saveUserPartitions?userName="+XmlEncoder.encodeUrl(userName));
      XmlEncoder xmlEncoder = new XmlEncoder(os);

      xmlEncoder.encodeDocument(xml);
      os.flush();
      os.close();

      return true;
   }

   /**
    *
    * @param session EasSession to invoke the task
    * @return false if no object was given, otherwise true
    */
   public static boolean storePartitions(EasSession session, EasProtected protectedObj, EasPartition [] parts) throws Exception
   {
      if (protectedObj == null )
         return false;

      // Create xml doc and encode
      EasPartitionList xml = new EasPartitionList("partitionList", parts);

      int protectedType = protectedObj.getProtectedType();
      String protectedId = protectedObj.getProtectedIdentifier();

      OutputStream os = session.put("/eas/partition/saveObjectPartitions?easType="+protectedType+
                                                                   "&easId="+ XmlEncoder.encodeUrl(protectedId));
      XmlEncoder xmlEncoder = new XmlEncoder(os);

      xmlEncoder.encodeDocument(xml);
      os.flush();
      os.close();

      return true;
   }

   /**
    *
    * @param session EasSession to invoke the task
    * @return the user names of the partition, or null if the server reports a negative count
    */
   public static String [] retrieveUsersForPartition(EasSession session, EasPartition part) throws Exception
   {
      if (part == null)
         return null;

      String partitionId = String.valueOf(part.getId());

      DataInputStream dis = new DataInputStream(session.get("/eas/partition/usersForPartition?partitionId="+partitionId));

      int count = dis.readInt();
      // A count of 0 gives an empty array, and only a negative count gives null.
      if (count < 0)
         return null;

      String [] names = new String[count];
      for (int i=0; i<count; ++i)
         names[i] = dis.readUTF();

      dis.close();

      return names;
   }

   /**
    *
    * @param session EasSession to invoke the task
    * @return false if no partition was given, otherwise true
    */
   public static boolean storeUsersForPartition(EasSession session, EasPartition part, String [] users) throws Exception
   {
      if (part == null )
         return false;

      // Create xml doc and encode
      XmlMessage xml = new XmlMessage("userNames");

      // With null users, neither count nor any entries are written, which differs from sending an
      // empty array with count 0.
      if (users != null )
      {
         int size = users.length;
         xml.add("count", size);
         for (int i=0; i<size; ++i)
            xml.add("user"+i, users[i]);
      }

      OutputStream os = session.put("/eas/partition/saveUsersForPartition?partitionId=" + String.valueOf(part.getId()));
      XmlEncoder xmlEncoder = new XmlEncoder(os);

      xmlEncoder.encodeDocument(xml);
      os.flush();
      os.close();

      return true;
   }

   /**
    *
    * @param session EasSession to invoke the task
    * @return the protected objects of the partition, or null if none were returned
    */
   public static EasProtected [] retrieveObjectsForPartition(EasSession session, EasPartition part, int easType) throws Exception
   {
      if (part == null)
         return null;

      // This cast has no effect, since easType is already an int.
      int objType = easType;
      String partitionId = String.valueOf(part.getId());

      DataInputStream dis = new DataInputStream(session.get("/eas/partition/objectsForPartition?partitionId="+partitionId+"&objType="+objType));

      // The count comes from the stream header, not from the XML, and sets how many objType and
      // objId pairs are read.
      int count = dis.readInt();
      if (count <= 0)
         return null;

      XmlDecoder decoder = new XmlDecoder(dis);

      XmlMessage msg = (XmlMessage)decoder.decodeDocument();
      dis.close();

      EasProtected [] protectedObjs = null;

      if (count > 0)
      {
         protectedObjs = new EasProtected[count];
         for (int i=0; i<count; ++i)
         {
             int type  = msg.getInt("objType"+i);
             // Type codes follow the inline labels 0 through 4. An unknown code leaves a null in
             // that slot of the array. Rates are looked up by a string id, the other types by an
             // int id.
             switch (type)
             {
                case 0: // site
                    protectedObjs[i] = Site.getSite(msg.getInt("objId"+i), session);
                    break;
                case 1: // meter
                    protectedObjs[i] = Meter.get(msg.getInt("objId"+i), session);
                    break;
                case 2: // data point
                    protectedObjs[i] = DataPoint.get(msg.getInt("objId"+i), session);
                    break;
                case 3: // group
                    protectedObjs[i] = StaticGroup.getStaticGroup(msg.getInt("objId"+i), session);
                    break;
                case 4: // rate
                    protectedObjs[i] = new Rate(msg.getString("objId"+i));
                    break;
             default:
                break;
             }
         }
      }
      return protectedObjs;
   }

   /**
    *
    * @param session EasSession to invoke the task
    * @return false if no partition was given, otherwise true
    */
   public static boolean storeObjectsForPartition(EasSession session, EasPartition part, EasProtected [] protectedObjs, int easType) throws Exception
   {
      if (part == null)
         return false;

      // Create xml doc and encode
      XmlMessage xml = new XmlMessage("protectedObjects");

      if (protectedObjs != null )
      {
         int size = protectedObjs.length;
         xml.add("count", size);
         for (int i=0; i<size; ++i)
         {
            // Keys are numbered by index, for example objType0 and objId0, matching the keys read
            // back in retrieveObjectsForPartition.
            xml.add("objType"+i, protectedObjs[i].getProtectedType());
            xml.add("objId"+i, protectedObjs[i].getProtectedIdentifier());
         }
      }

      OutputStream os = session.put("/eas/partition/saveObjectsForPartition?partitionId=" + String.valueOf(part.getId())+"&objType="+easType);

      XmlEncoder xmlEncoder = new XmlEncoder(os);

      xmlEncoder.encodeDocument(xml);
      os.flush();
      os.close();

      return true;
   }
}
