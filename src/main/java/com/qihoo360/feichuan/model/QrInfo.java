/*
 * Plain data holder with three public string fields and no behavior.
 */
package com.qihoo360.feichuan.model;

public class QrInfo
{
    public String p;
    public String s;
    public String t;
}
