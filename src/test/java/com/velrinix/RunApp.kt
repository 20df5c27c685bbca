package com.velrinix

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.FeedServer
import java.io.File

/**
 * Starts the manifest's launcher activity as Android does, against the feed stand-in serving
 * [feed], and returns it once the feed's answer has reached the main thread.
 */
fun startApp(feed: File?): MainActivity {
    FeedServer.feed = feed
    val answered = FeedServer.answered
    val context = RuntimeEnvironment.getApplication()
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val launcher = Class.forName(launch.component!!.className) as Class<MainActivity>
    val activity = Robolectric.buildActivity(launcher, launch).setup().visible().get()
    val until = System.currentTimeMillis() + 15000
    while (FeedServer.answered == answered && System.currentTimeMillis() < until) Thread.sleep(20)
    repeat(50) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
    return activity
}

/** The toolbar's navigation button: the drawer toggle or the up arrow. */
fun navigationButton(toolbar: Toolbar): View =
    (0 until toolbar.childCount).map(toolbar::getChildAt).first { it is ImageButton }

/**
 * The host's part of a run, not a test: `mvn test -Dtest=RunApp -Dfeed=<feed file>` starts the app
 * and prints what its main screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun start() {
        val activity = startApp(System.getProperty("feed")?.let(::File))
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        println("toolbar: navigation button \"${toolbar.navigationContentDescription}\", " +
            "menu ${(0 until toolbar.menu.size()).map { toolbar.menu.getItem(it).title }}")
        println("button: ${activity.findViewById<Button>(R.id.blog_link).text}")
        val list = activity.findViewById<ListView>(R.id.articles_list)
        if (list.isShown) {
            for (i in 0 until list.adapter.count) {
                val row = list.adapter.getView(i, null, list)
                println("article: ${row.findViewById<TextView>(R.id.article_title).text} " +
                    "(${row.findViewById<TextView>(R.id.article_date).text})")
            }
        } else {
            println("text: ${activity.findViewById<TextView>(R.id.no_articles).text}")
        }
    }
}
