package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.api.BlockNumberService
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber

/**
 * The numbers this user has blocked, kept in the settings (BLOCKED_NUMBERS: "number:type" entries
 * separated by ","). Numbers are compared by their digits, so "+374 91" and "37491" are one.
 */
object BlockNumberServiceImpl : BlockNumberService {

    private const val KEY = "BLOCKED_NUMBERS"

    private fun digits(number: String?): String = number?.filter { it.isDigit() } ?: ""

    private fun load(): LinkedHashMap<String, ZangiBlockNumber> {
        val map = LinkedHashMap<String, ZangiBlockNumber>()
        for (entry in ConfigurationService.getInstance().getString(KEY, "").split(',')) {
            if (entry.isEmpty()) continue
            val number = entry.substringBefore(':')
            map[number] = ZangiBlockNumber(number, entry.substringAfter(':', ""))
        }
        return map
    }

    private fun save(map: Map<String, ZangiBlockNumber>) {
        ConfigurationService.getInstance().putString(KEY, map.values.joinToString(",") { it.blockedNumber + ":" + (it.blockedExField ?: "") })
    }

    @Synchronized
    override fun addBlockedNumber(zangiBlockNumber: ZangiBlockNumber) {
        val number = digits(zangiBlockNumber.blockedNumber)
        if (number.isEmpty()) return
        val map = load()
        map[number] = ZangiBlockNumber(number, zangiBlockNumber.blockedExField)
        save(map)
    }

    /** The block of the number, or null when it is not blocked. */
    @Synchronized
    override fun getBlockedNumber(number: String?): ZangiBlockNumber? {
        val key = digits(number)
        return if (key.isEmpty()) null else load()[key]
    }

    @Synchronized
    override fun blockNumbers(numbers: List<String>, blockType: String?) {
        val map = load()
        for (number in numbers) {
            val key = digits(number)
            if (key.isNotEmpty()) map[key] = ZangiBlockNumber(key, blockType)
        }
        save(map)
    }

    @Synchronized
    override fun clearBlockedNumbers() {
        save(emptyMap())
    }

    @Synchronized
    override fun unblockNumbers(numbers: List<String>, bloclType: String?) {
        val map = load()
        for (number in numbers) {
            map.remove(digits(number))
        }
        save(map)
    }

    @Synchronized
    override fun getBlockedNumbers(): List<ZangiBlockNumber> = ArrayList(load().values)
}
