/*
 * Shows a web page whose address arrives in the intent's "url" extra. A WebViewClient keeps links
 * on the portal host inside the view and hands every other link, and every download, to
 * openWebOutside. The client also drives the toolbar: a page start shows the spinner menu item and
 * a wait title, and commit or finish brings back the reload item and the page title. The menu
 * items are captured in onPrepareOptionsMenu, and start/stopReloading only toggle them after that
 * has happened. Selected load errors replace the page with an error layout, but only when
 * hasInternet reports no connection.
 */
package com.velrinix

import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * The suppression also covers the deprecated app-cache settings calls made in onCreate.
 */
@Suppress("DEPRECATION")
open class LinkageActivity : AppCompatActivity() {
    /**
     * Both stay null when the hide_bar extra is "yes", and startReloading and stopReloading then
     * change nothing.
     */
    private var progressMenu: MenuItem? = null
    private var reloadMenu: MenuItem? = null


    /**
     * The back key steps back through the web view's history while there is any and consumes the
     * key; otherwise default handling runs.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(findViewById<WebView>(R.id.webview_container) != null){
                if(findViewById<WebView>(R.id.webview_container).canGoBack()){
                    if(keyCode == KeyEvent.KEYCODE_BACK) {
                        findViewById<WebView>(R.id.webview_container).goBack()
                        return true
                    }
                }
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Shows the spinner item in place of the reload item; stopReloading does the reverse.
     */
    fun startReloading(){
        progressMenu?.isVisible = true
        reloadMenu?.isVisible = false
    }

    fun stopReloading(){
        progressMenu?.isVisible = false
        reloadMenu?.isVisible = true
    }

    /**
     * The page title is used without its site suffix, but when hasInternet is false the error
     * message is shown in its place.
     */
    fun setToolbarTitle(webView: WebView?){
        val title = webView?.title?.replace(" – Example Finance", "")
        if(hasInternet(this)){
            supportActionBar?.title = title
        }else{
            supportActionBar?.title = getString(R.string.error_message)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_linkage)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Placeholder until a page callback sets the real title.
        supportActionBar?.title = getString(R.string.please_wait)
        // May be null when the extra is absent, and it is passed unchanged to loadUrl at the end
        // of onCreate.
        val url = intent.getStringExtra("url")
        val progressBar: ProgressBar = findViewById(R.id.progress_bar)
        progressBar.visibility = View.VISIBLE


        findViewById<WebView>(R.id.webview_container).webViewClient = object : WebViewClient(){

            // Only these four error codes reach page404; other load errors are ignored.
            val errorCodes = mutableListOf(ERROR_AUTHENTICATION, ERROR_BAD_URL, ERROR_REDIRECT_LOOP, ERROR_HOST_LOOKUP)

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Below API 21 the value is the bare host, which matches neither prefix below, so
                // such links always go to openWebOutside.
                val url = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) request?.url.toString() else "portal.example"
                if (url.startsWith("https://portal.example/") || url.startsWith("http://portal.example/")) {
                    // This is my web site, so do not override; let my WebView load the page
                    view?.loadUrl(url)
                }else{
                    // Otherwise, the link is not for a page on my site, so launch another Activity that handles URLs
                    openWebOutside(url, this@LinkageActivity)


                    // This goes straight to onBackPressed and skips the history check in
                    // onKeyDown.
                    this@LinkageActivity.onBackPressed()
                }
                setToolbarTitle(view)
                // Returning true stops the WebView from loading the URL itself, so the loadUrl
                // call above is what navigates inside the view.
                return true

            }

            // String-based overload, with the same host rule as the request-based one.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                if (url.startsWith("https://portal.example/") || url.startsWith("http://portal.example/")) {
                    // This is my web site, so do not override; let my WebView load the page
                    view?.loadUrl(url)
                }else{
                    // Otherwise, the link is not for a page on my site, so launch another Activity that handles URLs
                    openWebOutside(url, this@LinkageActivity)

                    this@LinkageActivity.onBackPressed()
                }
                setToolbarTitle(view)
                return true
            }


            // Every page start swaps in the spinner item and resets the title until the page
            // reports its own.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                startReloading()
                supportActionBar?.title = getString(R.string.please_wait)
                super.onPageStarted(view, url, favicon)
            }

            // The framework calls onPageCommitVisible only from API 23. Once the page first draws,
            // a style element is added that hides the popup, header and footer classes.
            @RequiresApi(Build.VERSION_CODES.M)
            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
                val script = "var style = document.createElement('style'); style.innerHTML = " +
                        "'" +
                        ".cp-slidein-popup-container,.fusion-header-wrapper,.fusion-footer{display: none;}" +
                        "'; document.head.appendChild(style);"

                // This is the same view the callback receives, because this client is installed on
                // it.
                findViewById<WebView>(R.id.webview_container).evaluateJavascript(script, null)
                setToolbarTitle(view)
                stopReloading()
            }

            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                // Older integer-code callback, filtered through the same errorCodes list as the
                // request-based overload.
                if(errorCodes.contains(errorCode)){
                    page404(errorCode)
                }
            }

            fun page404(errorCode: Int){
                // Acts only when hasInternet is false. It hides the web view, shows error_cnt, and
                // stops both loading indicators.
                if(!hasInternet(this@LinkageActivity)) {
                    findViewById<WebView>(R.id.webview_container).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.error_cnt).visibility = View.VISIBLE
                    stopReloading()
                    supportActionBar?.title = getString(R.string.error_message)
                    findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // errorCode is an Int, so this check guards only against a null error object.
                if (error?.errorCode != null && errorCodes.contains(error.errorCode)){
                    page404(error.errorCode)
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // A null url leaves the view, spinners and title untouched.
                if(url == null) return
                view?.visibility = View.VISIBLE

                // Ends a pull-to-refresh spinner that the refresh listener started.
                findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                stopReloading()
                setToolbarTitle(view)
            }

        }

        // Every download URL goes to openWebOutside instead of being fetched in the view.
        findViewById<WebView>(R.id.webview_container).setDownloadListener { href, _, _, _, _ ->
            // Downloads are opened outside the app
            openWebOutside(href, this@LinkageActivity)
        }


        // The same progress bar is shared with the client above, which hides it in onPageFinished
        // and page404.
        findViewById<WebView>(R.id.webview_container).webChromeClient = WajibatiChrome(this, findViewById(R.id.progress_bar))


        findViewById<WebView>(R.id.webview_container).settings.userAgentString = getString(R.string.app_agent)
        // JavaScript must stay enabled for the style injection in onPageCommitVisible to run.
        findViewById<WebView>(R.id.webview_container).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webview_container).settings.domStorageEnabled = true
        // The app cache is stored under the app's own data directory.
        findViewById<WebView>(R.id.webview_container).settings.setAppCachePath("data/data/$packageName/cache")
        findViewById<WebView>(R.id.webview_container).settings.allowFileAccess = true
        findViewById<WebView>(R.id.webview_container).settings.setAppCacheEnabled(true)
        findViewById<WebView>(R.id.webview_container).settings.cacheMode = WebSettings.LOAD_DEFAULT

        // A pull disables the app cache, clears the cache including disk files, and reloads. The
        // app cache stays off for the rest of this activity.
        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener {
                findViewById<WebView>(R.id.webview_container).settings.setAppCacheEnabled(false)
                findViewById<WebView>(R.id.webview_container).clearCache(true)
                findViewById<WebView>(R.id.webview_container).reload()
        }

        // Runs before the first load, so the initial page is not served from a previous session's
        // cache.
        clearWebViewCache(this, findViewById<WebView>(R.id.webview_container))

        // Remote inspection of web contents is enabled only for debuggable builds on API 19 and
        // above.
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true)
            }
        }

        findViewById<WebView>(R.id.webview_container).loadUrl(url)




    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // When this is "yes", the four navigation and loading items are hidden and no references
        // are stored.
        val hideBar =  intent.getStringExtra("hide_bar")

        if(hideBar == "yes"){
            menu?.findItem(R.id.menu_reload_btn)?.isVisible = false
            menu?.findItem(R.id.menu_forward)?.isVisible = false
            menu?.findItem(R.id.menu_progressbar)?.isVisible = false
            menu?.findItem(R.id.menu_back)?.isVisible = false

            return super.onPrepareOptionsMenu(menu)
        }
        reloadMenu = menu?.findItem(R.id.menu_reload_btn)
        progressMenu = menu?.findItem(R.id.menu_progressbar)
        // The progressbar layout becomes the item's action view, which makes the item display a
        // spinner.
        progressMenu?.setActionView(R.layout.progressbar)

        // A tap shows the spinner at once and reloads; the client's finish callback later swaps
        // the reload item back.
        menu?.findItem(R.id.menu_reload_btn)?.setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener { item ->
            startReloading()
            findViewById<WebView>(R.id.webview_container).reload()
            return@OnMenuItemClickListener true
        })

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_browser, menu)

        // Returning true makes the inflated menu visible.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId){
            // The Up button leaves through onBackPressed rather than stepping back through the
            // page history.
            android.R.id.home -> { this@LinkageActivity.onBackPressed() }
            // Forward and back move through the web view history only when a step exists;
            // otherwise nothing happens.
            R.id.menu_forward -> {
                if(findViewById<WebView>(R.id.webview_container).canGoForward()){
                    findViewById<WebView>(R.id.webview_container).goForward()
                }
            }

            R.id.menu_back -> {
                if(findViewById<WebView>(R.id.webview_container).canGoBack()){
                    findViewById<WebView>(R.id.webview_container).goBack()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }


}
