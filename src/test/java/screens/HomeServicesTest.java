/*
 * Registers a fresh patient on the test backend over its HTTP patient API, then drives TabActivity
 * and the screens that its home, services and settings tabs open, checking shown texts, started
 * intents, dialogs and the state the backend stores. The host helpers walk the view tree depth
 * first, tap views by their text with real touch events, wait by idling the main looper until a
 * condition holds, and start each activity from the intent the app has just fired. signIn has to
 * run before tabs(), which waits for the home tab to show a doctor. Some tests remove the network
 * or point the API at an unreachable address to check the error dialogs and what state is kept.
 */
package screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elbetec.praxis_app.TestMyApplication;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.DoctorLink;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.lists.ListInfoSubheader;
import com.elbetec.praxis_app.core.lists.ui.SubheaderCell;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.doctors.activities.ConfirmDoctorActivity;
import com.elbetec.praxis_app.emergency.EmergencyServiceActivity;
import com.elbetec.praxis_app.home.ListInfoNews;
import com.elbetec.praxis_app.home.ListInfoOTV;
import com.elbetec.praxis_app.home.fragments.OTVActivity;
import com.elbetec.praxis_app.home.fragments.OTV_SelectPatientActivity;
import com.elbetec.praxis_app.home.fragments.PraxisFragment;
import com.elbetec.praxis_app.messages.fragments.MyMessagesFragment;
import com.elbetec.praxis_app.news.activities.NewsArticleActivity;
import com.elbetec.praxis_app.services.ServicesFragment;
import com.elbetec.praxis_app.settings.activities.SettingsDoctorActivity;
import com.elbetec.praxis_app.settings.fragments.SettingsFragment;
import com.elbetec.praxis_app.signatures.SignActivity;
import com.elbetec.praxis_app.ui.GreenButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import app.core.Res;
import app.core.ServiceLocator;
import backend.AccountScreenEndpoints;
import backend.PracticeBackend;
import touch.TouchView;
import translation.TranslationLoader;

/** The home and services tabs as TabActivity shows them, and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class HomeServicesTest {
    /**
     * One backend taken from TestMyApplication; signIn registers a new patient under a unique
     * email on each call.
     */
    final PracticeBackend backend = TestMyApplication.backend();

    @After
    public void feedBack() {
        // Resets news_feed_url to the app's own string after each test, because the news tests
        // point it at the backend's feed through TranslationLoader.
        TranslationLoader.getInstance().put("de", "news_feed_url", RuntimeEnvironment.getApplication().getString(com.elbetec.praxis_app.R.string.news_feed_url));
    }

    // ---------------------------------------------------------------- host steps

    static void waitFor(String what, BooleanSupplier condition) {
        // Polls for up to 15 s: each pass idles the main looper so posted UI work runs, checks the
        // condition, and sleeps 20 ms so background threads can deliver; on timeout the error
        // names what was awaited.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /**
     * Adds the view and then, depth first, all its descendants, each parent before its children;
     * callers rely on this order, for example get(0) is the first match in tree order.
     */
    static List<View> all(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    static <T extends View> List<T> all(View root, Class<T> cls) {
        List<T> out = new ArrayList<>();
        for (View v : all(root, new ArrayList<>())) if (cls.isInstance(v)) out.add(cls.cast(v));
        return out;
    }

    /**
     * Joins the texts of shown TextViews with a '|' after each, so a test can match a whole text
     * as "|text|" rather than a substring of a longer one.
     */
    static String shown(View root) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : all(root, TextView.class)) if (t.isShown()) sb.append(t.getText()).append('|');
        return sb.toString();
    }

    /** The texts of a view, shown or not (a list row the list has not placed). */
    static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : all(root, TextView.class)) sb.append(t.getText()).append('|');
        return sb.toString();
    }

    /** Taps the shown view with the text (or its nearest parent that takes taps). */
    static void click(View root, String text) {
        for (TextView t : all(root, TextView.class)) {
            if (!t.isShown() || !t.getText().toString().equals(text)) continue;
            View c = t;
            while (c != null && !c.hasOnClickListeners() && !(c instanceof TouchView)) c = c.getParent() instanceof View ? (View) c.getParent() : null;
            if (c == null) continue;
            long now = SystemClock.uptimeMillis();
            // Sends a real DOWN and then an UP 50 ms later at (0,0) instead of performClick, so
            // views that react to touches also respond; the idle afterwards runs whatever the tap
            // posted.
            c.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
            c.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 0, 0, 0));
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        // The failure lists every shown text, so the message tells what was on screen instead.
        throw new AssertionError("nothing clickable shows '" + text + "' in " + shown(root));
    }

    static Intent next() {
        // Takes the next activity intent the application started; Robolectric removes it from its
        // queue, so each intent is read only once and null means nothing further was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Intent awaitNext(String what) {
        // The array holder lets the polling lambda keep the intent it took.
        Intent[] got = {null};
        waitFor(what, () -> (got[0] = next()) != null);
        return got[0];
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // Checks that the intent targets the expected activity before building it through setup
        // (create, start, resume) and idling.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static ListView list(View root) {
        return all(root, ListView.class).get(0);
    }

    static ListInfo row(ListView list, int i) {
        // Returns the adapter's model item at i rather than its view, so rows the list has not
        // laid out can still be inspected.
        return ((ListAdapter) list.getAdapter()).getListItem(i);
    }

    /** Taps row i as the list shows it. */
    static void tap(ListView list, int i) {
        // Passes a freshly built row view with its position as the id, as a user tap would, then
        // idles.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int rowNamed(ListView list, String name) {
        // Matches the row model's name field, which holds a key such as change_doctor rather than
        // the shown text.
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (name.equals(row(list, i).name)) return i;
        throw new AssertionError("no row " + name);
    }

    /**
     * A patient of Dr. Berger registered earlier, with the kid Paul; the practice's side may add to
     * what the server keeps before the app signs in.
     */
    PracticeBackend.Patient signIn(Consumer<PracticeBackend.Patient> practice) throws Exception {
        // nanoTime makes the email unique on the shared backend, so each call registers a new
        // patient.
        String email = "eva" + System.nanoTime() + "@example.org";
        // Registers through the backend's patient API as a form post with email, password, a
        // user_id and one kid; user_id 11 is the value the failed doctor-change test later expects
        // to still find as doctorUserId.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "/patient_api/v1/patients").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream o = c.getOutputStream()) {
            o.write(("patient[email]=" + URLEncoder.encode(email, "UTF-8") + "&patient[password]=geheim123&patient[user_id]=11"
                    + "&patient[first_name]=Eva&patient[last_name]=Muster&kid[first_name]=Paul&kid[last_name]=Muster").getBytes(StandardCharsets.UTF_8));
        }
        // Any status below 300 counts as accepted.
        assertTrue(c.getResponseCode() < 300);
        PracticeBackend.Patient p = backend.findByEmail(email);
        // Confirms the email on the backend and lets the caller change the stored patient before
        // the app has fetched anything.
        backend.confirmEmail(email);
        practice.accept(p);
        // the account service starts with a reload of its own: the sign-in comes after it settled
        AccountSource as = ServiceLocator.getInstance().getService(AccountSource.class);
        TestMyApplication.awaitBackgroundWork();
        boolean[] done = {false};
        // Both the error and the completion callback end the wait, so the non-null
        // lastKnownAccount check that follows is what decides whether the sign-in worked.
        as.login(email, "geheim123").subscribe(x -> { }, e -> done[0] = true, () -> done[0] = true);
        waitFor("login", () -> done[0]);
        assertNotNull(as.lastKnownAccount);
        return p;
    }

    static TabActivity tabs() {
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        // The home tab counts as ready once it shows a doctor's title, which means the account and
        // its doctor have been loaded.
        waitFor("home tab", () -> shown(tab(tabs, PraxisFragment.class).getView()).contains("Dr. med."));
        return tabs;
    }

    static <T extends Fragment> T tab(TabActivity tabs, Class<T> cls) {
        // Returns the first fragment of the class among those held by the activity's support
        // fragment manager.
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) if (cls.isInstance(f)) return cls.cast(f);
        throw new AssertionError("no tab " + cls.getSimpleName());
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void practiceCellShowsTheDoctorFromTheAccountDialsAndOpensLinks() throws Exception {
        signIn(p -> { });
        View home = tab(tabs(), PraxisFragment.class).getView();
        // Address, phones, colleague and hours show only after tapping more; each expected text
        // must appear whole between separators.
        click(home, Res.getString("more"));
        String shown = shown(home);
        for (String s : new String[]{"Dr. med. Anna Berger", "Invalidenstraße 12\n10115 Berlin", "030 1234567", "Dr. med. Jonas Keller",
                "Montag", "8:00 - 12:00, 15:00 - 18:00", "Freitag"}) {
            assertTrue(s + " in " + shown, shown.contains("|" + s + "|"));
        }

        // Tapping the phone number must start ACTION_DIAL with a tel: URI of the number as shown,
        // spaces kept.
        click(home, "030 1234567");
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:030 1234567", dial.getDataString());

        // A practice link opens as ACTION_VIEW on its URL.
        click(home, "Impfkalender");
        Intent link = next();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://kinderpraxis-berger.example/impfen", link.getDataString());
    }

    @Test
    public void aLinkTheDoctorGainsIsShownAfterTheAccountReload() throws Exception {
        signIn(p -> { });
        View home = tab(tabs(), PraxisFragment.class).getView();
        // a reload of the account brings a second link of the practice
        ServiceLocator.getInstance().getService(AccountSource.class).lastKnownAccount.doctor.links
                .add(new DoctorLink("Notdienst", "https://kinderpraxis-berger.example/notdienst"));
        // After the account is changed in memory, posting account_reloaded with type account makes
        // home rebuild from it; the idle runs that rebuild before more is tapped.
        ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("account_reloaded").type("account"));
        shadowOf(Looper.getMainLooper()).idle();
        click(home, Res.getString("more"));
        click(home, "Notdienst");
        assertEquals("https://kinderpraxis-berger.example/notdienst", next().getDataString());
    }

    @Test
    public void theOtvPageOfflineSaysSoAndDoesNotStayBusy() throws Exception {
        // has_otv on the patient makes home list an OTV row.
        signIn(p -> p.fields.put("has_otv", "true"));
        ListView home = list(tab(tabs(), PraxisFragment.class).getView());
        // Taps the OTV row wherever it sits in the home list.
        for (int i = 0; i < home.getAdapter().getCount(); i++) if (row(home, i) instanceof ListInfoOTV) tap(home, i);
        Intent page = awaitNext("otv page");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the page must show the no-connection alert when it starts, and
        // no ProgressDialog may be left showing.
        shadowOf(cm).setActiveNetworkInfo(null);
        start(OTVActivity.class, page);
        assertEquals(Res.getString("error_no_internet_connection"), alert());
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof ProgressDialog && d.isShowing());
    }

    @Test
    public void newsFromTheFeedAreListedNewestFirstAndOpenAsArticle() throws Exception {
        // Points the feed at the backend's RSS for this test only; feedBack restores it
        // afterwards.
        TranslationLoader.getInstance().put("de", "news_feed_url", backend.baseUrl() + "/news.rss");
        // Cut to whole seconds, because RSS dates carry no milliseconds; the guids include this
        // value so both posts are new even in a feed that still holds older posts.
        long now = System.currentTimeMillis() / 1000 * 1000;
        // The holiday post is dated three days before the flu post, so it must be listed after it.
        backend.news.publish("urlaub-" + now, "Praxisurlaub im Januar", "Praxisurlaub", "Vom 2. bis 9. Januar ist die Praxis geschlossen.", "https://praxis.example/urlaub", new Date(now - 3 * 86400000L));
        backend.news.publish("grippe-" + now, "Grippeimpfung", "Grippeimpfung", "<p>Ab sofort impfen wir gegen Grippe.</p>", "https://praxis.example/grippe", new Date(now));
        signIn(p -> { });
        ListView home = list(tab(tabs(), PraxisFragment.class).getView());

        // the feed may hold older posts too: the two new ones, newest first
        int[] news = {-1, -1};
        waitFor("news rows", () -> {
            for (int i = 0; i < home.getAdapter().getCount(); i++) {
                if (!(row(home, i) instanceof ListInfoNews)) continue;
                String title = ((ListInfoNews) row(home, i)).title;
                if (title.equals("Grippeimpfung")) news[0] = i;
                if (title.equals("Praxisurlaub im Januar")) news[1] = i;
            }
            // Both indices must have been found above row 0; the newer post must come first.
            return news[0] > 0 && news[1] > 0;
        });
        assertTrue(news[0] < news[1]);
        assertTrue(texts(home.getAdapter().getView(news[0], null, home)).contains("|Grippeimpfung|"));
        // above them the news heading, its text drawn in the bar
        int subheader = 0;
        while (!(row(home, subheader) instanceof ListInfoSubheader)) subheader++;
        // Scrolls the first subheader into view so the list builds its SubheaderCell; after the
        // idle lays it out, a positive height shows that the heading text is really drawn.
        home.setSelection(subheader);
        shadowOf(Looper.getMainLooper()).idle();
        TextView heading = all(all(home, SubheaderCell.class).get(0), TextView.class).get(0);
        assertTrue(heading.getText() + " " + heading.getHeight() + " px", heading.getText().equals(Res.getString("my_praxis_feed_title")) && heading.getHeight() > 0);

        tap(home, news[0]);
        Intent open = next();
        // The intent carries the row's uid as news_id; the article's WebView must receive HTML
        // with the title as h1 and the body markup kept.
        assertEquals(((ListInfoNews) row(home, news[0])).uid, (Long) open.getLongExtra("news_id", -1));
        NewsArticleActivity article = start(NewsArticleActivity.class, open);
        String html = shadowOf(all(article.getWindow().getDecorView(), WebView.class).get(0)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h1>Grippeimpfung</h1>"));
        assertTrue(html, html.contains("<p>Ab sofort impfen wir gegen Grippe.</p>"));
    }

    @Test
    public void aFeedItemWithAnEmptyGuidIsSkippedAndTheNextOneListed() throws Exception {
        TranslationLoader.getInstance().put("de", "news_feed_url", backend.baseUrl() + "/news.rss");
        long now = System.currentTimeMillis() / 1000 * 1000;
        // Uses the shorter publish call with an empty guid; the item after it must still be
        // listed.
        backend.news.publish("", "Ohne Kennung", "Ohne Kennung", "https://praxis.example/ohne", new Date(now - 86400000L));
        backend.news.publish("zeiten-" + now, "Neue Sprechzeiten", "Neue Sprechzeiten", "https://praxis.example/zeiten", new Date(now));
        signIn(p -> { });
        ListView home = list(tab(tabs(), PraxisFragment.class).getView());
        waitFor("the item after the empty guid", () -> {
            for (int i = 0; i < home.getAdapter().getCount(); i++) {
                if (row(home, i) instanceof ListInfoNews && ((ListInfoNews) row(home, i)).title.equals("Neue Sprechzeiten")) return true;
            }
            return false;
        });
        // Removes the empty-guid item from the backend's feed afterwards, so it is not served to
        // later tests.
        backend.news.items.removeIf(i -> i.guid.isEmpty());
    }

    @Test
    public void otvRowOpensTheChosenKidsAppointmentPageWithItsToken() throws Exception {
        String[] lena = {null};
        signIn(p -> {
            p.fields.put("has_otv", "true");
            // kids_relation is set to the parent string and both kids get has_otv, so the chooser
            // offers both; the added kid gets a unique id that the test keeps.
            p.fields.put("kids_relation", Res.getString("parent"));
            p.kids.get(0).put("has_otv", "true");
            Map<String, String> kid = new LinkedHashMap<>();
            kid.put("id", lena[0] = String.valueOf(System.nanoTime()));
            kid.put("first_name", "Lena");
            kid.put("last_name", "Muster");
            kid.put("has_otv", "true");
            p.kids.add(kid);
        });
        ListView home = list(tab(tabs(), PraxisFragment.class).getView());
        int otv = -1;
        for (int i = 0; i < home.getAdapter().getCount(); i++) if (row(home, i) instanceof ListInfoOTV) otv = i;
        // The OTV row must exist.
        assertTrue(otv > 0);

        tap(home, otv);
        OTV_SelectPatientActivity chooser = start(OTV_SelectPatientActivity.class, awaitNext("patient chooser"));
        ListView kids = list(chooser.getWindow().getDecorView());
        // Waits for both kids, taps the row that shows the added kid's name, then the upper-cased
        // next caption.
        waitFor("kids", () -> kids.getAdapter().getCount() == 2);
        for (int i = 0; i < 2; i++) {
            if (texts(kids.getAdapter().getView(i, null, kids)).contains("Lena")) tap(kids, i);
        }
        click(chooser.getWindow().getDecorView(), Res.getString("next").toUpperCase());
        Intent page = next();
        // The started intent names the chosen kid by patient_id.
        assertEquals(lena[0], page.getStringExtra("patient_id"));

        OTVActivity otvPage = start(OTVActivity.class, page);
        WebView web = all(otvPage.getWindow().getDecorView(), WebView.class).get(0);
        // Waits for the WebView to load, then expects the backend's otv URL with a Bearer
        // Authorization header carrying the token the backend issued for that kid.
        waitFor("otv page", () -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals(backend.baseUrl() + "/otv", shadowOf(web).getLastLoadedUrl());
        assertEquals("Bearer " + backend.accountScreens.otvTokens.get(lena[0]), shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
    }

    @Test
    public void servicesListTheServiceItemsAndEmergencyAndProgramInfoOpenTheirPage() throws Exception {
        signIn(p -> { });
        TabActivity tabs = tabs();
        ListView services = list(tab(tabs, ServicesFragment.class).getView());
        // Rows are collected as type:name keys; the info header must come first and render
        // upper-cased, emergency must come before program info, and the lzd item must be present.
        waitFor("services", () -> services.getAdapter().getCount() > 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < services.getAdapter().getCount(); i++) names.add(row(services, i).type + ":" + row(services, i).name);
        assertEquals(names.toString(), 0, names.indexOf("header:info_services_group"));
        String header = texts(services.getAdapter().getView(0, null, services));
        assertTrue(header, header.contains("INFORMATIONEN|"));
        assertTrue(names.toString(), names.indexOf("item:my_service_menu_emergency_name") < names.indexOf("item:my_service_menu_programinfo_name"));
        assertTrue(names.toString(), names.contains("item:lzd_service_name"));

        tap(services, rowNamed(services, "my_service_menu_emergency_name"));
        EmergencyServiceActivity emergency = start(EmergencyServiceActivity.class, next());
        // The first GreenButton on the emergency page dials the emergency number taken from Res.
        all(emergency.getWindow().getDecorView(), GreenButton.class).get(0).performClick();
        assertEquals("tel:" + Res.getString("emergency_number"), next().getDataString());

        tap(services, rowNamed(services, "my_service_menu_programinfo_name"));
        // Program info opens the same EmergencyServiceActivity class.
        start(EmergencyServiceActivity.class, next());
    }

    /**
     * Runs on a 1000dp-high screen, which is where the final visible-rect check of the expanded
     * practice details takes place.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void aDoctorFoundByNameAndConfirmedIsSentToTheServerAndShownAtHome() throws Exception {
        PracticeBackend.Patient eva = signIn(p -> { });
        TabActivity tabs = tabs();
        ListView settings = list(tab(tabs, SettingsFragment.class).getView());
        tap(settings, rowNamed(settings, "change_doctor"));
        SettingsDoctorActivity doctors = start(SettingsDoctorActivity.class, next());
        ListView found = list(doctors.getWindow().getDecorView());
        // The doctor search starts with three doctors and shows the U0 checkbox caption.
        waitFor("doctor list", () -> found.getAdapter().getCount() == 3);
        assertTrue(shown(doctors.getWindow().getDecorView()).contains(Res.getString("u0_checkbox_caption") + "|"));

        // Typing into the first EditText narrows the list to one doctor.
        all(doctors.getWindow().getDecorView(), EditText.class).get(0).setText("Brandt");
        waitFor("filtered", () -> found.getAdapter().getCount() == 1);
        assertTrue(texts(found.getAdapter().getView(0, null, found)), texts(found.getAdapter().getView(0, null, found)).contains("Dr. med. Tobias Brandt|"));

        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        ConfirmDoctorActivity confirm = start(ConfirmDoctorActivity.class, awaitNext("confirmation"));
        click(confirm.getWindow().getDecorView(), Res.getString("next").toUpperCase());
        // Choosing a different doctor asks first; the positive button sends the change, the
        // confirm screen finishes, and the backend then stores user id 12.
        assertEquals(Res.getString("doc_different_doctor"), alert());
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("change saved", confirm::isFinishing);
        assertEquals("12", eva.doctorUserId);
        waitFor("home shows the new doctor", () -> shown(tab(tabs, PraxisFragment.class).getView()).contains("Dr. med. Tobias Brandt|"));

        // "mehr" draws the new practice's details (no parent clips them)
        View home = tab(tabs, PraxisFragment.class).getView();
        click(home, Res.getString("more"));
        // Advances the main looper by one second so that timed work after the expand has run
        // before getGlobalVisibleRect checks that the new hours are on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView hours = all(home, TextView.class).stream().filter(t -> t.getText().toString().equals("7:30 - 12:30")).findFirst().get();
        assertTrue(hours.getGlobalVisibleRect(new Rect()));
    }

    /**
     * Native graphics mode lets the canvas really draw the stroke that gets uploaded.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aDrawnSignatureWithItsPlaceIsUploadedAndReturnsSigned() throws Exception {
        String[] contract = {null};
        // Offers a contract for the first kid during sign-in; its id finds the backend statement
        // that will receive the signature.
        signIn(p -> contract[0] = backend.accountScreens.offerContract(p.kids.get(0).get("id"), "Teilnahmeerklärung", true));
        AccountScreenEndpoints.Statement statement = backend.accountScreens.statements.get(contract[0]);
        // Starts SignActivity directly with the contract id and the place as extras; the place
        // must then be shown ahead of the date.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignActivity.class)
                .putExtra("praxis_app_contract_id_extra", contract[0])
                .putExtra("praxis_app_contract_place_extra", "Berlin");
        SignActivity sign = start(SignActivity.class, intent);
        View root = sign.getWindow().getDecorView();
        assertTrue(shown(root), shown(root).contains("Berlin, den "));

        // nothing drawn: nothing is sent
        root.findViewById(com.elbetec.praxis_app.R.id.confirm).performClick();
        // A fixed 300 ms sleep plus an idle give any upload time to arrive before asserting that
        // none did and that the screen stays open.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(statement.signature);
        assertFalse(sign.isFinishing());

        // The drawing view is the first child of signCanvas; a DOWN, MOVE and UP stroke across it
        // gives something to sign with.
        View canvas = ((ViewGroup) root.findViewById(com.elbetec.praxis_app.R.id.signCanvas)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 30, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 60, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 40, 0));
        root.findViewById(com.elbetec.praxis_app.R.id.confirm).performClick();
        waitFor("signed", sign::isFinishing);
        // The finished screen returns result code 123, and the backend statement holds the
        // signature and the place.
        assertEquals(123, shadowOf(sign).getResultCode());
        assertNotNull(statement.signature);
        assertEquals("Berlin", statement.signatureLocation);
    }

    // ---------------------------------------------------------------- rules and error paths

    static String alert() {
        // Message of the latest AlertDialog; callers use it right after a dialog has appeared, or
        // behind a null check.
        return shadowOf((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void theSameDoctorIsNotSentAgainAndALostConnectionShowsAnError() throws Exception {
        PracticeBackend.Patient eva = signIn(p -> { });
        // The backend's Account change stamp before the attempt; confirming the same doctor must
        // leave it unchanged.
        Long changed = eva.changes.get("Account");
        SettingsDoctorActivity doctors = start(SettingsDoctorActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingsDoctorActivity.class));
        ListView found = list(doctors.getWindow().getDecorView());
        waitFor("doctor list", () -> found.getAdapter().getCount() == 3);
        int berger = -1, brandt = -1;
        // Finds both doctors' rows by their texts among the three.
        for (int i = 0; i < 3; i++) {
            String row = texts(found.getAdapter().getView(i, null, found));
            if (row.contains("Anna Berger")) berger = i;
            if (row.contains("Tobias Brandt")) brandt = i;
        }

        found.performItemClick(found.getAdapter().getView(berger, null, found), berger, berger);
        ConfirmDoctorActivity confirm = start(ConfirmDoctorActivity.class, awaitNext("confirmation"));
        click(confirm.getWindow().getDecorView(), Res.getString("next").toUpperCase());
        assertEquals(Res.getString("doc_same_doctor"), alert());
        assertEquals(changed, eva.changes.get("Account"));

        // the connection is gone when the next doctor is tapped: the detail request fails
        ServiceLocator.getInstance().getService(com.elbetec.praxis_app.core.services.NetworkingService.class).setApiBaseUrl("http://127.0.0.1:9");
        // With the API base URL moved to an unreachable local address, the doctor detail request
        // fails: the alert reads network error and no confirmation screen is started.
        found.performItemClick(found.getAdapter().getView(brandt, null, found), brandt, brandt);
        waitFor("error", () -> ShadowAlertDialog.getLatestDialog() != null && alert().equals("network error"));
        assertNull(next());
    }

    @Test
    public void aDoctorChangeThatFailsKeepsTheMessagesAndEndsItsProgress() throws Exception {
        // Sign-in also sends one message, which the pull on the messages tab stores in the local
        // message table.
        PracticeBackend.Patient eva = signIn(p -> backend.messages.send(p.id, "", "Befund", "Der Befund ist da."));
        com.elbetec.praxis_app.core.database.MessageDao messages = com.elbetec.praxis_app.core.database.DBHolder.getInstance().getDefSession().getMessageDao();
        TabActivity tabs = tabs();
        // the patient pulls her messages tab
        SwipeRefreshLayout pull = all(tab(tabs, MyMessagesFragment.class).getView(), SwipeRefreshLayout.class).get(0);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        waitFor("message stored", () -> messages.count() > 0);
        // The number of stored messages, which a failed change must leave as it is.
        long stored = messages.count();
        ListView settings = list(tab(tabs, SettingsFragment.class).getView());
        tap(settings, rowNamed(settings, "change_doctor"));
        SettingsDoctorActivity doctors = start(SettingsDoctorActivity.class, next());
        ListView found = list(doctors.getWindow().getDecorView());
        all(doctors.getWindow().getDecorView(), EditText.class).get(0).setText("Brandt");
        waitFor("filtered", () -> found.getAdapter().getCount() == 1);
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        ConfirmDoctorActivity confirm = start(ConfirmDoctorActivity.class, awaitNext("confirmation"));
        click(confirm.getWindow().getDecorView(), Res.getString("next").toUpperCase());

        // the connection is gone when the change is confirmed
        ServiceLocator.getInstance().getService(com.elbetec.praxis_app.core.services.NetworkingService.class).setApiBaseUrl("http://127.0.0.1:9");
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the error alert naming the unreachable address; after it no progress dialog
        // may still show, the backend keeps the old doctor id, and the stored messages survive.
        waitFor("error", () -> alert().contains("127.0.0.1:9"));
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof ProgressDialog && d.isShowing());
        assertEquals("11", eva.doctorUserId);
        assertEquals(stored, messages.count());
    }

    @Test
    public void theOtvChooserKeepsAKidWithoutOnlineAppointmentsUnchosen() throws Exception {
        signIn(p -> {
            p.fields.put("has_otv", "true");
            p.fields.put("kids_relation", Res.getString("parent"));
            // The added kid has no has_otv entry, so it counts as not unlocked.
            Map<String, String> kid = new LinkedHashMap<>();
            kid.put("id", String.valueOf(System.nanoTime()));
            kid.put("first_name", "Lena");
            kid.put("last_name", "Muster");
            p.kids.add(kid);
        });
        OTV_SelectPatientActivity chooser = start(OTV_SelectPatientActivity.class, new Intent(RuntimeEnvironment.getApplication(), OTV_SelectPatientActivity.class));
        ListView kids = list(chooser.getWindow().getDecorView());
        waitFor("kids", () -> kids.getAdapter().getCount() == 2);
        // Taps whichever of the two rows shows the added kid; the chooser refuses it with the
        // not-unlocked alert, and next then reports that no patient is selected and starts
        // nothing.
        tap(kids, texts(kids.getAdapter().getView(0, null, kids)).contains("Lena") ? 0 : 1);
        assertEquals(Res.getString("otv_error_patient_not_unlocked"), alert());

        click(chooser.getWindow().getDecorView(), Res.getString("next").toUpperCase());
        assertEquals(Res.getString("lzd_error_patient_not_selected"), alert());
        assertNull(next());
    }
}
