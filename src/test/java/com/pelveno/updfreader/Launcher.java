/*
 * Runs the whole app as a manual driver rather than a check. It grants storage, lets
 * SplashActivity hand over to MainActivity, and may deliver one document, either by ACTION_VIEW or
 * as the picker's result. It then prints what the screen holds and any activities started.
 */
package com.pelveno.updfreader;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Starts the app in Robolectric, its host, as a user would: storage granted, SplashActivity, then
 * the MainActivity it opens. -Ddocument=PATH hands MainActivity that file by "open with"
 * (ACTION_VIEW), or as the picker's result with -Dvia=picker; then it prints what the screen holds.
 * The default test run does not start it: mvn -q test -Dtest=Launcher -Ddocument=PATH
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The sleep is real time, as in SplashActivityTest; by then the splash has started
        // MainActivity.
        Thread.sleep(2500);
        // The intent the splash started becomes MainActivity's intent, so Main starts with no
        // document and opens the picker.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        // The picker launch is kept so that its intent can be passed back with the result below.
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Drops the next intent from the plain started-activity queue, so that the loop at the end
        // lists only starts made after this point.
        shadowOf(activity).getNextStartedActivity();
        System.out.println("started: " + picker.intent + " for result " + picker.requestCode);

        String document = System.getProperty("document", "");
        if (!document.isEmpty()) {
            // getAbsoluteFile turns a relative -Ddocument path into the absolute Uri path that
            // DocProvider maps back to the file.
            Uri uri = DocProvider.register(new File(document).getAbsoluteFile());
            if ("picker".equals(System.getProperty("via"))) {
                // Passing picker.intent back lets Robolectric match the result to the request code
                // Main used.
                shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
                Docs.settle();
            } else {
                // Docs.open builds a second MainActivity, and from here on activity names the new
                // one.
                activity = Docs.open(new Intent(Intent.ACTION_VIEW, uri));
            }
        }

        System.out.println("title: " + activity.title);
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // The toast's text is read by reflection from its shadow's "text" field.
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        System.out.println("PDF pages: " + activity.pdfView.getPageCount());
        WaterMarkView watermark = activity.findViewById(R.id.water_mark_view);
        System.out.println("watermark: '" + watermark.waterMark + "' in " + watermark.colorText
                + (watermark.getVisibility() == View.VISIBLE ? ", visible" : ", hidden"));
        // Drains every intent still queued, e.g. the fresh MainActivity that a refused document
        // starts.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started);
        }
    }
}
