/*
 * Adds a private selection flag to the shared file fields and exposes the inherited name, path and
 * size through getters.
 */
package com.qihoo360.feichuan.business.media.model;

/**
 * A music file of the media store.
 */
public class AudioInfo extends FileBaseInfo {
	private boolean selected;

	public String getFileName() {
		return fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public long getFileSize() {
		return fileSize;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
