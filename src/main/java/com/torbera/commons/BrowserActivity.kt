/*
 * Hosts a WebView whose callbacks keep the search bar, the progress bar and the swipe-to-refresh
 * view in step with the page being loaded. All wiring happens once in onCreate, where each
 * listener is attached to the view it drives, and the activity keeps no state beyond the view
 * binding. A result reaches the caller only through the download listener; leaving the activity
 * any other way keeps the default RESULT_CANCELED.
 */
package com.torbera.commons

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import com.torbera.commons.databinding.ActivityBrowserBinding

/**
 * The in-app browser that MyActivity.pickFromInternet opens: an address typed in the search bar
 * is loaded in the WebView, a swipe reloads, the bar shows the load's progress. A download started
 * on a page ends the activity with RESULT_OK and the link as "url", "length" and "fileName".
 */
class BrowserActivity : AppCompatActivity() {

    private lateinit var binding: ActivityBrowserBinding

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBrowserBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val webView = binding.activityMainWebview
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Passing false shows the loading address, redirects included, without firing
                // onQueryTextSubmit, which would load it again.
                binding.searchBar.setQuery(url, false)
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Stops the swipe spinner after any finished load, not only one started by a
                // refresh.
                binding.swipeToRefresh.isRefreshing = false
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                binding.progressBar.progress = newProgress
                // The bar hides when a load reaches 100 and shows again for the next load.
                binding.progressBar.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }
        }
        // guessFileName prefers the Content-Disposition header, else derives a name from the URL
        // and MIME type; contentLength is a Long, so "length" must be read back as a long.
        webView.setDownloadListener { url, _, contentDisposition, mimeType, contentLength ->
            setResult(RESULT_OK, Intent()
                .putExtra("url", url)
                .putExtra("length", contentLength)
                .putExtra("fileName", URLUtil.guessFileName(url, contentDisposition, mimeType)))
            // Closes the browser on the first download, so a page's later downloads never reach
            // the caller.
            finish()
        }
        binding.swipeToRefresh.setOnRefreshListener { webView.reload() }
        binding.searchBar.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // guessUrl adds a scheme to bare text; trimming keeps pasted spaces out of the
                // address.
                webView.loadUrl(URLUtil.guessUrl(query.trim()))
                binding.searchBar.clearFocus()
                // True tells the SearchView the submit is handled.
                return true
            }

            // Returning false leaves typing to the SearchView; nothing loads until submit.
            override fun onQueryTextChange(newText: String): Boolean = false
        })
    }
}
