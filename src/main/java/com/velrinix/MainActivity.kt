/*
 * Shows a right-to-left home screen with a toolbar, an END-edge navigation drawer and an options
 * menu, and fills a list from a JSON feed. onCreate wires the views, then queues a Volley GET. Its
 * listener turns each entry of the feed's items array into an Article appended to the result
 * field, then shows that list. Drawer and menu selections map a menu id to a fixed page address
 * and pass it to openWebView with hide_bar true; the blog button passes false.
 */
package com.velrinix

import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.navigation.NavigationView
import kotlin.concurrent.thread
import org.json.JSONObject

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)
    }
    /**
     * Shared between the response listener, which appends to it, and the adapter, which is handed
     * this same list instance; nothing in the class removes entries.
     */
    private val result: MutableList<Article> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forcing RTL makes GravityCompat.END the left edge, so the drawer toggled below opens
        // from the left.
        window?.decorView?.layoutDirection = View.LAYOUT_DIRECTION_RTL
        // getColor(int) and the light status bar flag need API 23, so older versions keep the
        // theme's status bar.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = getColor(R.color.colorGrey)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        setContentView(R.layout.activity_main)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // Both accessibility strings reuse the app name; syncState aligns the toggle icon with the
        // drawer's current open state.
        val toggle = ActionBarDrawerToggle(this, drawer, toolbar,
            R.string.app_name, R.string.app_name)
        drawer.addDrawerListener(toggle)
        toggle.syncState()
        val navView: NavigationView = findViewById<NavigationView>(R.id.nav_view)
        navView.setNavigationItemSelectedListener(this)
        // Replaces the toggle's own click handling, so the toolbar button flips the drawer at the
        // END edge between open and closed.
        toolbar.setNavigationOnClickListener(object : View.OnClickListener  {
            override fun onClick(view: View?) {
                if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.END)) {
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.END)
                } else {
                    findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.END)
                }
            }
        })
        // The blog page opens with hide_bar false, unlike the drawer and menu pages.
        findViewById<Button>(R.id.blog_link).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                openWebView(this@MainActivity, "https://broker.example/blog/", false)
            }
        })
        val queue = Volley.newRequestQueue(this)
        val json_url = "https://broker.example/feed/json"
        // Only building and queuing the request happen on this thread; Volley runs the request on
        // its own workers and calls the listeners on the main thread.
        thread {
            val jsonObjectRequest = JsonObjectRequest(
                Request.Method.GET, json_url, null,
                object:Response.Listener<JSONObject> {
                    override fun onResponse(response:JSONObject?) {
                        val json = JSONObject(response.toString())
                        // getJSONArray and get throw JSONException when items or any read field is
                        // missing, so a bad entry ends the loop at that point.
                        val articles = json.getJSONArray("items")
                        val len = articles.length()
                        for (i in 0 until len) {
                            val article = articles.getJSONObject(i)
                            // Maps title, content_text, date_modified and url in that order, with
                            // a fixed third argument; toString turns a JSON null into the text
                            // null.
                            result.add(Article(
                                article.get("title").toString(),
                                article.get("content_text").toString(),
                                "test",
                                article.get("date_modified").toString(),
                                article.get("url").toString()
                            ))
                            // Posted once per entry, so each post sets a new adapter over the list
                            // as it stands after that entry.
                            runOnUiThread {
                                val listView: ListView = findViewById(R.id.articles_list)
                                val textView: TextView = findViewById(R.id.no_articles)
                                if (result.isNotEmpty()) {
                                    listView.adapter = ArticlesAdapter(this@MainActivity, result)
                                    listView.visibility = View.VISIBLE
                                    textView.visibility = View.INVISIBLE
                                } else {
                                    listView.visibility = View.INVISIBLE
                                    textView.visibility = View.VISIBLE
                                }
                            }
                        }
                    }
                }, object:Response.ErrorListener {
                    override fun onErrorResponse(error:VolleyError?) { }
                })
            // 10000 ms first timeout, one retry, multiplier 1.0: Volley adds timeout times
            // multiplier, so the retry gets 20000 ms before the error listener runs.
            jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
                10000,
                1,
                1.0f
            )
            queue.add(jsonObjectRequest)
        }
    }
    /**
     * Unmapped ids leave url empty and open nothing; the drawer closes either way, and returning
     * true marks the item as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        var url = ""
        when (item.itemId) {
            R.id.nav_accounts -> { url = "https://broker.example/accounts/" }
            R.id.nav_graph -> { url = "https://broker.example/graphs/" }
            R.id.nav_calendar -> { url = "https://broker.example/calendar/" }
            R.id.nav_exchange -> { url = "https://broker.example/currency-converter/" }
            R.id.nav_vocabularies -> { url = "https://broker.example/vocabulary/" }
            R.id.nav_learn_forex -> { url = "https://broker.example/learning-forex/" }
            R.id.nav_services -> { url = "https://broker.example/our-services/" }
            R.id.nav_about -> { url = "https://broker.example/about/" }
            R.id.nav_security -> { url = "https://broker.example/security/" }
            R.id.nav_contact_us -> { url = "https://broker.example/contact/" }
        }
        if (url.isNotEmpty()) {
            openWebView(this, url, true)
        }
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.END)
        return true
    }
    /**
     * A null item matches no branch, so url stays empty; the return value comes from the
     * superclass whether or not a page was opened.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        var url = ""
        when (item?.itemId) {
            R.id.nav_popup_trading_conditions -> { url = "https://broker.example/conditions-for-trading/" }
            R.id.nav_popup_safe_trading -> { url = "https://broker.example/safe-trading/" }
            R.id.nav_popup_risk_statement -> { url = "https://broker.example/risk-statement/" }
            R.id.nav_popup_deposit -> { url = "https://broker.example/deposit/" }
            R.id.nav_popup_withdrawal -> { url = "https://broker.example/money-withdrawal/" }
            R.id.nav_popup_return_policy -> { url = "https://broker.example/return-policy/" }
            R.id.nav_popup_privacy_policy -> { url = "https://broker.example/privacy-policy/" }
        }
        if (url.isNotEmpty()) {
            openWebView(this, url, true)
        }
        return super.onOptionsItemSelected(item)
    }
    /**
     * Inflates the nav_popup menu whose ids onOptionsItemSelected maps to pages.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.nav_popup, menu)
        return super.onCreateOptionsMenu(menu)
    }
}
