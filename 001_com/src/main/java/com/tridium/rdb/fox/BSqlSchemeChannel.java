/*
 * Carries SQL ord resolution over a Fox connection. On the client, resolve(OrdTarget) opens a
 * circuit, sends the ord as text, and rebuilds the returned rows into a BResultSetTable wrapped in
 * a new target. On the station, circuitOpened hands a resolve circuit to resolve(FoxCircuit),
 * which resolves the part of the ord before the SQL query and lets BSqlScheme stream the query
 * rows through a BSqlSchemeResultEncoder. Both sides must agree on the stream layout: a resolved
 * message, a column count, column headers, then rows separated by a boolean that is true after the
 * last row.
 */
package com.tridium.rdb.fox;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.Fox;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.rdb.BResultSetTable;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.baja.data.DataTypes;
import javax.baja.io.BIEncodable;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.util.Array;
import javax.baja.rdb.sql.BSqlScheme;
import javax.baja.rdb.sql.SqlQuery;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.BTypeSpec;

public class BSqlSchemeChannel extends BFoxChannel
{

	public Type getType() 
	{
		return TYPE;
	}

	public BSqlSchemeChannel()
	{
		super("rdb");
	}  

	/**
	 * Plain requests are not supported; only the circuit-based resolve command is.
	 */
	public FoxResponse process(FoxRequest req)
	throws Throwable
	{
		throw new InvalidCommandException(req.command);
	}


	public void circuitOpened(FoxCircuit circuit) 
	throws Exception
	{
		String c = circuit.command;
		if (c == "resolve") { resolve(circuit); return; }
		throw new InvalidCommandException(c);
	}

	public OrdTarget resolve(OrdTarget base) throws Exception
	{
		FoxCircuit cir = openCircuit("resolve");
		try
		{
			FoxMessage req = new FoxMessage();
			req.add("base", base.getOrd().toString());
			cir.writeMessage(req);
			cir.flush();

			// An exception key means the station failed before sending any rows; resolved false
			// means it had no ord to work with.
			FoxMessage rsp = cir.readMessage();
			String err = rsp.getString("exception", null);
			if (err != null) throw Fox.exceptionTranslator.messageToException(rsp);
			boolean resolved = rsp.getBoolean("resolved", false);
			if (!resolved)
				throw new UnresolvedException("Could not resolve " + base);


			DataInputStream in = new DataInputStream(cir.getInputStream());

			Array arr = new Array(BComponent.class);
			// A count of zero means the query returned no rows, so the header and row loops are
			// skipped and the table is built empty.
			int columns = in.readInt();

			if (columns > 0) {
				List nameList = new ArrayList();
				List typeList = new ArrayList();
				// A symbol of 0 means the type spec follows as a string
				for (int i = 0; i < columns; i++) {
					String colName = in.readUTF();
					int colType = in.readInt();
					Type colComponent;
					if (colType == 0) {
						BTypeSpec spec;
						String typeName = in.readUTF();
						spec = BTypeSpec.make(typeName);
						colComponent = spec.getResolvedType();
					} else {
						colComponent = DataTypes.getBySymbol((char)colType);
					}
					// Every column type must be a BValue so that decoded values can be added to
					// the row component.
					if (colComponent == null || !colComponent.is(BValue.TYPE))
						throw new IOException("Unsupported column type");
					nameList.add(colName);
					typeList.add(colComponent);
				}
				String[] colNames = (String[])nameList.toArray(new String[nameList.size()]);
				Type[] components = (Type[])typeList.toArray(new Type[typeList.size()]);
				boolean EOF = false;
				// Each row is decoded in column order, then a boolean says whether it was the
				// last; false means another row follows.
				while (!EOF) {
					BComponent row = new BComponent();
					for (int i = 0; i < columns; i++) {
						Object instance = components[i].getInstance();
						row.add(colNames[i], (BValue)((BIEncodable)instance).decode(in), null);
					}

					arr.add(row);
					EOF = in.readBoolean();
				}
			}

			BComponent[] rowData = (BComponent[])arr.trim();
			BResultSetTable resultSet = new BResultSetTable(rowData);
			OrdTarget newRoot = new OrdTarget(base, resultSet);
			return newRoot;
		}
		finally
		{
			cir.close();
		}
	}
	public void resolve(FoxCircuit cir)
	throws Exception
	{
		FoxMessage req = cir.readMessage();
		String baseStr = req.getString("base");

		if (baseStr == null)
		{
			cir.writeMessage(unresolved());
			cir.flush();
			return;
		}

		BOrd base = BOrd.make(baseStr).getOrd().relativizeToSession();
		OrdQuery[] qs = base.parse();
		// off marks the first SqlQuery after the first query, defaulting to 2; for an ord parsed
		// as station, slot, sql it stays 2, so remBase covers the first two queries and qs[2] runs
		// against their target.
		int off = 2;
		for (int i = 1; i < qs.length; i++)
		{
			if (qs[i] instanceof SqlQuery)
			{
				off = i;
				break;
			}
		}
		BOrd remBase = base.getSubOrd(0, off);

		BUser user = cir.session().getUser();
		// With a session user the base is resolved under that user; otherwise it is resolved
		// without one.
		OrdTarget target = user == null ?
				remBase.resolve() : remBase.resolve(user);

				BSqlSchemeResultEncoder consumer = new BSqlSchemeResultEncoder();

				try
				{
					consumer.init(cir);
					BSqlScheme.INSTANCE.resolve(consumer, target, qs[off]);
				}
				catch (Exception e)
				{
					log.error(e.getLocalizedMessage());
					// An error message can only be sent before the resolved message; once rows
					// have started, the stream is left as written.
					if (!consumer.isResolved())
					{
						cir.writeMessage(Fox.exceptionTranslator.exceptionToMessage(e));
					}
					cir.flush();
					return;
				}
				finally
				{
					// destroy runs on every path and closes the encoder's stream, ending the row
					// data with its end marker.
					consumer.destroy();
				}
	}
	private static FoxMessage unresolved() { return unresolved(null); }
	private static FoxMessage unresolved(String msg)
	{
		FoxMessage rsp = new FoxMessage();
		rsp.add("resolved", false);
		if (msg != null) rsp.add("msg", msg);
		return rsp;
	}

	public static final Type TYPE = Sys.loadType(BSqlSchemeChannel.class);

	public final static Log log = Log.getLog("rdb");
	public final static String channelName = "sql";

}
