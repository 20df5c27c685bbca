/*
 * Exercises the in-app browser screen under Robolectric. Each test opens LinkageActivity with the
 * same intent the main screen builds. It then plays the WebView engine's part by calling the
 * captured WebViewClient, chrome client and download listener directly, and asserts on the
 * toolbar, menu items, progress views and shadow WebView counters. Network state is set through
 * the shadow ConnectivityManager before error and finish callbacks, because the outcomes asserted
 * for them differ between online and offline. Session data written by one open is still there for
 * a later open in the same test, and the cache checks rely on that.
 */
package com.velrinix

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboWebSettings
import org.robolectric.shadows.ShadowNetworkCapabilities

private const val PAGE = "https://portal.example/markets/"

@RunWith(RobolectricTestRunner::class)
class LinkageActivityTest {
    /**
     * The application's shadow records the intent that openWebView starts, and its
     * ConnectivityManager is the one network() rewrites.
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    /** Opens the browser screen with the intent that openWebView sends from the main screen. */
    private fun open(hideBar: Boolean): LinkageActivity {
        // The main activity is only constructed, never taken through onCreate, because openWebView
        // just needs a context to start from; the intent it sends is then read back from the
        // application's record of started activities.
        openWebView(Robolectric.buildActivity(MainActivity::class.java).get(), PAGE, hideBar)
        val intent = shadowOf(app).nextStartedActivity
        // setup() runs create, start, postCreate and resume, and visible() attaches the window, so
        // the WebView, toolbar and inflated menu all exist before any assertion.
        return Robolectric.buildActivity(LinkageActivity::class.java, intent).setup().visible().get()
    }

    private fun LinkageActivity.webView() = findViewById<WebView>(R.id.webview_container)
    private fun LinkageActivity.client() = shadowOf(webView()).webViewClient
    /**
     * The cast throws if the activity installs any other chrome client, so every test that uses
     * chrome() also checks the client's type.
     */
    private fun LinkageActivity.chrome() = shadowOf(webView()).webChromeClient as WajibatiChrome
    private fun LinkageActivity.item(id: Int) = findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)
    private fun LinkageActivity.title() = supportActionBar!!.title.toString()

    /** Plays the engine's part of a visit to a second page, so there is history to go back in. */
    private fun LinkageActivity.visitSecondPage() {
        // Two entries leave one step of history behind the current page, so a single goBack lands
        // on PAGE with nothing further back.
        shadowOf(webView()).pushEntryToHistory(PAGE)
        shadowOf(webView()).pushEntryToHistory("https://portal.example/news/")
    }

    /** Sets the active network's transports; none leaves the device offline. */
    private fun network(vararg transports: Int) {
        // With no arguments the capabilities carry no transport at all, which the offline cases
        // below rely on.
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        transports.forEach { shadowOf(capabilities).addTransportType(it) }
        // Each call builds fresh capabilities for the active network, so a later call replaces the
        // earlier transports rather than adding to them.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /**
     * A main-frame GET with a user gesture, the shape of a tap on a link; the tests vary only the
     * URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The tests vary only the error code; the description is fixed text.
     */
    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "net error"
    }

    @Test
    fun opensThePageWithItsSettingsAndClearsTheCacheOnlyTheFirstTime() {
        val activity = open(false)
        val webView = activity.webView()
        // Before any page callback, the title shows please_wait and the up arrow is enabled.
        assertEquals(activity.getString(R.string.please_wait), activity.title())
        assertTrue(activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        assertEquals(View.VISIBLE, activity.findViewById<ProgressBar>(R.id.progress_bar).visibility)
        assertEquals(activity.getString(R.string.app_agent), webView.settings.userAgentString)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled && webView.settings.allowFileAccess)
        assertEquals(WebSettings.LOAD_DEFAULT, webView.settings.cacheMode)
        assertEquals(PAGE, shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).wasClearCacheCalled())
        // A first open clears the WebView cache and records cache_updated in Session.
        assertTrue(Session(activity).getValue("cache_updated").isNotEmpty())

        // This second open finds cache_updated already recorded, so it must leave the cache alone.
        assertFalse(shadowOf(open(false).webView()).wasClearCacheCalled())
    }

    @Test
    fun pageCallbacksDriveTitleSpinnerAndProgress() {
        val activity = open(false)
        val webView = activity.webView()
        // Robolectric's WebView gives the last address loaded as the page's title.
        webView.loadUrl("Markets – Example Finance")
        // While a page loads, the spinner item takes the place of reload and the title stays
        // please_wait.
        activity.client().onPageStarted(webView, PAGE, null)
        assertTrue(activity.item(R.id.menu_progressbar).isVisible)
        assertFalse(activity.item(R.id.menu_reload_btn).isVisible)
        assertEquals(activity.getString(R.string.please_wait), activity.title())

        activity.client().onPageCommitVisible(webView, PAGE)
        // Commit-visible injects script that hides the site's pop-up, header and footer, so the
        // check looks for that CSS rule inside the script.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains(
            ".cp-slidein-popup-container,.fusion-header-wrapper,.fusion-footer{display: none;}"))
        // The title keeps only the part before the dash: "Markets – Example Finance" becomes
        // "Markets".
        assertEquals("Markets", activity.title())
        assertFalse(activity.item(R.id.menu_progressbar).isVisible)
        assertTrue(activity.item(R.id.menu_reload_btn).isVisible)

        // Progress is passed straight through: 40 from the engine shows as 40 on the bar.
        activity.chrome().onProgressChanged(webView, 40)
        assertEquals(40, activity.findViewById<ProgressBar>(R.id.progress_bar).progress)

        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
        // Refreshing is turned on and the WebView hidden first, so the assertions show
        // onPageFinished undoing both; because the device is offline, the title also becomes the
        // error message.
        refresh.isRefreshing = true
        webView.visibility = View.GONE
        network()
        activity.client().onPageFinished(webView, PAGE)
        assertEquals(View.VISIBLE, webView.visibility)
        assertFalse(refresh.isRefreshing)
        assertEquals(View.GONE, activity.findViewById<ProgressBar>(R.id.progress_bar).visibility)
        assertEquals(activity.getString(R.string.error_message), activity.title())
    }

    @Test
    fun portalLinksStayInsideAndOtherLinksAndDownloadsGoToAnotherApp() {
        val activity = open(false)
        val webView = activity.webView()
        // A link on the portal's own host returns true and loads in the same WebView, with no
        // other activity started and the screen left open.
        assertTrue(activity.client().shouldOverrideUrlLoading(webView, request("https://portal.example/news/")))
        assertEquals("https://portal.example/news/", shadowOf(webView).lastLoadedUrl)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)

        shadowOf(webView).downloadListener.onDownloadStart("https://files.example/report.pdf", "", "", "application/pdf", 0)
        // The download URL becomes the data of the intent started for it.
        assertEquals(Uri.parse("https://files.example/report.pdf"), shadowOf(activity).nextStartedActivity.data)

        // A link to another host goes out in an ACTION_VIEW intent, and the browser screen
        // finishes.
        assertTrue(activity.client().shouldOverrideUrlLoading(webView, request("https://elsewhere.example/")))
        val outside = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals(Uri.parse("https://elsewhere.example/"), outside.data)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun browserMenuReloadsAndStepsThroughHistory() {
        val activity = open(false)
        val webView = activity.webView()
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        // Reload shows the spinner and calls reload exactly once.
        menu.performIdentifierAction(R.id.menu_reload_btn, 0)
        assertTrue(activity.item(R.id.menu_progressbar).isVisible)
        assertEquals(1, shadowOf(webView).reloadInvocations)

        // With no history yet, back does nothing; after visitSecondPage it goes back once, and
        // forward then returns to the page just left.
        menu.performIdentifierAction(R.id.menu_back, 0)
        assertEquals(0, shadowOf(webView).goBackInvocations)
        activity.visitSecondPage()
        menu.performIdentifierAction(R.id.menu_back, 0)
        assertEquals(1, shadowOf(webView).goBackInvocations)
        menu.performIdentifierAction(R.id.menu_forward, 0)
        assertEquals(1, shadowOf(webView).goForwardInvocations)
    }

    @Test
    fun hiddenBarHidesTheBrowserMenuAndLeavesReloadUnset() {
        val activity = open(true)
        // With hide_bar set, all four browser items stay hidden.
        for (id in listOf(R.id.menu_back, R.id.menu_forward, R.id.menu_reload_btn, R.id.menu_progressbar)) {
            assertFalse(activity.item(id).isVisible)
        }
        // A page start does not bring the spinner back when the bar is hidden.
        activity.client().onPageStarted(activity.webView(), PAGE, null)
        assertFalse(activity.item(R.id.menu_progressbar).isVisible)
    }

    @Test
    fun backKeyStepsBackThroughHistoryThenLeaves() {
        val activity = open(false)
        val webView = activity.webView()
        activity.visitSecondPage()
        // A key press is a down followed by an up; dispatching both lets the activity act on
        // whichever of the two it handles.
        fun pressBack() = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)
            .forEach { activity.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        // The first press goes back, since there is history; the second press, now at the first
        // entry, finishes the screen.
        pressBack()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        pressBack()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun upArrowLeavesAtOnceWhateverTheHistory() {
        val activity = open(false)
        activity.visitSecondPage()
        // The up arrow finishes the screen even with history behind it, unlike the back key.
        navigationButton(activity.findViewById(R.id.toolbar)).performClick()
        assertEquals(0, shadowOf(activity.webView()).goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pullToRefreshClearsTheCacheAndReloads() {
        // This first open records cache_updated, so the second open clears nothing on start, and
        // any clearCache seen below can only come from the refresh.
        open(false)
        val activity = open(false)
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
        // SwipeRefreshLayout offers no getter for its listener, so the private field is read by
        // reflection; this depends on the field name mListener inside the library.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener
        listener.onRefresh()
        val webView = activity.webView()
        assertTrue(shadowOf(webView).wasClearCacheCalled())
        // Refresh also turns the app cache off in the WebView settings.
        assertFalse((webView.settings as RoboWebSettings).appCacheEnabled)
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun listedErrorOfflineShowsTheErrorView() {
        val activity = open(false)
        // Offline, error code -2 swaps the WebView for the error container and stops the progress
        // bar.
        network()
        activity.client().onReceivedError(activity.webView(), request(PAGE), error(-2))
        assertEquals(View.GONE, activity.webView().visibility)
        assertEquals(View.VISIBLE, activity.findViewById<LinearLayout>(R.id.error_cnt).visibility)
        assertEquals(activity.getString(R.string.error_message), activity.title())
        assertEquals(View.GONE, activity.findViewById<ProgressBar>(R.id.progress_bar).visibility)
    }

    @Test
    fun errorOnlineOrUnlistedLeavesThePage() {
        val activity = open(false)
        // Two cases that must not switch to the error view: code -2 while on Wi-Fi, and code -8
        // while offline.
        network(NetworkCapabilities.TRANSPORT_WIFI)
        activity.client().onReceivedError(activity.webView(), request(PAGE), error(-2))
        network()
        activity.client().onReceivedError(activity.webView(), request(PAGE), error(-8))
        assertEquals(View.VISIBLE, activity.webView().visibility)
        assertEquals(View.GONE, activity.findViewById<LinearLayout>(R.id.error_cnt).visibility)
    }

    @Test
    fun hasInternetOnlyOnCellularWifiOrEthernet() {
        for (transport in listOf(NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_WIFI,
                NetworkCapabilities.TRANSPORT_ETHERNET)) {
            network(transport)
            assertTrue(hasInternet(app))
        }
        // Bluetooth is a transport but not one of the three accepted, so it counts as no internet.
        network(NetworkCapabilities.TRANSPORT_BLUETOOTH)
        assertFalse(hasInternet(app))
    }

    @Test
    fun fullscreenVideoCoversTheWindowAndIsRestoredOnHide() {
        val activity = open(false)
        val chrome = activity.chrome()
        val decor = activity.window.decorView as FrameLayout
        // The flags and orientation are saved so the test can check that they come back after the
        // video ends.
        val flags = decor.systemUiVisibility
        val orientation = activity.requestedOrientation
        var hidden = 0
        val video = View(activity)
        assertNull(chrome.defaultVideoPoster)
        // The first callback adds one per hide and the later one adds ten, so the total shows
        // which callbacks ran.
        chrome.onShowCustomView(video) { hidden++ }
        assertEquals(decor, video.parent)
        assertEquals(-1, video.layoutParams.width)
        // The system UI flags expected while a video covers the window.
        assertEquals(3846, decor.systemUiVisibility)
        assertNotNull(chrome.defaultVideoPoster)

        // Showing while a view is already shown ends the current one instead: its callback runs
        // once (hidden is 1, not 11), and the flags, orientation and poster all return to their
        // earlier state.
        chrome.onShowCustomView(View(activity)) { hidden += 10 }
        assertNull(video.parent)
        assertEquals(1, hidden)
        assertEquals(flags, decor.systemUiVisibility)
        assertEquals(orientation, activity.requestedOrientation)
        assertNull(chrome.defaultVideoPoster)

        // A normal show followed by a hide runs the callback once more, bringing the count to 2.
        chrome.onShowCustomView(video) { hidden++ }
        chrome.onHideCustomView()
        assertNull(video.parent)
        assertEquals(2, hidden)
    }
}
