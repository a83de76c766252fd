package com.lorronor.security.backup;

/**
 * Told by the list adapters how many rows are ticked: fragment 0 is the installed tab, 1 the
 * archived tab and 2 the RAM boost list.
 */
public interface onCheckChange {
    void oncheckchange(int fragment, int counter);
}
