/*
 * Shows the app's About screen: the installed version name, a link to the user document page, a
 * mark when an update is known to exist, and a button that asks the update service for the latest
 * release. The button hands iHandlerResult to UpdateRequest.itDoInternet. That listener parses the
 * JSON reply and checks the required keys one by one. It then either reports that no update exists
 * or, when the server's versionCode is higher than the installed one, sets
 * DataCenter.hasNewVersion, shows the mark and opens UpdateSelfActivity with the release details.
 */
package com.qihoo360.feichuan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.feichuan.update.SoftItem;
import com.qihoo360.feichuan.update.UpdateRequest;
import com.qihoo360.feichuan.update.UpdateSelfActivity;
import com.qihoo360.feichuan.util.Utils;
import com.qihoo360.qikulog.Log;

import java.io.File;

import org.json.JSONObject;

public class AboutActivity extends BaseActivity {

	/**
	 * Log tag used for every message the update listener writes.
	 */
	private static String TAG_Result = "UpdateSelf";

	private RelativeLayout backButton = null;
	private TextView tv_app_version;
	private TextView tv_user_doc;

	private ImageView about_update_mark;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setStatusBarTransparent();
		setDarkStatusIcon(true);

		backButton = (RelativeLayout) findViewById(R.id.menu_back);
		about_update_mark = (ImageView) findViewById(R.id.about_update_mark);
		TextView menu_title = (TextView) findViewById(R.id.menu_title);

		menu_title.setText(getResources().getString(R.string.about));
		backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

		RelativeLayout check_update = (RelativeLayout) findViewById(R.id.check_update);
		check_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast appears at once; the result arrives later through iHandlerResult.
                Toast.makeText(AboutActivity.this, R.string.start_update, Toast.LENGTH_SHORT).show();
                UpdateRequest.itDoInternet(iHandlerResult);
            }
        });

		tv_app_version = (TextView) findViewById(R.id.tv_app_version);
		tv_app_version.setText(getVersionName());

		tv_user_doc = (TextView) findViewById(R.id.tv_user_doc);
		tv_user_doc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoUserXieyi();
			}
		});

		// The mark reflects the shared flag only when the screen is created; after that it changes
		// only when a check-update reply arrives.
		if(DataCenter.getInstance().hasNewVersion){
			about_update_mark.setVisibility(View.VISIBLE);
		}else {
			about_update_mark.setVisibility(View.GONE);
		}
	}

	/**
	 * Callback for the update request. methodString is not read, and any failure to parse or read
	 * a value ends in the catch block below.
	 */
	UpdateRequest.IHandleUpdateResultListener iHandlerResult = new UpdateRequest.IHandleUpdateResultListener() {
		@Override
		public void onResult(String methodString, String objJsonStr) {
			try {
				Log.e(TAG_Result, objJsonStr);
				JSONObject json = new JSONObject(objJsonStr);

				// A reply with two keys or fewer is skipped without any toast; only the raw dump
				// above is logged.
				if(json!=null&&json.length()>2)
				{

					if (json.has("update")) {
						boolean apkUpdate = json.getBoolean("update");
						// a test marker file forces the update path
						File f = new File("/data/data/com.qihoo360.feichuan/files/updateTest.xml");
						if (f.exists())
							apkUpdate = true;

						// Clearing the shared flag here lets a later About screen also start with
						// the mark hidden.
						if (!apkUpdate) {

							about_update_mark.setVisibility(View.GONE);
							DataCenter.getInstance().hasNewVersion = false;
							Toast.makeText(getApplicationContext(), getString(R.string.noUpdateVersion), Toast.LENGTH_SHORT).show();
							Log.i(TAG_Result, "[json][update][" + apkUpdate + "]");
						} else {

						// Each required key is checked in turn. The first one missing logs its
						// name and ends handling with no toast. updateLogEng, updateLogTW and md5
						// are read without a has check, so a reply lacking one throws and shows
						// the check-update error toast instead.
						if (json.has("apkUrl")) {
							String apkUrl = json.getString("apkUrl");
							if (json.has("versionCode")) {
								int apkVersionCode = json.getInt("versionCode");
								if (json.has("versionName")) {
									String apkVersionName = json.getString("versionName");
									if (json.has("appSize")) {
										long apkSize = json.getLong("appSize");
										if (json.has("updateLog")) {
											String apkUpdateLog = json.getString("updateLog");
											String apkUpdateLogEng = json.getString("updateLogEng");
											String apkUpdateLogTW = json.getString("updateLogTW");
											if (json.has("silenceUpdate")) {
												boolean apkSilenceUpdate = json.getBoolean("silenceUpdate");
												String apkName = "";
												// appName is optional and stays an empty string when
												// absent.
												if (json.has("appName"))
													apkName = json.getString("appName");
												else
													Log.e(TAG_Result, "[json][Not Have][apkName]");
												if (json.has("apkIconUrl")) {
													String apkIconUrl = json.getString("apkIconUrl");

													int _versionCode = Utils.getAppVersionInfor(AboutActivity.this).versionCode;
													Log.i(TAG_Result, "[MyVersionCode]" + _versionCode);
													String apkMd5 = json.getString("md5");
														// Both branches compare the installed versionCode
														// with the server's. For example, installed 105
														// against server 106 takes an update path, while 106
														// against 106, or any higher installed code, falls
														// through to the no-update toast, even when
														// silenceUpdate is true.
														if (apkSilenceUpdate && _versionCode < apkVersionCode) {
															// 处理静默更新
															SoftItem item = new SoftItem();
															item.appdownurl = apkUrl;
															item.versionCode = apkVersionCode + "";
															item.versionName = apkVersionName;
															item.appMd5 = apkMd5;
															item.fileSize = apkSize;
															item.pkgname = "com.qihoo360.transfer";
															item.title = apkName;
															item.flashIconUrl = apkIconUrl;
															// An empty or missing appName falls back to the
															// app_name string as the item's title.
															if (TextUtils.isEmpty(item.title))
																item.title = getString(R.string.app_name);

														} else {
															if (_versionCode < apkVersionCode) {
																DataCenter.getInstance().hasNewVersion = true;
																about_update_mark.setVisibility(View.VISIBLE);
																// versionCode travels as a String and fileSize as a
																// long, so the receiving screen has to read each
																// with the matching getter type.
																Intent it = new Intent();
																it.setClass(AboutActivity.this,UpdateSelfActivity.class);
																it.putExtra("versionCode", apkVersionCode + "");
																it.putExtra("versionName", apkVersionName);
																it.putExtra("fileSize", apkSize);
																it.putExtra("updateLog", apkUpdateLog);
																it.putExtra("updateLogEng", apkUpdateLogEng);
																it.putExtra("updateLogTW", apkUpdateLogTW);
																it.putExtra("downUrl", apkUrl);
																it.putExtra("appMd5", apkMd5);
																it.putExtra("appName", apkName);
																it.putExtra("apkIconUrl", apkIconUrl);

																startActivity(it);
															} else {
																Toast.makeText(getApplicationContext(), getString(R.string.noUpdateVersion), Toast.LENGTH_SHORT).show();
															}

														}

												} else {
													Log.e(TAG_Result,
															"[json][Not Have][apkIconUrl]");
												}
											} else {
												Log.e(TAG_Result,
														"[json][Not Have][silenceUpdate]");
											}
										} else {
											Log.e(TAG_Result,
													"[json][Not Have][updateLog]");
										}
									} else {
										Log.e(TAG_Result,
												"[json][Not Have][appSize]");
									}
								} else {
									Log.e(TAG_Result, "[json][Not Have][versionName]");
								}
							} else {
								Log.e(TAG_Result, "[json][Not Have][versionCode]");
							}
						} else {
							Log.e(TAG_Result, "[json][Not Have][apkUrl]");
						}
						}
					} else {
						Log.e(TAG_Result, "[json][Not Have][update]");
					}
				}
			} catch (Exception e) {
				// Covers malformed JSON, wrong value types and the keys above that are read
				// without a has check.
				Toast.makeText(getApplicationContext(), getString(R.string.checkUpdateError), Toast.LENGTH_SHORT).show();
				Log.e(TAG_Result, "[Result][Exception]" + e);
			}

		}
	};

	/**
	 * Reads versionName from the installed package info through Utils; it fills the version label.
	 */
	public String getVersionName() {
		return Utils.getAppVersionInfor(getApplicationContext()).versionName;
	}

	private void gotoUserXieyi() {
		Intent intent = new Intent();
		intent.putExtra("from", "UserSafe");
		intent.setClass(this, WebDocActivity.class);
		startActivity(intent);
	}

}
