/*
 * Lists the map service families that MapTypeResolver can report.
 */
package com.zalrebex.zangi.map

enum class MapServiceType {
    GOOGLE_SERVICES,
    HUAWEI_SERVICES
}
