/*
 * Checks that the package's launch intent resolves to MainActivity and that an activity built from
 * that intent exposes the AOCArchivos JavaScript interface on its WebView.
 */
package com.beldevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsMainActivityWithAOCArchivos() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.beldevo.app");
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // A non-null result shows that setup registered the interface under exactly this name.
        assertNotNull(shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("AOCArchivos"));
    }
}
