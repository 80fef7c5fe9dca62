/*
 * Checks a runtime permission and, if it is missing, asks for it through the first Activity found
 * by unwrapping the context. If the context wraps no Activity, it opens the app's page in system
 * settings instead. show builds a dialog of the app's requested dangerous permissions and passes
 * the tapped one to askPermission. Every request uses the same request code, and the helper keeps
 * no state between calls.
 */
package com.welrifen.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks and asks for runtime permissions. Nobody receives the answer: sources see a grant on
 * their next search.
 */
public class PermissionsHelper {
    private static final int PERMISSION_REQUEST_CODE = 1;

    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true when the permission is already granted. Otherwise it asks and returns false.
     */
    public static boolean checkAndAskPermission(Context context, String permission) {
        if (isPermissionGranted(context, permission))
            return true;
        askPermission(context, permission);
        return false;
    }

    /**
     * Asks through the Activity the context wraps. Without one, opens the app's settings screen.
     */
    public static void askPermission(Context context, String permission) {
        Activity activity = activity(context);
        if (activity != null) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, PERMISSION_REQUEST_CODE);
        } else {
            // With no Activity, no permission dialog can be shown, so the user is sent to the
            // app's details page in system settings to grant it there.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
            // NEW_TASK is needed because the context here is not an Activity, for example a
            // service or application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Lists the runtime permissions the app requests. Tapping one asks for it.
     */
    public static void show(final Context context, String title) {
        final List<String> permissions = new ArrayList<>();
        List<CharSequence> labels = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo.requestedPermissions != null) {
                for (String permission : packageInfo.requestedPermissions) {
                    try {
                        PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission, 0);
                        // Masking keeps only the base protection level, so extra flag bits don't
                        // hide a dangerous permission; only dangerous permissions can be granted
                        // at run time.
                        if ((permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) {
                            permissions.add(permission);
                            labels.add(permissionInfo.loadLabel(packageManager));
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not a permission this device defines, so there is nothing to grant.
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            ExceptionCatcher.catchError(e);
        }

        // permissions and labels are filled in step, so the tapped index which picks the matching
        // permission. After a package lookup failure both lists are empty, and the dialog shows
        // only the title.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(labels.toArray(new CharSequence[labels.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        askPermission(context, permissions.get(which));
                    }
                })
                .show();
    }

    private static Activity activity(Context context) {
        // An Activity is itself a ContextWrapper, so it is matched before any unwrapping. A base
        // context that is not a wrapper ends the loop with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity)
                return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
