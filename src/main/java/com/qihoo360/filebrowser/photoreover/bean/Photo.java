package com.qihoo360.filebrowser.photoreover.bean;

/**
 * A photo of a netdisk listing, as handed to NetDiskCallback.listCallbackEx. Nothing creates one.
 */
public class Photo {
}
