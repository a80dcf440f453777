package com.dalbemex.wifi.dao;

/**
 * A shared resource, known by its name.
 */
public class ResourceInfo {
	public String name;

	public void setName(String name) {
		this.name = name;
	}
}
