package com.zalrebex.zangi.core.utils

/** A row that shows the progress of a log upload. */
interface ILogView : ProgressView
