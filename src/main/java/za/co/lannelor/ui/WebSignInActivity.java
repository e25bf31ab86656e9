package za.co.lannelor.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebSettings;
import android.webkit.WebView;

import butterknife.BindView;
import butterknife.ButterKnife;

import za.co.lannelor.epub.ui.widget.EpubChromeClient;
import za.co.lannelor.epub.ui.widget.EpubWebViewClient;
import za.co.lannelor.getawaymagazine.R;

public class WebSignInActivity extends AppCompatActivity {
  /**
   * The layout may lack a toolbar, so setSupportActionBar can receive null, which is why
   * getSupportActionBar is checked before use.
   */
  @Nullable
  @BindView(R.id.toolbar)
  protected Toolbar mAppBar;

  @BindView(R.id.webview)
  WebView mWebView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_websignin);

    ButterKnife.bind(this);

    setSupportActionBar(mAppBar);

    ActionBar actionBar = getSupportActionBar();

    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }


    setupWebView();
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void setupWebView() {
    WebSettings webSettings = mWebView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setLoadsImagesAutomatically(true);
    webSettings.setDatabaseEnabled(true);

    // The cache is cleared each time the screen opens, so the sign-in page is fetched fresh rather
    // than served from cache.
    mWebView.clearCache(true);
    mWebView.setVerticalScrollBarEnabled(false);
    mWebView.setHorizontalScrollBarEnabled(false);
    mWebView.setDrawingCacheEnabled(false);
    mWebView.setWebChromeClient(new EpubChromeClient());
    mWebView.setWebViewClient(new EpubWebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean handled = false;

        if (url.startsWith("snap://")) {
          Intent customIntent = new Intent(Intent.ACTION_VIEW);
          customIntent.setData(Uri.parse(url));

          startActivity(customIntent);

          // The activity finishes right after launching the intent, so the handling activity
          // replaces this screen.
          finish();

          handled = true;
        }

        return handled;
      }
    });

    mWebView.loadUrl(getString(R.string.API_ENDPOINT_APPCONNECT));
  }

  @Override
  public void onBackPressed() {
    // Back always closes the screen; there is no goBack call, so it never steps back through the
    // WebView's pages.
    finish();

    super.onBackPressed();
  }
}
