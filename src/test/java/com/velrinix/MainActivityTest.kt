/*
 * Checks the main screen started through the launcher intent: window and toolbar setup, the drawer
 * at the end side, the menu and button entries that open LinkageActivity, and how the article list
 * fills from a JSON feed. startApp serves the given feed file, or none, and waits until the feed
 * request is answered before returning, so the list assertions see the finished state. Feed files
 * are written into a per-test TemporaryFolder. slide advances the main looper and the drawer's
 * scroller so that opening and closing finish inside a test.
 */
package com.velrinix

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The folder and the feed files in it are removed after each test.
     */
    @get:Rule val folder = TemporaryFolder()

    /**
     * With no items this writes {"items": []}, the empty-feed case.
     */
    private fun feed(vararg items: String) =
        folder.newFile().apply { writeText("""{"items": [${items.joinToString(",")}]}""") }

    /**
     * The title also serves as the URL path segment, and the dates use the form that the list
     * reformats.
     */
    private fun item(title: String, date: String) =
        """{"title": "$title", "content_text": "text", "date_modified": "$date", "url": "https://broker.example/$title/"}"""

    /** The page and hide_bar of the browser screen that [activity] started last. */
    private fun startedPage(activity: MainActivity): List<String?> {
        // Reading the next started intent consumes it; hide_bar travels as the string "yes" or
        // "no", not as a boolean.
        val intent: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(LinkageActivity::class.java.name, intent.component!!.className)
        return listOf(intent.getStringExtra("url"), intent.getStringExtra("hide_bar"))
    }

    /** Runs [action], then lets the drawer's slide run to its end, as frames would. */
    private fun MainActivity.slide(action: () -> Unit): DrawerLayout {
        action()
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // 40 steps of 16 ms give 640 ms of main-thread time; computeScroll moves the drawer's
        // scroller on each step, since no frames are drawn here.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS)
            drawer.computeScroll()
        }
        return drawer
    }

    private fun MainActivity.clickNavigation() = slide { navigationButton(findViewById(R.id.toolbar)).performClick() }

    @Test
    fun startsRightToLeftWithGreyStatusBarAndKeepsLayoutWhenFeedFails() {
        // With no feed the request gets a 404, so the list stays invisible and the no-articles
        // text shows, while the rest of the layout is built as usual.
        val activity = startApp(null)
        val decor = activity.window.decorView
        assertEquals(View.LAYOUT_DIRECTION_RTL, decor.layoutDirection)
        assertEquals(activity.getColor(R.color.colorGrey), activity.window.statusBarColor)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS != 0)
        // The light-status-bar flag is the only system UI flag set.
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, decor.systemUiVisibility)
        assertEquals(0, activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_SHOW_TITLE)
        assertNotNull(activity.findViewById<Toolbar>(R.id.toolbar).navigationIcon)
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.blog_link).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<ListView>(R.id.articles_list).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.no_articles).visibility)
    }

    @Test
    fun navigationButtonOpensTheDrawerAtEndAndClosesItWhenOpen() {
        val activity = startApp(null)
        // A click opens the drawer at the end side; a second click, with the drawer open, closes
        // it.
        assertTrue(activity.clickNavigation().isDrawerOpen(GravityCompat.END))
        assertFalse(activity.clickNavigation().isDrawerOpen(GravityCompat.END))
    }

    @Test
    fun drawerItemOpensItsPageWithoutBarAndClosesTheDrawer() {
        val activity = startApp(null)
        // The drawer is opened first, so the item acts from an open drawer and slide lets the
        // close finish.
        activity.clickNavigation()
        val drawer = activity.slide {
            activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_calendar, 0)
        }
        // Drawer pages open without the browser bar ("yes").
        assertEquals(listOf("https://broker.example/calendar/", "yes"), startedPage(activity))
        assertFalse(drawer.isDrawerOpen(GravityCompat.END))
    }

    @Test
    fun overflowItemOpensItsPageWithoutBar() {
        val activity = startApp(null)
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.nav_popup_deposit, 0)
        assertEquals(listOf("https://broker.example/deposit/", "yes"), startedPage(activity))
    }

    @Test
    fun blogButtonOpensTheBlogWithBar() {
        val activity = startApp(null)
        activity.findViewById<Button>(R.id.blog_link).performClick()
        // The blog is the one page here that opens with the bar ("no").
        assertEquals(listOf("https://broker.example/blog/", "no"), startedPage(activity))
    }

    @Test
    fun feedFillsTheListWithTitlesAndDates() {
        // Dates lose their time and show as month name, two-digit day and year:
        // 2020-03-05T10:00:00 becomes March 05, 2020, and 23:59:59 on 30 November still shows the
        // 30th; rows keep feed order.
        val activity = startApp(feed(item("Gold", "2020-03-05T10:00:00"), item("Euro", "2021-11-30T23:59:59")))
        val list = activity.findViewById<ListView>(R.id.articles_list)
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<TextView>(R.id.no_articles).visibility)
        // getView with no recycled view builds each row afresh from the adapter.
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }.map {
            it.findViewById<TextView>(R.id.article_title).text.toString() + " " +
                it.findViewById<TextView>(R.id.article_date).text
        }
        assertEquals(listOf("Gold March 05, 2020", "Euro November 30, 2021"), rows)
    }

    @Test
    fun emptyFeedLeavesTheNoArticlesText() {
        // An empty items array is treated like a failed feed: the list stays invisible and the
        // no-articles text shows.
        val activity = startApp(feed())
        assertEquals(View.INVISIBLE, activity.findViewById<ListView>(R.id.articles_list).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.no_articles).visibility)
    }
}
