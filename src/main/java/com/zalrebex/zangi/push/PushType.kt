/*
 * Identifies the push backend; HUAWEI_SERVICES sets the registration request's Huawei flag.
 */
package com.zalrebex.zangi.push

enum class PushType {
    GOOGLE_SERVICES,
    HUAWEI_SERVICES
}
