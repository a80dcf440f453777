/*
 * Holds an app's key, name, version, extra text and phone type, and bases equality on phoneType
 * alone. Two instances with phoneType 1 but different keys are equal and both hash to 1, while an
 * instance with phoneType 0 equals only itself.
 */
package com.dalbemex.nearfield.dao;

import java.io.Serializable;

/**
 * The App information
 *
 */
public class AppInfo implements Serializable {
	private static final long serialVersionUID = -1515757171947300547L;
	
	public String appKey;
	
	public int phoneType = 1;
	
	public String name;
	
	public String version;
	
	public String extraInfo;

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (o == null) {
			return false;
		} else if (o instanceof AppInfo == false) {
			return false;
		} else {
			AppInfo app = (AppInfo) o;
			if (this.phoneType == 0 || app.phoneType == 0) {
				return false;
			} else {
				return this.phoneType == app.phoneType;
			}
		}
	}

	@Override
	public int hashCode() {
		return phoneType;
	}
	
}
