/*
 * Declares storage for a current key string plus a separate new-key getter.
 */
package com.zalrebex.project.core.services;

import com.zalrebex.zangi.core.api.BaseStorage;

public interface ZangiSequreService extends BaseStorage {

    public String getCurrentKey();

    public void setCurrentKey(String currentKey);

    public String getNewKey();


}
