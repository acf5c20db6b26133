/*
 * Checks the storage-permission gate of Splash. With READ_EXTERNAL_STORAGE granted before the
 * activity is built, Splash starts DlnaActivity and finishes. Without it, Splash requests the
 * permission with code 123, and on a denial it shows a toast, starts nothing and stays open.
 */
package com.galtavio.dlnashaing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void grantedOpensTheMainScreen() {
        // The grant comes before setup so that Splash finds the permission on its first check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(DlnaActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void deniedShowsTheMessageAndStays() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals(123, shadowOf(splash).getLastRequestedPermission().requestCode);
        shadowOf(splash).getNextStartedActivity(); // the permission dialog
        // The denial is delivered by hand, with the same request code that Splash asked with.
        splash.onRequestPermissionsResult(123, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Need to access media to use this application.", ShadowToast.getTextOfLatestToast());
        // The intent for the permission dialog was drained above, so null here means that the
        // denial started nothing.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }
}
