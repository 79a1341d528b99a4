/*
 * Static bridge that a Unity game calls into, working on UnityPlayer.currentActivity. It covers
 * native alert dialogs, share, camera and album requests passed to NativeProxyActivity, rotation
 * lock and media volume, manifest meta-data, and shared-preference migration. It also handles a +1
 * button, runtime permissions and memory use. View work is posted to the UI thread with
 * runOnUiThread. Results that arrive later, from dialog buttons or permission prompts, go through
 * the static niListener, so setListener has to run before showAlert or grantPermission.
 */
package com.selvevik.bitmangoext;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.provider.Settings;
import android.util.Log;
import android.view.ViewManager;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.plus.PlusOneButton;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class bitmangoext {
    /**
     * init sets this to true at its start, and only the UI-thread check clears it, when AsyncTask
     * cannot be loaded.
     */
    private static boolean isAsyncTaskExist = true;
    /**
     * Shared static receiver of every asynchronous callback in this class; setListener replaces
     * it.
     */
    public static NativeInterfaceListener niListener;

    private bitmangoext()
    {

    }

    public static void setListener(NativeInterfaceListener newListener)
    {
        niListener = newListener;
        Log.v("NativeInterface", "bitmangoext : set Listener");
    }

    public static boolean init()
    {
        isAsyncTaskExist = true;

        // Inside this anonymous Runnable, this is the runnable itself, the same object the caller
        // below locks and waits on.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try
                {
                    // Only ClassNotFoundException clears the flag. Any other failure while loading
                    // or initializing the class leaves it true.
                    Class.forName("android.os.AsyncTask");
                }
                catch (ClassNotFoundException e)
                {
                    Log.e("NativeInterface", "android.os.AsyncTask not exist");
                    isAsyncTaskExist = false;
                }
                catch (Throwable t)
                {
                    
                }
                finally
                {
                    // notify sits in finally, and the Throwable catch swallows other failures, so
                    // the waiting caller is always woken.
                    synchronized (this)
                    {
                        this.notify();
                    }
                }
            }
        };
        try
        {
            // The lock is taken before the runnable is posted. The UI thread therefore cannot
            // enter its synchronized block and notify until wait releases the lock, so the wake-up
            // is not lost.
            synchronized (runnable)
            {
                UnityPlayer.currentActivity.runOnUiThread(runnable);
                runnable.wait();
            }
        }
        catch (InterruptedException e)
        {
            Log.e("NativeInterface", "Thread interrupted while waiting");
        }

        Log.v("NativeInterface", "init end");

        return isAsyncTaskExist;
    }

    public static void showAlert(String title, String message, String positiveButton)
    {
        // An empty negative label gives a dialog with only a positive button.
        showAlert(title, message, positiveButton, "");
    }

    public static void showAlert(final String title, final String message, final String positiveButton, final String negativeButton)
    {
        Log.d("SelvevikExt", "called showAlert");

        if(UnityPlayer.currentActivity == null)
        {
            Log.e("SelvevikExt", "showAlert : Activity is null..");
        }
        else
        {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // The dialog is built and shown inside the posted runnable because Android
                    // dialogs must be created and shown on the UI thread.
                    AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
                    builder.setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(positiveButton, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    niListener.alertButtonClicked(positiveButton);
                                    // Unlike cancel, dismiss does not fire the cancel listener, so
                                    // a positive click reports only alertButtonClicked.
                                    dialog.dismiss();
                                }
                            }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                public void onCancel(DialogInterface dialog)
                                {
                                    Log.v("scjoo", "alert canceled");
                                    // Runs when the dialog is cancelled, for example by the back
                                    // key or by the negative button's cancel call below.
                                    niListener.alertButtonCanceled();
                                }
                            }
                        );

                    if (negativeButton.equals("") == false && negativeButton.equals(null) == false)
                    {
                        builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    niListener.alertButtonClicked(negativeButton);
                                    // cancel also fires the cancel listener, so a negative click
                                    // reports alertButtonClicked with its label and then
                                    // alertButtonCanceled.
                                    dialog.cancel();
                                }
                            }
                        );
                    }

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            });
        }
    }

    public static void showShare(String title, String text)
    {
        // Width, height and fileName get neutral values so the extras match those of takePhoto and
        // selectAlbum; only the type extra tells these requests apart.
        Intent intent = new Intent(UnityPlayer.currentActivity, NativeProxyActivity.class);
        intent.setType("text/plain");
        intent.putExtra("width", 0);
        intent.putExtra("height", 0);
        intent.putExtra("fileName", "");
        intent.putExtra("title", title);
        intent.putExtra("text", text);
        intent.putExtra("type", "share");
        UnityPlayer.currentActivity.startActivity(intent);
    }

    /* 안드로이드 회전 잠금 여부 확인*/
    public static boolean isRotationLock()
    {
        // 회전 값
        int screenChangeValue = 0;
        
        try
        {
            // ACCELEROMETER_ROTATION is 1 when auto-rotate is on and 0 when it is off. If the read
            // fails the value stays 0, so the method reports rotation as locked.
            screenChangeValue = Settings.System.getInt( UnityPlayer.currentActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);                
        }
        catch (Exception e)
        {
            Log.i("RotationLockUtil", "Couldn't retrieve auto rotation setting: " + e.getMessage());
        }
        
        // 회전이 가능한 상태
        if (screenChangeValue == 1)
        {
            return false;
        }
        // 회전 불가능한 상태
        else
        {
            return true;
        }
    }

    static final int OPEN_GALLERY = 0;
    static final int OPEN_CAMERA_APP = 1;
    private static final int SAVE_IMAGE = 2;

    public static void takePhoto(int width, int height, String fileName)
    {
        Intent intent = new Intent(UnityPlayer.currentActivity, NativeProxyActivity.class);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        intent.putExtra("fileName", fileName);
        intent.putExtra("type", "camera");
        UnityPlayer.currentActivity.startActivity(intent);
    }

    public static void selectAlbum(int width, int height, String fileName)
    {
        Intent intent = new Intent(UnityPlayer.currentActivity, NativeProxyActivity.class);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        intent.putExtra("fileName", fileName);
        intent.putExtra("type", "album");
        UnityPlayer.currentActivity.startActivity(intent);
    }

    public static String GetUserLevel()
    {
        String retString = "0";
        try
        {
            ApplicationInfo ai = UnityPlayer.currentActivity.getPackageManager().getApplicationInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;

            // A null meta-data bundle throws NullPointerException here and "0" is returned. A
            // bundle without a userLevel key makes getString return null, and the method returns
            // null.
            retString = bundle.getString("userLevel");
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
            Log.e("bitmangoext", "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } 
        catch (NullPointerException e) 
        {
            Log.e("bitmangoext", "Failed to load meta-data, NullPointer: " + e.getMessage());
        }

        return retString;
    }

    public static int GetBannerHeightInPixel(final AdSize adSize)
    {
        // The pixel height depends on the activity's screen density, so the same AdSize gives more
        // pixels on a denser screen.
        return adSize.getHeightInPixels(UnityPlayer.currentActivity);
    }

    public static int GetMediaVolume() {
        Activity mainActivity = UnityPlayer.currentActivity;
        AudioManager am = (AudioManager) mainActivity.getSystemService(mainActivity.AUDIO_SERVICE);

        // The value is in the music stream's own steps, from 0 up to the device's maximum for that
        // stream, not a percentage.
        return am.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public static void SetMediaVolume(int volume) {
        Activity mainActivity = UnityPlayer.currentActivity;
        AudioManager am = (AudioManager) mainActivity.getSystemService(mainActivity.AUDIO_SERVICE);

        // Flags of 0 change the volume without showing the system volume UI or playing a sound.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    /**
     * On commit the editor applies clear before the puts, so clear=true replaces the destination's
     * contents. The returned string is the copy's result and ignores commit's boolean.
     */
    public static String copySharedPreferences(android.content.SharedPreferences fromSorc, android.content.SharedPreferences toDest, boolean clear  ) {

        android.content.SharedPreferences.Editor toEdit = toDest.edit();
        if( clear ) {
            toEdit.clear();
        }
        String result = copySharedPreferences(fromSorc, toEdit);
        toEdit.commit();
        return result;
    }

    public static String copySharedPreferences(android.content.SharedPreferences fromSorc, android.content.SharedPreferences.Editor toEdit) {
        
        String result = "";
        try {
            Map<String,?> keys = fromSorc.getAll();
            for(Map.Entry<String,?> entry : keys.entrySet()){
                Object value = entry.getValue();
                String key =  entry.getKey();

                if(value instanceof String){
                    // Each string is URL-decoded as UTF-8 before it is written, so "a%20b" and
                    // "a+b" both become "a b". A malformed escape throws, which ends the copy.
                    String convertVal = URLDecoder.decode((String)value, "utf-8");

                    toEdit.putString(key, convertVal);
                }
                else if(value instanceof Set<?>){
                    toEdit.putStringSet(key, ((Set<String>)value));
                }
                else if(value instanceof Integer){
                    toEdit.putInt(key, ((Integer)value).intValue());
                }
                else if(value instanceof Long){
                    toEdit.putLong(key, ((Long)value).longValue());
                }
                else if(value instanceof Float){
                    toEdit.putFloat(key, ((Float)value).floatValue());
                }
                else if(value instanceof Boolean){
                    toEdit.putBoolean(key, ((Boolean)value).booleanValue());
                }
            }
            // Reached only when every entry was handled. After an exception, the entries already
            // put stay in the editor, and the exception message is returned in place of "success".
            result = "success";
        } catch (UnsupportedEncodingException e) {
            result = e.getMessage();
        } catch (Exception e) {
            result = e.getMessage();
        }
        
        return result;
    }

    public static String MergeGameData() {
        android.content.Context context = UnityPlayer.currentActivity.getApplicationContext();
        // The .v2.playerprefs file is copied into the .rollback file without clearing it. Keys
        // found only in .rollback are kept, and keys in both take the old file's values.
        android.content.SharedPreferences newPrefs = context.getSharedPreferences(context.getPackageName() + ".rollback", android.content.Context.MODE_PRIVATE);
        android.content.SharedPreferences oldPrefs = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", android.content.Context.MODE_PRIVATE);

        String mergeResult = "";
        // An old file without the InstallVersion key counts as empty, so nothing is copied and
        // "unity5Prefempty" is returned.
        if(oldPrefs.contains("InstallVersion") == false)
        {
            mergeResult = "unity5Prefempty";
        }
        else
        {
            mergeResult = copySharedPreferences(oldPrefs, newPrefs, false);
        }

        return mergeResult;
    }

    private static FrameLayout plusOneButtonLayout = null;

    static PlusOneButton plusOneButton = null;
    private static final int PLUSONE_REQUEST_CODE = 0;

    public static void makePlusOneButton(final String url, final int annotation, final int size, final int leftMargin, final int topMargin)
    {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // The layout field marks whether the button exists. The first call builds and
                    // places the button; later calls only re-initialize it with the new url and
                    // keep the original size, annotation and margins.
                    if(plusOneButtonLayout == null)
                    {
                        // Create the plus one button
                        plusOneButton = new PlusOneButton(UnityPlayer.currentActivity);
                        plusOneButtonLayout = new FrameLayout(UnityPlayer.currentActivity);
                        plusOneButtonLayout.addView(plusOneButton);

                        plusOneButton.setSize(size);
                        plusOneButton.setAnnotation(annotation);
                        plusOneButton.initialize(url, PLUSONE_REQUEST_CODE);

                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        params.leftMargin = leftMargin;
                        params.topMargin = topMargin;

                        // addContentView lays the frame over the activity's existing content,
                        // offset by the margins in pixels.
                        UnityPlayer.currentActivity.addContentView(plusOneButtonLayout, params);
                    }
                    else
                    {
                        plusOneButton.initialize(url, PLUSONE_REQUEST_CODE);
                        Log.e("bitmangoext", "Failed to make plusonebutton cause already exist.");
                    }
                }
            });
    }
    
    public static void removePlusOneButton()
    {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if(plusOneButtonLayout != null)
                    {
                        // The parent is the container that addContentView put the layout into.
                        // Clearing the field lets the next makePlusOneButton build a fresh button.
                        ViewManager vm = (ViewManager) plusOneButtonLayout.getParent();
                        vm.removeView(plusOneButtonLayout);
                        plusOneButtonLayout = null;
                    }
                    else
                    {
                        Log.e("bitmangoext", "Failed to remove plusonebutton cause do not exist.");
                    }
                }
            });
    }


    public static int HasPermission(String permissionString)
    {
        // Result codes: 0 means not declared in the manifest, 1 declared but not granted, 2
        // granted, and -1 means the app's own package could not be found.
        int ret = 0;

        Log.i("PermissionGranter", "isPermissionGranted called : " + permissionString);

        try
        {
           // check manifest
            boolean permissionExist = false;
            PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_PERMISSIONS);
            // The manifest is checked first because an undeclared permission cannot be granted at
            // run time, and 0 tells the caller not to ask.
            List<String> requestedPermissions = Arrays.asList(packageInfo.requestedPermissions);
            if (requestedPermissions.contains(permissionString)) permissionExist = true;

            // not in manifest 
            if(permissionExist == false)
            {
                ret = 0;
                Log.i("PermissionGranter", permissionString + " - not in AndroidManifest.xml ");
            }
            // in manifest
            else
            {
                if( UnityPlayer.currentActivity.checkCallingOrSelfPermission(permissionString) == PackageManager.PERMISSION_GRANTED)
                {
                    ret = 2;
                }
                else
                {
                    ret = 1;
                }
            }
        }
        // can't found root package
        catch(PackageManager.NameNotFoundException e)
        {
            Log.d("PermissionGranter", "Package Not Found");
            ret = -1;
        }

        return ret;
    }

    public static void grantPermission(final Activity activity, final String permissionString)
    {

        // Callback codes match HasPermission: 0 undeclared, 1 denied or failed, 2 granted. A -1
        // from HasPermission falls through to the branches below.
        if(HasPermission(permissionString) == 0)
        {
            niListener.OnPermissionGranted(0);
        }
        // older version
        else if (Build.VERSION.SDK_INT < 23)
        {
            // Below API 23 permissions are granted at install time, so a declared one is reported
            // as granted without any check.
            niListener.OnPermissionGranted(2);
        }
        // new version
        else
        {
           
            try
            {
               
                // already granted
                if( activity.checkCallingOrSelfPermission(permissionString) == PackageManager.PERMISSION_GRANTED)
                {
                    Log.i("PermissionGranter", "already granted");
                    niListener.OnPermissionGranted(2);
                }
                else
                {
                    // Headless fragment that requests the permission and removes itself after the result
                    final FragmentManager fragmentManager = activity.getFragmentManager();
                    
                    Fragment fragment = new PermissionFragment();
                    Bundle args = new Bundle();
                    args.putString("permission", permissionString);
                    fragment.setArguments(args);
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    // Container id 0 attaches the fragment without a view. It only hosts the
                    // permission request and receives its result.
                    ft.add(0, fragment);
                    ft.commit();
                }
            } catch (Exception e) {
                Log.w("[PermissionGranter]", String.format("Unable to request permission: %s", e.getMessage()));
                niListener.OnPermissionGranted(1);
            }
        }
    }

    // A named static class with an empty constructor, so that the activity can make it again when it is
    // itself made again while the request is pending.
    public static class PermissionFragment extends Fragment
    {
        @Override 
        public void onStart() {
            super.onStart();
            Log.i("PermissionGranter", "fragment start");
            // Requesting in onStart lets the fragment be attached to the activity
            // before the request is made; a fragment made again with its activity has asked already.
            if (getArguments().getBoolean("requested")) return;
            getArguments().putBoolean("requested", true);
            // Request code 0 matches the check in onRequestPermissionsResult. Only one permission
            // is asked for, so grantResults[0] holds its answer.
            this.requestPermissions(new String[] { getArguments().getString("permission") }, 0);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            Log.i("PermissionGranter", "onRequestPermissionsResult");
            if (requestCode == 0) {
                // An empty result array, which comes back when the request is interrupted, is
                // treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted.
                    Log.i("PermissionGranter", "Permission Granted");
                    niListener.OnPermissionGranted(2);
                } else {
                    // Permission denied.
                    Log.i("PermissionGranter", "Permission Denied");
                    niListener.OnPermissionGranted(1);
                }
                // The fragment removes itself after reporting, so no fragment stays behind once a
                // request completes.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.remove(this);
                ft.commit();
            }
        }
    }

    public static long getPSS() {
        long pss = -1;
        if (UnityPlayer.currentActivity != null) {
            ActivityManager am = (ActivityManager) UnityPlayer.currentActivity.getSystemService(UnityPlayer.currentActivity.ACTIVITY_SERVICE);
            if (am != null) {
                int[] pids = new int[] { android.os.Process.myPid() };
                Debug.MemoryInfo[] memInfo = am.getProcessMemoryInfo(pids);
                if (memInfo.length > 0) {
                    // getTotalPss is in kilobytes, so integer division by 1024 gives whole
                    // megabytes; 150000 KB becomes 146. The value stays -1 when there is no
                    // activity, no service or no entry.
                    pss = memInfo[0].getTotalPss() / 1024;
                }
            }
        }

        return pss;
    }
}
