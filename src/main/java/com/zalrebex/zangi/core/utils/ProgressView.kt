package com.zalrebex.zangi.core.utils

/** A view that shows the progress of a running job as text, e.g. "25%"; empty hides it. */
interface ProgressView {
    var progress: String
}
