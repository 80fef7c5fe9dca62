/*
 * Stands in for the phone itself around the app, under Robolectric: it sets up the phone's data,
 * network and the outside services (PhoneData, Network, Services), grants the permissions a user
 * who accepted them would, launches activities and the services the app asked for, lets the main
 * looper and background work settle, and reads the screen (its texts top to bottom, or a PNG).
 */
package phone;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

public class Device {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static Application servicesOwner;

    /**
     * The phone's data, network and services for this application, with its permissions granted.
     */
    public static void setUp(Application app) {
        setUp(app, true);
    }

    /**
     * As setUp(app), leaving the permissions to ask for when grantPermissions is false.
     */
    public static void setUp(Application app, boolean grantPermissions) {
        Services.start();
        PhoneData.load(app);
        if (grantPermissions) {
            grantPermissions(app);
        }
    }

    /**
     * Grants every permission the manifest asks for.
     */
    public static void grantPermissions(Application app) {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                Shadows.shadowOf(app).grantPermissions(info.requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The app's MAIN/LAUNCHER activity from its manifest, or with home its enabled MAIN/HOME one.
     */
    public static Intent launcherIntent(Context context, boolean home) {
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(home ? Intent.CATEGORY_HOME : Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : found) {
            if (info.activityInfo.enabled) {
                return intent.setClassName(info.activityInfo.packageName, info.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        throw new IllegalStateException("No " + (home ? "HOME" : "LAUNCHER") + " activity in " + context.getPackageName());
    }

    /**
     * Creates, starts, resumes and shows the activity the intent names (or resolves to).
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        try {
            Class<T> type = (Class<T>) Class.forName(name);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts each service the app asked for with startService since the last call: created once,
     * then onStartCommand for every request. Returns the services started.
     */
    @SuppressWarnings("unchecked")
    public static List<Service> startServices() {
        Application app = RuntimeEnvironment.getApplication();
        if (servicesOwner != app) {
            services.clear();
            servicesOwner = app;
        }
        List<Service> started = new ArrayList<>();
        ShadowApplication shadow = Shadows.shadowOf(app);
        for (Intent intent = shadow.getNextStartedService(); intent != null; intent = shadow.getNextStartedService()) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            try {
                if (controller == null) {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, controller);
                } else {
                    controller.withIntent(intent);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            controller.startCommand(0, 0);
            started.add(controller.get());
        }
        return started;
    }

    /**
     * Runs the main looper and waits for background work until all is quiet, for at most 30 s.
     */
    public static void settle() {
        settle(30000);
    }

    /**
     * Each round runs what the main looper holds (its clock moves on 100 ms) and then checks the
     * background threads; quiet means three rounds in a row (20 ms apart) with nothing running.
     */
    public static void settle(long timeoutMillis) {
        long end = System.nanoTime() + timeoutMillis * 1000000L;
        int quiet = 0;
        while (quiet < 3 && System.nanoTime() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            quiet = busy() ? 0 : quiet + 1;
            // Also after a quiet round, so work handed to a pool thread has started before the next check.
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * True while an AsyncTask runs or waits, or another thread runs the app's code or loads an
     * image.
     */
    private static boolean busy() {
        if (AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
                return true;
            }
        }
        String app = RuntimeEnvironment.getApplication().getPackageName() + ".";
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                String type = frame.getClassName();
                if (type.startsWith(app) || type.startsWith("com.welrifen.") || type.startsWith("android.os.AsyncTask")
                        || type.startsWith("com.squareup.picasso.BitmapHunter")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The texts on the activity's screen.
     */
    public static List<String> screenTexts(Activity activity) {
        return screenTexts(activity.getWindow().getDecorView());
    }

    /**
     * The texts of the shown text views (with buttons and edit boxes; an empty box gives its hint)
     * under root that lie on the screen, top to bottom, then left to right.
     */
    public static List<String> screenTexts(View root) {
        final List<int[]> places = new ArrayList<>();
        final List<String> texts = new ArrayList<>();
        collect(root, root, places, texts);
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < texts.size(); i++) {
            order.add(i);
        }
        Collections.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                int[] first = places.get(a);
                int[] second = places.get(b);
                return first[1] != second[1] ? Integer.compare(first[1], second[1]) : Integer.compare(first[0], second[0]);
            }
        });
        List<String> sorted = new ArrayList<>();
        for (int i : order) {
            sorted.add(texts.get(i));
        }
        return sorted;
    }

    private static void collect(View view, View root, List<int[]> places, List<String> texts) {
        if (!view.isShown() || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            int[] place = new int[2];
            view.getLocationOnScreen(place);
            int[] rootPlace = new int[2];
            root.getLocationOnScreen(rootPlace);
            boolean onScreen = place[1] + view.getHeight() > rootPlace[1] && place[1] < rootPlace[1] + root.getHeight()
                    && place[0] + view.getWidth() > rootPlace[0] && place[0] < rootPlace[0] + root.getWidth();
            if (text != null && text.toString().trim().length() > 0 && onScreen) {
                places.add(place);
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), root, places, texts);
            }
        }
    }

    /**
     * Draws the activity's window into a PNG file (real pixels under native graphics).
     */
    public static File screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        File folder = png.getAbsoluteFile().getParentFile();
        if (folder != null) {
            folder.mkdirs();
        }
        OutputStream out = new FileOutputStream(png);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return png;
    }
}
