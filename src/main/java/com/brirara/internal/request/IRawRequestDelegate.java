/*
 * Receives a response code together with the reply already turned into a string.
 */
package com.brirara.internal.request;

public interface IRawRequestDelegate {
    public void onResponse(int responseCode, String response);
}
