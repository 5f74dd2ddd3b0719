/*
 * Callback with two argument-free methods, pass and fail, for reporting an outcome.
 */
package com.evdavex.smugchat.info;

public interface PassFailCallback {
    public void pass();
    public void fail();
}
