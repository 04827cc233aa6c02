/*
 * Shows one pushed message from its launch extras: the title goes in a text view, and the body is
 * rendered as HTML in a WebView. If a news body is present, it is appended after the message body.
 * The WebView runs JavaScript, exposes a JSInterfaceNotification bridge, and has location requests
 * granted through GeoWebChromeClient. The back button just finishes the activity.
 */
package com.solrelor.app.activity.onesignal;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solrelor.app.R;
import com.solrelor.app.webview.JSInterfaceNotification;

public class ActivityOneSignalNotication extends AppCompatActivity {

    private static final String DEBUG_TAG = "OneNotifyTesto";
    private WebView mWebView;

    private int MessageId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Blank title and subtitle leave the logo as the toolbar's only content.
        toolbar.setTitle("");
        toolbar.setSubtitle("");
        toolbar.setLogo(R.drawable.logosmartcv);
        setSupportActionBar(toolbar);

        TextView mTextViewTitle = findViewById(R.id.TextViewTitle);
        TextView mTextViewInfo = findViewById(R.id.TextViewInfo);
        ImageView mImageViewContentHeader = findViewById(R.id.ImageViewContentHeader);
        ImageView mImageViewHeader = findViewById(R.id.ImageViewHeader);

        Button mButtonBack = findViewById(R.id.ButtonBack);
        mWebView = findViewById(R.id.WebViewNotification);

        mButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        int newsId = 0;
        Bundle extras = getIntent().getExtras();
        // The intent is expected to carry extras. Missing integer keys fall back to 0 and missing
        // strings to null.
        MessageId = extras.getInt("MessageId",0);
        newsId = extras.getInt("NewsId",0);

        String newsBody = extras.getString("NewsBody", null);
        String messageTitle = extras.getString("MessageTitle", null);
        String messageBody = extras.getString("MessageBody", null);

        Log.d(DEBUG_TAG, "MessageId: " + MessageId);
        Log.d(DEBUG_TAG, "NewsId: " + newsId);
        Log.d(DEBUG_TAG, "MessageTitle: " + messageTitle);
        Log.d(DEBUG_TAG, "NewsBody: " + newsBody);

        mTextViewTitle.setText(messageTitle);
        String messageContent = "";
        // With a news body, two HTML line breaks separate it from the message body, for example
        // "Hi" and "More" give "Hi<br/><br/>More".
        if(newsBody == null) {
            messageContent = messageBody;
        } else {
            messageContent = messageBody + "<br/><br/>" + newsBody;
        }

        mWebView.getSettings().setJavaScriptEnabled(true);
        // Passing true also drops disk-cached files, so nothing from an earlier page is reused.
        mWebView.clearCache(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach the bridge object as the global name "Android".
        mWebView.addJavascriptInterface(new JSInterfaceNotification(mWebView.getContext()), "Android");
        mWebView.getSettings().setGeolocationEnabled(true);
        mWebView.setWebChromeClient(new ActivityOneSignalNotication.GeoWebChromeClient());
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(true);
        // The content string itself is loaded as UTF-8 HTML with no base URL, so it has no page
        // address of its own.
        mWebView.loadDataWithBaseURL(null,messageContent,"text/html","UTF-8",null);

        try {
            // Failure to decode the header image is only logged; the screen still shows.
            mImageViewHeader.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.geocode_300));
        } catch (Exception exception) {
            Log.d(DEBUG_TAG, "NotificationActivity Exception: " + exception.getMessage());
        }
    }

    /**
     * Answers the WebView's geolocation prompts so page location requests never wait on the user.
     * The third argument, false, means the grant is not retained, and each later request is
     * answered again here.
     */
    private class GeoWebChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Grants geolocation to every origin without prompting
            callback.invoke(origin, true, false);
        }
    }
}
