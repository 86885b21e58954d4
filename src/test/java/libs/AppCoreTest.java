/*
 * Exercises the shared app core: resource strings with placeholders, the ServiceLocator
 * singleton's lazy factory and key-value store, and Response lookups. It also covers a
 * CompositeDisposable's lifecycle and PreferenceStore's preference, cache-file and asset helpers.
 * The ServiceLocator instance is process-wide, so the factory is set to null before and after use
 * to keep this test's factory from leaking into others.
 */
package libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import app.core.CompositeDisposable;
import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;
import app.storage.PreferenceStore;

import io.reactivex.rxjava3.disposables.Disposable;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppCoreTest {
    @Test
    public void formatStringFillsEveryPlaceholder() throws Exception {
        // Res resolves against the same application instance the Robolectric runner created.
        assertSame(RuntimeEnvironment.getApplication(), Res.currentApplication());
        assertTrue(Res.hasKey("email_addr_text"));
        assertFalse(Res.hasKey("no_such_key"));
        assertEquals("Wir haben eine E-Mail an a@b.de gesendet.",
                Res.formatString("email_addr_text", new String[]{"a@b.de"}));
    }

    @Test
    public void serviceLocatorCreatesEachServiceOnce() {
        ServiceLocator locator = ServiceLocator.getInstance();
        // With no factory, the locator returns null instead of throwing.
        locator.factory = null;
        assertNull(locator.getService(StringBuilder.class));
        int[] created = {0};
        // A one-element array lets the anonymous factory count its calls. Returning null for
        // Integer makes getService throw below.
        locator.factory = new ServiceLocator.ServiceFactory() {
            @Override
            public <T> T createService(Class<T> clazz) {
                created[0]++;
                return clazz == Integer.class ? null : clazz.cast(new StringBuilder("svc"));
            }
        };
        StringBuilder service = locator.getService(StringBuilder.class);
        // The second lookup reuses the cached instance, so the factory ran only once.
        assertSame(service, locator.getService(StringBuilder.class));
        assertEquals(1, created[0]);
        try {
            locator.getService(Integer.class);
            fail();
        } catch (RuntimeException expected) {
        }
        locator.put("k", "v");
        assertEquals("v", locator.get("k"));
        locator.factory = null;

        // A new Response starts with status SUCCESS, and find returns null for keys that were
        // never set.
        Response response = new Response("login").set("token", "t1");
        String token = response.find("token");
        assertEquals("t1", token);
        assertEquals(Response.Status.SUCCESS, response.status);
        assertNull(response.find("missing"));
    }

    @Test
    public void compositeDisposableDisposesWhatItHolds() {
        CompositeDisposable bag = new CompositeDisposable();
        Disposable a = Disposable.empty();
        Disposable b = Disposable.empty();
        bag.add(a);
        bag.add(b);
        // b is disposed from outside, so clearDisposed removes only b and keeps a, leaving size 1.
        b.dispose();
        bag.clearDisposed();
        assertEquals(1, bag.size());
        // clear disposes what the container held but leaves the container usable, so add still
        // returns true afterwards.
        bag.clear();
        assertTrue(a.isDisposed());
        assertFalse(bag.isDisposed());
        assertTrue(bag.add(Disposable.empty()));
        // After dispose, add is refused: the late disposable is disposed at once and not kept, so
        // the size is 0.
        bag.dispose();
        Disposable late = Disposable.empty();
        assertFalse(bag.add(late));
        assertTrue(late.isDisposed());
        assertEquals(0, bag.size());
    }

    @Test
    public void preferencesFilesAndAssets() {
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously. The direct read shows that the default preferences are
        // the file named "main".
        PreferenceStore.getDefaultPreferences().edit().putString("pa_x", "1").commit();
        assertEquals("1", app.getSharedPreferences("main", Context.MODE_PRIVATE).getString("pa_x", null));

        String path = PreferenceStore.getCacheFilePath("note.txt");
        assertEquals(app.getCacheDir().getAbsolutePath() + "/note.txt", path);
        PreferenceStore.writeFile(path, "Hallo\nWelt");
        assertEquals("Hallo\nWelt", PreferenceStore.readFileText(path));
        File copy = new File(PreferenceStore.resolveCacheFilePath("copy", app));
        assertTrue(PreferenceStore.copyStreamToFile(new ByteArrayInputStream(new byte[]{1, 2}), copy));
        assertEquals(2, copy.length());
        // Deleting the cache directory also removes the file inside it. Later reads then return
        // null rather than throwing.
        PreferenceStore.deleteAppFile(app.getCacheDir().getAbsolutePath());
        assertFalse(new File(path).exists());
        assertNull(PreferenceStore.readFileText(path));
        assertNull(PreferenceStore.readAppAsset("missing.txt"));
        assertFalse(PreferenceStore.assetExists(app, "missing.txt"));
    }
}
