/*
 * Turns a fixed table of Unicode code points into smile items, one per point in table order, each
 * holding the emoji as a string.
 */
package com.zalrebex.zangi.utils;

import com.zalrebex.zangi.items.SmileItem;

import java.util.ArrayList;
import java.util.List;

/** The emoji offered for a quick reply (faces, hands and hearts), in grid order. */
public class EmojiProvider {

    private static final int[] CODE_POINTS = {
            0x1F600, 0x1F602, 0x1F60A, 0x1F60D, 0x1F618, 0x1F61C, 0x1F60E, 0x1F914,
            0x1F622, 0x1F62D, 0x1F621, 0x1F631, 0x1F634, 0x1F644, 0x1F609, 0x1F642,
            0x1F44D, 0x1F44E, 0x1F44F, 0x1F64F, 0x1F44B, 0x1F4AA, 0x2764, 0x1F525
    };

    public List<SmileItem> getSmiles() {
        List<SmileItem> smiles = new ArrayList<>();
        for (int codePoint : CODE_POINTS) {
            // Character.toChars gives a surrogate pair for points above 0xFFFF (0x1F600 becomes
            // two chars) and a single char for 0x2764.
            smiles.add(new SmileItem(new String(Character.toChars(codePoint))));
        }
        return smiles;
    }
}
