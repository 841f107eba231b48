/*
 * Shows a full-screen, screenshot-protected splash image, then opens MainActivity by one of two
 * paths. onCreate checks only the write-storage permission. If it is missing, five permissions are
 * requested under code 100 and onRequestPermissionsResult starts MainActivity. Otherwise a
 * background thread waits two seconds and starts it. Either way the splash finishes itself, so
 * Back does not return to it.
 */
package com.pelveno.updfreader;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class SplashActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and screen recording of this window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_splash);

        //fullscreen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();

        //Screen size
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int ScreenWidth = metrics.widthPixels;
        int ScreenHeight = metrics.heightPixels;
        // Any exception while finding or sizing these views is caught and ignored, so the
        // permission check below still runs.
        try {
            TextView txtin = findViewById(R.id.txtCaption);
            txtin.setVisibility(View.INVISIBLE);
            ImageView stcNow = findViewById(R.id.imageView2);
            stcNow.setVisibility(View.VISIBLE);
            // Bounds are set straight to the display size, e.g. 0,0 to 1080x1920, and CENTER_CROP
            // fills them without distorting the image.
            stcNow.setLeft(0);
            stcNow.setTop(0);
            stcNow.setRight(ScreenWidth);
            stcNow.setBottom(ScreenHeight);
            stcNow.setScaleType(ImageView.ScaleType.CENTER_CROP);

        } catch (Exception exp) {
        }

        // Only the write permission decides the path; the other four are requested with it but not
        // checked on their own.
        int permissionState = ContextCompat.checkSelfPermission(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(permissionState!=PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[]{   android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                            android.Manifest.permission.ACCESS_NETWORK_STATE,
                            android.Manifest.permission.INTERNET},
                    100);
            // MainActivity starts once the user has answered, in onRequestPermissionsResult.
        }
        else {
            Thread splashThread;
            splashThread = new Thread() {

                @Override
                public void run() {
                    try {
                        // Sleeping on this worker thread rather than the UI thread keeps the
                        // splash drawn during the wait.
                        sleep(2000);
                        Intent i = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(i);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            };
            splashThread.start();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Grant results are not inspected, so MainActivity opens whether the user allowed or
        // denied the request.
        if (requestCode == 100) {
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(i);
            finish();
        }
    }
}
