/*
 * Holds one article's title, description, category, date text and URL, each defaulting to an empty
 * string.
 */
package com.velrinix

data class Article (
    val title: String = "",
    val description: String = "",
    val category: String = "",
    val date: String = "",
    val url: String = ""
)
