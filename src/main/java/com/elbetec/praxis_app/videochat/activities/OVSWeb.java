/*
 * Adds a service-list entry whose tap opens a screen with a full-size WebView that loads the video
 * consultation page. The ServiceListItem methods supply the single list entry and start this
 * activity on click. onCreate places the WebView in the inherited layout root and turns on
 * JavaScript, DOM storage and media playback without a user gesture. It grants camera and
 * microphone requests only when their origin equals the loaded page's origin. The layout callbacks
 * recompute and apply the root's layout whenever its size is reported.
 */
package com.elbetec.praxis_app.videochat.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.services.ServiceListItem;

import app.core.Res;

import de.elbetec.libs.layout.LayoutNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OVSWeb extends ToolbarActivity implements ServiceListItem {
  private static final String TAG = "OVSWeb";

    @Override
    public boolean isAllowed() {
        // Returns true unconditionally, so the entry is offered in every case.
        return true;
    }

    @Override
    public void onItemClick(Fragment fragment, ListInfo serviceListItem) {
        // Starts a fresh instance of this activity from the fragment's host activity; the passed
        // ListInfo is not read.
        Intent intent = new Intent(fragment.getActivity(), OVSWeb.class);
        fragment.startActivity(intent);
    }

    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> list = new ArrayList<>();
        ListInfo info = new ListInfo();
        info.icon = "\ue04b";
        // The same key is used for the toolbar title in onCreate.
        info.name = "ovs_web";
        info.group = "general_services_group";
        // Records the runtime class of this instance for the list entry.
        info.classname = getClass().getName();
        list.add(info);
        return list;
    }

    @Override
    public void onItemLongClick(Fragment fragment, ListInfo serviceListItem) {
        // nothing todo
    }

      @Override
      protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          // toolbar and root are inherited from ToolbarActivity and exist once super.onCreate has
          // returned.
          toolbar.setTitle(Res.getString("ovs_web"));
          WebView webView = new WebView(this);
          LayoutNode webViewNode = new LayoutNode(webView);
          // A flex of 1 lets the WebView take up the root's free space.
          webViewNode.setFlex(1);
          root.appendChild(webViewNode);

          webView.getSettings().setDomStorageEnabled(true);
          webView.getSettings().setJavaScriptEnabled(true);
          // Lets page media start without a tap, which the call page needs to play streams as soon
          // as it loads.
          webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

          webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
              // Returning false makes the WebView load every navigation itself rather than passing
              // it to another app.
              return false;
            }
          });
          
          webView.setWebChromeClient (
            new WebChromeClient(){
              @Override
              public boolean onConsoleMessage(ConsoleMessage message) {
                Log.d(TAG, message.message() + "Line " + message.lineNumber() + " of " + message.sourceId());
                // Returning true marks the console message as handled after it is logged with its
                // line and source.
                return true;
              }

              @Override
              public void onPermissionRequest(final PermissionRequest request) {
                Log.d(TAG, "onPermissionRequest");
                // The grant-or-deny decision is posted to the UI thread and made there.
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                      String origin = request.getOrigin().toString();
                      Log.d(TAG, "got permission request from: " + origin);
                      Log.d(TAG, "requested: " + Arrays.toString(request.getResources()));

                      // only the video consultation site may use camera and microphone
                      if (origin.equals("https://video.clinic.example/") ) {
                          Log.d(TAG, "GRANTED");
                          // Grants exactly the resources that were requested. The origin check
                          // above is an exact string match, so a different scheme, host or a
                          // missing trailing slash leads to deny.
                          request.grant(request.getResources());
                      } else {
                          Log.d(TAG, "DENIED");
                          request.deny();
                      }
                  }
                });
              }
          });
          
          webView.loadUrl("https://video.clinic.example/");

          attachLayoutListeners();
        // The root view fills the window in both directions.
        addContentView(root.view, new YogaLayout.LayoutParams(
            YogaLayout.LayoutParams.MATCH_PARENT,
            YogaLayout.LayoutParams.MATCH_PARENT));
      }

      @Override
      protected void onLayoutChange(int height, int width) {
          super.onLayoutChange(height, width);
          // Height comes before width, and both are passed on in that order.
          root.calculateLayout(height, width);
          root.apply();
      }

      @Override
      protected void onFirstLayoutPass(int height, int width) {
          super.onFirstLayoutPass(height, width);
          root.calculateLayout(height, width);
          root.apply();
      }
  
}
