/*
 * Feeds a fixed list of articles to a list view. The list's size and elements answer the count and
 * item queries, and each row's position doubles as its id. getView builds a row showing the
 * article title and its date, rewritten from a timestamp pattern into a month-name form.
 */
package com.velrinix

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import java.text.SimpleDateFormat

class ArticlesAdapter(context: Context?, private val data: List<Article>) : BaseAdapter() {
    /**
     * context must be non-null, because a null result cannot be cast to the non-null
     * LayoutInflater type.
     */
    private val inflater: LayoutInflater =
        context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A new row is inflated on every call; the recycled convertView is not reused.
        val rowView = inflater.inflate(R.layout.item_article, null)
        val article: Article = getItem(position) as Article
        // parse throws ParseException when article.date does not match this pattern, so every
        // listed article needs a date in this form.
        val strDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(article.date)
        // The month name comes from the device's default locale, since no locale is passed.
        val date = SimpleDateFormat("MMMM dd, yyyy").format(strDate!!)

        rowView.findViewById<TextView>(R.id.article_title).text = article.title
        rowView.findViewById<TextView>(R.id.article_date).text = date

        return rowView
    }

    override fun getItem(position: Int): Any {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return data.size
    }
}
