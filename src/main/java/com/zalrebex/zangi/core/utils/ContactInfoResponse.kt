package com.zalrebex.zangi.core.utils

/** The server's answer about numbers and e-mails: one item per entry it knows about. */
class ContactInfoResponse(list: List<HashMap<String, Any?>>?) {

    class Item(map: HashMap<String, Any?>) {
        val fullNumber: String? = map["fullNumber"] as? String
        val email: String? = map["email"] as? String
        val isZangi: Boolean = map["isZangi"] as? Boolean ?: false
        val details: Map<*, *>? = map["profileInfo"] as? Map<*, *>
    }

    val items: List<Item> = list?.map { Item(it) } ?: emptyList()
}
