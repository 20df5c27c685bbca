/*
 * Connects a WebView's chrome callbacks to an Activity: page load progress drives a ProgressBar,
 * and HTML5 fullscreen video is shown by laying the supplied view over the window's decor view.
 * onShowCustomView saves the system UI flags and requested orientation before switching to
 * immersive mode. onHideCustomView removes the view, restores both and tells the WebView the view
 * is hidden, so the two calls must alternate.
 */
package com.velrinix

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar

class WajibatiChrome(activity: Activity, progress: ProgressBar) : WebChromeClient() {
    var context = activity
    val progress_bar = progress
    private var mCustomView: View? = null
    private var mCustomViewCallback: CustomViewCallback? = null
    protected var mFullscreenContainer: FrameLayout? = null
    private var mOriginalOrientation: Int = 0
    private var mOriginalSystemUiVisibility: Int = 0
    override fun onProgressChanged(view: WebView, newProgress: Int) {
        progress_bar.progress = newProgress
        super.onProgressChanged(view, newProgress)
    }
    /**
     * Returns a poster bitmap only while a custom view is shown, otherwise null.
     */
    override fun getDefaultVideoPoster(): Bitmap? {
        return if (mCustomView == null) null else BitmapFactory.decodeResource(context.resources, R.drawable.video_poster)
    }
    /**
     * Expects a preceding onShowCustomView, since the stored callback is dereferenced with !!; the
     * decor view cast holds because the platform decor view is a FrameLayout.
     */
    override fun onHideCustomView() {
        (context.window.decorView as FrameLayout).removeView(mCustomView)
        mCustomView = null
        context.window.decorView.systemUiVisibility = mOriginalSystemUiVisibility
        context.requestedOrientation = mOriginalOrientation
        mCustomViewCallback!!.onCustomViewHidden()
        mCustomViewCallback = null
    }
    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // A second show request while one is active hides the current view and drops the new one.
        if (mCustomView != null) {
            onHideCustomView()
            return
        }
        mCustomView = view
        mOriginalSystemUiVisibility = context.window.decorView.systemUiVisibility
        mOriginalOrientation = context.requestedOrientation
        // The view is added below with MATCH_PARENT for both sizes, so it covers the whole window.
        mCustomViewCallback = callback
        (context.window.decorView as FrameLayout).addView(mCustomView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // immersive fullscreen: hide navigation and status bars
        context.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }
}
