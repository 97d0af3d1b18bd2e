/*
 * Single callback through which each login channel reports its outcome.
 */
package com.pelvitix.hcollege.library.interfaces;

public interface OnLoginListener {
    void onLogin(int loginChannel, int status, String msg);
}
