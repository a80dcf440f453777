/*
 * Shows the "more" menu screen: transfer totals, the user's avatar and display name, and rows that
 * open other screens. onCreate binds the views and click handlers once, and onResume re-reads the
 * stored user each time the screen comes to the front to refresh totals, avatar and name. Tapping
 * the avatar opens a dialog where an icon grid (ChangeUserAdapter) and a name field edit the
 * profile. The shared field currentUserIcon carries the chosen icon key from grid taps to the
 * confirm button. Confirming writes the profile both to the in-memory self user and to the
 * database, and updates the menu views directly.
 */
package com.qihoo360.feichuan.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.feichuan.engine.UserCenter;
import com.qihoo360.feichuan.model.User;
import com.qihoo360.feichuan.util.NameLengthFilter;
import com.qihoo360.feichuan.util.Utils;
import com.dalrira.android.app.QKAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class MenuActivity extends BaseActivity {

    private RelativeLayout backButton = null;
    private RelativeLayout menu_share_install;
    private TextView menu_recv_size;
    private TextView menu_send_size;
    private TextView menu_save_size;
    private TextView menu_user_name;
    private RelativeLayout menu_history;
    private RelativeLayout menu_feed_back;
    private RelativeLayout menu_about;
    private RelativeLayout menu_use_help;
    private ImageView menu_user_icon;
    private ImageView marksupport5g;
    /**
     * Icon key in "d<n>" form for the open edit dialog: seeded from the stored user when the
     * dialog opens, replaced by each grid tap, and read by the confirm button.
     */
    private String currentUserIcon = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        setStatusBarTransparent();
        setDarkStatusIcon(true);
        backButton = (RelativeLayout)findViewById(R.id.menu_back);
        // Each clickable row gets its own listener instance; OnMenuItemClick is stateless and
        // dispatches on the clicked view's id.
        backButton.setOnClickListener(new OnMenuItemClick());

        TextView menu_title = (TextView)findViewById(R.id.menu_title);
        menu_title.setText(getString(R.string.more));

        menu_share_install = (RelativeLayout)findViewById(R.id.menu_share_install);
        menu_share_install.setOnClickListener(new OnMenuItemClick());

        menu_recv_size = (TextView)findViewById(R.id.menu_recv_size);
        menu_send_size = (TextView)findViewById(R.id.menu_send_size);
        menu_save_size = (TextView)findViewById(R.id.menu_save_size);

        menu_user_name = (TextView) findViewById(R.id.menu_user_name);
        // The name label is routed into OnMenuItemClick, but that case returns without starting
        // anything; the name is edited only through the avatar dialog.
        menu_user_name.setOnClickListener(new OnMenuItemClick());

        menu_history = (RelativeLayout)findViewById(R.id.menu_history);
        menu_history.setOnClickListener(new OnMenuItemClick());

        menu_feed_back = (RelativeLayout)findViewById(R.id.menu_feed_back);
        menu_feed_back.setOnClickListener(new OnMenuItemClick());

        menu_about = (RelativeLayout)findViewById(R.id.menu_about);
        menu_about.setOnClickListener(new OnMenuItemClick());

        menu_use_help = (RelativeLayout)findViewById(R.id.menu_use_help);
        menu_use_help.setOnClickListener(new OnMenuItemClick());

        menu_user_icon = (ImageView) findViewById(R.id.menu_user_icon);
        // The avatar is the only entry point to the profile edit dialog.
        menu_user_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangeUserDialog();
            }
        });

        marksupport5g = (ImageView) findViewById(R.id.mark5g);
        // The 5G mark is decided once at creation from the DataCenter flag and is not rechecked in
        // onResume.
        if(DataCenter.getInstance().support5g){
            marksupport5g.setVisibility(View.VISIBLE);
        }else{
            marksupport5g.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        User user = DataCenter.getInstance().getDbOperator().getUserInfo(UserCenter.getInstance().getSelf().userId);
        // Declared outside the try so the combined figure below still falls back to "0" if reading
        // the user fails.
        long tSize = 0;
        try{
            // The third figure is the sum of both directions: sent 300 and received 500 give 800,
            // which is then passed to Utils.sizeToString.
            tSize = user.totalSendSize+user.totalRecvSize;
            // A total of zero or less shows the literal "0" instead of a formatted size.
            if(user.totalRecvSize > 0){
                String sizeStr =  Utils.sizeToString(user.totalRecvSize);
                menu_recv_size.setText(sizeStr);
            }else{
                menu_recv_size.setText("0");
            }
            if(user.totalSendSize > 0){
                String sizeStr =  Utils.sizeToString(user.totalSendSize);
                menu_send_size.setText(sizeStr);
            }else{
                menu_send_size.setText("0");
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        if(tSize > 0){
            String sizeStr =  Utils.sizeToString(tSize);
            menu_save_size.setText(sizeStr);
        }else{
            menu_save_size.setText("0");
        }

        try{
            // head_0 is set first as the fallback, so "d0" and any key outside d1–d7 both end up
            // showing the first avatar.
            menu_user_icon.setImageResource(R.drawable.qihoo_fc_head_0);
            if(user.userIcon.equals("d1")){
                menu_user_icon.setImageResource(R.drawable.qihoo_fc_head_1);
            }else if(user.userIcon.equals("d2")){
                menu_user_icon.setImageResource(R.drawable.qihoo_fc_head_2);
            }else if(user.userIcon.equals("d3")){
                menu_user_icon.setImageResource(R.drawable.qihoo_fc_head_3);
            }else if(user.userIcon.equals("d4")){
                menu_user_icon.setImageResource(R.drawable.qihoo_fc_head_4);
            }else if(user.userIcon.equals("d5")){
                menu_user_icon.setImageResource(R.drawable.qihoo_fc_head_5);
            }else if(user.userIcon.equals("d6")){
                menu_user_icon.setImageResource(R.drawable.qihoo_fc_head_6);
            }else if(user.userIcon.equals("d7")){
                menu_user_icon.setImageResource(R.drawable.qihoo_fc_head_7);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        menu_user_name.setText(user.displayName);
    }

    /**
     * Builds one Intent and lets each case set its target class before the single startActivity at
     * the end; the name and back cases return early, so they start nothing.
     */
    public class OnMenuItemClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            switch(v.getId()){
                case R.id.menu_share_install:{
                    intent.setClass(MenuActivity.this, ShareInstallActivity.class);
                    break;
                }
                case R.id.menu_user_name:{
                    return;
                }
                case R.id.menu_history:{
                    intent.setClass(MenuActivity.this, ReceivedActivity.class);
                    break;
                }
                case R.id.menu_feed_back:{
                    intent.setClass(MenuActivity.this, FeedBackActivity.class);
                    break;
                }
                case R.id.menu_about:{
                    intent.setClass(MenuActivity.this,AboutActivity.class);
                    break;
                }
                case R.id.menu_use_help:{
                    intent.putExtra("from", "UseHelp");
                    intent.setClass(MenuActivity.this,WebDocActivity.class);
                    break;
                }
                case R.id.menu_back:{
                    finish();
                    return;
                }
            }
            startActivity(intent);
        }
    }

    /**
     * Reads the stored user fresh, then builds a dialog with a preview of the current avatar, an
     * editable name field and a grid of selectable icons. Grid taps update the preview and
     * currentUserIcon. Confirm saves the name and icon; cancel only dismisses.
     */
    private void showChangeUserDialog(){
        final User user = DataCenter.getInstance().getDbOperator().getUserInfo(UserCenter.getInstance().getSelf().userId);
        QKAlertDialog.Builder builder = new QKAlertDialog.Builder(this);
        builder.setTitle(getString(R.string.changeUserInfoTitle),Gravity.CENTER);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.change_userinfo_dialogview,null);
        GridView gridView = (GridView)view.findViewById(R.id.changeuser_gridlist);
        final ImageView changeuser_currentIcon = (ImageView)view.findViewById(R.id.changeuser_currentIcon);
        final EditText changeuser_username = (EditText) view.findViewById(R.id.changeuser_username);

        // The older-version limit and hint are set first, then replaced on N_MR1 and later by the
        // 6-limit filter and the "3"/"6" hint. The hint numbers and the filter limit are set in
        // pairs, so change them together.
        changeuser_username.setFilters(new InputFilter[] { new NameLengthFilter(8) });
        TextView textView = (TextView)view.findViewById(R.id.changeuser_username_msg);
        textView.setText(String.format(getString(R.string.changeUserNameRule), "4", "8"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            textView.setText(String.format(getString(R.string.changeUserNameRule), "3", "6"));
            changeuser_username.setFilters(new InputFilter[] { new NameLengthFilter(6) });
        }

        // Seeding the key here means confirming without tapping the grid keeps the user's existing
        // icon.
        currentUserIcon = user.userIcon;
        if(user.userIcon.equals("d0")){
            changeuser_currentIcon.setImageResource(R.drawable.qihoo_fc_head_0);
        }else if(user.userIcon.equals("d1")){
            changeuser_currentIcon.setImageResource(R.drawable.qihoo_fc_head_1);
        }else if(user.userIcon.equals("d2")){
            changeuser_currentIcon.setImageResource(R.drawable.qihoo_fc_head_2);
        }else if(user.userIcon.equals("d3")){
            changeuser_currentIcon.setImageResource(R.drawable.qihoo_fc_head_3);
        }else if(user.userIcon.equals("d4")){
            changeuser_currentIcon.setImageResource(R.drawable.qihoo_fc_head_4);
        }else if(user.userIcon.equals("d5")){
            changeuser_currentIcon.setImageResource(R.drawable.qihoo_fc_head_5);
        }else if(user.userIcon.equals("d6")){
            changeuser_currentIcon.setImageResource(R.drawable.qihoo_fc_head_6);
        }else if(user.userIcon.equals("d7")){
            changeuser_currentIcon.setImageResource(R.drawable.qihoo_fc_head_7);
        }

        // Pre-fills the field, so confirming untouched keeps the current name.
        changeuser_username.setText(user.displayName);

        // A new adapter is made for each dialog, so updateList below fills an empty list and the
        // grid never shows duplicates.
        final ChangeUserAdapter changeUserAdapter = new ChangeUserAdapter(this);
        gridView.setAdapter(changeUserAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                 List<ChangeUserInfo> users = changeUserAdapter.getDefaultUserInfos();
                 ChangeUserInfo info = users.get(i);
                 // The key is built from the grid position, not from info.userIcon; the two agree
                 // because updateList names item i "d"+i. Tapping the third cell (i = 2) gives
                 // "d2".
                 currentUserIcon = "d"+i;
                if(info.userIcon.equals("d0")){
                    changeuser_currentIcon.setImageResource(R.drawable.qihoo_fc_head_0);
                }else if(info.userIcon.equals("d1")){
                    changeuser_currentIcon.setImageResource(R.drawable.qihoo_fc_head_1);
                }else if(info.userIcon.equals("d2")){
                    changeuser_currentIcon.setImageResource(R.drawable.qihoo_fc_head_2);
                }else if(info.userIcon.equals("d3")){
                    changeuser_currentIcon.setImageResource(R.drawable.qihoo_fc_head_3);
                }else if(info.userIcon.equals("d4")){
                    changeuser_currentIcon.setImageResource(R.drawable.qihoo_fc_head_4);
                }else if(info.userIcon.equals("d5")){
                    changeuser_currentIcon.setImageResource(R.drawable.qihoo_fc_head_5);
                }else if(info.userIcon.equals("d6")){
                    changeuser_currentIcon.setImageResource(R.drawable.qihoo_fc_head_6);
                }else if(info.userIcon.equals("d7")){
                    changeuser_currentIcon.setImageResource(R.drawable.qihoo_fc_head_7);
                }
            }
        });

        // Fills the grid with 8 icons, or 6 on N_MR1 and later, matching the name rules chosen
        // above.
        changeUserAdapter.updateList();

        builder.setView(view);

        // A null listener means cancel just dismisses; nothing is written, and the next dialog
        // reseeds currentUserIcon from the stored user.
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String newName = changeuser_username.getText().toString();
                User user = new User();
                user.userId = UserCenter.getInstance().getSelf().userId;
                // An emptied field falls back to the in-memory self name, so the stored name is
                // never set to an empty string.
                if(TextUtils.isEmpty(newName)){
                    newName = UserCenter.getInstance().getSelf().displayName;
                }
                user.displayName = newName;
                user.userIcon = currentUserIcon;
                // The in-memory self user and the database are updated separately; the User passed
                // to updateUserNameAndIcon carries only id, name and icon.
                UserCenter.getInstance().getSelf().displayName =  user.displayName;
                UserCenter.getInstance().getSelf().userIcon = currentUserIcon;
                DataCenter.getInstance().getDbOperator().updateUserNameAndIcon(user);

                // The menu views are refreshed here because closing a dialog does not run onResume
                // again.
                menu_user_name.setText(user.displayName);

                // Same fallback-first mapping as onResume: head_0 stays for any key that no branch
                // matches.
                menu_user_icon.setImageResource(R.drawable.qihoo_fc_head_0);
                if(currentUserIcon.equals("d0")){
                    menu_user_icon.setImageResource(R.drawable.qihoo_fc_head_0);
                }else if(currentUserIcon.equals("d1")){
                    menu_user_icon.setImageResource(R.drawable.qihoo_fc_head_1);
                }else if(currentUserIcon.equals("d2")){
                    menu_user_icon.setImageResource(R.drawable.qihoo_fc_head_2);
                }else if(currentUserIcon.equals("d3")){
                    menu_user_icon.setImageResource(R.drawable.qihoo_fc_head_3);
                }else if(currentUserIcon.equals("d4")){
                    menu_user_icon.setImageResource(R.drawable.qihoo_fc_head_4);
                }else if(currentUserIcon.equals("d5")){
                    menu_user_icon.setImageResource(R.drawable.qihoo_fc_head_5);
                }else if(currentUserIcon.equals("d6")){
                    menu_user_icon.setImageResource(R.drawable.qihoo_fc_head_6);
                }else if(currentUserIcon.equals("d7")){
                    menu_user_icon.setImageResource(R.drawable.qihoo_fc_head_7);
                }
            }
        });
        builder.show();
    }

    /**
     * One grid cell's data: just the icon key in "d<n>" form.
     */
    public class ChangeUserInfo{
        public String userIcon;
    }

    /**
     * Backs the icon grid in the edit dialog; the list stays empty until updateList runs.
     */
    public class ChangeUserAdapter extends BaseAdapter {

        private List<ChangeUserInfo> changeUserInfos = new ArrayList<>();
        private Context mContext;

        public ChangeUserAdapter(Context context){
            mContext = context;
        }

        @Override
        public int getCount() {
            return changeUserInfos != null ? changeUserInfos.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return changeUserInfos == null ? null : changeUserInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns the live list rather than a copy, so the click handler indexes the same entries
         * the grid shows.
         */
        private List<ChangeUserInfo> getDefaultUserInfos(){
            return  changeUserInfos;
        }

        /**
         * Appends entries without clearing the list first, so it must run only once per adapter; a
         * second call would double the icons.
         */
        private void updateList() {
            int count = 8;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                count = 6;
            }
            // With count 6 this produces the keys d0 through d5 at positions 0 through 5.
            for (int i = 0; i < count; i++){
                ChangeUserInfo info = new ChangeUserInfo();
                info.userIcon =  "d"+i;
                changeUserInfos.add(info);
            }
            // Tells the grid to rebind now that entries exist.
            this.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Uses the view-holder pattern: a cell's layout is inflated and its ImageView looked
            // up only when no recycled view is passed in; after that the holder is read back from
            // the tag.
            ViewHolder holder = null;
            if (null == convertView) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.change_userinfo_item, null);
                holder.userIcon = (ImageView) convertView.findViewById(R.id.change_userIcon);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Every key made by updateList is in d0–d7, so exactly one branch matches for each
            // cell.
            ChangeUserInfo info = changeUserInfos.get(position);
            if(info.userIcon.equals("d0")){
                holder.userIcon.setImageResource(R.drawable.qihoo_fc_head_0);
            }else if(info.userIcon.equals("d1")){
                holder.userIcon.setImageResource(R.drawable.qihoo_fc_head_1);
            }else if(info.userIcon.equals("d2")){
                holder.userIcon.setImageResource(R.drawable.qihoo_fc_head_2);
            }else if(info.userIcon.equals("d3")){
                holder.userIcon.setImageResource(R.drawable.qihoo_fc_head_3);
            }else if(info.userIcon.equals("d4")){
                holder.userIcon.setImageResource(R.drawable.qihoo_fc_head_4);
            }else if(info.userIcon.equals("d5")){
                holder.userIcon.setImageResource(R.drawable.qihoo_fc_head_5);
            }else if(info.userIcon.equals("d6")){
                holder.userIcon.setImageResource(R.drawable.qihoo_fc_head_6);
            }else if(info.userIcon.equals("d7")){
                holder.userIcon.setImageResource(R.drawable.qihoo_fc_head_7);
            }

            return convertView;
        }

        /**
         * Caches the cell's ImageView so recycled cells skip findViewById.
         */
        private class ViewHolder {
            ImageView userIcon;
        }
    }
}
