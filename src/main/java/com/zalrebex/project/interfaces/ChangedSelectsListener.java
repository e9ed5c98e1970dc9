package com.zalrebex.project.interfaces;

/** A tab of the shared media screen whose selection its host can clear or whose data it reloads. */
public interface ChangedSelectsListener {
    void removeAllSelects();

    void notifyAllDataChanged();
}
