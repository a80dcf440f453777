/*
 * Covers the menu screen after phone() and splash(). Editing the name and picking an avatar in the
 * dialog must show the new name, store it with the chosen icon in the database, and show it again
 * on a fresh menu. The help and user-safety entries must load their bundled HTML pages into
 * WebDocActivity's web view. The about screen must show the version text.
 */
package com.qihoo360.feichuan.activity;

import static com.qihoo360.feichuan.activity.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;

import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.feichuan.engine.UserCenter;
import com.qihoo360.feichuan.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The menu's name and avatar edit, and the help, about and user doc screens (the first-run guide: MainTabActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

	@Before
	public void setUp() throws Exception {
		phone();
	}

	@Test
	public void nameAndAvatarEditIsSaved() throws Exception {
		splash();
		MenuActivity menu = open(MenuActivity.class, new Intent());
		click(menu.findViewById(R.id.menu_user_icon));
		View dialog = top();
		((EditText) dialog.findViewById(R.id.changeuser_username)).setText("小明");
		GridView avatars = dialog.findViewById(R.id.changeuser_gridlist);
		// Position 3 is the fourth avatar, which the database is expected to hold as icon d3.
		avatars.performItemClick(avatars.getChildAt(3), 3, 3);
		tap(dialog, "确定");
		assertNotNull(text(root(menu), "小明"));
		// The check reads the current user's database row, not the screen, so a change that only
		// updated the view would fail.
		User saved = DataCenter.getInstance().getDbOperator().getUserInfo(UserCenter.getInstance().getSelf().userId);
		assertEquals("小明", saved.displayName);
		assertEquals("d3", saved.userIcon);
		// A second menu instance must read the saved name back.
		assertNotNull(text(root(open(MenuActivity.class, new Intent())), "小明"));
	}

	private static String page(WebDocActivity doc) {
		// Gives the last URL the web view was asked to load, which is the page the menu entry
		// chose.
		return shadowOf((WebView) doc.findViewById(R.id.why_smash_web)).getLastLoadedUrl();
	}

	@Test
	public void menuOpensHelpAboutAndUserDoc() throws Exception {
		splash();
		MenuActivity menu = open(MenuActivity.class, new Intent());
		click(menu.findViewById(R.id.menu_use_help));
		WebDocActivity help = follow(WebDocActivity.class);
		assertNotNull(text(root(help), "使用帮助"));
		assertEquals("file:///android_asset/use_help.html", page(help));
		click(menu.findViewById(R.id.menu_about));
		View about = root(follow(AboutActivity.class));
		assertNotNull(text(about, "2.0.10"));
		tap(about, "用户安全");
		assertEquals("file:///android_asset/user_safe.html", page(follow(WebDocActivity.class)));
	}
}
