/*
 * Declares storage for blocked numbers: single entries are added or looked up by number string,
 * and batch block and unblock each take a list of numbers plus a block-type string.
 */
package com.zalrebex.zangi.core.api;

import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;

import java.util.List;

public interface BlockNumberService extends BaseStorage {
    void addBlockedNumber(ZangiBlockNumber zangiBlockNumber);
    ZangiBlockNumber getBlockedNumber(String number);
    void blockNumbers(List<String> numbers, String blockType);
    void clearBlockedNumbers();
    void unblockNumbers(List<String> numbers, String bloclType);
    List<ZangiBlockNumber> getBlockedNumbers();
}
