/*
 * A WebViewClient subclass that overrides nothing, so every default applies.
 */
package za.co.lannelor.epub.ui.widget;

import android.webkit.WebViewClient;

public class EpubWebViewClient extends WebViewClient {
}
