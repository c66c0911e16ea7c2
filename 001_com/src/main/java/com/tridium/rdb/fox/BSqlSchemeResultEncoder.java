/*
 * Writes SQL query rows onto a Fox circuit in the layout that BSqlSchemeChannel's client side
 * reads. The first row triggers the resolved message and the column header, taken from that row;
 * later rows are each preceded by a false boolean, and destroy closes the stream with a true one.
 * init must be called before any row and destroy after the last.
 */
package com.tridium.rdb.fox;

import com.tridium.collection.GenericColumnList;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxCircuit;

import java.io.DataOutputStream;

import javax.baja.collection.Column;
import javax.baja.io.BIEncodable;
import javax.baja.rdb.sql.SqlSchemeConsumer;
import javax.baja.sys.BComponent;

public class BSqlSchemeResultEncoder implements SqlSchemeConsumer
{
 
  BSqlSchemeResultEncoder()
  {
  }

  void init(FoxCircuit circuit)
  {
    this.out = new DataOutputStream(circuit.getOutputStream());
    this.circuit = circuit;
  }
  
  /**
   * True once the first row, and so the resolved message, has gone out.
   */
  public boolean isResolved() 
  { 
    return (!firstRow);
  }
  
  public void acceptRow(BComponent row)
    throws Exception
  {
    if (firstRow)
    {
      FoxMessage rsp = new FoxMessage();
      rsp.add("resolved", true);
      circuit.writeMessage(rsp);
      circuit.flush();
      
      // Columns come only from the first row, so later rows are read by those names and must have
      // them.
      columns = new GenericColumnList(new BComponent[] { row }).list();
      firstRow = false;
      
      int colLength = columns.length;
      out.writeInt(colLength);
      
      for (int i=0; i<columns.length; ++i)
      {
        Column col = columns[i];
        out.writeUTF(col.getName());

        char sym = col.getType().getDataTypeSymbol();
        out.writeInt(sym);
        if (sym == '\0')
        {
          String typeSpec = col.getType().toString();
          out.writeUTF(typeSpec);
        }
      }
    }
    else
    {
      out.writeBoolean(false);
    }
    
    for (int i=0; i<columns.length; ++i)
    {
      BIEncodable val = (BIEncodable)row.get(columns[i].getName());
      val.encode(out);
    }
  }

  void destroy() throws Exception
  {
    if (out != null)
    {
      // With no rows, the resolved message and a column count of zero are still written, so the
      // client builds an empty table.
      if (!isResolved())
      {
        FoxMessage rsp = new FoxMessage();
        rsp.add("resolved", true);
        circuit.writeMessage(rsp);
        circuit.flush();
        out.writeInt(0);
      }

      out.writeBoolean(true);
      out.flush();
      out.close();
    }
  }

  
  private FoxCircuit  circuit;
  private Column[]    columns;
  private boolean     firstRow = true;
  private DataOutputStream out;
}
