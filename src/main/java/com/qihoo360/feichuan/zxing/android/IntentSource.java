/*
 * Four constants tagging where a request came from, NONE included.
 */
package com.qihoo360.feichuan.zxing.android;

public enum IntentSource {
    NATIVE_APP_INTENT,
    PRODUCT_SEARCH_LINK,
    ZXING_LINK,
    NONE
}
