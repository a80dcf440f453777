/*
 * Keeps one shared UserCenter that builds the local device's User profile on first request and
 * holds a list of other users and a map of their total progress. getSelf calls initUser with the
 * application context when no profile is stored yet. initUser fills a new User from OSUtils device
 * values, AppEnv.HTTP_PORT and fixed strings, then stores it through setSelf.
 */
package com.qihoo360.feichuan.engine;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo360.feichuan.FastTransferApplication;
import com.qihoo360.feichuan.env.AppEnv;
import com.qihoo360.feichuan.model.User;
import com.qihoo360.feichuan.model.UserTotalProgress;
import com.qihoo360.feichuan.util.OSUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 管理当前手机的用户信息，以及所扫描到的所有用户信息.
 */
public class UserCenter {

	/** singleton */
	private static UserCenter instance = null;

	/** 记录自己的用户信息 */
	private User self = null;

	/** 记录其他用户的信息 */
	public List<User> userList = new ArrayList<User>();

	/** 记录各用户的总进度 */
	public Map<String,UserTotalProgress> userTotalProgressesMap = new HashMap<String,UserTotalProgress>();
	public boolean isSucceed = false;
	
	/**
	 * Get singleton instance
	 * 
	 * @return instance
	 */
	public static UserCenter getInstance() {
		// Created on the first call; later calls return the same object.
		if (instance == null) {
			instance = new UserCenter();
		}
		return instance;
	}

	public User getSelf() {
		if (self == null) {
			// Builds the profile on first use from the application context.
			initUser(FastTransferApplication.getInstance());
		}
		return self;
	}

	/**
	 * 初始化用户信息
	 * 
	 * @param context
	 */
	public void initUser(Context context) {
		User user = new User();

		// user id
		user.userId = OSUtils.getUUID(context);

		// mac
		user.mac = OSUtils.getMacFromWifi(context);

		// imei
		user.imei = OSUtils.getImei(context);

		// UUID
		user.uuid = OSUtils.getUUID(context);

		// os type
		user.osType = "Android";

		// os version
		user.osVersion = OSUtils.getOSVersion();

		// version name
		user.versionName = OSUtils.getVersionName(context);

		// version code
		user.versionCode = "" + OSUtils.getVersionCode(context);

		// product
		String product = OSUtils.getQKproductName();

		if (TextUtils.isEmpty(product)) {
			product = Build.MODEL;
		}

		// Keeps at most 8 characters: a 10-character name such as "ABCDEFGHIJ" becomes "ABCDEFGH",
		// while names of 8 or fewer characters pass through unchanged.
		if (!TextUtils.isEmpty(product) && product.length() > 7) {
			product = product.substring(0, 8);
		}

		user.displayName = product;

		// gender
		user.gender = "";

		// signature
		user.signature = "";

		// channel
		user.channel = "360";

		// type
		user.type = "";

		// ipAddr
		user.ipAddr = "";

		// http port
		user.httpPort = ""+AppEnv.HTTP_PORT;

		// user name
		user.userName = "";

		// user icon
		String uuidSuffix = user.uuid.substring(user.uuid.length() - 1);
		int number = 0;

		// The last UUID character picks the icon: a final "7" gives d7 and a final "9" gives 9 % 8
		// = 1, so d1. A non-digit such as "f" fails to parse, and a random d0 to d6 is used
		// instead.
		try {
			number = Integer.parseInt(uuidSuffix);
			number = number % 8;
		} catch (Exception e) {
			Random r = new Random();
			number = r.nextInt(7);
		}

		user.userIcon = "d" + number;
		user.userIconPath = "";

		UserCenter.getInstance().setSelf(user);
	}

	public void setSelf(User user) {
		this.self = user;
	}
}
