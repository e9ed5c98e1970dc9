package com.zalrebex.project.core.services;

/**
 * Exposes a current key with a getter and setter, plus a separate getNewKey.
 */
public interface ZangiSequreService extends IBaseService {

    public String getCurrentKey();

    public void setCurrentKey(String currentKey);

    public String getNewKey();


}
