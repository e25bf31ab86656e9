package za.co.lannelor.epub.ui.widget;

import android.webkit.WebChromeClient;

/**
 * Chrome client of the app's web views.
 */
public class EpubChromeClient extends WebChromeClient {
}
