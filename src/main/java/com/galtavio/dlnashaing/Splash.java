/*
 * Launch screen that opens DlnaActivity, first asking for READ_EXTERNAL_STORAGE at runtime on
 * Android M and later. If the permission is already granted, or the system is older, it moves on
 * at once. Otherwise onRequestPermissionsResult continues only when the grant succeeds; a denial
 * shows a toast and stays on this screen.
 */
package com.galtavio.dlnashaing;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.galtavio.dlnasharing.R;

public class Splash extends Activity {

    private static int SPLASH_TIME_OUT = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plash);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                // Request code 123 is matched again in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        123);
            } else {
                startActivity(new Intent(Splash.this, DlnaActivity.class));
                // finish removes the splash, so Back from DlnaActivity does not return to it.
                finish();
            }
        } else {
            startActivity(new Intent(Splash.this, DlnaActivity.class));
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 123) {
            // grantResults is empty when the permission request is interrupted, so the length
            // check treats that case as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(Splash.this, DlnaActivity.class));
                finish();
            } else {
                Toast.makeText(getApplicationContext(), "Need to access media to use this application.", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), "Need to access media to use this application.", Toast.LENGTH_LONG).show();
        }
    }
}
