/*
 * Tests both ways SplashActivity reaches MainActivity. With storage already granted, it waits and
 * then starts Main. Without storage, onCreate asks for the permission and stays blocked until
 * another thread grants it, and the answer given to onRequestPermissionsResult then starts Main.
 * The waits are real sleeps, not looper idling.
 */
package com.pelveno.updfreader;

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

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void withStorageGrantedItHidesTheActionBarAndOpensMainAfterItsWait() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertFalse(splash.getSupportActionBar().isShowing());
        // Right after setup nothing has been started yet, because the splash waits before handing
        // over.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Real time passes here with no looper idling, and Main has been started by the end of it.
        Thread.sleep(2500);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutStorageItAsksAndOpensMainOnceTheUserAnswers() {
        // a user who grants storage in the settings after 3 s, so that a blocked onCreate ends
        Thread user = new Thread(() -> {
            try {
                Thread.sleep(3000);
                // This grant is what lets setup() below return; without it the test would hang.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } catch (InterruptedException e) {
            }
        });
        user.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Stops the helper thread if it is still sleeping; its catch ignores the interrupt, so no
        // grant follows.
        user.interrupt();
        assertEquals(100, shadowOf(splash).getLastRequestedPermission().requestCode);
        // While blocked, the splash also opened the system's permission screen, and only that one
        // start is queued.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // A denied answer still leads to MainActivity: a refusal does not stop the splash.
        splash.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
