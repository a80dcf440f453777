package com.qihoo360.filebrowser.audiorecover.bean;

/**
 * An audio file of a netdisk listing, as handed to NetDiskCallback.listAudioCallback. Nothing
 * creates one.
 */
public class Audio {
}
