/*
 * Shows the app's start page in a full-screen WebView with JavaScript on and a BridgeCommander
 * exposed to the page under the name BridgeCommander. It then asks for fine location once, only
 * while that permission is not yet granted.
 */
package co.melvovia.webcore;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;

public class MainActivity extends Activity {

    WebView mWebView;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Added before loadUrl because a JavaScript interface only becomes visible to the page at
        // the next load.
        mWebView.addJavascriptInterface(new BridgeCommander(this), "BridgeCommander");
        mWebView.loadUrl(getString(R.string.start_url));

        setContentView(mWebView);

        // GeofenceService's geofences need the fine location
        if ( checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED )
            requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 0);
    }
}
