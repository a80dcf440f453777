/*
 * Sorts lists of CommonFileInfoBean by the pinyin-converted first character of each file name, and
 * can insert heading items so the list shows under A to Z and "#" sections. Both sorting methods
 * work on a shallow copy, then clear the caller's list and refill it from the copy, so the same
 * list object ends up reordered. sortAndInsertTag also fills a caller-supplied map from each
 * heading to the index of its first real item.
 */
package com.qihoo360.filebrowser.netdisk.utils;

import android.text.TextUtils;

import com.qihoo360.filebrowser.netdisk.bean.CommonFileInfoBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * 排序帮助类
 */
public class SortUtils {
    private static SortUtils mInstance = new SortUtils();

    public static SortUtils getInstance() {
        if (mInstance == null) {
            mInstance = new SortUtils();
        }
        return mInstance;
    }

    /**
     * 给数据集添加A~Z之类的标签 并且排序
     * 
     * @param commonFileInfoBeans
     * @param updateAlphaIndexerHashMap(用于更新Indexer)
     */
    public <T extends CommonFileInfoBean> void sortAndInsertTag(ArrayList<T> commonFileInfoBeans,
            HashMap<String, Integer> updateAlphaIndexerHashMap) {
        // listViewTag holds headings in order of first appearance in the sorted copy;
        // alphaIndexerHashMap maps each heading to that first index before any header is inserted.
        List<String> listViewTag = new ArrayList<String>();
        HashMap<String, Integer> alphaIndexerHashMap = new HashMap<String, Integer>();
        if (commonFileInfoBeans != null) {
            // Shallow clone: the beans are shared and only their order in the copy changes.
            ArrayList<T> commonFileInfoBeansTemp = (ArrayList<T>) commonFileInfoBeans.clone();
            // 对数据集排序
            try {
                // The comparator orders by sortKey, where every non-letter name shares "#" and a
                // null bean or name shares "". Collections.sort is stable, so items with equal keys
                // keep their relative order. If the sort throws, the exception is printed and the
                // unsorted copy is used.
                Collections.sort(commonFileInfoBeansTemp, 
                        new Comparator<CommonFileInfoBean>() {
                            @Override
                            public int compare(CommonFileInfoBean lhs, CommonFileInfoBean rhs) {
                                return sortKey(lhs).compareTo(sortKey(rhs));
                            }
                        });
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 获得标签集
            if (!listViewTag.isEmpty()) {
                listViewTag.clear();
            }

            if (!alphaIndexerHashMap.isEmpty()) {
                alphaIndexerHashMap.clear();
            }

            // 遍历数据集
            for (int i = 0; i < commonFileInfoBeansTemp.size(); i++) {
                CommonFileInfoBean contactsInfoBean = commonFileInfoBeansTemp.get(i);

                // Null beans and null names get no heading; sortKey gives them "", which sorts
                // before "#", so they come first.
                if (contactsInfoBean != null && contactsInfoBean.getFileName() != null) {
                    // An empty name is converted as " ", and any result not starting with A to Z
                    // falls under "#", the same as sortKey, so each heading's items are contiguous
                    // in the sorted copy.
                    String tempString = convertFirstHanzi2Pinyin(contactsInfoBean.getFileName()
                            .length() > 0 ? contactsInfoBean.getFileName().substring(0, 1) : " ");
                    // 判断首字符是否为A~Z
                    if (tempString.charAt(0) >= 'A' && tempString.charAt(0) <= 'Z') {
                        // 如果标签不存在，添加第一个元素A~Z
                        if (!alphaIndexerHashMap.containsKey(tempString.substring(0, 1))) {
                            // Only the first index per heading is kept; sorted names 123, Apple,
                            // Avocado, Banana give # at 0, A at 1 and B at 3.
                            alphaIndexerHashMap.put(tempString.substring(0, 1), i);
                            listViewTag.add(tempString.substring(0, 1));
                        }
                    } else {
                        if (!alphaIndexerHashMap.containsKey("#")) {
                            alphaIndexerHashMap.put("#", i);
                            listViewTag.add("#");
                        }
                    }
                }
            }

            // 更新Indexer
            if (!updateAlphaIndexerHashMap.isEmpty()) {
                // Emptied so the caller's map holds only the headings of this call.
                updateAlphaIndexerHashMap.clear();
            }
            // 将标签插入到数据集
            int insertPos = 0;
            String className = "";
            if (commonFileInfoBeansTemp.size() > 0) {
                // Headers are made as instances of the first sorted item's class through its
                // no-argument constructor; if that fails, the exception is printed and null is
                // inserted as the header.
                className = commonFileInfoBeansTemp.get(0).getClass().getName();
            }
            int listViewTagSize = listViewTag.size();
            int commonFileInfoBeansSize = commonFileInfoBeans.size();
            for (int i = 0; i < listViewTagSize; i++) {
                if (i < commonFileInfoBeansSize) {
                    CommonFileInfoBean tempCommonFileInfoBean = null;
                    try {
                        if (!TextUtils.isEmpty(className)) {
                            tempCommonFileInfoBean = (CommonFileInfoBean) Class.forName(className)
                                    .newInstance();
                        } else {
                            tempCommonFileInfoBean = new CommonFileInfoBean();
                        }
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    if (tempCommonFileInfoBean != null) {
                        tempCommonFileInfoBean.setFileName(listViewTag.get(i));
                        // Item type 1 marks the bean as a heading, and its file name is the
                        // heading text.
                        tempCommonFileInfoBean.setItemType(1);
                    }
                    ((ArrayList) commonFileInfoBeansTemp).add(alphaIndexerHashMap.get(listViewTag.get(i))
                            + insertPos, tempCommonFileInfoBean);
                    // In the example, # goes at 0+0, A at 1+1=2 and B at 3+2=5, giving #, 123, A,
                    // Apple, Avocado, B, Banana. The map gets # 1, A 3 and B 6, the index just
                    // after each header.
                    updateAlphaIndexerHashMap.put(listViewTag.get(i),
                            alphaIndexerHashMap.get(listViewTag.get(i)) + insertPos + 1);
                    insertPos++;
                }
            }

            if (commonFileInfoBeans != null) {
                if (!commonFileInfoBeans.isEmpty()) {
                    commonFileInfoBeans.clear();
                }
                // Refills the caller's list instead of replacing it, so anyone holding the same
                // list sees the tagged result.
                commonFileInfoBeans.addAll((ArrayList<T>) commonFileInfoBeansTemp.clone());
            }
        }
    }

    /**
     * 对数据集进行排序
     * 
     * @param commonFileInfoBeans
     */
    public <T extends CommonFileInfoBean> void sort(ArrayList<T> commonFileInfoBeans) {
        // Sorts on the converted first character only, without the "#" grouping; a pair compares
        // equal when either bean is null or either name is empty.
        if (commonFileInfoBeans != null) {
            ArrayList<T> contactsInfoBeansTemp = (ArrayList<T>) commonFileInfoBeans.clone();
            try {
                Collections.sort(contactsInfoBeansTemp, new Comparator<CommonFileInfoBean>() {
                    @Override
                    public int compare(CommonFileInfoBean lhs, CommonFileInfoBean rhs) {
                        int ret = 0;
                        if (lhs != null && rhs != null) {
                            if (!TextUtils.isEmpty(lhs.getFileName())
                                    && !TextUtils.isEmpty(rhs.getFileName())) {
                                String lhsSubStr = lhs.getFileName().length() > 0 ? lhs
                                        .getFileName().substring(0, 1) : "";
                                String rhsSubStr = rhs.getFileName().length() > 0 ? rhs
                                        .getFileName().substring(0, 1) : "";

                                String lhsStr = convertFirstHanzi2Pinyin(lhsSubStr);
                                String rhsStr = convertFirstHanzi2Pinyin(rhsSubStr);
                                ret = lhsStr.compareTo(rhsStr);
                            }
                        }
                        return ret;
                    }
                });
            } catch (ArrayIndexOutOfBoundsException e) {
                // If this exception is thrown, the copy is written back in whatever order it has.
                e.printStackTrace();
            }

            if (commonFileInfoBeans != null) {
                if (!commonFileInfoBeans.isEmpty()) {
                    commonFileInfoBeans.clear();
                }
                commonFileInfoBeans.addAll((ArrayList<T>) contactsInfoBeansTemp.clone());
            }
        }
    }

    /**
     * Grouping key for the sortAndInsertTag comparator: the upper-case letter when the converted
     * first character is A to Z, "#" otherwise, and "" for a null bean or name. The length check
     * keeps an empty conversion result in the "#" group.
     */
    private String sortKey(CommonFileInfoBean bean) {
        if (bean == null || bean.getFileName() == null) {
            return "";
        }
        String first = convertFirstHanzi2Pinyin(bean.getFileName().length() > 0 ? bean
                .getFileName().substring(0, 1) : " ");
        if (first.length() > 0 && first.charAt(0) >= 'A' && first.charAt(0) <= 'Z') {
            return first;
        }
        return "#";
    }

    /**
     * 将汉字转换为拼音
     */
    public String convertFirstHanzi2Pinyin(String str) {
        String pinyin = "";
        // Callers here pass a single character, so the loop runs once and the result is that
        // character's getPYChar value, upper-cased again.
        for (int j = 0; j < str.length(); j++) {
            char word = str.charAt(j);
            String selling = PingYinUitls.getPYChar(str);
            if (selling != null) {
                pinyin = pinyin + selling;
            } else {
                pinyin = pinyin + word;
            }
        }

        return pinyin.toUpperCase();
    }
}
