/*
 * Callback pair for opening or sharing one media item by its URL.
 */
package com.priroza.downloadervideo;

public interface MediaListener {
    void onOpen(String url);

    void onShare(String url);
}
