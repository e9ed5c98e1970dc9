package com.zalrebex.project.core.utils

import com.zalrebex.zangi.MainApplication

/** Runs the task on the app's background executor. */
fun asyncThreadNormal(task: () -> Unit) {
    MainApplication.getExecutor().execute(task)
}
