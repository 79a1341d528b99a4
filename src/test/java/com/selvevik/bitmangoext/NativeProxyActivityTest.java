/*
 * Drives NativeProxyActivity the way the plug-in does. Each test calls a bitmangoext entry point,
 * takes the intent it asked Unity's activity to start and builds the proxy from it. Robolectric
 * starts no real camera, gallery or chooser, so each intent the proxy starts is inspected and
 * answered by hand with receiveResult. Saved files are decoded from getExternalFilesDir(null) to
 * check their size.
 */
package com.selvevik.bitmangoext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NativeProxyActivityTest {
    private UnityPlayerActivity unity;

    @Before
    public void startUnity() {
        unity = Robolectric.setupActivity(UnityPlayerActivity.class);
    }

    // Starts the proxy activity with the intent that bitmangoext asked Unity's activity to start.
    private NativeProxyActivity startProxy() {
        // getNextStartedActivity removes the intent it returns, so each request starts the proxy
        // once.
        Intent started = shadowOf(unity).getNextStartedActivity();
        assertEquals(NativeProxyActivity.class.getName(), started.getComponent().getClassName());
        // setup runs onCreate, which is where the chooser, camera or pick intent is started.
        return Robolectric.buildActivity(NativeProxyActivity.class, started).setup().get();
    }

    private File saved(String fileName) {
        return new File(unity.getExternalFilesDir(null), fileName);
    }

    @Test
    public void shareOpensAChooserOverTheText() {
        bitmangoext.showShare("Share with", "Play Selvevik");
        NativeProxyActivity proxy = startProxy();

        // The proxy itself starts the chooser; the send intent sits inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(proxy).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Play Selvevik", send.getStringExtra(Intent.EXTRA_TEXT));
        // Sharing finishes at once without waiting for a result.
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void photoIsSavedAtTheAskedSize() {
        bitmangoext.takePhoto(40, 30, "photo.png");
        NativeProxyActivity proxy = startProxy();

        Intent camera = shadowOf(proxy).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // An 80x60 source that must come out at 40x30, halving both sides.
        Bitmap picture = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        shadowOf(proxy).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));

        Bitmap png = BitmapFactory.decodeFile(saved("photo.png").getPath());
        assertEquals(40, png.getWidth());
        assertEquals(30, png.getHeight());
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void albumPictureIsReadFromItsUriAndSaved() {
        Uri uri = Uri.parse("content://media/external/images/media/1");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        // Registers PNG bytes under the content URI, so the proxy's openInputStream on that URI
        // reads them back.
        shadowOf(unity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes.toByteArray()));

        bitmangoext.selectAlbum(10, 12, "album.png");
        NativeProxyActivity proxy = startProxy();

        Intent pick = shadowOf(proxy).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        shadowOf(proxy).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        Bitmap png = BitmapFactory.decodeFile(saved("album.png").getPath());
        // A 20x20 square saved as 10x12 shows the picture is stretched to the asked size, not
        // fitted.
        assertEquals(10, png.getWidth());
        assertEquals(12, png.getHeight());
    }

    @Test
    public void cancelledPickSavesNothing() {
        bitmangoext.selectAlbum(10, 10, "cancelled.png");
        NativeProxyActivity proxy = startProxy();

        Intent pick = shadowOf(proxy).getNextStartedActivityForResult().intent;
        // A cancel with null data must save nothing and still finish the proxy.
        shadowOf(proxy).receiveResult(pick, Activity.RESULT_CANCELED, null);

        assertFalse(saved("cancelled.png").exists());
        assertTrue(proxy.isFinishing());
    }
}
