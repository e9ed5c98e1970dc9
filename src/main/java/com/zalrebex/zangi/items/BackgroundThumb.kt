package com.zalrebex.zangi.items

/** One picture of the chat background grid: its file and the file's name. */
class BackgroundThumb(val path: String, val name: String)
