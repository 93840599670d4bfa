/*
 * Shows web content in a WebView, loading either a link or inline HTML taken from the launching
 * intent, with back, forward and stop buttons, optional extra link buttons and WebSettings
 * overrides passed as intent bundles. The WebViewClient decides where each navigation goes: a URL
 * starting with the capture prefix ends the activity and returns that URL, mailto and tel links go
 * to other apps, video and audio files (judged by extension) go to a player or viewer, and
 * anything else is left to the WebView. The chrome client shows full-screen custom views in
 * _customViewContainer and shares _customView and _customViewCallback with the activity, so back
 * and pause can close that view first. closeWebView sets the result and finishes, guarded by
 * _isClosing. onDestroy delays mainWeb.destroy until the zoom controls timeout has passed.
 */
package com.talvetix.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Reads these intent extras: link (falling back to the intent data), title, anim, finishOnMatch,
 * captureUrl, returnValueKey, hideTitle, zoomout, buttons and websettings.
 */
@SuppressLint("DefaultLocale")
public class WebActivity extends Activity implements View.OnClickListener {
  
  /**
   * Inner, non-static class, so it reads and writes the activity's custom-view fields directly;
   * onShowCustomView saves the window state and onHideCustomView restores it.
   */
  public class MyWebChromeClient extends WebChromeClient {
    
    /**
     * Decoded from R.drawable.icon on the first request and reused after that.
     */
    public Bitmap _defaultVideoPoster;
    /**
     * Inflated without a parent on the first request and reused after that.
     */
    public View _videoProgressView;

    /**
     * Records whether the window was already full screen before a custom view was shown, so hiding
     * it only clears the flag this class added.
     */
    public boolean _wasFullScreen = false;
    /**
     * Set in onShowCustomView when an action bar exists, and read in onHideCustomView to show the
     * bar again.
     */
    public boolean _wasShowingActionBar = false;
    
    @Override
    @SuppressLint("InflateParams")
    public View getVideoLoadingProgressView() {
      Log.d(TAG_WEBCHROMECLIENT, "getVideoLoadingProgressView");
      
      if (_videoProgressView == null) {
        LayoutInflater inflater = LayoutInflater.from(WebActivity.this);
        _videoProgressView = inflater.inflate(R.layout.video_loading_progress, null);
      }
      return _videoProgressView;
      
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
      Log.d(TAG_WEBCHROMECLIENT, "getDefaultVideoPoster");
      if (_defaultVideoPoster == null) {
        _defaultVideoPoster = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
      }
      
      return _defaultVideoPoster;
    }
    
    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {      
      Log.d(TAG_WEBCHROMECLIENT, "onConsoleMessage: " + message.message());
      // Logs the message, then returns the base class's result, so default console handling is
      // unchanged.
      return super.onConsoleMessage(message);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onHideCustomView() {
      Log.d(TAG_WEBCHROMECLIENT, "onHideCustomView");
      
      // nothing is being shown, so there is nothing to hide
      if (_customView == null) {
        return;
      }
            
      // Order matters: hide and detach the view, clear the field, hide the container, tell the
      // WebView through the callback, then null the callback so a repeat call stops at the null
      // check above.
      _customView.setVisibility(View.GONE);
      
      // Remove the custom view from its container.
      _customViewContainer.removeView(_customView);
      _customView = null;
      _customViewContainer.setVisibility(View.GONE);
      _customViewCallback.onCustomViewHidden();
      _customViewCallback = null;
      
      // Show the content view.
      if (!_wasFullScreen) {
        // Example: if the window was not full screen before the show, the flag was added there and
        // is cleared here; if it already was full screen, it stays that way.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }
      if (_wasShowingActionBar) {
        getActionBar().show();
      }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
      Log.d(TAG_WEBCHROMECLIENT, "onProgressChanged: " + newProgress);
      // update the progress meter
      // newProgress is a percentage. setProgress expects an int from 0 to 10000.
      WebActivity.this.setProgress(newProgress * 100); 
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onShowCustomView(View view, CustomViewCallback callback) {
      Log.d(TAG_WEBCHROMECLIENT, "onShowCustomView");
      
      // if a view is already being displayed, call the callback
      if (_customView != null) {
        // Only one custom view at a time: the new one is reported as hidden right away and the
        // current one stays.
        callback.onCustomViewHidden();
        return;
      }

      _customViewContainer.addView(view);
      _customView = view;
      _customViewCallback = callback;
      _customViewContainer.setVisibility(View.VISIBLE);
      
      // Hide the content view.
      Window window = getWindow();
      WindowManager.LayoutParams attributes = window.getAttributes();
      // Tests the FEATURE_FLAG bit in the current flags before adding it, so onHideCustomView can
      // put the window back the way it was.
      _wasFullScreen = ((attributes.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
      if (!_wasFullScreen) {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }
      // getActionBar returns null when the window has no action bar, for example when hideTitle
      // requested FEATURE_NO_TITLE.
      ActionBar actionBar = getActionBar();
      if (actionBar != null) {
        _wasShowingActionBar = true;
        actionBar.hide();
      }
    }

  }

  public static class WebSettingsBundleBuilder {
    public WebSettingsBundleBuilder() {
      new Bundle(5);
    }
  }
  
  private final static String TAG = "WebActivity"; // for debug purposes
  public final static String TAG_WEBCHROMECLIENT = TAG + "_WebChromeClient";
  /**
   * Intent extra holding a Bundle that maps each link to load to the view id of a button that
   * loads it.
   */
  private final static String BUTTONS_KEY = "buttons";
  /**
   * Intent extra holding a Bundle of optional WebSettings overrides that onCreate applies key by
   * key.
   */
  private final static String WEBSETTINGS_KEY = "websettings";

  // Buttons
  public ImageButton backBt, forwardBt, stopBt;
  /**
   * URL prefix. The first navigation that starts with it finishes the activity with RESULT_OK and
   * the URL stored under _returnValueKey.
   */
  public String _captureUrl;
  // Custom view related variables    
  /* container that holds the custom view */
  public ViewGroup _customViewContainer;
  /**
   * URL prefix checked when a page finishes loading. A match closes the activity with result code
   * 75 and the URL in the "finishOnMatch" extra.
   */
  public String _finishOnMatch;
  /**
   * Exit animation resource from the "anim" extra. 0 means no transition override.
   */
  public int exitAnimation = 0;
  // View that is custom view
  public View _customView;
  public WebChromeClient.CustomViewCallback _customViewCallback;  
  public MyWebChromeClient _chromeClient;
  /* view that displays the web page */
  public WebView mainWeb;
  public ProgressBar prgBar;
  public String originalLink;
  public String originalTitle;
  // To pass back the URL in case of a captureUrl match
  public String _returnValueKey;
  /**
   * Becomes true on the first closeWebView call, which turns any later call into a no-op.
   */
  public boolean _isClosing = false;

  /**
   * Puts the URL into the result only when one is given, then finishes. overridePendingTransition
   * runs right after finish so the exit animation applies to this close.
   */
  public final void closeWebView(int resultCode, String finishOnMatchValue) {
    if (!_isClosing) {
      if (finishOnMatchValue != null) {
        Intent intent = new Intent();
        intent.putExtra("finishOnMatch", finishOnMatchValue);
        setResult(resultCode, intent);
      }
      else {
        setResult(resultCode);
      }
      // Set _isClosing so we don't get called again through onBackPressed
      _isClosing = true;
      finish();
      if (exitAnimation != 0) {
        overridePendingTransition(0, exitAnimation);
      }
    }
  }

  // Loads http(s) links directly; any other content is shown as inline HTML
  public final void loadURL(String url) {
    if (url.toLowerCase(Locale.US).startsWith("http")) {
      mainWeb.loadUrl(url);
    } 
    else {
      // Null base and history URLs. The string itself is the page, encoded as UTF-8.
      mainWeb.loadDataWithBaseURL(null, url, "text/html", "utf-8", null);
    }
  }

  @Override
  public final void onBackPressed() {
    // test for, and close any open custom views
    if (_customView != null) {
      _chromeClient.onHideCustomView();
    }
    else {
      // if we didn't find any custom views to close, the user is really asking to close the window
      closeWebView(Activity.RESULT_OK, null);
    }
  }

  // Button onClick code
  public void onClick(View source) {
    // Unless a view's id matches one of the four fixed buttons, the click goes to default, which
    // handles the extra buttons tagged in onCreate.
    switch (source.getId()) {
      case R.id.webCloseBt:
        closeWebView(Activity.RESULT_OK, null);
        break;
      case R.id.webBackBt:
        if (mainWeb.canGoBack()) {
          mainWeb.goBack();
        }
        break;
      case R.id.webForwardBt:
        if (mainWeb.canGoForward()) {
          mainWeb.goForward();
        }
        break;
      case R.id.webRefreshBt:
        // The refresh-id button stops the current load. The WebViewClient marks it selected only
        // while a page is loading.
        mainWeb.stopLoading();
        break;
      default:
        try {
          // Views whose tag is not a String throw ClassCastException, which is ignored. Null or
          // empty tags load nothing.
          String url = (String)source.getTag();
          if (url != null && url.length() > 0) {
            loadURL(url);
          }
        }
        catch (ClassCastException ex1) {
          // Not a tag we're interested in, skip it.
        }
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView. FEATURE_PROGRESS is what makes the
    // chrome client's setProgress calls visible.
    requestWindowFeature(Window.FEATURE_PROGRESS);

    // Get some info from the intent
    Intent intent = getIntent();
    originalLink = intent.getStringExtra("link");
    if (originalLink == null) {
      // With no "link" extra, the intent's data URI is used instead, for example when the activity
      // is opened by a VIEW intent.
      originalLink = intent.getDataString();
    }
    originalTitle = intent.getStringExtra("title");
    exitAnimation = intent.getIntExtra("anim", 0);
    _finishOnMatch = intent.getStringExtra("finishOnMatch");
    _captureUrl = intent.getStringExtra("captureUrl");
    _returnValueKey = intent.getStringExtra("returnValueKey");

    boolean hideTitle = intent.getBooleanExtra("hideTitle", false);
    boolean zoomOut = intent.getBooleanExtra("zoomout", false);

    if (originalTitle != null) {
      setTitle(originalTitle);
    }
    if (hideTitle) {
      // Requested before setContentView below, as window features require.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    // Set the new layout
    setContentView(R.layout.webview_layout);
    // Turn on progress updates
    setProgressBarVisibility(true);

    // Show the up navigation in the ActionBar unless the title is hidden.
    if (!hideTitle) {
      // The home button is handled in onOptionsItemSelected, which routes it to onBackPressed.
      ActionBar actionBar = getActionBar(); 
      if (actionBar != null) {
        actionBar.setDisplayHomeAsUpEnabled(true);
      }
    }

    mainWeb = findViewById(R.id.info_web);

    // Get handles to progress bar and hide it.
    prgBar = findViewById(R.id.webPrgBar);
    // Kept hidden until onPageStarted shows it.
    prgBar.setVisibility(View.INVISIBLE);

    // Put handles on the buttons and make them do something
    backBt = findViewById(R.id.webBackBt);
    forwardBt = findViewById(R.id.webForwardBt);
    stopBt = findViewById(R.id.webRefreshBt);

    // Show any extra buttons from the buttons bundle
    Bundle buttons = intent.getBundleExtra(WebActivity.BUTTONS_KEY);
    if (buttons != null) {
      // Keys are the links to load on click, values the button view ids
      for(String title : buttons.keySet()) {
        // Each key is both the button's tag and the link it loads. Ids with no matching view are
        // skipped.
        View bt = findViewById(buttons.getInt(title));
        if (bt != null) {
          bt.setVisibility(View.VISIBLE);
          bt.setTag(title);
          bt.setOnClickListener(this);
        }
      }
    }

    // The custom-view container used by MyWebChromeClient.
    _customViewContainer = findViewById(R.id.webParent);

    WebSettings webSettings = mainWeb.getSettings();
    // Enable Javascript
    webSettings.setJavaScriptEnabled(true);
    // Built-in zoom defaults to on, but the websettings bundle below can switch it off.
    webSettings.setBuiltInZoomControls(true);
    webSettings.setDomStorageEnabled(true);

    // Apply any configured webview settings
    if (intent.hasExtra(WEBSETTINGS_KEY)) {
      Bundle bundle = intent.getBundleExtra(WEBSETTINGS_KEY);
      
      // Only keys present in the bundle change anything. Missing keys keep the defaults set above.
      if (bundle.containsKey("builtInZoomControls")) {
        webSettings.setBuiltInZoomControls(bundle.getBoolean("builtInZoomControls"));
      }
      if (bundle.containsKey("displayZoomControls")) {
        webSettings.setDisplayZoomControls(bundle.getBoolean("displayZoomControls"));
      }
      if (bundle.containsKey("loadWithOverviewMode")) {
        webSettings.setLoadWithOverviewMode(bundle.getBoolean("loadWithOverviewMode"));
      }
      if (bundle.containsKey("useWideViewPort")) {
        webSettings.setUseWideViewPort(bundle.getBoolean("useWideViewPort"));
      }
      if (bundle.containsKey("layoutAlgorithm")) {
        WebSettings.LayoutAlgorithm algorithm;
        try {
          // valueOf needs the exact constant name, for example "NORMAL". An unknown name is logged
          // and the layout algorithm is left unchanged.
          algorithm = WebSettings.LayoutAlgorithm.valueOf(bundle.getString("layoutAlgorithm"));
        }
        catch(IllegalArgumentException ex) {
          algorithm = null;
          Log.e(TAG, "Unknown layout algorithm specified in web settings bundle: " + bundle.getString("layoutAlgorithm"));
        }
        if (algorithm != null) {
          webSettings.setLayoutAlgorithm(algorithm);
        }
      }
    }

    
    // Kept in a field so onBackPressed and onPause can call onHideCustomView.
    _chromeClient = new MyWebChromeClient();
    mainWeb.setWebChromeClient(_chromeClient);

    mainWeb.setWebViewClient(new WebViewClient() {
      
      @Override
      public void onPageFinished(WebView view, String url) {
        Log.d(TAG, "onPageFinished");
        // Hide progress bar
        prgBar.setVisibility(View.INVISIBLE);
        // Selected state follows whether history exists in each direction after every page load.
        if (mainWeb.canGoBack()) {
          backBt.setSelected(true);
        }
        else {
          backBt.setSelected(false);
        }
        if (mainWeb.canGoForward()) {
          forwardBt.setSelected(true);
        }
        else {
          forwardBt.setSelected(false);
        }
        // Done loading. Change image in stop bt
        stopBt.setSelected(false);
        
        if (_finishOnMatch != null && url.startsWith(_finishOnMatch)) {
          closeWebView(75, url);
        }
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.d(TAG, "onPageStarted");
        // Show progress while we're loading.
        prgBar.setVisibility(View.VISIBLE);
        // Mark the stop button as active
        stopBt.setSelected(true);
      }
      
      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.e(TAG, errorCode + ": " + description);
      }
      
      @Override
      public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        Log.e(TAG, host + " " + realm);
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
      }
      
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        
        // Checked before all other cases. Returning true stops the WebView from loading the
        // captured URL. This path calls finish directly, not closeWebView, so _isClosing and
        // exitAnimation are not used.
        if (_captureUrl != null && url.startsWith(_captureUrl)) {
          Intent resultIntent = new Intent();
          resultIntent.putExtra(_returnValueKey, url);
          setResult(Activity.RESULT_OK, resultIntent);
          WebActivity.this.finish();
          return true;
        }
        
        // Determine if this is a mailto: url, in which case call the mail app to handle it.
        if (MailTo.isMailTo(url)) {
          // The mailto parts are copied into an ACTION_SEND intent of type message/rfc822.
          // Recipient and CC fields are added only when present.
          MailTo mt = MailTo.parse(url);
          Intent i = new Intent(Intent.ACTION_SEND);
          String[] emailAddresses = null;
          if (mt.getTo() != null) {
            emailAddresses = new String[] {mt.getTo()};
            i.putExtra(Intent.EXTRA_EMAIL, emailAddresses);
          }
          i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
          i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
          if (mt.getCc() != null) {
            i.putExtra(Intent.EXTRA_CC, new String[] {mt.getCc()});
          }
          i.setType("message/rfc822");
          // The intent is started only if some app can handle it. In every case true is returned,
          // so the WebView never loads the mailto URL.
          if (i.resolveActivity(WebActivity.this.getPackageManager()) != null) {
            startActivity(i);
          }
          return true;
        }

        if (url.startsWith("tel:")) {
          // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
          Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
          if (intent.resolveActivity(WebActivity.this.getPackageManager()) != null) {
            WebActivity.this.startActivity(intent);
          }
          return true;
        }

        boolean needsAltApp = false;
        // Example: ".../clip.mp4" gives extension "mp4" and type "video/mp4", which opens
        // VideoPlayerActivity. ".../song.mp3" gives "audio/mpeg", which goes to an ACTION_VIEW
        // app.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        
        if (mimeType != null) {
          if (mimeType.startsWith("video/")) {
            needsAltApp = true;
            Intent intent = new Intent(WebActivity.this, VideoPlayerActivity.class);
            intent.setData(Uri.parse(url));
            startActivity(intent);
          }
          else if (mimeType.startsWith("audio/")) {
            needsAltApp = true;
            Intent i = new Intent(Intent.ACTION_VIEW);
            // normalizeMimeType lowercases the type and drops any parameters before matching.
            i.setDataAndType(Uri.parse(url), Intent.normalizeMimeType(mimeType));
            try {
              startActivity(i);
            }
            catch (ActivityNotFoundException ex) {
              Log.e(TAG, "ActivityNotFoundException while trying to load " + url + " (" + mimeType + ")");
            }
          }
        }
        if (!needsAltApp) {
          // URLs with no known type, or with a type that is neither video nor audio, are left to
          // the base client's decision.
          return super.shouldOverrideUrlLoading(view, url);
        }
        else {
          return true;
        }
      }
    });

    if (zoomOut) {
      // Initial scale is given in percent, so 50 starts the page at half size.
      mainWeb.setInitialScale(50);
    }
    
    // Always load link last. Only load if link has a value.
    if (originalLink != null) {
      // Loaded last, so the settings and both clients are in place for the first page.
      loadURL(originalLink);
    }
    
  }
  
  @Override
  public final void onDestroy() {
    // Waits the system zoom-controls timeout before destroying the WebView.
    final long CONTROLS_DELAY = ViewConfiguration.getZoomControlsTimeout();
    // Allow some time for the webview to detach and hide its controls if necessary
    Timer synchronousTimer = new Timer();
    synchronousTimer.schedule(new TimerTask() {
      public void run() {
        // destroy runs on the UI thread through runOnUiThread. The timer thread then cancels
        // itself after this single run.
        Runnable runnable = new Runnable() {
          public void run() {
            // Now we can clean up the webview
            mainWeb.destroy();
            mainWeb = null;
          }
        };
        runOnUiThread(runnable);
        synchronousTimer.cancel();
      }
    }, CONTROLS_DELAY);
    // Runs right away, before the delayed destroy.
    super.onDestroy();
  }
  
  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The up arrow behaves exactly like the back button.
      case android.R.id.home:
        onBackPressed();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }
   
  @Override
  public final void onPause() {
    super.onPause();
    // Closing any custom view here restores full screen and action bar state before
    // mainWeb.onPause pauses the WebView.
    if (_customView != null) {
      _chromeClient.onHideCustomView();
    }
    mainWeb.onPause();
  }
  
  @Override
  public final void onResume() {
    super.onResume();
    // Resumes what mainWeb.onPause paused in onPause.
    mainWeb.onResume();
  }
}
