package com.qihoo360.feichuan.business.media.model;

/**
 * Something whose thumbnail is cached under a key.
 */
public interface CacheInfo {
	String getCacheKey();
}
