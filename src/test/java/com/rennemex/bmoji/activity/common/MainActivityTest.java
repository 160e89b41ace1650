package com.rennemex.bmoji.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.rennemex.bmoji.activity.album.MyEmojiActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each test gets a fresh application, so granted permissions and started activities do not carry
 * over.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The album needs this storage permission only.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void withStorageGrantedTheLauncherOpensTheAlbumAndCloses() {
        // With the permission granted before launch, no request is made and the album opens at
        // once.
        shadowOf(app).grantPermissions(STORAGE);
        // as LauncherService starts it for a tapped notification
        Intent start = new Intent(app, MainActivity.class).putExtra("param.action", 2)
                .putExtra("param.action.data", "101").putExtra("param.from.notify", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        assertEquals(MyEmojiActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void deniedStorageOffersTheSettingsScreenAndItsReturnOpensTheAlbum() {
        // The first launch asks for the permission, though no rationale is due yet.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(first).getLastRequestedPermission();
        // The activity uses 10001 both for the permission request and for the settings screen.
        assertEquals(10001, request.requestCode);
        // On the first ask no rationale dialog appears, only the system request.
        assertNull(ShadowDialog.getLatestDialog());
        // The request screen is taken off the queue, so later checks see only what follows it.
        shadowOf(first).getNextStartedActivity(); // the system's permission screen
        // Denied for good: no rationale is due, and the next launch offers the settings screen.
        first.onRequestPermissionsResult(10001, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(first.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On this launch no request screen starts; the dialog is all that appears.
        assertNull(shadowOf(main).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog's button posted.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.intent.getAction());
        assertEquals(10001, settings.requestCode);
        assertFalse(main.isFinishing());
        // The permission is granted before the return, because the activity checks the permission
        // and not the result code. The code here is RESULT_CANCELED.
        shadowOf(app).grantPermissions(STORAGE);
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(MyEmojiActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void storageAnswerOpensTheAlbumOrCloses() {
        // With a rationale due, the denial is not final, so the activity just closes without the
        // settings offer.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        MainActivity denied = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(denied).getLastRequestedPermission();
        assertEquals(10001, request.requestCode);
        shadowOf(denied).getNextStartedActivity(); // the system's permission screen
        denied.onRequestPermissionsResult(10001, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(denied).getNextStartedActivity());
        assertTrue(denied.isFinishing());

        // The grant arrives as a permission result; the album opens and the activity closes.
        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).grantPermissions(STORAGE);
        granted.onRequestPermissionsResult(10001, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MyEmojiActivity.class.getName(), shadowOf(granted).getNextStartedActivity().getComponent().getClassName());
        assertTrue(granted.isFinishing());
    }
}
