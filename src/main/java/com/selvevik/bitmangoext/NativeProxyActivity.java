/*
 * Carries out one media job for the plug-in and then finishes. The "type" extra read in onCreate
 * picks the share chooser, the camera or the gallery picker. Sharing starts the chooser and
 * finishes at once, with no result to wait for. Camera and gallery are started for result, and
 * onActivityResult turns the answer into a Bitmap. It scales that Bitmap to the width and height
 * kept from onCreate and writes it as PNG to fileName.
 */
package com.selvevik.bitmangoext;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Started by bitmangoext.showShare, takePhoto and selectAlbum with the extras they set. It hands
 * the job to the share chooser, the camera or the gallery, and finishes when done. A picture is
 * scaled to width x height and written as PNG to fileName in getExternalFilesDir(null), Unity's
 * persistentDataPath.
 */
public class NativeProxyActivity extends Activity {
    private int width;
    private int height;
    private String fileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Missing extras read as 0 for width and height and null for fileName; the share path
        // never uses them.
        width = intent.getIntExtra("width", 0);
        height = intent.getIntExtra("height", 0);
        fileName = intent.getStringExtra("fileName");
        String type = intent.getStringExtra("type");

        // Any other type, null included, falls through to sharing.
        if ("camera".equals(type)) {
            // The request codes are how onActivityResult tells the camera's answer from the
            // gallery's.
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), bitmangoext.OPEN_CAMERA_APP);
        } else if ("album".equals(type)) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), bitmangoext.OPEN_GALLERY);
        } else {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, intent.getStringExtra("text"));
            // The share has nothing to bring back, so the proxy finishes right after starting the
            // chooser.
            startActivity(Intent.createChooser(send, intent.getStringExtra("title")));
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            Bitmap picture = null;
            // Without an output URI the camera returns only a small bitmap in the "data" extra,
            // which is then rescaled to width x height.
            if (resultCode == RESULT_OK && requestCode == bitmangoext.OPEN_CAMERA_APP) {
                picture = (Bitmap) data.getExtras().get("data");
            } else if (resultCode == RESULT_OK && requestCode == bitmangoext.OPEN_GALLERY) {
                InputStream in = getContentResolver().openInputStream(data.getData());
                // decodeStream returns null for data it cannot decode, which lands in the
                // no-picture branch below.
                picture = BitmapFactory.decodeStream(in);
                in.close();
            }

            // A cancelled pick or capture skips both branches above, so picture stays null and no
            // file is written.
            if (picture == null) {
                Log.i("NativeProxyActivity", "no picture to save");
            } else {
                FileOutputStream out = new FileOutputStream(new File(getExternalFilesDir(null), fileName));
                // For example, an 80x60 camera bitmap with width 40 and height 30 becomes a 40x30
                // PNG. The aspect ratio is not kept, and a width or height of 0 makes
                // createScaledBitmap throw.
                Bitmap.createScaledBitmap(picture, width, height, true).compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            }
        } catch (Exception e) {
            // Any failure while reading or writing only ends up in the log; nothing is reported
            // back to Unity.
            Log.e("NativeProxyActivity", "Failed to save picture: " + e.getMessage());
        }
        // Finishes on every path, saved or not, so the proxy does not stay over Unity's activity.
        finish();
    }
}
