/*
 * Carries video stream commands over a Fox channel in both directions. On the client side, the
 * public methods build requests that carry a client name, an optional numeric proxy id and a
 * stream id, and send them to the station. On the station side, process dispatches each incoming
 * command to a private handler, which rebuilds a composite client key and passes it to the
 * StationSideVideoCoordinator. Video data reaches the client through a ClientSideVideoReceiver,
 * which is started on demand and feeds one input stream per stream id. The proxy id captured in
 * openVideoStream is reused by later close, pause, resume and parameter requests, so
 * openVideoStream must run first for those requests to carry it.
 */
package com.tridium.videoDriver.videoStream.fox;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.IVideoDestination;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.log.Log;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFoxVideoChannel
 * <p>
 * Fox channel carrying video stream requests between a client and the station.
 */
public class BFoxVideoChannel
        extends BFoxChannel {

  /**
   * Name under which the channel is registered and opened; BFoxVideoSource uses it to add a single
   * instance to the Fox channel registry prototype.
   */
  public static final String CHANNEL_NAME = "FoxVideoChannel";

  /**
   * Station-side coordinator shared by every request handler; it is created on demand in
   * sessionOpened or circuitOpened, and the handlers assume it is already set.
   */
  protected StationSideVideoCoordinator videoCoordinator;

  /**
   * Client-side remote session id, boxed so that null means not yet known; it is set by
   * openVideoStream and sent alongside the client name, and the station joins the two, e.g. name
   * "Wb" with id 7 becomes "Wb:7".
   */
  protected BInteger bWbProxyId;

  //region Type

  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BFoxVideoChannel.class);
  //endregion Type

  public BFoxVideoChannel() {
    super(CHANNEL_NAME);
    // Starts with no proxy id, so requests sent before the first openVideoStream carry only the
    // client name.
    resetProxyId();
  }

  protected static Log clientLog = Log.getLog("fox.videoChannel.client");
  protected static Log serverLog = Log.getLog("fox.videoChannel.server");

  @Override
  public void sessionOpened()
          throws Exception {
    // A coordinator may already exist if circuitOpened created one, so it is only made when
    // missing.
    if (videoCoordinator == null) {
      videoCoordinator = new StationSideVideoCoordinator();
    }
  }

  @Override
  public void sessionClosed(Throwable cause) {
    if (videoCoordinator != null) {
      // The reference is kept after stopping, so a later sessionOpened does not replace it.
      videoCoordinator.stopCoordinating();
    }
  }

  /**
   * Asks the station synchronously for the current parameters of one stream and decodes the
   * returned XML. Gives null when there is no connection, when the session is disconnected, or
   * when the station left the field out because its coordinator had no parameters.
   */
  public BPlaybackParams getPlaybackParamsForStream(String videoClientId, int videoStreamId)
          throws Exception {

    if (clientLog.isTraceOn()) {
      trace(clientLog, videoClientId, videoStreamId, "getPlaybackParamsForStream.");
    }

    FoxResponse response = sendRequestFromClientToStation("getPlaybackParamsForStream", videoClientId,
            videoStreamId, false);

    // no response when the connection to the station is unavailable
    if (response == null) {
      return null;
    }

    String playbackParamsXml = response.getString("playbackParams", null);

    if (clientLog.isTraceOn()) {
      trace(clientLog, videoClientId, videoStreamId, "playbackParamsXml=" + playbackParamsXml);
    }

    if (playbackParamsXml == null) {
      return null;
    }

    // The station encodes this field with ValueDocEncoder.marshal, so it decodes back to a
    // BPlaybackParams.
    BPlaybackParams bPlaybackParams = (BPlaybackParams) ValueDocDecoder.unmarshal(playbackParamsXml);
    return bPlaybackParams;
  }

  public void pauseVideoStream(String videoClientId, int videoStreamId)
          throws Exception {
    // Sent asynchronously, so no station reply or error reaches the caller; nothing is sent at all
    // while disconnected.
    sendRequestFromClientToStation("pauseVideoStream", videoClientId, videoStreamId, true);
  }

  public void resumeVideoStream(String videoClientId, int videoStreamId)
          throws Exception {
    sendRequestFromClientToStation("resumeVideoStream", videoClientId, videoStreamId, true);
  }

  /**
   * Station handler; the trace in finally is logged even when the coordinator throws.
   */
  protected FoxResponse resumeVideoStream(FoxRequest request)
          throws Exception {
    String videoClientId = request.getString("videoClient", "Wb");
    try {
      // getInt without a default throws when the field is absent; that is how a
      // request without a proxy id is detected.
      int proxyClientId = request.getInt("videoClientId");
      videoClientId = new StringBuffer().append(videoClientId).append(':').append(proxyClientId).toString();
    }
    catch (Exception ignore) { // NOTE: This video client does not have a unique integer in this station. Using unique name instead
      if (BFoxVideoChannel.serverLog.isTraceOn()) {
        BFoxVideoChannel.serverLog.trace("NOTE: Resuming video stream...this video client does not have a unique" +
                " integer in this server. This must be enterprise video support. Using unique name instead: " +
                videoClientId);
      }
    }
    // Unlike the client name, the stream id has no default, so a request missing it fails here
    // before the coordinator is touched.
    int videoStreamId = request.getInt("videoStreamId");
    try {
      videoCoordinator.resumeVideoStream(videoClientId, videoStreamId);
      return new FoxResponse(request);
    }
    finally {
      if (BFoxVideoChannel.serverLog.isTraceOn()) {
        trace(BFoxVideoChannel.serverLog, videoClientId, videoStreamId, "DONE: resumeVideoStream.");
      }
    }
  }

  //region Client side as Fox Client
  public InputStream openVideoStream(BObject videoSource, String videoClientId, BPlaybackParams playbackParams,
                                     int videoStreamId, IVideoDestination videoDestination,
                                     FoxVideoStream foxVideoStream)
          throws Exception {

    // The receiver is made ready and registered for this stream id before the station is asked to
    // open the stream; the request is then sent synchronously and the station's echoed parameters
    // are copied back into playbackParams.
    if (clientLog.isTraceOn()) {
      trace(clientLog, videoClientId, videoStreamId, "Open Video Stream" + "{Video Source Ord = " + playbackParams.getVideoSourceOrd() +
              '}');
    }

    FoxRequest request = makeRequest("openVideoStream");

    try {
      // The lookup throws when the source has no Fox session or a non-Fox one; in that case no
      // videoClientId is added and the station falls back to the bare client name.
      int videoStationRemoteSessionId =
              BFoxVideoSource.getFoxWorkbenchRemoteSessionId(videoSource);
      bWbProxyId = BInteger.make(videoStationRemoteSessionId);
      request.add("videoClientId", bWbProxyId.getInt());
    }
    catch (Exception e) {
      if (clientLog.isTraceOn()) {
        trace(clientLog, videoClientId, videoStreamId,
                "Unable to look-up videoClientId. This is ok if the video server's videoDriver.jar is created after " +
                        "April 1, 2009.");
      }
    }

    request.add("videoClient", videoClientId);
    request.add("videoStreamId", videoStreamId);

    // Playback parameters travel as an XML document string; the station decodes them with
    // extractPlaybackParms.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ValueDocEncoder re = new ValueDocEncoder(baos);
    re.encodeDocument(playbackParams);
    re.flush();
    re.close();

    request.add("playbackParams", new String(baos.toByteArray()));

    ClientVideoInputStream clientVideoInputStream;

    // One receiver serves all streams of this channel; a new one is started only when none exists
    // or the previous one reports it is done.
    if (videoReceiver == null || videoReceiver.isDone()) {
      if (clientLog.isTraceOn()) {
        trace(clientLog, videoClientId, videoStreamId, "openVideoStream() start videoReceiver");
      }
      videoReceiver = new ClientSideVideoReceiver(this, videoClientId, bWbProxyId);
      videoReceiver.startVideoReceiver();
    }
    // Registering the stream before sending the request means the receiver already has a
    // destination for this stream id when the station starts sending.
    clientVideoInputStream =
            videoReceiver.getInputStream(videoStreamId, videoDestination, foxVideoStream);

    // Send request to open stream.
    try {
      FoxResponse response = sendSync(request);
      if (clientLog.isTraceOn()) {
        trace(clientLog, videoClientId, videoStreamId, "openVideoStream() sent openVideoStream request ");
      }

      // The station returns the parameters it encoded; they overwrite the caller's object in
      // place.
      playbackParams.copyFrom(extractPlaybackParms(response));

    }
    catch (Exception e) {
      // If the send fails, the input stream that was already registered is closed and the original
      // exception is rethrown.
      clientVideoInputStream.close();
      throw e;
    }

    // Return the InputStream fed by the video receiver for this stream.
    return clientVideoInputStream;
  }

  /**
   * Asks the station to close one stream asynchronously. Nothing is sent when there is no
   * connection, no session, or a disconnected session; unlike sendRequestFromClientToStation, a
   * null session also skips the send.
   */
  protected void closeVideoStream(String videoClientId, int streamNumber)
          throws Exception {
    if (clientLog.isTraceOn()) {
      trace(clientLog, videoClientId, streamNumber, "Close Video Stream");
    }

    BFoxClientConnection conn = getClientConnection();

    if (conn == null) {
      return;
    }

    BFoxSession fcSession = conn.getFoxSession();

    if (fcSession == null) {
      return;
    }

    if (fcSession.isConnected() == false) {
      if (clientLog.isTraceOn()) {
        clientLog.trace("Unable to ask station to close video stream" +
                " - connection lost. Video stream id = " + streamNumber +
                " Video client id = " + videoClientId);
      }
      return;
    }

    FoxRequest closeRequest = makeRequest("closeVideoStream");
    if (bWbProxyId != null) {
      closeRequest.add("videoClientId", bWbProxyId.getInt());
      // If the caller's name already ends in ':' plus the proxy id's text, that suffix is removed,
      // because the station appends it again and would otherwise get it twice.
      String pid = ":" + bWbProxyId;
      if (videoClientId.endsWith(pid)) {
        String vi = videoClientId.substring(0, videoClientId.length() - pid.length());
        closeRequest.add("videoClient", vi);
      }
      else {
        closeRequest.add("videoClient", videoClientId);
      }
    }
    else {
      closeRequest.add("videoClient", videoClientId);
    }

    closeRequest.add("videoStreamId", streamNumber);
    if (clientLog.isTraceOn()) {
      trace(clientLog, closeRequest, "Send:closeVideoStream");
    }
    sendAsync(closeRequest);
  }

  /**
   * Decodes the playbackParams field of either a request or a response. An absent or empty field
   * and any decoding error all give null, so callers must allow for null.
   */
  private final BPlaybackParams extractPlaybackParms(FoxMessage response) {

    try {
      String parmsXml = response.getString("playbackParams", "");
      if (parmsXml.length() == 0) {
        return null;
      }
      ValueDocDecoder re =
              new ValueDocDecoder(new ByteArrayInputStream(parmsXml.getBytes()));
      return (BPlaybackParams) re.decodeDocument();
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * Shared sender for the pause, resume and parameter requests. Gives null without sending when
   * there is no connection or the session is disconnected, null after an async send, and otherwise
   * the synchronous reply. A null session does not stop the send here.
   */
  private final FoxResponse sendRequestFromClientToStation(String requestId, String videoClientId,
                                                           int videoStreamId, boolean async)
          throws Exception {

    BFoxClientConnection conn = getClientConnection();

    if (conn == null) {
      return null;
    }

    BFoxSession fcSession = conn.getFoxSession();

    if (fcSession != null && (fcSession.isConnected() == false)) {
      if (clientLog.isTraceOn()) {
        trace(clientLog, videoClientId, videoStreamId, "Request id " +
                requestId + " - connection lost.");
      }
      return null;
    }

    FoxRequest request = makeRequest(requestId);

    // Send the proxy id on its own and strip it from the client name if it was appended there.
    if (bWbProxyId != null) {

      request.add("videoClientId", bWbProxyId.getInt());

      // Same suffix stripping as in closeVideoStream, so the station rebuilds the key exactly
      // once.
      String pid = ":" + bWbProxyId;
      if (videoClientId.endsWith(pid)) {
        String vi = videoClientId.substring(0, videoClientId.length() - pid.length());
        request.add("videoClient", vi);
      }
      else {
        request.add("videoClient", videoClientId);
      }
    }
    else {
      request.add("videoClient", videoClientId);
    }

    request.add("videoStreamId", videoStreamId);
    if (clientLog.isTraceOn()) {
      trace(clientLog, videoClientId, videoStreamId, "Send:" + requestId);
    }
    if (async) {
      sendAsync(request);
      return null;
    }
    return sendSync(request);
  }
  //endregion Client side as Fox Client

  //region Station side as Fox Server

  public void circuitOpened(FoxCircuit circuit)
          throws Throwable {
    // A video circuit gets a coordinator, created if missing, which streams to that circuit; any
    // other circuit is handled by the base channel.
    if (circuit.command == "FoxVideoCircuit") {
      if (BFoxVideoChannel.serverLog.isTraceOn()) {
        BFoxVideoChannel.serverLog.trace("circuitOpened: FoxVideoCircuit");
      }
      if (videoCoordinator == null) {
        videoCoordinator = new StationSideVideoCoordinator();
      }
      videoCoordinator.coordinateVideoForClient(circuit);
    }
    else {
      super.circuitOpened(circuit);
    }
  }

  /**
   * Station entry point that dispatches on the command name. closeVideoStream answers with a null
   * response, and an unknown command throws InvalidCommandException.
   */
  public FoxResponse process(FoxRequest request)
          throws Throwable {
    final String command = request.command;
    if (serverLog.isTraceOn()) {
      trace(serverLog, request, "receive:" + command);
    }
    if (command == "openVideoStream") {
      return openVideoStream(request);
    }
    if (command == "closeVideoStream") {
      closeVideoStream(request);
      return null;
    }
    if (command == "pauseVideoStream") {
      return pauseVideoStream(request);
    }
    if (command == "resumeVideoStream") {
      return resumeVideoStream(request);
    }
    if (command == "getPlaybackParamsForStream") {
      return getPlaybackParamsForStream(request);
    }
    throw new InvalidCommandException(command);
  }

  /**
   * Station handler: the coordinator is given the decoded parameters, the composite key and the
   * stream id, and the same parameters are encoded back into the response, where the client copies
   * them into its own object.
   */
  private final FoxResponse openVideoStream(FoxRequest request)
          throws Exception {
    String videoClientId = request.getString("videoClient", "Wb");

    try {
      // As in resumeVideoStream, getInt without a default throws when the proxy id is absent,
      // leaving the bare name; e.g. "Wb" plus 7 becomes "Wb:7".
      int proxyClientId = request.getInt("videoClientId");
      videoClientId = new StringBuffer().append(videoClientId).append(':').append(proxyClientId).toString();
    }
    catch (Exception ignore) { // NOTE: This video client does not have a unique integer in this station. Using unique name instead
      if (serverLog.isTraceOn()) {
        serverLog.trace("NOTE: This video client does not have a unique integer in this server." +
                " This must be enterprise video support. Using unique name instead: " +
                videoClientId);
      }
    }

    int videoStreamId = request.getInt("videoStreamId");

    try {
      // extract playback parms from the request and copy into response for return to client
      FoxResponse response;

      BPlaybackParams pp = extractPlaybackParms(request);

      if (serverLog.isTraceOn()) {
        trace(serverLog, videoClientId, videoStreamId, "Open Video Stream{Video Source Ord = " + pp.getVideoSourceOrd() + '}');
      }

      videoCoordinator.openStreamAsync(
              pp,
              videoClientId,
              videoStreamId);

      response = new FoxResponse(request);

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ValueDocEncoder re = new ValueDocEncoder(baos);
      re.encodeDocument(pp);
      re.flush();
      re.close();

      response.add("playbackParams", new String(baos.toByteArray()));

      return response;
    }
    finally {
      if (serverLog.isTraceOn()) {
        trace(serverLog, videoClientId, videoStreamId, "Done: openVideoStream.");
      }
    }
  } // open video stream

  /**
   * Unlike the other handlers, reads the proxy id with a -1 default and appends it only when it is
   * non-negative, so a missing field gives the bare name without relying on an exception; e.g.
   * "Wb" with id 3 gives "Wb:3".
   */
  private final FoxResponse pauseVideoStream(FoxRequest request)
          throws Exception {

    String videoClientId = request.getString("videoClient", "Wb");

    int proxyClientId = request.getInt("videoClientId", -1);
    if (proxyClientId >= 0) {
      videoClientId = new StringBuffer().append(videoClientId).append(':').append(proxyClientId).toString();
    }

    int videoStreamId = request.getInt("videoStreamId");
    try {
      videoCoordinator.pauseVideoStream(videoClientId, videoStreamId);

      FoxResponse response = new FoxResponse(request);
      return response;
    }
    finally {
      if (serverLog.isTraceOn()) {
        trace(serverLog, videoClientId, videoStreamId, "DONE: pauseVideoStream.");
      }
    }
  }

  /**
   * Leaves playbackParams out of the response when the coordinator has none, which the client then
   * reads as null.
   */
  private final FoxResponse getPlaybackParamsForStream(FoxRequest request)
          throws Exception {
    String videoClientId = request.getString("videoClient", "Wb");
    try {
      int proxyClientId = request.getInt("videoClientId");
      videoClientId = new StringBuffer().append(videoClientId).append(':').append(proxyClientId).toString();
    }
    catch (Exception ignore) { // NOTE: This video client does not have a unique integer in this station. Using unique name instead
      if (BFoxVideoChannel.serverLog.isTraceOn()) {
        BFoxVideoChannel.serverLog.trace("Getting playback params for video stream...this video client does not have a unique" +
                " integer in this server. This must be enterprise video support. Using unique name instead: " +
                videoClientId);
      }
    }
    int videoStreamId = request.getInt("videoStreamId");

    try {
      BPlaybackParams playbackParams = videoCoordinator.getPlaybackParamsForStream(videoClientId, videoStreamId);
      FoxResponse response = new FoxResponse(request);

      if (playbackParams != null) {

        response.add("playbackParams", ValueDocEncoder.marshal(playbackParams));

      }
      return response;
    }
    finally {
      if (BFoxVideoChannel.serverLog.isTraceOn()) {
        trace(BFoxVideoChannel.serverLog, videoClientId, videoStreamId, "DONE: getPlaybackParamsForStream.");
      }
    }
  }

  /**
   * Produces no reply body; process returns null for it, matching the client's asynchronous close.
   */
  private final void closeVideoStream(FoxRequest request)
          throws Exception {

    String videoClientId = request.getString("videoClient", "Wb");

    try {
      int proxyClientId = request.getInt("videoClientId");
      videoClientId = new StringBuffer().append(videoClientId).append(':').append(proxyClientId).toString();
    }
    catch (Exception ignore) { // NOTE: This video client does not have a unique integer in this station. Using unique name instead
      if (BFoxVideoChannel.serverLog.isTraceOn()) {
        BFoxVideoChannel.serverLog.trace("NOTE: This video client does not have a unique" +
                " integer in this server. This must be enterprise video support. Using unique" +
                " name instead: " + videoClientId);
      }
    }

    int videoStreamId = request.getInt("videoStreamId");

    try {
      videoCoordinator.closeVideoStream(videoClientId, videoStreamId);
    }
    finally {
      if (serverLog.isTraceOn()) {
        // Uses the request-based trace, which parses the key again from the raw fields rather than
        // using the one built above.
        trace(serverLog, request, "DONE: closeVideoStream.");
      }
    }
  }
  //endregion Station side as Fox Server

  //region Trace helpers
  protected void trace(Log log, FoxRequest request, String message) {
    // Builds the same composite key as the handlers, but tolerates every missing field: the name
    // defaults to "Wb", the proxy suffix is skipped, and the stream id shows as -1.
    String videoClientId = "Wb";
    try {
      videoClientId = request.getString("videoClient");
    }
    catch (Exception ignore) {
    }
    int videoClientProxyId = -1;
    try {
      int clid = request.getInt("videoClientId");
      videoClientId = new StringBuffer().append(videoClientId).append(':').append(clid).toString();
    }
    catch (Exception ignore) {
    }
    int videoStreamId = -1;
    try {
      videoStreamId = request.getInt("videoStreamId");
    }
    catch (Exception ignore) {
    }
    trace(log, videoClientId, videoStreamId, message);
  }

  protected void trace(Log log, String videoClientID, int streamId, String message) {
    log.trace(dtag(videoClientID, streamId) + message);
  }

  protected void trace(Log log, String videoClientID, int streamId, String message, Exception e) {
    log.trace(dtag(videoClientID, streamId) + message, e);
  }

  private final String dtag(String videoClientID, int streamId) {
    // Log prefix; e.g. "Wb:3" with stream 5 gives "Wb:3{vsId:5}".
    return videoClientID + "{vsId:" + streamId + '}';
  }
  //endregion Trace helpers

  private final void resetProxyId() {
    bWbProxyId = null;
  }

  /**
   * Client-side receiver shared across this channel's streams; openVideoStream replaces it once it
   * reports done.
   */
  protected ClientSideVideoReceiver videoReceiver;
}
