package com.lorronor.security.backup;

/**
 * Asks the host to read a tab's list again: 0 the installed tab, 1 the archived tab.
 */
public interface ReloadInterface {
    void reloadFrag(int fragment);
}
