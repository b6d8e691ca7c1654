/*
 * Starts the Capacitor bridge activity with a fixed list of plugins and turns on Firebase
 * Messaging auto-init. It then puts CustomWebChromeClient on the bridge's webview so image file
 * inputs use the camera-or-gallery dialog.
 */
package fr.cyvitia.anthropovizapp;

import android.os.Bundle;
import android.webkit.WebView;

import com.capacitorjs.plugins.app.AppPlugin;
import com.capacitorjs.plugins.browser.BrowserPlugin;
import com.capacitorjs.plugins.camera.CameraPlugin;
import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.capacitorjs.plugins.share.SharePlugin;
import com.capacitorjs.plugins.storage.StoragePlugin;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;
import com.getcapacitor.community.fcm.FCMPlugin;
import com.getcapacitor.community.firebasecrashlytics.FirebaseCrashlyticsPlugin;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;

@SuppressWarnings("ConstantConditions")
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The double-brace list is an anonymous ArrayList subclass filled in its initializer; each
        // class listed here is handed to init.
        init(savedInstanceState, new ArrayList<Class<? extends Plugin>>() {{
            add(FCMPlugin.class);
            add(StoragePlugin.class);
            add(CameraPlugin.class);
            add(FirebaseCrashlyticsPlugin.class);
            add(PushNotificationsPlugin.class);
            add(SharePlugin.class);
            add(AppPlugin.class);
            add(BrowserPlugin.class);
        }});

        FirebaseMessaging.getInstance().setAutoInitEnabled(true);


        WebView myWebView = this.findViewById(R.id.webview);
        // The activity is passed as both context and activity, and this replaces the chrome client
        // already on the webview, so file choosers now go through the custom class.
        myWebView.setWebChromeClient(new CustomWebChromeClient(getBridge(), this, this));

    }
}
