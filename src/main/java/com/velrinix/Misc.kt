/*
 * Top-level helpers: a connectivity check, a toast shortcut, two ways to open an address, and a
 * one-time WebView cache clear. openWebView starts LinkageActivity with url and hide_bar extras.
 * clearWebViewCache keeps its marker in Session preferences.
 */
package com.velrinix

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.webkit.WebView
import android.widget.Toast

/**
 * On API 23 and later, only a cellular, Wi-Fi or Ethernet transport on the active network counts;
 * no active network or any other transport gives false. Older versions use the connected flag of
 * the active network info.
 */
fun hasInternet(context: Context):Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        when {
            capabilities != null -> {
                when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                        return true
                    }
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                        return true
                    }
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                        return true
                    }
                }
            }
        }
    } else {
        connectivityManager.activeNetworkInfo?.run {
            if (isConnected == true) {
                return true
            }
        }
    }
    return false
}
/**
 * Defaults to a long toast; isShort true picks the short one.
 */
fun toast(context: Context, message: String, isShort: Boolean = false) {
    val length: Int = if (isShort) Toast.LENGTH_SHORT else Toast.LENGTH_LONG
    val toast: Toast = Toast.makeText(context, message, length)
    toast.show()
}
fun openWebOutside(url: String, context: Context) {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = Uri.parse(url)
    context.startActivity(intent)
}
/**
 * hide_bar travels as the string yes or no, so the receiver must read it with getStringExtra.
 */
fun openWebView(context: Context, url: String, hide_bar: Boolean = false) {
    val intent = Intent(context, LinkageActivity::class.java)
    val hide_bar_str: String = if (hide_bar) "yes" else "no"
    intent.putExtra("hide_bar", hide_bar_str)
    intent.putExtra("url", url)
    context.startActivity(intent)
}
/**
 * Clears only while cache_updated is unset or empty, then stores the current millis. Any later
 * call finds that timestamp and skips the clear.
 */
fun clearWebViewCache(context: Context, webView: WebView) {
    if (Session(context).getValue("cache_updated").toString().isEmpty()) {
        webView.clearCache(true)
    }
    Session(context).setValue("cache_updated", System.currentTimeMillis())
}
