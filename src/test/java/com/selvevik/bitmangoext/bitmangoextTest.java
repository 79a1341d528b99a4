/*
 * Exercises bitmangoext's static entry points from a Unity activity under Robolectric. They cover
 * alerts, rotation lock, manifest values, banner height, volume, preference merging, the +1
 * button, permissions and memory use. Before each test a listener is installed that records every
 * callback as a string in calls, so tests compare callback order with a list. Work the plug-in
 * queues on the main looper runs only when the test idles it, which is why many tests call idle()
 * before checking.
 */
package com.selvevik.bitmangoext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class bitmangoextTest {
    private UnityPlayerActivity unity;
    /**
     * Callbacks in arrival order, such as "granted 2" or "clicked OK"; JUnit builds a new instance
     * per test, so the list starts empty each time.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void startUnity() {
        unity = Robolectric.setupActivity(UnityPlayerActivity.class);
        bitmangoext.setListener(new NativeInterfaceListener() {
            public void OnPermissionGranted(int result) { calls.add("granted " + result); }
            public void alertButtonClicked(String button) { calls.add("clicked " + button); }
            public void alertButtonCanceled() { calls.add("canceled"); }
        });
    }

    /**
     * Runs everything queued on the paused main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initFromUnitysThreadWaitsForTheUiThread() throws Exception {
        // Calls init from another thread, as Unity's thread would; its wait for the UI thread ends
        // only when this thread idles the main looper.
        FutureTask<Boolean> init = new FutureTask<>(bitmangoext::init);
        new Thread(init).start();
        // Up to 500 rounds of idle plus 10 ms sleep, about 5 s, stopping as soon as init
        // completes.
        for (int i = 0; i < 500 && !init.isDone(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(init.get(1, TimeUnit.SECONDS));
    }

    /**
     * Idles first so the dialog that showAlert queued has been shown.
     */
    private AlertDialog alert() {
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void alertButtonsReportToTheListener() {
        bitmangoext.showAlert("Selvevik", "Saved", "OK");
        AlertDialog dialog = alert();
        // With only one button label the negative button is hidden.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        bitmangoext.showAlert("Selvevik", "Quit?", "Yes", "No");
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        bitmangoext.showAlert("Selvevik", "Quit?", "Yes", "No");
        // Three dialogs give four callbacks. Besides "clicked OK" and "clicked No", two "canceled"
        // entries are expected once the No click and this cancel have been handled.
        alert().cancel();
        idle();

        assertEquals(Arrays.asList("clicked OK", "clicked No", "canceled", "canceled"), calls);
    }

    @Test
    public void noAlertWithoutAnActivity() {
        // With no current activity there is nothing to show a dialog on, so alert() finds none.
        UnityPlayer.currentActivity = null;
        bitmangoext.showAlert("Selvevik", "Saved", "OK");
        assertNull(alert());
    }

    @Test
    public void rotationLockFollowsTheAccelerometerSetting() {
        // ACCELEROMETER_ROTATION 1 means auto-rotate is on, so not locked; 0 means locked.
        Settings.System.putInt(unity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        assertFalse(bitmangoext.isRotationLock());
        Settings.System.putInt(unity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        assertTrue(bitmangoext.isRotationLock());
    }

    @Test
    public void userLevelComesFromTheManifest() {
        // "1" is the value the test manifest supplies.
        assertEquals("1", bitmangoext.GetUserLevel());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void bannerHeightIsInPixels() {
        assertEquals(100, bitmangoext.GetBannerHeightInPixel(new AdSize(320, 50)));
    }

    @Test
    public void mediaVolumeIsTheMusicStreams() {
        bitmangoext.SetMediaVolume(7);
        assertEquals(7, bitmangoext.GetMediaVolume());
    }

    private SharedPreferences prefs(String suffix) {
        return unity.getSharedPreferences(unity.getPackageName() + suffix, Context.MODE_PRIVATE);
    }

    @Test
    public void mergeCopiesTheOldStoreIntoTheRollbackStore() {
        // With no old store yet, the merge reports "unity5Prefempty" instead of "success".
        assertEquals("unity5Prefempty", bitmangoext.MergeGameData());

        // One value of each preference type, so every type is checked in the copy; the long is
        // beyond int range.
        prefs(".v2.playerprefs").edit().putString("InstallVersion", "a%20b").putInt("level", 12)
                .putLong("coins", 5000000000L).putFloat("speed", 1.5f).putBoolean("sound", true)
                .putStringSet("items", new HashSet<>(Arrays.asList("sword", "shield"))).commit();
        prefs(".rollback").edit().putInt("level", 3).putString("kept", "yes").commit();

        assertEquals("success", bitmangoext.MergeGameData());
        SharedPreferences merged = prefs(".rollback");
        // Strings are URL-decoded on the way: "a%20b" comes back as "a b".
        assertEquals("a b", merged.getString("InstallVersion", null));
        // The old store's 12 replaces the rollback's 3, while "kept", which only the rollback
        // store has, survives the merge.
        assertEquals(12, merged.getInt("level", 0));
        assertEquals(5000000000L, merged.getLong("coins", 0));
        assertEquals(1.5f, merged.getFloat("speed", 0), 0);
        assertTrue(merged.getBoolean("sound", false));
        assertEquals(new HashSet<>(Arrays.asList("sword", "shield")), merged.getStringSet("items", null));
        assertEquals("yes", merged.getString("kept", null));

        // With the third argument true the target is cleared first, so keys only in the target,
        // like "kept", disappear.
        bitmangoext.copySharedPreferences(prefs(".v2.playerprefs"), merged, true);
        assertFalse(merged.contains("kept"));
    }

    @Test
    public void plusOneButtonIsAddedOnceAndRemoved() {
        ViewGroup content = unity.findViewById(android.R.id.content);
        int before = content.getChildCount();

        // Called twice with the same arguments, yet only one view may be added to the content
        // view.
        bitmangoext.makePlusOneButton("https://example.invalid/game", 0, 0, 10, 20);
        bitmangoext.makePlusOneButton("https://example.invalid/game", 0, 0, 10, 20);
        idle();
        assertEquals(before + 1, content.getChildCount());

        bitmangoext.removePlusOneButton();
        idle();
        // Removing restores the original child count.
        assertEquals(before, content.getChildCount());
    }

    @Test
    public void permissionStateFollowsTheManifestAndTheGrant() {
        // 0 for a permission not declared in the manifest, 1 for declared but not granted, 2 once
        // granted.
        assertEquals(0, bitmangoext.HasPermission(Manifest.permission.READ_CONTACTS));
        assertEquals(1, bitmangoext.HasPermission(Manifest.permission.CAMERA));
        shadowOf(unity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(2, bitmangoext.HasPermission(Manifest.permission.CAMERA));
    }

    // Answers the permission request that grantPermission made, as the system's dialog would.
    private void answerPermissionRequest(int result) {
        // The request shows up as an ACTION_REQUEST_PERMISSIONS activity started for result; the
        // names and results extras mimic the system's reply.
        Intent ask = shadowOf(unity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        shadowOf(unity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { Manifest.permission.CAMERA })
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result }));
        idle();
    }

    @Test
    public void grantPermissionReportsOrAsks() {
        // Expected reports: undeclared READ_CONTACTS gives 0 at once, a denied CAMERA answer 1, a
        // granted one 2, and an already granted CAMERA 2 without asking.
        bitmangoext.grantPermission(unity, Manifest.permission.READ_CONTACTS);
        bitmangoext.grantPermission(unity, Manifest.permission.CAMERA);
        idle();
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        bitmangoext.grantPermission(unity, Manifest.permission.CAMERA);
        idle();
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        shadowOf(unity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        bitmangoext.grantPermission(unity, Manifest.permission.CAMERA);

        assertEquals(Arrays.asList("granted 0", "granted 1", "granted 2", "granted 2"), calls);
    }

    @Test
    public void grantPermissionAnswersAfterTheActivityIsRecreated() {
        // A separate controller lets the activity be recreated mid-request. The request must not
        // be asked again, and the answer delivered to the new instance must still reach the
        // listener.
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        bitmangoext.grantPermission(game.get(), Manifest.permission.CAMERA);
        idle();
        Intent ask = shadowOf(game.get()).getNextStartedActivityForResult().intent;
        game.recreate();
        idle();
        assertNull(shadowOf(game.get()).getNextStartedActivityForResult());
        shadowOf(game.get()).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { Manifest.permission.CAMERA })
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { PackageManager.PERMISSION_GRANTED }));
        idle();

        assertEquals(Arrays.asList("granted 2"), calls);
        // Once the answer is handled, the recreated activity holds no fragments.
        assertEquals(0, game.get().getFragmentManager().getFragments().size());
    }

    @Implements(ActivityManager.class)
    public static class ShadowHostActivityManager extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.dalvikPss = 153600;
            return new Debug.MemoryInfo[] { info };
        }
    }

    @Test
    @Config(shadows = ShadowHostActivityManager.class)
    public void pssIsInMegabytes() {
        // 153600 KB / 1024 = 150 MB; without a current activity getPSS returns -1.
        assertEquals(150, bitmangoext.getPSS());
        UnityPlayer.currentActivity = null;
        assertEquals(-1, bitmangoext.getPSS());
    }
}
