package com.qihoo360.feichuan.business;

/**
 * Hands out the one BusinessImpl that reads the phone's apps and media.
 */
public class BusinessController {

	private static BusinessController instance;

	private final BusinessImpl businessImpl = new BusinessImpl();

	public static synchronized BusinessController getInstance() {
		if (instance == null) {
			instance = new BusinessController();
		}
		return instance;
	}

	public BusinessImpl getBusinessAccesor() {
		return businessImpl;
	}
}
