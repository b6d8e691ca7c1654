package fr.cyvitia.anthropovizapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the app as the launcher does, after the host's part that Robolectric leaves out. */
    static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // A new process: no FirebaseApp left from an earlier one, and the manifest's init provider created first.
        FirebaseApp.clearInstancesForTest();
        // The authority is the package name plus the provider suffix, so that the provider
        // initializes the default FirebaseApp.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        // A phone with no browser that offers custom tabs.
        shadowOf(app).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest's launcher entry really names `MainActivity`.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // `setup()` drives the activity through create, start and resume, so the bridge and
        // WebView exist when this returns.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void startsBridgeWithItsPluginsAutoInitAndChromeClient() {
        MainActivity activity = launch();
        // The plugin names as the bridge looks them up; the assertion message names whichever one
        // is missing.
        for (String plugin : new String[]{"FCM", "Storage", "Camera", "FirebaseCrashlytics", "PushNotifications", "Share", "App", "Browser"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
        WebView webView = activity.findViewById(R.id.webview);
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof CustomWebChromeClient);
        assertEquals("http://localhost", shadowOf(webView).getLastLoadedUrl());
    }
}
