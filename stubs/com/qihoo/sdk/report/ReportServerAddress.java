/*
 * Plain stand-in for the 360 stat SDK (com.qihoo.sdk.report), which is not served anywhere. The
 * analytics SDK is not rebuilt: only the members the first-commit proxies call are here; they do
 * nothing, except that a value a setter stores is what the matching getter returns.
 */
package com.qihoo.sdk.report;

/** A report server; only named as a parameter type. */
public class ReportServerAddress {
}
