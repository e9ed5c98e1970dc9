package com.zalrebex.zangi.screens;

/** A BaseFragmentActivity that the manifest keeps to one instance (launchMode singleTask). */
public class BaseFragmentActivitySingle extends BaseFragmentActivity {
}
