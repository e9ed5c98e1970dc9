/*
 * Gson model of one paid-list entry; each field is nullable, marked @Expose and bound by
 * @SerializedName to the JSON key of the same name. Amount and duration are kept as strings and
 * eventDate as a Long, and keys missing from the JSON leave the field null.
 */
package com.zalrebex.zangi.core.utils

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class PaidListInfoItem {

    @Expose
    @SerializedName("amount")
    var amount: String? = null

    @Expose
    @SerializedName("callee")
    var callee: String? = null

    @Expose
    @SerializedName("countryName")
    var countryName: String? = null

    @Expose
    @SerializedName("duration")
    var duration: String? = null

    @Expose
    @SerializedName("eventDate")
    var eventDate: Long? = null

    @Expose
    @SerializedName("operator")
    var operator: String? = null

}
