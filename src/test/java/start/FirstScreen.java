/*
 * Runs the app the way the launcher would and reports what the first screen shows. It prints the
 * Application Robolectric created and the app's configured API URL. It then follows the launch
 * intent through activities that forward and finish, prints the texts of the screen it ends on,
 * and draws that screen into a PNG. Nothing is asserted, so the outcome is read from the console
 * and the image.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elbetec.praxis_app.TestMyApplication;
import com.elbetec.praxis_app.core.services.NetworkingService;

import app.core.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): starts the app under Robolectric as Android does - the Application
 * named in the manifest, then the manifest's launcher activity, following the activities it
 * forwards to - prints the texts of the screen it ends on and saves it to target/first-screen.png.
 * The host (TestMyApplication) starts the practice backend stand-in on 127.0.0.1 and points the
 * app's backend setting at it before the app starts.
 * Not a test of the suite (its name matches no test pattern); run it with
 * {@code mvn -q test -Dtest=FirstScreen}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "de-w411dp-h891dp-xxhdpi")
public class FirstScreen {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Backend stand-in: " + TestMyApplication.backend().baseUrl() + " (app's backend setting: "
                + ServiceLocator.getInstance().getService(NetworkingService.class).getApiBaseUrlWoSlash() + ")");

        // The launch intent comes from the manifest's launcher entry, resolved for the package as
        // Android would.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // The launcher may forward (MainActivity routes and finishes): follow it to the screen shown.
        for (int hops = 0; intent != null && hops < 5; hops++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("Activity: " + cls.getName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            shadowOf(Looper.getMainLooper()).idle();
            activity = controller.get();
            intent = shadowOf(app).getNextStartedActivity();
            // An activity that started another but is not finishing stays as the screen shown; the
            // started one is only reported.
            if (intent != null && !activity.isFinishing()) {
                System.out.println("(also started: " + intent.getComponent() + ")");
                break;
            }
        }

        // The decor view spans the whole window, so both the texts and the picture cover
        // everything the activity put on screen.
        View screen = activity.getWindow().getDecorView();
        System.out.println("Texts on the screen:");
        printTexts(screen);

        // The bitmap takes the decor view's laid-out size. The qualifiers ask for 411x891 dp at
        // xxhdpi, three pixels per dp, which gives about 1233x2673 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // The class runs with native graphics, so the view tree paints real pixels onto the canvas
        // backed by the bitmap.
        screen.draw(new Canvas(bitmap));
        File png = new File("target/first-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + png.getAbsolutePath() + " (" + screen.getWidth() + "x" + screen.getHeight() + ")");
    }

    private static void printTexts(View v) {
        // An invisible or gone view hides its whole subtree, so the walk returns before looking at
        // its text or children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            // Empty texts are skipped, so blank labels print no empty lines.
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
