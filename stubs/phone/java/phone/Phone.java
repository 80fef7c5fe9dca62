/*
 * Stands in for the phone the app runs on: starts the app the way Android does, from the manifest's
 * MAIN/LAUNCHER activity (with -Dphone.home=true its HOME activity), on the phone's data and the
 * services' stand-ins (Device). Types -Dphone.query into the search box when given, prints the texts
 * on screen from top to bottom and writes the screen to target/phone.png. Run only when named:
 *   mvn -q test -Dtest=Phone -Dsurefire.failIfNoSpecifiedTests=false -Dphone.query=cal
 */
package phone;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Phone {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.setUp(app);
        Activity activity = Device.launch(Device.launcherIntent(app, "true".equals(property("phone.home"))));
        settle();

        String query = property("phone.query");
        if (query != null) {
            int id = activity.getResources().getIdentifier("search_box", "id", activity.getPackageName());
            TextView searchBox = (TextView) activity.findViewById(id);
            searchBox.requestFocus();
            searchBox.setText(query);
            settle();
        }

        for (String text : Device.screenTexts(activity)) {
            System.out.println(text);
        }
        File png = Device.screenshot(activity, new File("target", "phone.png"));
        System.out.println("Screen: " + png.getPath());
    }

    /**
     * Lets the app run until it is quiet, starting the services it asks for on the way.
     */
    private static void settle() {
        do {
            Device.settle();
        } while (!Device.startServices().isEmpty());
    }

    /**
     * A property the build passed on; an unset Maven property arrives empty or as "${name}".
     */
    private static String property(String name) {
        String value = System.getProperty(name);
        return value == null || value.isEmpty() || value.startsWith("${") ? null : value;
    }
}
