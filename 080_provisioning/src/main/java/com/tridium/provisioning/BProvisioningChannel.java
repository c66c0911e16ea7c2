/*
 * Runs both ends of a fox channel that lets a client provision a station: it queries remote
 * platform files, controls stations, reads station console output, lists job logs, and finds or
 * registers installables. Each client-side method sends a request named after its command, either
 * as one request with process or over a circuit with circuitOpened. On the station side, the
 * matching overload reads that first message, works against the station network, the local
 * installable registry or the job log files, and writes back messages tagged by a "type" field.
 * Progress travels as "taskStatus" messages: TaskDispatcher writes them on the server side, and
 * TaskListenerClient turns them back into DaemonSessionTask calls on the client side. ValueCursor
 * and GetInstallablesCursor read results lazily, one message per next call. ChunkedOutputStream
 * and ChunkedInputStream carry an installable file's bytes as a series of "chunk" messages.
 */
package com.tridium.provisioning;

import com.tridium.fox.encoding.BogCodec;
import com.tridium.fox.encoding.DecoderFactory;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxObject;
import com.tridium.fox.session.Fox;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BInstallableSpec;
import com.tridium.install.installable.ClosableCursor;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.BFilesystemAttributes;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.ConsoleInputStream;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.provisioning.job.BJobLogFile;
import com.tridium.provisioning.job.BJobStepSummary;
import com.tridium.provisioning.job.BProvisioningJob;
import com.tridium.provisioning.job.BProvisioningJobSummary;
import com.tridium.provisioning.job.BStationStepLogFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.baja.driver.BDevice;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.BLocalFileStore;
import javax.baja.file.FilePath;
import javax.baja.file.FileUtil;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;
import javax.baja.util.BTypeSpec;

/**
 * Fox Channel to communicate Provisioning information.
 */
public class BProvisioningChannel
  extends BFoxChannel
{
  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BProvisioningChannel.class);

  /** {@inheritDoc} */
  @Override
  public Type getType() { return TYPE; }

  ////////////////////////////////////////////////////////////////
  // Construction
  ////////////////////////////////////////////////////////////////

  public BProvisioningChannel()
  {
    // The name given here identifies this channel, so the client and station sides must use the
    // same one for requests to reach this class.
    super("provisioning");
  }

  /**
   * Handles commands that need one request and one response. Only getFilesystemAttributes is
   * accepted; any other command raises InvalidCommandException.
   */
  @Override
  public FoxResponse process(FoxRequest request)
    throws Exception
  {
    String command = request.command;

    if (command == "getFilesystemAttributes")
      return getFilesystemAttributes(request);

    throw new InvalidCommandException(command);
  }

  /**
   * Handles commands that need a circuit, either for streaming or for several messages. Each
   * handler reads the first request message itself, so dispatch passes only the circuit.
   */
  @Override
  public void circuitOpened(FoxCircuit circuit)
    throws Exception
  {
    String command = circuit.command;

    if (command == "findInstallable")
      findInstallable(circuit);
    else if (command == "getInstallableByPath")
      getInstallableByPath(circuit);
    else if (command == "findInstallables")
      findInstallables(circuit);
    else if (command == "getInstallables")
      getInstallables(circuit);
    else if (command == "registerInstallable")
      registerInstallable(circuit);
    else if (command == "registerStationInstallable")
      registerStationInstallable(circuit);
    else if (command == "getJobSummaries")
      getJobSummaries(circuit);
    else if (command == "getJobStepSummaries")
      getJobStepSummaries(circuit);
    else if (command == "getStationOutput")
      getStationOutput(circuit);
    else if (command == "startStation")
      startStation(circuit);
    else if (command == "stopStation")
      stopStation(circuit);
    else if (command == "killStation")
      killStation(circuit);
    else if (command == "saveStation")
      saveStation(circuit);
    else
      throw new InvalidCommandException(command);
  }

////////////////////////////////////////////////////////////////
// Net Interface
////////////////////////////////////////////////////////////////

  /**
   * From the given station platform, get the FilesystemAttributes for
   * the given path.
   */
  public BFilesystemAttributes getFilesystemAttributes(String stationName, FilePath path)
  throws Exception
  {
    if (isTraceOn()) trace("c:getFilesystemAttributes");

    // The path is sent as its body string, and the server rebuilds a FilePath from it.
    FoxRequest request = makeRequest("getFilesystemAttributes");
    request.add("stationName", stationName);
    request.add("path", path.getBody());
    FoxResponse response = sendSync(request);

    // The "attributes" field is absent when the server found no station with the given name, and
    // this method then returns null instead of decoding.
    FoxObject fo = (FoxObject)response.getOptional("attributes");
    if (fo == null) return null;

    return (BFilesystemAttributes)DecoderFactory.decode(fo, null);
  }

  /**
   * From the given station platform, get the FilesystemAttributes for
   * the given path.
   */
  public FoxResponse getFilesystemAttributes(FoxRequest request)
  throws Exception
  {
    FoxResponse response = new FoxResponse(request);

    FilePath path = new FilePath(request.getString("path"));

    // If no station matches the name, the response goes back without an "attributes" field, which
    // the client turns into null.
    BNiagaraStation station = getStation(request);
    if (station != null)
    {
      // The station's platform connection mixin supplies the daemon session used to query the
      // remote platform's filesystem.
      BogCodec.add(
        response,
        "attributes",
        DaemonFileUtil.getFilesystemAttributes(
          ((BPlatformConnection)station.getMixIn(BPlatformConnection.TYPE)).getDaemonSession(),
          path),
        null);
    }

    return response;
  }

  /**
   * Start the specified station.
   */
  public void startStation(String stationName, DaemonSessionTaskListener taskListener)
    throws Exception
  {
    if (isTraceOn()) trace("c:startStation");

    // Blocks in stationControl until the server sends "end". Any taskStatus messages on the way
    // are passed to taskListener.
    stationControl("startStation", stationName, taskListener);
  }

  /**
   * Start the specified station.
   */
  public void startStation(FoxCircuit circuit)
    throws Exception
  {
    FoxMessage request = circuit.readMessage();

    if (isTraceOn())
      trace("s:startStation");

    // An unknown station name gives null, and the start call is skipped. "end" is still sent
    // below, so the client's stationControl loop always gets its terminator.
    BStationSurrogate station = getStationSurrogate(request);
    if (station != null)
    {
      // TaskDispatcher writes the start task's progress to this circuit as taskStatus messages.
      // Those messages come before the "end" written below.
      station.startStation(null, new TaskDispatcher(circuit));
    }

    // This "end" message is the one stationControl waits for on the client side.
    FoxMessage response = new FoxMessage();
    response.add("type", "end");
    circuit.writeMessage(response);
    circuit.flush();
  }

  /**
   * Save the specified station.
   */
  public void saveStation(String stationName, DaemonSessionTaskListener taskListener)
    throws Exception
  {
    if (isTraceOn()) trace("c:saveStation");

    // Uses the same circuit protocol as startStation, with the command name "saveStation".
    stationControl("saveStation", stationName, taskListener);
  }

  /**
   * Save the specified station.
   */
  public void saveStation(FoxCircuit circuit)
    throws Exception
  {
    FoxMessage request = circuit.readMessage();

    if (isTraceOn())
      trace("s:saveStation");

    // As in startStation, a missing station still produces the "end" reply so the client stops
    // waiting.
    BStationSurrogate station = getStationSurrogate(request);
    if (station != null)
    {
      station.saveStation(null, new TaskDispatcher(circuit));
    }

    FoxMessage response = new FoxMessage();
    response.add("type", "end");
    circuit.writeMessage(response);
    circuit.flush();
  }

  /**
   * Shut the specified station down
   */
  public void stopStation(String stationName, DaemonSessionTaskListener taskListener)
    throws Exception
  {
    if (isTraceOn()) trace("c:stopStation");

    // Uses the same circuit protocol as startStation, with the command name "stopStation".
    stationControl("stopStation", stationName, taskListener);
  }

  /**
   * Shut the specified station down
   */
  public void stopStation(FoxCircuit circuit)
    throws Exception
  {
    FoxMessage request = circuit.readMessage();

    if (isTraceOn())
      trace("s:stopStation");

    // Stop progress, if the station exists, is forwarded before the terminating "end".
    BStationSurrogate station = getStationSurrogate(request);
    if (station != null)
    {
      station.stopStation(null, new TaskDispatcher(circuit));
    }

    FoxMessage response = new FoxMessage();
    response.add("type", "end");
    circuit.writeMessage(response);
    circuit.flush();
  }

  /**
   * Kill the specified station.
   */
  public void killStation(String stationName, DaemonSessionTaskListener taskListener)
    throws Exception
  {
    if (isTraceOn()) trace("c:killStation");

    // Uses the same circuit protocol as startStation, with the command name "killStation".
    stationControl("killStation", stationName, taskListener);
  }

  /**
   * Kill the specified station.
   */
  public void killStation(FoxCircuit circuit)
    throws Exception
  {
    FoxMessage request = circuit.readMessage();

    if (isTraceOn())
      trace("s:killStation");

    // As with the other control commands, "end" is written whether or not the station was found.
    BStationSurrogate station = getStationSurrogate(request);
    if (station != null)
    {
      station.killStation(null, new TaskDispatcher(circuit));
    }

    FoxMessage response = new FoxMessage();
    response.add("type", "end");
    circuit.writeMessage(response);
    circuit.flush();
  }

  /**
   * Opens a circuit, sends the station name and the follow and updatesOnly flags, and returns a
   * stream over the raw circuit input. The server writes that input as frames, each a four-byte
   * big-endian length followed by that many bytes, plus four-zero-byte keepalives.
   */
  public InputStream getStationOutput(
    String stationName,
    boolean follow,
    boolean updatesOnly)
    throws Exception
  {
    if (isTraceOn())
      trace("c:getStationOutput");

    FoxCircuit circuit = openCircuit("getStationOutput");

    FoxMessage request = new FoxMessage();
    request.add("stationName", stationName);
    request.add("follow", follow);
    request.add("updatesOnly", updatesOnly);
    circuit.writeMessage(request);
    circuit.flush();

    return ConsoleInputStream.make(circuit.getInputStream());
  }

  /**
   * getStationOutput
   */
  public void getStationOutput(FoxCircuit circuit)
    throws Exception
  {
    FoxMessage request = circuit.readMessage();

    if (isTraceOn())
      trace("s:getStationOutput");

    boolean follow = request.getBoolean("follow");
    boolean updatesOnly = request.getBoolean("updatesOnly");

    // If no station matches, nothing is written and the method returns without closing the
    // circuit.
    BStationSurrogate station = getStationSurrogate(request);
    if (station != null)
    {
      InputStream stationInput = station.getStationOutput(follow, updatesOnly);
      OutputStream circuitOutput = circuit.getOutputStream();

      try
      {
        // Up to 4096 bytes are read per pass. The keepalive is four zero bytes, so on the wire it
        // reads as a frame of length 0.
        int bufferSize = 4096;
        byte[] buffer = new byte[bufferSize];
        byte[] keepalive = new byte[]{ 0,0,0,0 };
        long lastWrite = Clock.ticks();

        while (true)
        {
          try
          {
            // A zero count is treated as idle output. A negative count means the station's output
            // stream has ended.
            int numRead = stationInput.read(buffer, 0, bufferSize);
            if (numRead < 0)
            {
              break;
            }
            else if (numRead == 0)
            {
              // keep alive
              long now = Clock.ticks();
              // A keepalive is written only after more than 500 ticks with no write. Quiet periods
              // therefore produce periodic zero-length frames, not one per empty read.
              if ((now - lastWrite) > 500)
              {
                circuitOutput.write(keepalive, 0, 4);
                lastWrite = now;
              }
            }
            else
            {
              // write the length of the buffer that is being sent
              circuitOutput.write((numRead >>> 24) & 0xFF);
              // The length is written big-endian, most significant byte first. For example,
              // numRead = 300 (0x12C) is written as the bytes 0, 0, 1, 44, followed by the 300
              // data bytes.
              circuitOutput.write((numRead >>> 16) & 0xFF);
              circuitOutput.write((numRead >>>  8) & 0xFF);
              circuitOutput.write((numRead >>>  0) & 0xFF);

              // write the buffer
              circuitOutput.write(buffer, 0, numRead);
              // Only data writes and keepalives reset lastWrite, so the keepalive interval is
              // measured from the last bytes actually sent.
              lastWrite = Clock.ticks();
            }

            // Make sure the circuit gets flushed or the output will just sit
            // in the buffer instead of ending up in the transport layer.
            circuitOutput.flush();
            // Both the stream and the circuit are flushed, so each frame reaches the transport
            // promptly and the client can follow output as it arrives.
            circuit.flush();
          }
          catch (InterruptedIOException iioe)
          {
            // keep alive
            long now = Clock.ticks();
            // A timed-out read gets the same handling as a zero-length read: a keepalive if idle
            // for more than 500 ticks, then the loop reads again.
            if ((now - lastWrite) > 500)
            {
              circuitOutput.write(keepalive, 0, 4);
              circuitOutput.flush();
              circuit.flush();
              lastWrite = now;
            }

          }
        }
      }
      catch (IOException ioe)
      {
      }
      finally
      {
        // Reached after end of output, or after any IOException (such as the client closing its
        // side), which ends streaming silently. Both streams are then closed, and close failures
        // are ignored.
        try { stationInput.close(); } catch (Exception e) {}
        try { circuitOutput.close(); } catch (Exception e) {}
      }
    }
  }

  /**
   * Runs the client side of the start, save, stop and kill commands. It opens a circuit named
   * after the command, sends only the station name, and loops until the server's "end". taskStatus
   * messages are consumed by TaskListenerClient, and messages of any other type are ignored.
   */
  private void stationControl(
    String type,
    String stationName,
    DaemonSessionTaskListener taskListener)
    throws Exception
  {
    FoxCircuit circuit = openCircuit(type);
    FoxMessage request = new FoxMessage();
    request.add("stationName", stationName);
    // The task client is created before the request is sent, so no early progress message can
    // arrive without a handler.
    TaskListenerClient taskListenerClient = new TaskListenerClient(taskListener);

    circuit.writeMessage(request);
    circuit.flush();

    try
    {
      while (true)
      {
        FoxMessage response = circuit.readMessage();
        // handleMessage returns true for every taskStatus message, so those never reach the "end"
        // check.
        if (taskListenerClient.handleMessage(response))
        {
        }
        else
        {
          String responseType = response.getString("type");
          if (responseType.equals("end"))
          {
            return;
          }
        }
      }
    }
    finally
    {
      // Closing the task client reports taskFinished for a task that started but never finished,
      // including when readMessage throws.
      taskListenerClient.close();
    }
  }

  /**
   * Does a linear search of the station network service's devices and returns the first whose
   * station name equals the requested one exactly, or null. Every device is cast to
   * BNiagaraStation.
   */
  private BNiagaraStation getStation(FoxMessage message)
    throws Exception
  {
    String stationName = message.getString("stationName");

    BNiagaraNetwork network = (BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE);
    BDevice[] devices = network.getDevices();
    for (int i = 0; i < devices.length; i++)
    {
      BNiagaraStation station = (BNiagaraStation)devices[i];
      if (station.getStationName().equals(stationName)) return station;
    }
    return null;
  }

  /**
   * Wraps the matched station's daemon session and name in a surrogate that the control and output
   * handlers act on. It returns null when getStation finds nothing, and every caller checks for
   * that.
   */
  private BStationSurrogate getStationSurrogate(FoxMessage message)
    throws Exception
  {
    BNiagaraStation station = getStation(message);
    if (station == null)
    {
      return null;
    }
    else
    {
      return BStationSurrogate.make(
        ((BPlatformConnection)station.getMixIn(BPlatformConnection.TYPE)).getDaemonSession(),
        station.getStationName());
    }
  }

  /**
   * getJobStepSummaries
   */
  public ClosableCursor getJobStepSummaries(String stationName, Type type)
    throws Exception
  {
    if (isTraceOn())
      trace("c:getJobStepSummaries");

    // The returned ValueCursor decodes one "item" payload per next call until "end". The type
    // filter is optional and is only encoded when given.
    FoxCircuit circuit = openCircuit("getJobStepSummaries");

    FoxMessage request = new FoxMessage();
    request.add("stationName", stationName);
    if (type != null)
    {
      BogCodec.add(request, "type", type.getTypeSpec(), null);
    }
    circuit.writeMessage(request);
    circuit.flush();

    return new ValueCursor(circuit);
  }

  /**
   * getJobStepSummaries
   */
  public void getJobStepSummaries(FoxCircuit circuit)
    throws Exception
  {
    FoxMessage request = circuit.readMessage();

    if (isTraceOn())
      trace("s:getJobStepSummaries");

    String stationName = request.getString("stationName");
    FoxObject typeFoxObject = (FoxObject)request.getOptional("type");

    FilePath dir = new FilePath("^provisioning/stationLog");
    dir = dir.merge(stationName);

    // Without a type in the request, every step log for the station is sent. With one, the decoded
    // BTypeSpec narrows the list.
    if (typeFoxObject == null)
    {
      BStationStepLogFile[] logs = BStationStepLogFile.list(stationName);
      for(int i = 0; i < logs.length; ++i)
      {
        sendJobStepSummary(circuit, logs[i]);
      }
    }
    else
    {
      BTypeSpec type = (BTypeSpec)DecoderFactory.decode(typeFoxObject, null);
      BStationStepLogFile[] logs = BStationStepLogFile.list(stationName, type);
      for(int i = 0; i < logs.length; ++i)
      {
        sendJobStepSummary(circuit, logs[i]);
      }
    }

    // "end" follows all items, and the client's ValueCursor returns false when it reads it.
    FoxMessage response = new FoxMessage();
    response.add("type", "end");
    circuit.writeMessage(response);
  }

  /**
   * Builds a summary from the log's record, step type and job start time, and writes it as one
   * "item". Any exception is caught here, so a log that fails to read or encode is left out while
   * the remaining logs are still sent.
   */
  protected void sendJobStepSummary(FoxCircuit circuit, BStationStepLogFile log)
  {
    try
    {
      FoxMessage response = new FoxMessage();
      response.add("type", "item");
      BogCodec.add(
        response,
        "payload",
        new BJobStepSummary(log.getRecord(), log.getStepType(), log.getJobStartTime()),
        null);
      circuit.writeMessage(response);
    }
    catch(Exception e)
    {
    }
  }

  /**
   * getJobSummaries
   */
  public ClosableCursor getJobSummaries()
    throws Exception
  {
    if (isTraceOn())
      trace("c:getJobSummaries");

    FoxCircuit circuit = openCircuit("getJobSummaries");
    // An empty message is still written, because the server handler starts by reading one request
    // message before it replies.
    circuit.writeMessage(new FoxMessage());
    circuit.flush();

    return new ValueCursor(circuit);
  }

  /**
   * getJobSummaries
   */
  public void getJobSummaries(FoxCircuit circuit)
    throws Exception
  {
    // The empty request is read and discarded, which keeps this side in step with the client's
    // write.
    circuit.readMessage();

    if (isTraceOn())
      trace("s:getJobSummaries");

    // Sends one "item" per job log file, holding a summary of that log's job, then a single "end".
    BJobLogFile[] logs = BJobLogFile.list();
    for(int i = 0; i < logs.length; ++i)
    {
      BProvisioningJob job = logs[i].getJob();

      FoxMessage response = new FoxMessage();
      response.add("type", "item");
      BogCodec.add(response, "payload", new BProvisioningJobSummary(job), null);
      circuit.writeMessage(response);
    }

    FoxMessage response = new FoxMessage();
    response.add("type", "end");
    circuit.writeMessage(response);
  }

  /**
   * getInstallableByPath
   */
  public BInstallable getInstallableByPath(FilePath pathString)
    throws Exception
  {
    if (isTraceOn())
      trace("c:getInstallableByPath");

    // Uses a single request and response over a circuit. The file path is sent as its body string.
    FoxCircuit circuit = openCircuit("getInstallableByPath");

    FoxMessage request = new FoxMessage();
    request.add("pathString", pathString.getBody());
    circuit.writeMessage(request);
    circuit.flush();

    FoxMessage response = circuit.readMessage();
    // A "notFound" status gives null. Any other status is treated as success, and the payload is
    // decoded as an installable.
    if ("notFound".equals(response.getString("status")))
    {
      return null;
    }
    else
    {
      return (BInstallable)DecoderFactory.decode(response, "payload", null);
    }
  }

  /**
   * getInstallableByPath
   */
  public void getInstallableByPath(FoxCircuit circuit)
    throws Exception
  {
    FoxMessage request = circuit.readMessage();

    if (isTraceOn())
      trace("s:getInstallableByPath");

    // The path is resolved against this side's file system. A missing file, or a file that
    // BInstallable.make does not accept, both produce "notFound".
    BIFile file = BFileSystem.INSTANCE.findFile(new FilePath(request.getString("pathString")));
    BInstallable installable = null;

    if (file != null)
    {
      installable = BInstallable.make(file);
    }

    FoxMessage response = new FoxMessage();
    if (installable == null)
    {
      response.add("status", "notFound");
    }
    else
    {
      response.add("status", "ok");
      BogCodec.add(response, "payload", installable, null);
    }
    circuit.writeMessage(response);
    circuit.flush();
  }

  public void registerStationInstallable(BInstallable installable, DaemonSessionTaskListener dstl)
    throws Exception
  {
    if (isTraceOn())
      trace("c:registerStationInstallable");

    // The server reads the file itself from the ord sent below, so an installable without a file
    // ord is refused before a circuit is opened.
    if (installable.getInstallableFileOrd().isNull())
      throw new IllegalArgumentException("Installable has no associated file");

    FoxCircuit circuit = openCircuit("registerStationInstallable");

    FoxMessage request = new FoxMessage();
    request.add("name", installable.getInstallableName());
    request.add("fileName", installable.getInstallableFileName());
    BogCodec.add(request, "version", installable.getVersion(), null);
    BogCodec.add(request, "typeSpec", installable.getType().getTypeSpec(), null);
    // Unlike registerInstallable, no file bytes follow. Only the ord is sent, and the server
    // resolves it.
    BogCodec.add(request, "fileOrd", installable.getInstallableFileOrd(), null);

    circuit.writeMessage(request);
    circuit.flush();

    TaskListenerClient client = new TaskListenerClient(dstl);
    try
    {
      FoxMessage response;
      while (true)
      {
        // The loop ends at the first message of type "status". Every earlier message is offered to
        // the task client, which handles taskStatus and drops the rest.
        response = circuit.readMessage();
        if ("status".equals(response.getString("type")))
        {
          break;
        }
        else
        {
          client.handleMessage(response);
        }
      }
    }
    finally
    {
      // Reports a pending task as finished if the exchange ends early or readMessage throws.
      client.close();
    }
  }

  /**
   * registerStationInstallable
   */
  public void registerStationInstallable(FoxCircuit circuit)
    throws Exception
  {
    FoxMessage request = circuit.readMessage();

    if (isTraceOn())
      trace("s:registerStationInstallable");

    try
    {
      String name = request.getString("name");
      BVersion version = (BVersion)DecoderFactory.decode(request, "version", null);
      BTypeSpec typeSpec = (BTypeSpec)DecoderFactory.decode(request, "typeSpec", null);
      BOrd ord = (BOrd)DecoderFactory.decode(request, "fileOrd", null);

      LocalInstallableRegistry ir = LocalInstallableRegistry.getInstance();
      // The lookup uses the name, vendor version and resolved type. Any progress from the registry
      // search is forwarded to the client through TaskDispatcher.
      BInstallable installableObject = ir.findInstallable(name,
          version.getVendorVersion(),
          typeSpec.getResolvedType(),
          new TaskDispatcher(circuit));
      // The file is registered only when no matching installable already exists. The "ok" status
      // below is sent in both cases.
      if (installableObject == null)
      {
        BIFile file = (BIFile)ord.get();
        BInstallable installable = BInstallable.make(file);
        if (installable != null)
        {
          ir.register(installable, null);
        }
      }

      FoxMessage response = new FoxMessage();
      response.add("type", "status");
      response.add("status", "ok");
      circuit.writeMessage(response);
      circuit.flush();
    }
    finally
    {
      // The circuit is closed even if decoding or registration throws.
      circuit.close();
    }
  }

  /**
   * registerInstallable
   */
  public void registerInstallable(BInstallable installable, DaemonSessionTaskListener dstl)
    throws Exception
  {
    if (isTraceOn())
      trace("c:registerInstallable");

    if (installable.getInstallableFileOrd().isNull())
      throw new IllegalArgumentException("Installable has no associated file");

    // The installable's file is resolved here, because its bytes are read on this side and
    // streamed to the server.
    BIFile ifile = (BIFile)installable.getInstallableFileOrd().get();

    // Only files in a local file store are accepted. A null result from the ord is refused the
    // same way.
    if (ifile == null || !(ifile.getStore() instanceof BLocalFileStore))
      throw new IllegalArgumentException("Installable is not a local file");

    FoxCircuit circuit = openCircuit("registerInstallable");

    FoxMessage request = new FoxMessage();
    request.add("name", installable.getInstallableName());
    request.add("fileName", installable.getInstallableFileName());
    BogCodec.add(request, "version", installable.getVersion(), null);
    BogCodec.add(request, "typeSpec", installable.getType().getTypeSpec(), null);

    circuit.writeMessage(request);
    circuit.flush();

    TaskListenerClient client = new TaskListenerClient(dstl);
    try
    {
      FoxMessage response;
      while (true)
      {
        response = circuit.readMessage();
        if ("status".equals(response.getString("type")))
        {
          // Bytes are uploaded only when the server answered "continue". For any other status,
          // such as "duplicate", the loop ends without sending the file.
          if ("continue".equals(response.getString("status")))
          {
            OutputStream cos = new ChunkedOutputStream(circuit);
            InputStream fis = ifile.getInputStream();
            try
            {
              // Pipes exactly ifile.getSize() bytes into the chunked stream. That stream sends
              // them as "chunk" messages each time its buffer fills.
              FileUtil.pipe(fis, ifile.getSize(), cos);
            }
            finally
            {
              try { fis.close(); } catch (Exception e) {}
              // Closing the chunked stream sends the empty terminating chunk, waits for the
              // server's reply and closes the circuit.
              try { cos.close(); } catch (Exception e) {}
            }
          }
          break;
        }
        else
        {
          client.handleMessage(response);
        }
      }
    }
    finally
    {
      client.close();
    }
  }

  /**
   * registerInstallable
   */
  public void registerInstallable(FoxCircuit circuit)
    throws Exception
  {
    FoxMessage request = circuit.readMessage();

    if (isTraceOn())
      trace("s:registerInstallable");

    try
    {
      String name = request.getString("name");
      String fileName = request.getString("fileName");
      BVersion version = (BVersion)DecoderFactory.decode(request, "version", null);
      BTypeSpec typeSpec = (BTypeSpec)DecoderFactory.decode(request, "typeSpec", null);

      LocalInstallableRegistry ir = LocalInstallableRegistry.getInstance();
      // Checks the registry before asking for bytes, so an installable that is already present is
      // never uploaded again.
      BInstallable installableObject = ir.findInstallable(name,
          version.getVendorVersion(),
          typeSpec.getResolvedType(),
          new TaskDispatcher(circuit));
      FoxMessage response = new FoxMessage();
      // For a new installable, "continue" tells the client to start sending chunks. The registry
      // then reads the file content from the chunked stream under the given name and file name.
      if (installableObject == null)
      {
        response.add("type", "status");
        response.add("status", "continue");
        circuit.writeMessage(response);
        circuit.flush();

        InputStream chunkedInputStream = new ChunkedInputStream(circuit);
        ir.register(name, fileName, version, chunkedInputStream, null);
      }
      else
      {
        // "duplicate" tells the client to skip the upload. No chunk messages are expected after
        // it.
        response.add("type", "status");
        response.add("status", "duplicate");
        circuit.writeMessage(response);
        circuit.flush();
      }
    }
    finally
    {
      circuit.close();
    }
  }

  /**
   * getInstallables
   */
  public ClosableCursor getInstallables(
    boolean latest,
    boolean asSpecs,
    DaemonSessionTaskListener dstl,
    String includes,
    String excludes)
    throws Exception
  {
    if (isTraceOn())
      trace("c:getInstallables");

    FoxCircuit circuit = openCircuit("getInstallables");

    FoxMessage request = new FoxMessage();
    // latestOnly and sendSpec tell the server whether to keep only the latest entries and whether
    // to reply with lightweight specs rather than full installables.
    request.add("latestOnly", latest);
    request.add("sendSpec", asSpecs);
    // Absent filters are left out of the message, and the server reads them back as null through
    // getString's default.
    if (includes != null) request.add("includes", includes);
    if (excludes != null) request.add("excludes", excludes);

    circuit.writeMessage(request);
    circuit.flush();

    // The cursor forwards taskStatus messages to dstl while it waits for each result.
    return new GetInstallablesCursor(circuit, dstl);
  }

  /**
   * getInstallables
   */
  public ClosableCursor getInstallables(BDependency depend, DaemonSessionTaskListener dstl)
    throws Exception
  {
    if (isTraceOn())
      trace("c:getInstallables");

    FoxCircuit circuit = openCircuit("getInstallables");

    FoxMessage request = new FoxMessage();
    // Both flags are false, so a dependency query returns every matching installable as a full
    // object.
    request.add("latestOnly", false);
    request.add("sendSpec", false);
    BogCodec.add(request, "depend", depend, null);

    circuit.writeMessage(request);
    circuit.flush();

    return new GetInstallablesCursor(circuit, dstl);
  }

  /**
   * getInstallables
   */
  public void getInstallables(FoxCircuit circuit)
    throws Exception
  {
    FoxMessage request = circuit.readMessage();

    if (isTraceOn())
      trace("s:getInstallables");

    // Missing flags default to false, matching the dependency overload that sets both explicitly.
    boolean latestOnly = request.getBoolean("latestOnly", false);
    boolean sendSpec = request.getBoolean("sendSpec", false);

    String includes = request.getString("includes", null);
    String excludes = request.getString("excludes", null);

    FoxObject depend = (FoxObject)request.getOptional("depend");

    try
    {
      ClosableCursor installables = null;

      try
      {
        // When a dependency is present, the registry is queried by it alone, and latestOnly,
        // includes and excludes are not used.
        if (depend == null)
        {
          installables =
            LocalInstallableRegistry.getInstance().getInstallables(
              latestOnly,
              new TaskDispatcher(circuit),
              includes,
              excludes);
        }
        else
        {
          installables =
            LocalInstallableRegistry.getInstance().getInstallables(
              (BDependency)DecoderFactory.decode(depend, null),
              new TaskDispatcher(circuit));
        }

        // next(BInstallable.class) skips any registry entry that is not a BInstallable.
        while (installables.next(BInstallable.class))
        {
          BInstallable installable = (BInstallable)installables.get();

          FoxMessage response = new FoxMessage();
          // With sendSpec, each entry is reduced to a BInstallableSpec tagged "spec". Otherwise
          // the whole installable is sent tagged "installable". GetInstallablesCursor accepts both
          // tags.
          if (sendSpec)
          {
            response.add("type", "spec");
            BogCodec.add(response, "payload", BInstallableSpec.make(installable), null);
          }
          else
          {
            response.add("type", "installable");
            BogCodec.add(response, "payload", installable, null);
          }

          circuit.writeMessage(response);
          circuit.flush();
        }

        FoxMessage response = new FoxMessage();
        response.add("type", "end");
        circuit.writeMessage(response);
        circuit.flush();
      }
      finally
      {
        // The registry cursor is closed before the outer finally closes the circuit, and also when
        // an exception ends the loop.
        if (installables != null)
        {
          installables.close();
        }
      }
    }
    finally
    {
      circuit.close();
    }
  }

  /**
   * findInstallables
   */
  public BInstallable[] findInstallables(BDependency depend, DaemonSessionTaskListener dstl)
    throws Exception
  {
    if (isTraceOn())
      trace("c:findInstallable");

    FoxCircuit circuit = openCircuit("findInstallables");

    FoxMessage request = new FoxMessage();
    BogCodec.add(request, "depend", depend, null);

    circuit.writeMessage(request);
    circuit.flush();

    TaskListenerClient client = new TaskListenerClient(dstl);
    // Collects each "result" payload in arrival order. trim returns them as an array sized to the
    // count, which is cast to BInstallable[].
    Array installables = new Array(BInstallable.class);
    try
    {
      while (true)
      {
        FoxMessage response = circuit.readMessage();
        if (client.handleMessage(response))
        {
          continue;
        }
        else
        {
          // Types other than "result" and "end" are ignored, and reading continues.
          String responseType = response.getString("type");
          if (responseType.equals("result"))
          {
            installables.add(DecoderFactory.decode(response, "payload", null));
          }
          else if (responseType.equals("end"))
          {
            return (BInstallable[])installables.trim();
          }
        }
      }
    }
    finally
    {
      // Closes the task client and the circuit on every exit, including the normal return at
      // "end".
      client.close();
      circuit.close();
    }
  }

  /**
   * findInstallables
   */
  public void findInstallables(FoxCircuit circuit)
    throws Exception
  {
    FoxMessage request = circuit.readMessage();

    if (isTraceOn())
      trace("s:findInstallables");

    BDependency depend = (BDependency)DecoderFactory.decode(request, "depend", null);


    // Every match is written as a "result" before the "end". Registry progress goes to the client
    // through TaskDispatcher.
    BInstallable[] installables = LocalInstallableRegistry.getInstance().findInstallables(depend, new TaskDispatcher(circuit));
    for (int i = 0; i < installables.length; i++)
    {
      FoxMessage response = new FoxMessage();
      response.add("type", "result");
      BogCodec.add(response, "payload", installables[i], null);
      circuit.writeMessage(response);
    }

    FoxMessage response = new FoxMessage();
    response.add("type", "end");
    circuit.writeMessage(response);
    circuit.flush();
    circuit.close();
  }

  /**
   * findInstallable
   */
  public BInstallable findInstallable(BDependency depend, DaemonSessionTaskListener dstl)
    throws Exception
  {
    if (isTraceOn())
      trace("c:findInstallable");

    FoxCircuit circuit = openCircuit("findInstallable");

    FoxMessage request = new FoxMessage();
    BogCodec.add(request, "depend", depend, null);

    circuit.writeMessage(request);
    circuit.flush();

    // Progress messages are consumed until the server sends exactly one "result" or "notFound".
    TaskListenerClient client = new TaskListenerClient(dstl);
    try
    {
      while (true)
      {
        FoxMessage response = circuit.readMessage();
        if (client.handleMessage(response))
        {
          continue;
        }
        else
        {
          String responseType = response.getString("type");
          if (responseType.equals("result"))
          {
            // Returns the first result. The finally block then closes the task client and the
            // circuit.
            return (BInstallable)DecoderFactory.decode(response, "payload", null);
          }
          else if (responseType.equals("notFound"))
          {
            return null;
          }
        }
      }
    }
    finally
    {
      client.close();
      circuit.close();
    }
  }

  /**
   * findInstallable
   */
  public void findInstallable(FoxCircuit circuit)
    throws Exception
  {
    FoxMessage request = circuit.readMessage();

    if (isTraceOn())
      trace("s:findInstallable");

    BDependency depend = (BDependency)DecoderFactory.decode(request, "depend", null);

    // The registry search runs with a TaskDispatcher, so its progress reaches the client before
    // the final reply written below.
    BInstallable installable = LocalInstallableRegistry.getInstance().findInstallable(depend, new TaskDispatcher(circuit));
    FoxMessage response = new FoxMessage();
    if (installable == null)
    {
      response.add("type", "notFound");
    }
    else
    {
      response.add("type", "result");
      BogCodec.add(response, "payload", installable, null);
    }
    circuit.writeMessage(response);
    circuit.flush();
    circuit.close();
  }

////////////////////////////////////////////////////////////////
// Inner Class
////////////////////////////////////////////////////////////////

  public static class TaskDispatcher
    implements DaemonSessionTaskListener
  {
    /**
     * Server-side task listener bound to the handler's circuit. Each task event is written as a
     * "taskStatus" message and flushed at once, so the client sees progress before the handler's
     * final reply.
     */
    public TaskDispatcher(FoxCircuit circuit)
    {
      this.circuit = circuit;
    }

    /**
     * Sends the title, message, total and immediate flag, which are all the fields
     * TaskListenerClient needs to build its own DaemonSessionTask.
     */
    public void taskStarted(DaemonSessionTask task)
    {
      try
      {
        FoxMessage message = new FoxMessage();
        message.add("type", "taskStatus");
        message.add("id", "started");
        message.add("title", task.getTitle());
        message.add("message", task.getMessage());
        message.add("total", task.getTotal());
        message.add("immediate", task.isImmediate());
        circuit.writeMessage(message);
        circuit.flush();
      }
      catch (RuntimeException re)
      {
        throw re;
      }
      catch (Exception e)
      {
        throw new BajaRuntimeException(e);
      }
    }

    /**
     * An update carries the progress, message and immediate flag. The client applies them only if
     * it already holds a started task.
     */
    public synchronized void taskUpdated(DaemonSessionTask task)
    {
      try
      {
        FoxMessage message = new FoxMessage();
        message.add("type", "taskStatus");
        message.add("id", "updated");
        message.add("immediate", task.isImmediate());
        message.add("progress", task.getProgress());
        message.add("message", task.getMessage());
        circuit.writeMessage(message);
        circuit.flush();
      }
      catch (RuntimeException re)
      {
        throw re;
      }
      catch (Exception e)
      {
        throw new BajaRuntimeException(e);
      }
    }

    /**
     * The client reports the finish to its listener and drops its task, so a later close does not
     * report it again.
     */
    public void taskFinished(DaemonSessionTask task)
    {
      try
      {
        FoxMessage message = new FoxMessage();
        message.add("type", "taskStatus");
        message.add("id", "finished");
        message.add("immediate", task.isImmediate());
        message.add("progress", task.getProgress());
        message.add("message", task.getMessage());
        circuit.writeMessage(message);
        circuit.flush();
      }
      catch (RuntimeException re)
      {
        throw re;
      }
      catch (Exception e)
      {
        throw new BajaRuntimeException(e);
      }
    }

    /**
     * Cancellation is not offered, because nothing in this channel carries a cancel request back
     * to the server.
     */
    public boolean isCancelEnabled()
    {
      return false;
    }

    private FoxCircuit circuit;
  }

  private static class ValueCursor
    implements ClosableCursor
  {
    /**
     * Used by the job summary calls, whose server handlers send only "item" messages and one
     * "end". With no message clients, every message read goes straight to the type check.
     */
    public ValueCursor(FoxCircuit circuit)
    {
      this(circuit, new MessageClient[0]);
    }

    public ValueCursor(FoxCircuit circuit, MessageClient[] clients)
    {
      this.circuit = circuit;
      this.messageClients = clients;
    }

    public Context getContext()
    {
      return null;
    }

    /**
     * Returns false once closed. Otherwise it keeps reading until a message is not consumed by any
     * message client, and then judges it by its "type".
     */
    public boolean next()
    {
      if (circuit == null) return false;

      FoxMessage response = null;
      try
      {
        boolean done = false;
        while (!done)
        {
          done = true;
          response = circuit.readMessage();

          for (int i = 0; i < messageClients.length; i++)
          {
            if (messageClients[i].handleMessage(response))
            {
              done = false;
              break;
            }
          }
        }
      }
      catch (RuntimeException re)
      {
        throw re;
      }
      catch (Exception e)
      {
        throw new BajaRuntimeException(e);
      }

      try
      {
        String type = response.getString("type");
        // "end" ends the iteration without closing the circuit. "item" decodes the payload into
        // currentValue. Any other type raises IllegalStateException.
        if (type.equals("end"))
          return false;
        else if (type.equals("item"))
        {
          currentValue = (BValue)DecoderFactory.decode(response, "payload", null);
          return true;
        }
        else
        {
          throw new IllegalStateException("bad response type: " + type);
        }
      }
      catch (RuntimeException re)
      {
        throw re;
      }
      catch (Exception e)
      {
        throw new BajaRuntimeException(e);
      }
    }

    /**
     * Loads the component class by name on first use and caches it in the shared static field for
     * both cursor classes.
     */
    public boolean nextComponent()
    {
      return next(bComponentClass == null ? (bComponentClass = classForName("javax.baja.sys.BComponent")) : bComponentClass);
    }

    /**
     * Skips values that are not instances of c. It returns false only when next reaches "end".
     */
    public boolean next(Class c)
    {
      while (next())
      {
        if (c.isAssignableFrom(currentValue.getClass())) return true;
      }
      return false;
    }

    public BObject get()
    {
      return currentValue;
    }

    /**
     * Setting circuit to null makes a second close skip the circuit and makes later next calls
     * return false. The message clients are closed on every call.
     */
    public void close()
    {
      if (circuit != null)
      {
        // the fox stand-in's circuit reports a failed close; the cursor's close does not throw
        try { circuit.close(); } catch (java.io.IOException e) {}
        circuit = null;
      }
      for (int i = 0; i < messageClients.length; i++)
      {
        messageClients[i].close();
      }
    }

    /**
     * Holds the payload decoded by the last successful next, and is replaced on each "item".
     */
    private BValue currentValue;
    private FoxCircuit circuit;
    private MessageClient[] messageClients;
  }

  private static class GetInstallablesCursor
    implements ClosableCursor
  {
    /**
     * Wraps the caller's task listener, so registry progress sent by the server reaches dstl while
     * results are iterated.
     */
    public GetInstallablesCursor(FoxCircuit circuit, DaemonSessionTaskListener dstl)
    {
      this(circuit, new MessageClient[] { new TaskListenerClient(dstl) });
    }

    public GetInstallablesCursor(FoxCircuit circuit, MessageClient[] clients)
    {
      this.messageClients = clients;
      this.circuit = circuit;
    }

    public Context getContext()
    {
      return null;
    }

    /**
     * A message consumed by a message client restarts the outer F1 loop with a fresh read.
     * Messages of unknown type are skipped. "end" closes the cursor and returns false. Any
     * exception also closes it before being rethrown.
     */
    public boolean next()
    {
      try
      {
        F1: while (true)
        {
          boolean done = false;
          FoxMessage response = null;
          while (!done)
          {
            done = true;
            response = circuit.readMessage();

            for (int i = 0; i < messageClients.length; i++)
            {
              if (messageClients[i].handleMessage(response))
              {
                done = false;
                continue F1;
              }
            }
          }

          String type = response.getString("type");
          if (type.equals("end"))
            break;
          else if (type.equals("installable") || type.equals("spec"))
          {
            // Both "installable" and "spec" payloads are kept as a plain BObject, so callers cast
            // according to the sendSpec flag they requested.
            current = (BObject)DecoderFactory.decode(response, "payload", null);
            return true;
          }
        }
        close();
        return false;
      }
      catch (RuntimeException re)
      {
        close();
        throw re;
      }
      catch (Exception e)
      {
        close();
        throw new BajaRuntimeException(e);
      }
    }

    public boolean nextComponent()
    {
      return next(bComponentClass == null ? (bComponentClass = classForName("javax.baja.sys.BComponent")) : bComponentClass);
    }

    /**
     * Skips results that are not instances of c. When next runs out, the cursor is closed here as
     * well.
     */
    public boolean next(Class c)
    {
      while (next())
      {
        if (c.isAssignableFrom(current.getClass())) return true;
      }
      close();
      return false;
    }

    public BObject get()
    {
      return current;
    }

    /**
     * No null check is made, so each call closes the circuit again and closes every message
     * client.
     */
    public void close()
    {
      try { circuit.close(); } catch (java.io.IOException e) {}
      for (int i = 0; i < messageClients.length; i++)
      {
        messageClients[i].close();
      }
    }

    private BObject current = null;
    private FoxCircuit circuit;
    private MessageClient[] messageClients;
  }

  /**
   * Something that can consume selected messages read from a circuit before the cursor or stream
   * reading them sees them. handleMessage returns true when it took the message, and close is
   * called once the reader is done.
   */
  private interface MessageClient
  {
    public boolean handleMessage(FoxMessage response)
      throws Exception;
    public void close();
  }

  private static class TaskListenerClient
    implements MessageClient
  {
    /**
     * A null listener is replaced with NULL_TASK_LISTENER, so the handling below never needs a
     * null check.
     */
    public TaskListenerClient(DaemonSessionTaskListener listener)
    {
      this.listener = listener == null ? DaemonSessionTaskListener.NULL_TASK_LISTENER : listener;
    }

    /**
     * Returns true for every "taskStatus" message, even one with an unknown id. "started" always
     * builds a new task, while "updated" and "finished" are ignored when no task has started.
     */
    public boolean handleMessage(FoxMessage response)
      throws Exception
    {
      String responseType = response.getString("type");
      if (responseType.equals("taskStatus"))
      {
        String id = response.getString("id");
        if (id.equals("started"))
        {
          task =
            new DaemonSessionTask(
              response.getString("title"),
              response.getString("message"),
              response.getInt("total"));
          task.setImmediate(response.getBoolean("immediate"));
          listener.taskStarted(task);
        }
        else if (id.equals("updated"))
        {
          if (task != null)
          {
            task.setImmediate(response.getBoolean("immediate"));
            task.setProgress(response.getInt("progress"));
            task.setMessage(response.getString("message"));
            listener.taskUpdated(task);
          }
        }
        else if (id.equals("finished"))
        {
          if (task != null)
          {
            listener.taskFinished(task);
            // Clearing the task keeps close from reporting the same task as finished a second
            // time.
            task = null;
          }
        }
        return true;
      }
      else
      {
        return false;
      }
    }

    /**
     * If output ends or fails mid-task, the listener still receives one taskFinished for the open
     * task.
     */
    public void close()
    {
      if (task != null)
      {
        listener.taskFinished(task);
      }
    }

    public DaemonSessionTask task = null;
    public DaemonSessionTaskListener listener;
  }

  /**
   * An output stream which slices its output into fox messages
   */
  private static class ChunkedOutputStream
    extends OutputStream
  {
    /**
     * Bytes are buffered and sent as "chunk" messages. The buffer is Fox.circuitChunkSize less 256
     * bytes, so with a chunk size of 4096 it holds 3840 bytes, and writing 10000 bytes sends
     * chunks of 3840, 3840 and, on close, 2320.
     */
    public ChunkedOutputStream(FoxCircuit circuit)
    {
      this.circuit = circuit;
    }

    public void write(int b)
      throws IOException
    {
      buffer[count++] = (byte)(b & 0xFF);
      // The chunk is sent as soon as the buffer is full, so count never goes past buffer.length.
      if (count >= buffer.length) flush();
    }

    public void flush()
      throws IOException
    {
      // Only buffered bytes are sent, and an empty buffer sends nothing. That keeps a zero-length
      // chunk free to mean end of input.
      if (count > 0)
      {
        FoxMessage request = new FoxMessage();
        request.add("type", "chunk");
        request.add("chunk", buffer, count);
        writeMessage(request);
        count = 0;
      }
    }

    /**
     * The order matters: remaining bytes, then the empty chunk, then one reply from the receiver,
     * then the circuit is closed. A reply carrying an "error" field is raised as IOException only
     * after the circuit has been closed.
     */
    public void close()
      throws IOException
    {
      flush();

      // An empty chunk tells the receiving side that there is no more input.
      FoxMessage request = new FoxMessage();
      request.add("type", "chunk");
      request.add("chunk", buffer, 0);
      writeMessage(request);

      // Wait for the receiving side's response.

      FoxMessage response = readMessage();
      circuit.close();
      String errorMessage = response.getString("error", null);
      if (errorMessage != null)
      {
        throw new IOException(errorMessage);
      }
    }

    /**
     * Wraps readMessage's non-I/O exceptions in IOException, so the OutputStream methods keep
     * their declared exception type.
     */
    private FoxMessage readMessage()
      throws IOException
    {
      try
      {
        return circuit.readMessage();
      }
      catch (IOException ie)
      {
        throw ie;
      }
      catch (Exception e)
      {
        throw new IOException(e.toString());
      }
    }

    /**
     * Uses the same wrapping as readMessage, for message writes.
     */
    private void writeMessage(FoxMessage message)
      throws IOException
    {
      try
      {
        circuit.writeMessage(message);
      }
      catch (IOException ie)
      {
        throw ie;
      }
      catch (Exception e)
      {
        throw new IOException(e.toString());
      }
    }

    private byte[] buffer = new byte[Fox.circuitChunkSize - 256];
    private int count = 0;
    private FoxCircuit circuit;
  }

  private static class ChunkedInputStream
    extends InputStream
  {
    /**
     * Reads the chunk messages sent by ChunkedOutputStream. With no message clients, every message
     * read is treated as a chunk.
     */
    public ChunkedInputStream(FoxCircuit circuit)
    {
      this(circuit, new MessageClient[0]);
    }

    public ChunkedInputStream(FoxCircuit circuit, MessageClient[] clients)
    {
      this.circuit = circuit;
      this.messageClients = clients;
    }

    public int read()
      throws IOException
    {
      // available returns 0 for the empty terminating chunk, so read returns -1 at end of input.
      if (available() <= 0) return -1;
      return chunk[nextRead++] & 0xFF;
    }

    public int read(byte[] buffer)
      throws IOException
    {
      return read(buffer, 0, buffer.length);
    }

    /**
     * Copies only from the current chunk and never spans two messages. For example, a 100-byte
     * chunk with nextRead 60 and count 64 copies 40 bytes and returns 40.
     */
    public int read(byte[] buffer, int offset, int count)
      throws IOException
    {
      int availableCount = available();
      if (availableCount <= 0) return -1;

      int size = count > availableCount ? availableCount : count;
      System.arraycopy(chunk, nextRead, buffer, offset, size);
      nextRead += size;

      return size;
    }

    /**
     * When the current chunk is used up, this blocks to read the next message not consumed by a
     * message client, and returns that message's chunk length. The initial null chunk forces a
     * read on the first call.
     */
    public int available()
      throws IOException
    {
      try
      {
        if (chunk == null || nextRead >= chunk.length)
        {
          FoxMessage response = null;
          boolean done = false;
          while (!done)
          {
            done = true;

            response = circuit.readMessage();

            for (int j = 0; j < messageClients.length; j++)
            {
              if (messageClients[j].handleMessage(response))
              {
                done = false;
                break;
              }
            }
          }

          // Whatever message arrives is read through its "chunk" blob. The empty blob from the
          // sender's close gives a count of 0.
          chunk = response.getBlob("chunk");
          nextRead = 0;
        }
        return chunk.length - nextRead;
      }
      catch (IOException ie)
      {
        throw ie;
      }
      catch (RuntimeException re)
      {
        throw re;
      }
      catch (Exception e)
      {
        throw new BajaRuntimeException(e);
      }
    }

    /**
     * Writes the one reply that ChunkedOutputStream.close waits for. The message is empty, so it
     * has no "error" field and the sender's close does not throw.
     */
    public void close()
      throws IOException
    {
      try
      {
        circuit.writeMessage(new FoxMessage());
      }
      catch (IOException ie)
      {
        throw ie;
      }
      catch (RuntimeException re)
      {
        throw re;
      }
      catch (Exception e)
      {
        throw new BajaRuntimeException(e);
      }
    }

    private byte[] chunk = null;
    private FoxCircuit circuit;
    /**
     * Starts at -1, but the null chunk already triggers the first read, which sets nextRead to 0.
     */
    private int nextRead = -1;

    private MessageClient[] messageClients;

  }

  /**
   * Turns a missing class into NoClassDefFoundError, so the cursors' next methods need no checked
   * exception for the lookup.
   */
  static Class classForName(String s)
  {
    try { return Class.forName(s); }
    catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  }

  /**
   * Lazily filled cache of the component class, shared by ValueCursor and GetInstallablesCursor.
   */
  static Class bComponentClass;
}
