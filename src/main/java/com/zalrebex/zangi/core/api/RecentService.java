/*
 * Declares the recent-entries store. saveRecent and addRecent both take an entry, a flag and the
 * owner's phone number, and addRecent also returns a boolean. getRecentList takes a flag of its
 * own.
 */
package com.zalrebex.zangi.core.api;

import com.zalrebex.zangi.core.model.recent.RecentEntry;
import com.zalrebex.zangi.core.model.recent.RecentItem;

import java.util.List;

public interface RecentService extends BaseStorage {
    List<RecentItem> getRecentList(boolean b);

    void saveRecent(RecentEntry recentEntry, boolean b, String own_phone_number);

    void removeRecent(String recentJid);

    void clearRecent();

    boolean addRecent(RecentEntry recentEntry, boolean b, String own_phone_number);
}
