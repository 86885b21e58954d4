/*
 * Runs the signalling WebSocket for video calls and turns server frames into delegate callbacks.
 * connect builds the socket URL from the API base URL and adds a bearer token. After the server's
 * welcome frame it subscribes to the lobby channel. Every outgoing command is JSON of the form
 * {command, identifier, data}, where identifier and data are nested JSON strings. When a call is
 * accepted, the server replies with a session id and token. These are stored and used for the
 * session-channel subscription and all later SDP and ICE messages. Connection errors reach
 * observers as plain strings through the subject.
 */
package com.elbetec.praxis_app.videochat.server;

import io.reactivex.rxjava3.subjects.PublishSubject;

import com.neovisionaries.ws.client.WebSocketAdapter;

import android.util.Log;

import app.core.ServiceLocator;

import com.elbetec.praxis_app.core.services.AuthTokenService;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import io.reactivex.rxjava3.core.Observable;

public class OVSService extends WebSocketAdapter {
  private static final String TAG = "videochat.OVSService";

  /**
   * isConnected becomes true only in onConnected. Both flags are cleared in onDisconnected.
   */
  public boolean isConnected = false;
  public boolean isConnecting = false;
  /**
   * Incoming frames call delegate for session events and lobbyDelegate for lobby events. Each must
   * be set before a matching frame arrives, or the dispatch throws NullPointerException.
   */
  public OVSServiceDelegate delegate;
  public OVSServiceLobbyDelegate lobbyDelegate;
  /**
   * Emits error-message strings from connect and onConnectError.
   */
  private final PublishSubject subject = PublishSubject.create();

  private WebSocket socket;
  private String userToken;
  private String userId;
  /**
   * Set only by doCallConnect. Until then both are null, and org.json drops null values, so the
   * session identifier holds only the channel.
   */
  private Integer sessionId;
  private String sessionToken;
  private final WebSocketFactory webSocketFactory = new WebSocketFactory();
  
  public OVSService() {}

  private String createLobbyIdentifier(){
    JSONObject info = new JSONObject();
    try {
      info.put("channel", "OvsLobbyChannel");
    } catch (Exception e) {
      e.printStackTrace();
      Log.d(TAG, "createLobbyIdentifier error: " + e.getMessage());
    }

    // Returned as a string because the identifier is sent as a string value inside each command.
    return info.toString();
  }

  private String createSessionIdentifier(){
    JSONObject info = new JSONObject();
    try {
      info.put("channel", "OvsSessionChannel");
      info.put("session_id", sessionId);
      info.put("session_token", sessionToken);
    } catch (Exception e){
      e.printStackTrace();
      Log.d(TAG, "createSessionIdentifier error: " + e.getMessage());
    }
    return info.toString();
  }

  /**
   * Connects to the socket
   */
  public void connect() {
    isConnecting = true;
    try {
      NetworkingService networkingService = ServiceLocator.getInstance().getService(NetworkingService.class);
      // An https base becomes wss and an http base becomes ws. The fixed path and query are
      // appended directly, so the base URL has to end with a slash.
      String url = networkingService.getApiBaseUrl().replace("https://", "wss://").replace("http://", "ws://") + "cable?version=1&patient_api=1";
      AuthTokenService authTokenService =  ServiceLocator.getInstance().getService(AuthTokenService.class);
      String token = authTokenService.getAuthToken().accessToken;

      socket = webSocketFactory.createSocket(url).addHeader("Authorization","Bearer " + token);
      
      Log.d(TAG, "connecting to socket: " + socket.getURI());

      // The adapter is registered before connecting so that connect, error and message callbacks
      // reach this object.
      socket.addListener(this);
      // This library's connect blocks until the handshake succeeds or throws, so the calling
      // thread waits.
      socket.connect();
    } catch (Exception e) {
        if (e.getMessage() != null) {
            subject.onNext(e.getMessage());
        }
        e.printStackTrace();
        Log.d(TAG, "connect error: " + e.getMessage());
    }
  }

  /**
   * Disconnects from the socket
   */
  public void disconnect() {
    // Does nothing if connect was never called.
    if (socket != null) {
      try {
        socket.disconnect();
      }catch (Exception e) {
        e.printStackTrace();
        Log.d(TAG, "disconnect error: " + e.getMessage());
      }
    }
  }

  /**
   * Sent on the lobby channel. The server's accept_call reply is handled in onTextMessage, which
   * then subscribes to the session.
   */
  public void doAcceptCall() {
    Log.d(TAG, "accepting incoming call");

    String identifier = createLobbyIdentifier();
    JSONObject data = new JSONObject();

    try {
        data.put("action", "do_accept_call");
        data.put("accept", true);
    } catch (Exception e) {
      e.printStackTrace();
      Log.d(TAG, "doAcceptCall error1: " + e.getMessage());
    }

    JSONObject msg = new JSONObject();

    try {
      msg.put("command", "message");
      msg.put("identifier", identifier);
      // Example output:
      // {"command":"message","identifier":"{\"channel\":\"OvsLobbyChannel\"}","data":"{\"action\":\"do_accept_call\",\"accept\":true}"},
      // with data double-encoded.
      msg.put("data", data.toString());
    } catch (Exception e) {
      e.printStackTrace();
      Log.d(TAG, "doAcceptCall error2: " + e.getMessage());
    }

    String text = msg.toString();
    socket.sendText(text);
  }

  public void doCloseSession() {
    // Uses the session id and token stored by the last doCallConnect.
    String identifier = createSessionIdentifier();

    JSONObject data = new JSONObject();
    try {
      data.put("action", "do_close_session");
    } catch (Exception e) {
      e.printStackTrace();
      Log.d(TAG, "doCloseSession error1: " + e.getMessage());
    }

    JSONObject msg = new JSONObject();
    try {
      msg.put("command", "message");
      msg.put("identifier", identifier);
      msg.put("data", data.toString());
    } catch (Exception e) {
      e.printStackTrace();
      Log.d(TAG, "doCloseSession error2: " + e.getMessage());
    }

    String text = msg.toString();
    Log.d(TAG, "send doCloseSession: " + text);
    socket.sendText(text);
  }

  /**
   * Stores the session credentials for every later session-channel message, then subscribes to
   * that channel.
   */
  public void doCallConnect(Integer sessionId, String sessionToken) {
    this.sessionId = sessionId;
    this.sessionToken = sessionToken;
    String identifier = createSessionIdentifier();

    JSONObject msg = new JSONObject();

    try {
      msg.put("command", "subscribe");
      msg.put("identifier", identifier);
    } catch (Exception e) {
      e.printStackTrace();
      Log.d(TAG, "doCallConnect error: " + e.getMessage());
    }

    String text = msg.toString();
    socket.sendText(text);
  }

  public void sendSessionDescription( SessionDescription description ) {
    String identifier = createSessionIdentifier();
    
    JSONObject descriptionData = new JSONObject();

    try {
      descriptionData.put("action", "do_send_session_description");
      JSONObject sessionDescription = new JSONObject();
      // canonicalForm yields the lowercase WebRTC type name, such as offer or answer, which
      // fromCanonicalForm reverses on receipt.
      sessionDescription.put("type", description.type.canonicalForm());
      sessionDescription.put("sdp", description.description);

      descriptionData.put("session_description", sessionDescription);
    } catch (Exception e) {
      e.printStackTrace();
      Log.d(TAG, "sendSessionDescription error1: " + e.getMessage());
    }

    JSONObject msg = new JSONObject();
    try {
      msg.put("command", "message");
      msg.put("identifier", identifier);
      msg.put("data", descriptionData.toString());
    } catch (Exception e) {
      e.printStackTrace();
      Log.d(TAG, "sendSessionDescription error2: " + e.getMessage());
    }

    String text = msg.toString();
    Log.d(TAG, "send descr: " + text);
    socket.sendText(text);
  }

  public void sendCandidate( IceCandidate candidate) {
    String identifier = createSessionIdentifier();
    JSONObject data = new JSONObject();
    
    try {
      data.put("action", "do_send_candidate");
      JSONObject info = new JSONObject();
      // These keys are the ones read back in the candidate branch of onTextMessage.
      info.put("sdpMLineIndex", candidate.sdpMLineIndex);
      info.put("candidate", candidate.sdp);
      info.put("sdpMid", candidate.sdpMid);
      data.put("candidate", info);
    } catch (Exception e) {
      e.printStackTrace();
      Log.d(TAG, "sendCandidate error1: " + e.getMessage());
    }

    JSONObject msg = new JSONObject();
    try {
      msg.put("command", "message");
      msg.put("identifier", identifier);
      msg.put("data", data.toString());
    }  catch (Exception e) {
      e.printStackTrace();
      Log.d(TAG, "sendCandidate error2: " + e.getMessage());
    }

    String text = msg.toString();
    Log.d(TAG, "send candidate: " + text);
    socket.sendText(text);
  }

  public void doDeclineCall() {
    Log.d(TAG, "declining incoming call");
    String identifier = createLobbyIdentifier();
    
    JSONObject data = new JSONObject();
    try {
      // Reuses the accept action with accept set to false.
      data.put("action", "do_accept_call");
      data.put("accept", false);
    } catch (Exception e) {
      e.printStackTrace();
      Log.d(TAG, "doDeclineCall error1: " + e.getMessage());
    }

    JSONObject msg = new JSONObject();

    try {
      msg.put("command", "message");
      msg.put("identifier", identifier);
      msg.put("data", data.toString());
    } catch (Exception e) {
      e.printStackTrace();
      Log.d(TAG, "doDeclineCall error2: " + e.getMessage());
    }

    String text = msg.toString();

    // Of the senders, only this one checks for a missing socket.
    if (socket != null) {
      socket.sendText(text);
    } else {
      Log.d(TAG, "doDeclineCall error3: socket is null ");
    }
  }

  public void doPong() {
    Log.d(TAG, "pong");
    String identifier = createLobbyIdentifier();
    JSONObject data = new JSONObject();

    try {
      data.put("action", "do_pong");
    } catch (Exception e) {
      e.printStackTrace();
      Log.d(TAG, "doPong error1: " + e.getMessage());
    }

    JSONObject msg = new JSONObject();
    try {
      msg.put("command", "message");
      msg.put("identifier", identifier);
      msg.put("data", data.toString());
    } catch (Exception e) {
      e.printStackTrace();
      Log.d(TAG, "doPong error2: " + e.getMessage());
    }

    String text = msg.toString();
    socket.sendText(text);
  }

  public void doEnterLobby() {
    Log.d(TAG, "entering lobby");
    // Called automatically when the server sends its welcome frame.
    String identifier = createLobbyIdentifier();

    JSONObject msg = new JSONObject();

    try {
      msg.put("command", "subscribe");
      msg.put("identifier", identifier);
    } catch (Exception e) {
      e.printStackTrace();
      Log.d(TAG, "doEnterLobby error: " + e.getMessage());
    }

    String text = msg.toString();
    socket.sendText(text);
  }

  /**
   * Observable changes
   */
  public Observable getSubject() {
    return subject;
  }

  @Override
  public void onTextMessage(WebSocket websocket, String text) throws JSONException {
    Log.d(TAG, "got message: " + text);
    // Text that is not a JSON object throws JSONException out of this callback.
    JSONObject json = new JSONObject(text);

    if (json.has("type")) {
      // The welcome frame returns right after subscribing. A ping frame notifies lobbyDelegate and
      // does not return, so the checks below still run on it.
      String info = json.getString("type");
      if(info.equals("welcome")) {
        doEnterLobby();
        return;
      }
      if (info.equals("ping")) {
        lobbyDelegate.onPing();
      }
    }

    if (json.has("action")) {
      String action = json.getString("action");
      if (action.equals("update_client")) {
        lobbyDelegate.onUpdateRequired();
        return;
      }
    }

    if (json.has("message")) {
      JSONObject message = json.getJSONObject("message");
      if (message.has("action")) {
        String action = message.getString("action");
  
        if (action.equals("status")) {
          // getJSONObject throws JSONException if payload is missing. When user_connected is
          // absent, no delegate is called.
          JSONObject payload = message.getJSONObject("payload");
  
          if (payload.has("user_connected")) {
            boolean doctorOnline = payload.getBoolean("user_connected");
            if (doctorOnline) {
              lobbyDelegate.onDoctorOnline();
            }
            else {
              lobbyDelegate.onDoctorOffline();
            }
          }
          return;
        }

        if (action.equals("user_connect")) {
          lobbyDelegate.onDoctorOnline();
          return;
        }

        if (action.equals("user_disconnect")) {
          lobbyDelegate.onDoctorOffline();
          return;
        }

        if (action.equals("recipient_disconnected")) {
          delegate.onDoctorEndedCall();
          return;
        }

        if (action.equals("call")) {
          message.getJSONObject("payload");
          lobbyDelegate.onDoctorCall();
          return;
        }

        // A ping inside message is ignored, unlike the top-level ping frame.
        if (action.equals("ping")) { 
          return;
        }

        if (action.equals("accept_call")) {
          JSONObject payload = message.getJSONObject("payload");
          if (payload.has("success")) {
            boolean success = payload.getBoolean("success");
            if (success) {
              int sessionId = payload.getInt("session_id");
              String sessionToken = payload.getString("session_token");
              // Subscribes to the session channel before any SDP or candidate can be sent on it.
              this.doCallConnect(sessionId,sessionToken);
            } else {
              delegate.doCallBreak();
            }
          }
          return;
        }

        if (action.equals("session_description")) {
          JSONObject payload = message.getJSONObject("payload");
          JSONObject description = payload.getJSONObject("session_description");
          // The type string is mapped back with fromCanonicalForm, which is the inverse of
          // sendSessionDescription.
          SessionDescription session = new SessionDescription(SessionDescription.Type.fromCanonicalForm(description.getString("type")), description.getString("sdp"));
          
          delegate.onGotSessionDescription(session);
          return;
        }

        if (action.equals("candidate")) {
          JSONObject payload = message.getJSONObject("payload");
          JSONObject candidate = payload.getJSONObject("candidate");
          // The IceCandidate constructor takes sdpMid, then the m-line index, then the candidate
          // string.
          IceCandidate c = new IceCandidate(candidate.getString("sdpMid"), candidate.getInt("sdpMLineIndex"), candidate.getString("candidate"));

          delegate.onGotCandidate(c);
          return;
        }
      }
    }

    // Reached for every frame that matched no branch, including a top-level ping frame.
    Log.d(TAG, "got unknown message: " + text);
  }

  @Override
  public void onDisconnected (WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
    Log.d(TAG, "disconnected");
    // Both flags are reset whichever side closed the connection.
    isConnected = false;
    isConnecting = false;
  }

  @Override
  public void onConnectError (WebSocket websocket, WebSocketException cause) throws Exception {
    super.onConnectError(websocket, cause);
    Log.d(TAG, "onConnectError: " + cause);
    if (cause != null && cause.getMessage() != null) {
      // Falls back to a fixed text so observers always receive a string.
      subject.onNext(cause.getMessage());
    } else {
      subject.onNext("unknown error");
    }
  }

  @Override
  public void onConnected (WebSocket websocket, Map<String, List<String>> headers) {
    Log.d(TAG, "confirmed");
    isConnected = true;
    isConnecting = false;
  }

}
