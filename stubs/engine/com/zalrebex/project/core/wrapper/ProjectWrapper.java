/*
 * Stand-in for the native engine's Java wrapper under the name the project tree uses: the same
 * engine as com.zalrebex.zangi.core.wrapper.ZangiWrapper, whose getUrlByType answers addresses of
 * the server replacement on this machine.
 */
package com.zalrebex.project.core.wrapper;

import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

public class ProjectWrapper {

    public static String getUrlByType(int type) {
        return ZangiWrapper.getUrlByType(type);
    }
}
