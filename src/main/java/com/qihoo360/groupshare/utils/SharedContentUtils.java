/*
 * Maps the five shared-content categories (picture, music, video, app and file, numbered 0 to 4)
 * to fragment class names, titles and tab icons, and holds the user's current send selection. The
 * selection lives in a static list of five maps, one per category, indexed by those same
 * constants, created in the static initializer and keyed by SendItem.getKey. getSharedItems
 * flattens them into one list: pictures newest first, then music, video, app and file, each sorted
 * by file name. A static Observable passes a boolean to registered observers whenever
 * fragmentItemSelect is called.
 */
package com.qihoo360.groupshare.utils;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.fragment.AppFragment;
import com.qihoo360.groupshare.fragment.MusicFragment;
import com.qihoo360.groupshare.fragment.SendItem;
import com.qihoo360.groupshare.fragment.file.FileFragment;
import com.qihoo360.groupshare.fragment.picture.PictureFragment;
import com.qihoo360.groupshare.fragment.video.VideoFragment;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class SharedContentUtils {
    /**
     * These values are also indices into sendMaps, so they must stay consecutive from 0.
     */
    public static final int PICTURE = 0;
    public static final int MUSIC = 1;
    public static final int VIDEO = 2;
    public static final int APP = 3;
    public static final int FILE = 4;

    private static FragmentSelectObservable mSelectObservable = new FragmentSelectObservable();

    /**
     * Matching is exact and case-sensitive: null, "" and "Music" all return PICTURE.
     */
    public static int StringToType(String type) {
        if (TextUtils.isEmpty(type)) {
            return PICTURE;
        }

        if (type.equals("picture")) {
            return PICTURE;
        }

        if (type.equals("music")) {
            return MUSIC;
        }

        if (type.equals("video")) {
            return VIDEO;
        }

        if (type.equals("app")) {
            return APP;
        }

        if (type.equals("file")) {
            return FILE;
        }

        return PICTURE;
    }

    /**
     * Hard-coded; must equal the number of category constants and of maps added in the static
     * block.
     */
    public static int getContentCount() {
        return 5;
    }

    /**
     * An unknown type returns an empty string.
     */
    public static String getContentFragmentName(int type) {
        String fragmentName = "";
        switch (type) {
            case PICTURE:
                fragmentName = PictureFragment.class.getName();
                break;
            case MUSIC:
                fragmentName = MusicFragment.class.getName();
                break;
            case VIDEO:
                fragmentName = VideoFragment.class.getName();
                break;
            case APP:
                fragmentName = AppFragment.class.getName();
                break;
            case FILE:
                fragmentName = FileFragment.class.getName();
                break;
            default:
                break;
        }
        return fragmentName;
    }

    /**
     * FILE uses the document string; an unknown type returns "".
     */
    public static String getContentFragmentTitle(Context context, int type) {
        String title = "";
        switch (type) {
            case PICTURE:
                title = context.getString(R.string.qihoo_fc_picture);
                break;
            case MUSIC:
                title = context.getString(R.string.qihoo_fc_music);
                break;
            case VIDEO:
                title = context.getString(R.string.qihoo_fc_video);
                break;
            case APP:
                title = context.getString(R.string.qihoo_fc_app);
                break;
            case FILE:
                title = context.getString(R.string.qihoo_fc_document);
                break;
            default:
                break;
        }
        return title;
    }

    /**
     * An unknown type returns 0, not a drawable id.
     */
    public static int getContentFragmentIcon(int type) {
        int iconId = 0;
        switch (type) {
            case PICTURE:
                iconId = R.drawable.qihoo_fc_tab_ic_pic_bg;
                break;
            case MUSIC:
                iconId = R.drawable.qihoo_fc_tab_ic_music_bg;
                break;
            case VIDEO:
                iconId = R.drawable.qihoo_fc_tab_ic_video_bg;
                break;
            case APP:
                iconId = R.drawable.qihoo_fc_tab_ic_app_bg;
                break;
            case FILE:
                iconId = R.drawable.qihoo_fc_tab_ic_doc_bg;
                break;
            default:
                break;
        }
        return iconId;
    }

    /**
     * Observers are notified on every call, even when the value is the same as last time.
     */
    public static void fragmentItemSelect(boolean select) {
        mSelectObservable.notifyChange(select);
    }

    public static void addSelectObserver(Observer observer) {
        mSelectObservable.addObserver(observer);
    }

    /**
     * Removes every observer at once, not just the caller's.
     */
    public static void clearObserver() {
        mSelectObservable.deleteObservers();
    }

    // Maps a transfer type code to a tab index; unknown codes map to FILE.
    public static int convertTransferType2SelectType(int transferType) {
        // Example: 303 gives MUSIC (1); 999 gives FILE (4).
        if (transferType == 302) {
            return SharedContentUtils.PICTURE;
        } else if (transferType == 303) {
            return SharedContentUtils.MUSIC;
        } else if (transferType == 304) {
            return SharedContentUtils.VIDEO;
        } else if (transferType == 301) {
            return SharedContentUtils.APP;
        }
        return SharedContentUtils.FILE;
    }

    /**
     * setChanged is required because Observable.notifyObservers does nothing unless the changed
     * flag is set.
     */
    private static class FragmentSelectObservable extends Observable {
        public void notifyChange(boolean value) {
            setChanged();
            super.notifyObservers(value);
        }

    }

    private static final ArrayList<Map<String, SendItem>> sendMaps = new ArrayList<Map<String, SendItem>>();

    /**
     * Returns the live map, so the caller's edits change the selection; a type outside 0 to 4
     * throws IndexOutOfBoundsException.
     */
    public static Map<String, SendItem> getSharedMap(int type) {
        return sendMaps.get(type);
    }

    public static List<SendItem> getSharedItems() {
        List<SendItem> selectItems = new ArrayList<SendItem>();
        Map<String, SendItem> picMap = sendMaps.get(PICTURE);
        // Values are copied into a new list so sorting leaves the map untouched.
        List<SendItem> items = new ArrayList<SendItem>(picMap.values());
        Collections.sort(items, new PicSendItemComparator());
        selectItems.addAll(items);
        // Walks MUSIC through FILE by index, which depends on the constants being consecutive.
        for (int i = 1; i <= SharedContentUtils.FILE; i++) {
            Map<String, SendItem> sharedMap = sendMaps.get(i);
            items = new ArrayList<SendItem>(sharedMap.values());
            Collections.sort(items, new SendItemComparator());
            selectItems.addAll(items);
        }

        for (SendItem sendItem : selectItems) {
            MyLog.d("dev", "-------sendItem,path:" + sendItem.getFileName()
                    + ", time:" + sendItem.getTime());
        }
        return selectItems;
    }

    /**
     * Empties each map but keeps all five, so the indices stay valid.
     */
    public static void clearSharedMaps() {
        for (Map<String, SendItem> sharedMap : sendMaps) {
            sharedMap.clear();
        }
    }

    /**
     * The map is chosen from the item's transfer type, and that category is returned to the
     * caller.
     */
    public static int cancelSendItem(SendItem sendItem) {
        int type = SharedContentUtils.convertTransferType2SelectType(sendItem
                .getType());

        Map<String, SendItem> sharedMap = sendMaps.get(type);
        sharedMap.remove(sendItem.getKey());
        return type;
    }

    private static class PicSendItemComparator implements
            Comparator<SendItem> {

        /**
         * Newer times sort first; times 200 and 100 give -1, so the 200 item leads.
         */
        @Override
        public int compare(SendItem lhs, SendItem rhs) {
            int result = 0;
            if (lhs.getTime() > rhs.getTime()) {
                result = -1;
            } else if (lhs.getTime() < rhs.getTime()) {
                result = 1;
            }
            return result;
        }

    }

    private static class SendItemComparator implements Comparator<SendItem> {
        private final Collator collator;

        SendItemComparator() {
            // Names are ordered with Chinese-locale collation; any exception while comparing is
            // logged and the pair counts as equal.
            collator = Collator.getInstance(Locale.CHINA);
        }

        @Override
        public int compare(SendItem lhs, SendItem rhs) {
            int compare = 0;
            try {
                compare = collator.compare(lhs.getFileName(),
                        rhs.getFileName());
            } catch (Exception e) {
                MyLog.e("file-compare", "exception" + e);
            }
            return compare;
        }

    }

    static {
        // One map for each category constant 0 to 4, in order.
        sendMaps.add(new HashMap<String, SendItem>());
        sendMaps.add(new HashMap<String, SendItem>());
        sendMaps.add(new HashMap<String, SendItem>());
        sendMaps.add(new HashMap<String, SendItem>());
        sendMaps.add(new HashMap<String, SendItem>());
    }
}
