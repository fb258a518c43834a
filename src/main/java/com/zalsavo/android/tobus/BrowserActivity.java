/*
 * Shows one web page in a full-screen WebView that stays awake, with reload, back and forward
 * buttons, zoom items in the options menu, and an optional reload every 30 seconds. The page comes
 * from the launching intent's "url" extra, and the "auto_update" extra sets the toggle's starting
 * state. Auto reload is a chain of delayed UPDATE_MESSAGE messages on mHandler: startTimer queues
 * one, each handled message reloads and queues the next, and onPause, the toggle and stopTimer
 * break the chain. The bookmark menu item asks for a title, then passes the title, the current URL
 * and an auto-update flag to MenuActivity and closes this screen.
 */
package com.zalsavo.android.tobus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.firebase.analytics.FirebaseAnalytics;

public class BrowserActivity extends Activity {

    private WebView mWebView;
    private ToggleButton mToggleButton;
    private static final String TAG = "ToBus";
    /**
     * 30,000 ms, so a reload runs 30 seconds after the previous one was scheduled.
     */
    private static final int UPDATE_TIME = 1000 * 30;
    /**
     * The only message code mHandler acts on; removeMessages uses it to cancel a pending reload.
     */
    private static final int UPDATE_MESSAGE = 1;
    /**
     * Ids for items added in onCreateOptionsMenu; MENU_GOTO_MENU is handled the same way as the
     * action bar home button.
     */
    private static final int MENU_GOTO_MENU   = 0;
    private static final int MENU_WEB_ZOOM_IN = 1;
    private static final int MENU_WEB_ZOOM_OUT= 2;
    private static final int MENU_BOOKMARK    = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialize analytics.
        FirebaseAnalytics.getInstance(getApplicationContext());

        // requestWindowFeature must come before setContentView, or the platform throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // スリープにしない
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // フルスクリーン
        setFullScreenMode();
        setContentView(R.layout.main);
        mWebView = findViewById(R.id.web_view1);
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient(){
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // The user is asked whether this origin may have the location. The false argument
                // means the answer is not remembered, so this runs again on the next request.
                DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK grants and Cancel denies, because only BUTTON_POSITIVE makes the
                        // second argument true.
                        callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
                    }
                };
                new AlertDialog.Builder(BrowserActivity.this).
                        setMessage(getString(R.string.dialog_text_geolocation, origin)).
                        setPositiveButton(android.R.string.ok, answer).
                        setNegativeButton(android.R.string.cancel, answer).
                        setCancelable(false).
                        create().
                        show();
            }
        });
        WebSettings webSettings = mWebView.getSettings();
        String user_agent = this.getResources().getString(R.string.user_agent);
        // An empty resource string keeps the WebView's default user agent.
        if (!user_agent.isEmpty()) {
            webSettings.setUserAgentString(user_agent);
        }
        String encode = this.getResources().getString(R.string.text_encoding);
        // Likewise, an empty string keeps the default text encoding.
        if (!encode.isEmpty()) {
            webSettings.setDefaultTextEncodingName(encode);
        }
        webSettings.setJavaScriptEnabled(true);
        // Passing true also deletes cached files on disk, so each launch fetches fresh content.
        mWebView.clearCache(true);
        Intent it = getIntent();
        String url = it.getStringExtra("url");
        // If there is no "url" extra, nothing is loaded and the WebView stays blank.
        if (url != null) {
            mWebView.loadUrl(url);
        }
        Button button = findViewById(R.id.do_update);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mWebView.reload();
            }
        });
        button = findViewById(R.id.go_back);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Back moves through the WebView history first, and only closes the activity when
                // there is no earlier page.
                if( mWebView.canGoBack() ) {
                    mWebView.goBack();
                }  else {
                    finish();
                }
            }
        });
        button = findViewById(R.id.go_forward);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if( mWebView.canGoForward() ) {
                    mWebView.goForward();
                }  else {
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.label_toast_cant_go_forward), Toast.LENGTH_SHORT).show();
                }
            }
        });
        mToggleButton = findViewById(R.id.ToggleButton01);
        // This sets only the toggle's starting state. onResume runs after onCreate and calls
        // startTimer, which reads the toggle, so an extra of true starts the reload chain.
        boolean auto_update = it.getBooleanExtra("auto_update", false);
        if (auto_update) {
            mToggleButton.setChecked(true);
        } else {
            mToggleButton.setChecked(false);
        }
        mToggleButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) 
            {
                // By the time onClick runs, the ToggleButton has already flipped, so isChecked is
                // the new state.
                if (((ToggleButton)v).isChecked()) {
                    startTimer();
                } else {
                    stopTimer();
                }
            }
        });

        // 140 means text is drawn at 140 percent of its normal size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            /* 表示文字の大きさを変更する */
            webSettings.setTextZoom(140);
        }

        
        // Enabling home lets the action bar icon send android.R.id.home, which
        // onOptionsItemSelected handles by finishing.
        if (getActionBar() != null) {
        	getActionBar().setHomeButtonEnabled(true);
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's back/forward history into the bundle. onRestoreInstanceState runs
        // after onCreate, so the restored history replaces the page loaded from the intent.
        mWebView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mWebView.restoreState(savedInstanceState);
    }

    /**
     * Built without a Looper argument, so the Handler uses the looper of the thread that creates
     * the activity. handleMessage therefore runs on that thread and can touch mWebView.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == UPDATE_MESSAGE){
                mWebView.reload();
                // startTimer checks the toggle again, so unchecking it ends the chain after this
                // reload.
                startTimer();
            }
            super.handleMessage(msg);
        }
    };

    private void startTimer() {
        // Any pending message is removed first, so at most one reload is ever queued. Without
        // this, calls from both onResume and the toggle would queue two reloads.
        mHandler.removeMessages(UPDATE_MESSAGE);
        if (mToggleButton.isChecked()) {
            mHandler.sendEmptyMessageDelayed(UPDATE_MESSAGE, UPDATE_TIME);
        }
    }

    private void stopTimer() {
        mHandler.removeMessages(UPDATE_MESSAGE);
    }

    /**
     * Setting any WebViewClient keeps link navigation inside this WebView. Both overrides only
     * call super.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
    }

    @Override
    protected void onPause() {
        // Cancels the pending reload so the page is not reloaded while the activity is in the
        // background.
        stopTimer();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after onCreate, so a fresh start
        // triggers a second load of the intent URL.
        mWebView.reload();
        startTimer();
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent msg) {
        // The hardware back key follows the same rule as the go_back button. When there is no
        // history, the default handling closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, msg);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_GOTO_MENU, Menu.NONE, this.getResources().getText(R.string.back)).setIcon(android.R.drawable.ic_menu_revert);
        MenuItem item = menu.add(Menu.NONE, MENU_BOOKMARK, Menu.NONE, this.getResources().getText(R.string.menu_bookmark)).setIcon(android.R.drawable.ic_menu_add);
        // The bookmark item always shows in the action bar; the other items go to the overflow
        // menu.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, MENU_WEB_ZOOM_IN, Menu.NONE, this.getResources().getText(R.string.web_zoom_in)).setIcon(R.drawable.zoom_in);
        menu.add(Menu.NONE, MENU_WEB_ZOOM_OUT, Menu.NONE, this.getResources().getText(R.string.web_zoom_out)).setIcon(R.drawable.zoom_out);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            // Both the revert menu item and the action bar home button close the browser.
            case MENU_GOTO_MENU:
            case android.R.id.home:
                finish();
                break;
            case MENU_WEB_ZOOM_IN:
                mWebView.zoomIn();
                break;
            case MENU_WEB_ZOOM_OUT:
                mWebView.zoomOut();
                break;
            case MENU_BOOKMARK:
                createAndShowDialog();
        }
        // Every item, handled or not, also goes to super, and super's return value is used.
        return super.onOptionsItemSelected(item);
    }

    private void createAndShowDialog() {
        // Because the root is not null, inflate attaches the layout to the new LinearLayout and
        // returns that LinearLayout. The LinearLayout becomes the dialog's view, and the lookups
        // below search inside it.
        final View inputView = LayoutInflater.from(BrowserActivity.this).inflate(R.layout.input_dialog,new LinearLayout(BrowserActivity.this));
        final EditText et = inputView.findViewById(R.id.dialog_edittext);
        // The field starts with the current page title, which the clear button can empty.
        et.setText(mWebView.getTitle());
        Button clear_button = inputView.findViewById(R.id.dialog_button_clear);
        clear_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                et.getText().clear();
            }
        });
        new AlertDialog.Builder(BrowserActivity.this).
                setIcon(android.R.drawable.ic_dialog_alert).
                setTitle(R.string.dialog_title_input_title).
                setView(inputView).
                setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        CheckBox cb = inputView.findViewById(R.id.dialog_auto_update);
                        String title = et.getText().toString();
                        // If the title is empty, it is replaced with the value from
                        // Utils.getNowDateTime(), so no bookmark is saved without a title.
                        if (title.equals("")) {
                            title = Utils.getNowDateTime();
                        }
                        // The current URL is used, which can differ from the launch URL after the
                        // user has followed links.
                        String url = mWebView.getUrl();
                        Log.v(TAG, "TITLE=" + title);
                        Log.v(TAG, "URL=" + url);
                        Log.v(TAG, "AUTO_UPDATE=" + cb.isChecked());
                        // MenuActivity receives the result in the extras "title", "url" and
                        // "autoUpdate".
                        Intent menu = new Intent(getApplicationContext(), MenuActivity.class);
                        menu.putExtra("title", title);
                        menu.putExtra("url", url);
                        menu.putExtra("autoUpdate", cb.isChecked());
                        startActivity(menu);
                        // Finishing means the Back key from MenuActivity does not return to this
                        // page.
                        finish();
                    }
                }).
                setNegativeButton(android.R.string.cancel,null).
                create().
                show();
    }
    /**
     * Above KITKAT_WATCH, meaning API 21 and later, the status and navigation bars are hidden in
     * sticky immersive mode, so they return only briefly after a swipe. Older versions only dim
     * the system bars.
     */
    private void setFullScreenMode() {
        // フルスクリーン
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            // API 21 以上の場合
            getWindow().getDecorView().setSystemUiVisibility(
                     View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                         );
        }else{
            // API 20以下の場合
            getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LOW_PROFILE
                        );
        }
    }

}
