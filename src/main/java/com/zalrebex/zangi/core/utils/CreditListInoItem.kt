/*
 * Gson model of one credit-list entry; each nullable field is marked @Expose and bound by
 * @SerializedName to the JSON key of the same name, and keys missing from the JSON leave the field
 * null.
 */
package com.zalrebex.zangi.core.utils

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CreditListInoItem {
    @Expose
    @SerializedName("paymentDate")
    var paymentDate: Long? = null

    @Expose
    @SerializedName("method")
    var method: String? = null

    @Expose
    @SerializedName("currency")
    var currency: String? = null

    @Expose
    @SerializedName("amount")
    var amount: String? = null

}
