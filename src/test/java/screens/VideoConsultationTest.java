/*
 * Exercises the video consultation flows: the in-app lobby and call over an OvsCable socket
 * server, the external consultation page opened with a fresh TAN, the embedded consultation web
 * view, and a practice's ringing push. Sign-in goes through HomeServicesTest with the patient's
 * ovs field set and a doctor user id that decides which video row the services tab shows.
 * Activities opened through open are recorded so the after hook can run them through pause, stop
 * and destroy. It then disconnects the OVS service and stops the cable and the proxy. Tests that
 * ring register a playable default ringtone first and check the shadow vibrator to see ringing
 * start and stop.
 */
package screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static screens.HomeServicesTest.all;
import static screens.HomeServicesTest.awaitNext;
import static screens.HomeServicesTest.click;
import static screens.HomeServicesTest.list;
import static screens.HomeServicesTest.next;
import static screens.HomeServicesTest.row;
import static screens.HomeServicesTest.rowNamed;
import static screens.HomeServicesTest.shown;
import static screens.HomeServicesTest.start;
import static screens.HomeServicesTest.tab;
import static screens.HomeServicesTest.tabs;
import static screens.HomeServicesTest.tap;
import static screens.HomeServicesTest.texts;
import static screens.HomeServicesTest.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.TestMyApplication;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.firebase.GcmMessagingService;
import com.elbetec.praxis_app.core.services.AuthTokenService;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.home.ListInfoOVS;
import com.elbetec.praxis_app.home.fragments.PraxisFragment;
import com.elbetec.praxis_app.services.ServicesFragment;
import com.elbetec.praxis_app.utils.HeadsUpNotificationService;
import com.elbetec.praxis_app.videochat.ExternalOVS;
import com.elbetec.praxis_app.videochat.InternalOVS;
import com.elbetec.praxis_app.videochat.activities.ExternalOVSScreeningCallActivity;
import com.elbetec.praxis_app.videochat.activities.ExternalOVSSelectPatientActivity;
import com.elbetec.praxis_app.videochat.activities.OVSLobbyActivity;
import com.elbetec.praxis_app.videochat.activities.OVSVideoActivity;
import com.elbetec.praxis_app.videochat.activities.OVSWeb;
import com.elbetec.praxis_app.videochat.server.OVSService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.core.Res;
import app.core.ServiceLocator;
import backend.OvsCable;
import backend.PracticeBackend;
import backend.TanEndpoints;

/** The video consultation: in the app (lobby and call), on the external page, and a practice's ringing call. */
@RunWith(RobolectricTestRunner.class)
public class VideoConsultationTest {
    /**
     * Shared backend of the test application; the TAN tests read the tokens it issued from it.
     */
    final PracticeBackend backend = TestMyApplication.backend();
    /**
     * Started only by the lobby tests; otherwise null, which the after hook checks before stopping
     * it.
     */
    OvsCable cable;
    /**
     * Set only by the push test, whose refusing proxy must be closed afterwards so its accept loop
     * ends.
     */
    ServerSocket proxy;
    /**
     * Every activity built through open, kept so each can be destroyed after the test.
     */
    final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void down() throws Exception {
        // Destroying the activities first stops their ringing and timers before the service and
        // cable they use are shut down. The proxy properties are cleared so later HTTPS requests
        // are not sent to a closed port.
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        ServiceLocator.getInstance().getService(OVSService.class).disconnect();
        if (cable != null) cable.stop();
        if (proxy != null) proxy.close();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    <T extends Activity> T open(Class<T> cls, Intent intent) {
        // Fails early if the app's intent targets a different screen than the test expects.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        // Runs the work posted during setup, so the screen's first state is shown when open
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** A patient of Dr. Berger (or another doctor) whom the practice allows video consultations. */
    void signIn(String doctorUserId, Map<String, String> extraKid) throws Exception {
        // The ovs field enables video consultations; doctor "11" leads to the in-app row and
        // doctor "12" to the external one in these tests.
        new HomeServicesTest().signIn(p -> {
            p.fields.put("ovs", "1");
            p.doctorUserId = doctorUserId;
            if (extraKid != null) {
                // A kid is only added together with the parent relation, so the chooser later
                // lists both holder and kid.
                p.fields.put("kids_relation", Res.getString("parent"));
                p.kids.add(extraKid);
            }
        });
    }

    /** Taps the round button above a caption (ringing screens: the caption is beside the button). */
    static void press(View root, String caption) {
        // Only visible TextViews whose text equals the caption exactly are considered.
        for (TextView t : all(root, TextView.class)) {
            if (!t.isShown() || !t.getText().toString().equals(caption)) continue;
            // Climbs from the caption's parent toward the root and stops when a parent is not a
            // View.
            for (View v = (View) t.getParent(); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                for (View b : all(v, View.class)) {
                    // The first view with a click listener inside the nearest ancestor is pressed,
                    // so a button placed beside its caption is still found.
                    if (b.hasOnClickListeners()) {
                        b.performClick();
                        shadowOf(Looper.getMainLooper()).idle();
                        return;
                    }
                }
            }
        }
        // Lists the visible texts so a failure shows what the screen offered instead.
        throw new AssertionError("no button '" + caption + "' in " + shown(root));
    }

    JSONObject sent(String action) {
        // The cable's thread appends messages while the test reads them, so the lookup holds the
        // list's lock; it returns the first message with that action, or null.
        synchronized (cable.received) {
            for (JSONObject d : cable.received) if (action.equals(d.optString("action"))) return d;
        }
        return null;
    }

    /** How often the app subscribed to the session the server opened last. */
    long sessionsSubscribed() {
        // Read once so the count uses a single token; before any session is opened there is none
        // and the count is zero.
        String token = cable.sessionToken;
        synchronized (cable.received) {
            // A subscription counts only if it names the session channel and contains this token,
            // so a count of 1 means the current session was subscribed exactly once.
            return token == null ? 0 : cable.subscriptions.stream().filter(s -> s.contains("OvsSessionChannel") && s.contains(token)).count();
        }
    }

    /** The device has a ringtone (its default ringtone's sound can be played). */
    static void ringtoneOnTheDevice() {
        Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // Without media info for the default ringtone's data source, the shadow player cannot
        // prepare it; 30000 is the duration and 0 the preparation delay in milliseconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), ringtone), new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    /** The practice's push when it calls for the external video consultation. */
    static RemoteMessage videoCallPush() {
        // A data-only push whose action marks a video call; the other entries are the call's token
        // and caller name.
        return area8.SyncTest.push(Map.of("action", "video-call", "token", "T0K3N", "name", "Eva"));
    }

    boolean vibrating() {
        // Reads the shadow vibrator's current state, so it turns false once the app cancels
        // vibration.
        return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    /** The classes of the services tab's video consultation rows. */
    static List<String> videoRows(ListView services) {
        List<String> out = new ArrayList<>();
        // Collects the classname of every row named OVS_Section_name, so the tests can assert that
        // exactly one video row of the expected kind exists.
        for (int i = 0; i < services.getAdapter().getCount(); i++) if ("OVS_Section_name".equals(row(services, i).name)) out.add(row(services, i).classname);
        return out;
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void withoutTheDoctorsNewVideoServiceTheServicesRowAsksForCameraAndMicrophoneAndOpensTheLobby() throws Exception {
        signIn("11", null);
        TabActivity tabs = tabs();
        ListView services = list(tab(tabs, ServicesFragment.class).getView());
        waitFor("services", () -> services.getAdapter().getCount() > 0);
        // Doctor "11" yields only the in-app video row.
        assertEquals(List.of(InternalOVS.class.getName()), videoRows(services));
        int ovs = rowNamed(services, "OVS_Section_name");
        assertTrue(texts(services.getAdapter().getView(ovs, null, services)).contains("|Videosprechstunde|"));

        tap(services, ovs);
        // Without camera and microphone the tap first shows this alert and then asks for the
        // permissions.
        assertEquals(Res.getString("ovs_error_no_permissions"), HomeServicesTest.alert());
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next().getAction());
        // the user grants the request; Android hands the result back with the request's own code,
        // which the fragment gets as 1236 (the lobby; 1237 would ask for a TAN, 1244 open the scanner)
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(tabs).getLastRequestedPermission();
        // The request must cover exactly the permissions the video screen declares as mandatory.
        assertEquals(List.of(OVSVideoActivity.getMandatoryPermissions()), List.of(asked.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // Robolectric does not deliver permission results by itself, so the grant is applied to
        // the shadow application and the callback is invoked with the recorded request code.
        tabs.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(OVSLobbyActivity.class.getName(), awaitNext("lobby").getComponent().getClassName());
    }

    @Test
    public void lobbyShowsTheDoctorRingsAndTheCallTradesDescriptionsUntilHangUpOrTheDoctorLeaves() throws Exception {
        cable = OvsCable.start(backend);
        ServiceLocator.getInstance().getService(NetworkingService.class).setApiBaseUrl(cable.baseUrl());
        // Granted up front, so tapping the home row goes straight to the lobby without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ringtoneOnTheDevice();
        signIn("11", null);
        ListView home = list(tab(tabs(), PraxisFragment.class).getView());
        int ovs = -1;
        // Keeps the index of the last video row on the home list; it must come after at least one
        // other row.
        for (int i = 0; i < home.getAdapter().getCount(); i++) if (row(home, i) instanceof ListInfoOVS) ovs = i;
        assertTrue(ovs > 0);
        tap(home, ovs);

        OVSLobbyActivity lobby = open(OVSLobbyActivity.class, next());
        View root = lobby.getWindow().getDecorView();
        // Waits up to ten seconds for the app to join the lobby over the cable.
        assertTrue("lobby entered", cable.awaitLobby(10000));
        // The cable records the Authorization header it received, which must carry the current
        // access token.
        assertEquals("Bearer " + ServiceLocator.getInstance().getService(AuthTokenService.class).getAuthToken().accessToken, cable.authorization);
        // The doctor's status is pushed over the cable, and the lobby's text follows it both ways.
        cable.status(false);
        waitFor("offline", () -> shown(root).contains(Res.getString("ovs_lobby_doctor_offline")));
        cable.status(true);
        waitFor("online", () -> shown(root).contains(Res.getString("ovs_lobby_doctor_online")));

        cable.call();
        waitFor("ringing", () -> shown(root).contains(Res.getString("OVS_action_answer")));
        // Ringing vibrates, and pressing answer stops the vibration before the call screen opens.
        assertTrue(vibrating());
        press(root, Res.getString("OVS_action_answer"));
        assertFalse(vibrating());
        OVSVideoActivity call = open(OVSVideoActivity.class, next());
        // The call screen subscribes to the newly opened session once, and never twice.
        waitFor("session channel", () -> sessionsSubscribed() == 1);

        // A minimal SDP offer with one video section whose mid is 0; the app must reply with an
        // answer and at least one ICE candidate.
        cable.sessionDescription("offer", "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:0\r\n");
        waitFor("answer and candidate", () -> sent("do_send_session_description") != null && sent("do_send_candidate") != null);
        assertEquals("answer", sent("do_send_session_description").getJSONObject("session_description").getString("type"));
        // The sent candidate belongs to the offer's only media section, mid 0.
        assertEquals("0", sent("do_send_candidate").getJSONObject("candidate").getString("sdpMid"));
        // A remote host candidate is fed in while the call is up, before the test hangs up.
        cable.candidate("0", 0, "candidate:2 1 udp 2122260223 127.0.0.1 50000 typ host");

        call.findViewById(R.id.button_call_disconnect).performClick();
        // Hanging up sends a close to the server and finishes the call screen.
        waitFor("session closed", () -> sent("do_close_session") != null);
        assertTrue(call.isFinishing());

        // the doctor calls again and leaves the call
        cable.call();
        waitFor("ringing again", () -> shown(root).contains(Res.getString("OVS_action_answer")));
        press(root, Res.getString("OVS_action_answer"));
        OVSVideoActivity second = open(OVSVideoActivity.class, next());
        // The server numbers its sessions, so 2 proves a new session was opened, and the single
        // subscription proves the old one's token is not reused.
        waitFor("second session", () -> cable.sessionId == 2 && sessionsSubscribed() == 1);
        cable.recipientDisconnected();
        // When the doctor leaves, the call screen finishes on its own and shows the call-ended
        // toast.
        waitFor("call ended", second::isFinishing);
        assertEquals(Res.getString("ovs_video_call_ended"), ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void aDeclinedCallStopsRingingAndTellsTheServerAndTheLobbyAnswersPingsAndIsNotRungOver() throws Exception {
        cable = OvsCable.start(backend);
        ServiceLocator.getInstance().getService(NetworkingService.class).setApiBaseUrl(cable.baseUrl());
        ringtoneOnTheDevice();
        signIn("11", null);
        // Opened directly with an explicit intent, since this test does not go through the home
        // row.
        OVSLobbyActivity lobby = open(OVSLobbyActivity.class, new Intent(RuntimeEnvironment.getApplication(), OVSLobbyActivity.class));
        View root = lobby.getWindow().getDecorView();
        assertTrue("lobby entered", cable.awaitLobby(10000));
        cable.ping();
        // The lobby answers the server's ping with a pong over the cable.
        waitFor("pong", () -> sent("do_pong") != null);
        // a practice's ringing push does not ring over the lobby
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Robolectric.buildService(GcmMessagingService.class).create().get().onMessageReceived(videoCallPush());
        // While the lobby is open, the push does not start the heads-up ringing service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        cable.call();
        waitFor("ringing", () -> shown(root).contains(Res.getString("OVS_action_deny")));
        press(root, Res.getString("OVS_action_deny"));
        waitFor("declined", () -> sent("do_accept_call") != null);
        // Declining sends the call-accept action with accept set to false.
        assertFalse(sent("do_accept_call").getBoolean("accept"));
        assertFalse(vibrating());
        assertFalse(shown(root).contains(Res.getString("OVS_action_deny")));
        // No call screen is started after declining.
        assertNull(next());
    }

    @Test
    public void theExternalPageOpensWithATanForTheKidChosenFromTheServicesTab() throws Exception {
        // The id comes from nanoTime so it does not clash with ids already in the backend; the TAN
        // is later matched against it.
        Map<String, String> lena = new LinkedHashMap<>();
        lena.put("id", String.valueOf(System.nanoTime()));
        lena.put("first_name", "Lena");
        lena.put("last_name", "Muster");
        signIn("12", lena);
        ListView services = list(tab(tabs(), ServicesFragment.class).getView());
        waitFor("services", () -> services.getAdapter().getCount() > 0);
        // Doctor "12" yields only the external video row.
        assertEquals(List.of(ExternalOVS.class.getName()), videoRows(services));
        tap(services, rowNamed(services, "OVS_Section_name"));

        ExternalOVSSelectPatientActivity chooser = open(ExternalOVSSelectPatientActivity.class, awaitNext("patient chooser"));
        ListView kids = list(chooser.getWindow().getDecorView());
        // Two rows: the account holder and the added kid.
        waitFor("kids", () -> kids.getAdapter().getCount() == 2);
        // Row order is not assumed, so the row showing the kid's name is tapped.
        tap(kids, texts(kids.getAdapter().getView(0, null, kids)).contains("Lena") ? 0 : 1);
        // The button's caption is shown in upper case.
        click(chooser.getWindow().getDecorView(), Res.getString("next").toUpperCase());
        Intent page = awaitNext("external page");

        // The TAN issued last is the one the app requested for this page.
        TanEndpoints.Tan tan = backend.tans.tans.get(backend.tans.tans.size() - 1);
        assertEquals(lena.get("id"), tan.kidId);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The name parameter joins the holder and the chosen kid, form-encoded with spaces as plus
        // and the comma as %2C; singlePatient is false because the account has a kid.
        assertEquals("https://videoconsult.example/videosprechstunde/patient/direct?userTAN=" + tan.token
                + "&name=Eva+Muster%2C+Lena+Muster&agb=1&singlePatient=false&android=true", page.getDataString());
    }

    @Test
    public void theExternalPageOpensWithATanForTheAccountHolderOfAnAccountWithoutKids() throws Exception {
        PracticeBackend.Patient eva = new HomeServicesTest().signIn(p -> {
            p.fields.put("ovs", "1");
            p.doctorUserId = "12";
            // Without kids the chooser is skipped and the TAN is issued for the account holder.
            p.kids.clear();
        });
        ListView services = list(tab(tabs(), ServicesFragment.class).getView());
        waitFor("services", () -> services.getAdapter().getCount() > 0);
        tap(services, rowNamed(services, "OVS_Section_name"));
        // the tabs also ask an account without patients to add one (PatientDataInputActivity)
        Intent[] page = {null};
        // Other activities the tabs start are drained and dropped until a browser view intent
        // appears.
        waitFor("external page", () -> (page[0] = next()) != null && Intent.ACTION_VIEW.equals(page[0].getAction()));

        TanEndpoints.Tan tan = backend.tans.tans.get(backend.tans.tans.size() - 1);
        assertEquals(eva, tan.patient);
        assertEquals("", tan.kidId);
        assertEquals("https://videosprechstunde.example/videosprechstunde/patient/direct?userTAN=" + tan.token
                + "&name=Eva+Muster&agb=1", page[0].getDataString());
    }

    @Test
    public void ovsWebLoadsTheConsultationSiteAndGrantsCameraAndMicrophoneToItAlone() throws Exception {
        signIn("11", null);
        ListView services = list(tab(tabs(), ServicesFragment.class).getView());
        waitFor("services", () -> services.getAdapter().getCount() > 0);
        tap(services, rowNamed(services, "ovs_web"));
        OVSWeb web = open(OVSWeb.class, next());
        WebView view = all(web.getWindow().getDecorView(), WebView.class).get(0);
        // The web screen loads the consultation site right away.
        assertEquals("https://video.clinic.example/", shadowOf(view).getLastLoadedUrl());

        String[] media = {android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE, android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        List<String> answers = new ArrayList<>();
        // The same camera and microphone request is made once from the loaded site's origin and
        // once from another origin.
        for (String origin : new String[]{"https://video.clinic.example/", "https://other.example/"}) {
            shadowOf(view).getWebChromeClient().onPermissionRequest(new android.webkit.PermissionRequest() {
                public android.net.Uri getOrigin() { return android.net.Uri.parse(origin); }
                public String[] getResources() { return media; }
                // A grant records how many resources were granted, so 2 shows both camera and
                // microphone.
                public void grant(String[] resources) { answers.add("grant " + origin + " " + resources.length); }
                public void deny() { answers.add("deny " + origin); }
            });
        }
        // Runs any answer the chrome client posted to the main looper before the recorded answers
        // are compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("grant https://video.clinic.example/ 2", "deny https://other.example/"), answers);
    }

    @Test
    public void aVideoCallPushRingsAndDecliningStopsItAndSendsTheCloseNotice() throws Exception {
        // the close notice's host is fixed in the code: this machine's network (a proxy that
        // refuses) sees the request and fails it
        proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        String[] connect = {null};
        // Accepts connections until closed, records the first request line up to the newline and
        // answers 502. Any exception, including accept failing once the socket closes, is ignored
        // so the loop simply checks again.
        Thread refuse = new Thread(() -> {
            while (!proxy.isClosed()) {
                try (Socket s = proxy.accept()) {
                    InputStream in = s.getInputStream();
                    StringBuilder line = new StringBuilder();
                    for (int b; (b = in.read()) >= 0 && b != '\n'; ) line.append((char) b);
                    connect[0] = line.toString().trim();
                    OutputStream out = s.getOutputStream();
                    out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                } catch (Exception ignored) {
                }
            }
        }, "refusing-proxy");
        // A daemon thread does not keep the JVM alive if the socket is never closed.
        refuse.setDaemon(true);
        refuse.start();
        // The JVM's default proxy selection reads these properties, so an HTTPS client using it
        // sends a CONNECT to the local thread first.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));

        Robolectric.buildService(GcmMessagingService.class).create().get().onMessageReceived(videoCallPush());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(HeadsUpNotificationService.class.getName(), started.getComponent().getClassName());
        // Starting the service with flags 0 and start id 1 makes it post its call notification.
        Robolectric.buildService(HeadsUpNotificationService.class, started).create().startCommand(0, 1);
        List<Notification> all = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The call-category notification's full-screen intent is the one that opens the ringing
        // screen.
        Notification call = all.stream().filter(n -> Notification.CATEGORY_CALL.equals(n.category)).findFirst().get();
        Intent ring = shadowOf(call.fullScreenIntent).getSavedIntent();

        // The ringtone is registered before the screen starts, because the screen starts ringing
        // when it opens.
        ringtoneOnTheDevice();
        ExternalOVSScreeningCallActivity screen = open(ExternalOVSScreeningCallActivity.class, ring);
        View root = screen.getWindow().getDecorView();
        assertTrue(shown(root).contains(Res.getString("OVS_action_deny")));
        assertTrue(vibrating());
        press(root, Res.getString("OVS_action_deny"));
        waitFor("declined", screen::isFinishing);
        assertFalse(vibrating());
        waitFor("close notice", () -> connect[0] != null);
        // The CONNECT line shows the host and port the close notice was sent to.
        assertEquals("CONNECT consultation.example:443 HTTP/1.1", connect[0]);
    }

    @Test
    public void leavingTheRingingCallScreenStopsRingingAndVibrating() throws Exception {
        Robolectric.buildService(GcmMessagingService.class).create().get().onMessageReceived(videoCallPush());
        // Same setup as the decline test: the push starts the heads-up service, which posts the
        // call notification.
        Robolectric.buildService(HeadsUpNotificationService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        Notification call = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
                .stream().filter(n -> Notification.CATEGORY_CALL.equals(n.category)).findFirst().get();

        ringtoneOnTheDevice();
        ActivityController<ExternalOVSScreeningCallActivity> c = Robolectric.buildActivity(ExternalOVSScreeningCallActivity.class, shadowOf(call.fullScreenIntent).getSavedIntent()).setup();
        assertTrue(vibrating());
        // Back is pressed and then the whole lifecycle is run to the end; vibration must be
        // stopped afterwards.
        c.get().onBackPressed();
        c.pause().stop().destroy();
        assertFalse(vibrating());
    }
}
