/*
 * Base list adapter that flattens a map of section names to item lists into one list, where each
 * section header row is followed by that section's items, for a ListView with section indexing.
 * Mutators edit the map under mLock, then notifyDataSetInvalidated rebuilds the position tables
 * and the cached count. getCount, getItem, getView and the SectionIndexer methods all read those
 * tables. Subclasses supply the section key for an item and the two row views. Edits made with
 * notification off stay invisible to position lookups until the next rebuild.
 */
package com.qihoo360.groupshare.widget;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class SectionAdapter<E> extends BaseAdapter implements
		SectionIndexer {
	public final static int TYPE_NORMAL = 0;
	public final static int TYPE_SECTION = 1;

	private final static int VIEW_TYPE_COUNT = 2;
	static Collator sCollator = Collator.getInstance();
	private final Context mContext;
	/** 用于并发制造的锁 */
	private final Object mLock = new Object();

	/**
	 * Optional display order for sections; when null the map's own key order is used.
	 */
	private Comparator<String> mSectionComparator = null;
	/**
	 * Header rows plus item rows as of the last rebuild; edits to the map alone don't change it.
	 */
	private int mCount = 0;
	protected Map<String, List<E>> mMapData;
	/**
	 * List position to item; with sections of 3 and 2 items, the items sit at positions 1–3 and
	 * 5–6.
	 */
	private SparseArray<E> mNormalItemCache = new SparseArray<E>();
	/**
	 * List position to section name, filled for header rows only.
	 */
	private SparseArray<String> mSecgtionItemCache = new SparseArray<String>();
	/** 有序分类 */
	private String[] mSections = null;
	/** 所处全局位置 */
	protected ArrayList<Integer> mSectionsPositions;
	/** section到坐标的映射 */
	private Map<String, Integer> mSectionPos = new HashMap<String, Integer>();
	/** 是否使用高亮 */
	protected boolean mUseHighLight = false;

	public SectionAdapter(Context context, Comparator<String> comparator) {
		super();
		this.mContext = context;
		// The TreeMap keeps sections in this comparator's order, which getAllItems and
		// getOffsetInPartition follow.
		mMapData = new TreeMap<String, List<E>>(comparator);
		mSectionsPositions = new ArrayList<Integer>();
	}

	public SectionAdapter(Context context, Map<String, List<E>> items) {
		super();
		this.mContext = context;
		// Natural String order here; the caller's map entries are copied, but the item lists
		// themselves are shared.
		mMapData = new TreeMap<String, List<E>>();
		if (items != null) {
			mMapData.putAll(items);
		}
		mSectionsPositions = new ArrayList<Integer>();
	}

	public void setSectionComparator(Comparator<String> comparator) {
		mSectionComparator = comparator;
	}

	public Context getContext() {
		return mContext;
	}

	@Override
	public final int getCount() {
		return mCount;
	}

	/**
	 * Adds one per section key to the item total, counting null lists as empty.
	 */
	private void getCountInner() {
		final Map<String, List<E>> items = mMapData;
		int count = items.size();
		for (String string : items.keySet()) {
			final List<E> childs = items.get(string);
			count += (childs != null ? childs.size() : 0);
		}
		mCount = count;
	}

	@Override
	public void notifyDataSetInvalidated() {
		// Walks the sections in display order; each header takes the next position and its items
		// the ones after it. With A (3 items) and B (2 items): A is at 0, its items at 1–3, B at 4
		// (0+3+1), its items at 5–6, and the count is 7.
		synchronized (mLock) {
			int normalIndex = 0;
			int sectionIndex = 0;

			final Map<String, List<E>> items = mMapData;
			mSectionsPositions.clear();
			mSectionPos.clear();
			final String[] sections = new String[items.keySet().size()];
			int i = 0;
			List<String> sortedKeySet = new ArrayList<String>();
			sortedKeySet.addAll(items.keySet());
			// Sorting a copy leaves the map's own order, which getAllItems and
			// getOffsetInPartition use, apart from the display order.
			if (mSectionComparator != null) {
				Collections.sort(sortedKeySet, mSectionComparator);
			}
			for (String string : sortedKeySet) {
				sections[i++] = string;
				mSectionsPositions.add(sectionIndex);
				mSectionPos.put(string, sectionIndex);
				mSecgtionItemCache.put(sectionIndex, string);
				final List<E> childs = items.get(string);
				if (childs != null) {
					for (E e : childs) {
						mNormalItemCache.put(++normalIndex, e);
					}
				}
				// 子的个数+header
				normalIndex++;
				sectionIndex += (childs != null ? childs.size() : 0) + 1;
			}
			mSections = sections;
			getCountInner();
		}
		// Listeners are told after the lock is released, once the tables are complete.
		super.notifyDataSetInvalidated();
	}

	@Override
	public final Object getItem(int position) {
		// Header positions return the section name String, others the stored item.
		return isSection(position) ? getSectionItem(position)
				: getNormalItem(position);
	}

	public String getSectionItem(int position) {
		return mSecgtionItemCache.get(position);
	}

	public final E getNormalItem(int position) {
		return mNormalItemCache.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		return isSection(position) ? getSectionView(position, convertView,
				parent) : getNormalView(position, convertView, parent);
	}

	/**
	 * Linear search over the header positions, one pass per call.
	 */
	public boolean isSection(int position) {
		return mSectionsPositions.contains(position);
	}

	@Override
	public final Object[] getSections() {
		return mSections;
	}

	@Override
	public final int getPositionForSection(int sectionIndex) {
		// Out-of-range section indexes map to position 0.
		return sectionIndex >= 0 && sectionIndex < mSectionsPositions.size() ? mSectionsPositions
				.get(sectionIndex) : 0;
	}

	/**
	 * Returns the index of the last header at or before position. With headers at 0 and 4,
	 * position 2 stops at i=1 (2-4<0) and gives 0, while position 5 runs past both and gives 1. An
	 * adapter with no sections gives -1.
	 */
	@Override
	public final int getSectionForPosition(int position) {
		final List<Integer> secPoss = mSectionsPositions;
		final int N = secPoss.size();
		// The list is built in ascending order, so this sort leaves it as is.
		Collections.sort(secPoss);
		for (int i = 0; i < N; i++) {
			if (secPoss.get(i) == position) {
				return i;
			}
			if (position - secPoss.get(i) < 0) {
				return Math.max(i - 1, 0);
			}
		}
		return N - 1;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows can't be clicked.
		return !isSection(position);
	}

	@Override
	public final int getItemViewType(int position) {
		return isSection(position) ? TYPE_SECTION : TYPE_NORMAL;
	}

	@Override
	public final int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	protected abstract View getSectionView(int position, View convertView,
			ViewGroup parent);

	protected abstract View getNormalView(int position, View convertView,
			ViewGroup parent);

	/**
	 * The key found here picks the list in add and addAll and is also the header name, so equal
	 * items should give the same key.
	 */
	protected abstract String getSectionByItem(E e);

	/**
	 * Copies the items in map order, reading the map directly so it includes edits not yet
	 * rebuilt.
	 */
	public final List<E> getAllItems() {
		ArrayList<E> re = new ArrayList<E>();
		for (List<E> data : mMapData.values()) {
			if (data != null) {
				re.addAll(data);
			}
		}
		return re;
	}

	public final int getAllItemCount() {
		// Item rows only, taken from the cached count minus one header per section, as of the last
		// rebuild.
		return mCount - (mSections != null ? mSections.length : 0);
	}

	/**
	 * Reads the map directly; an unknown section gives 0.
	 */
	public final int getSectionItemCount(String section) {
		int count = 0;
		if (mMapData != null) {
			List<E> data = mMapData.get(section);
			if (data != null) {
				count = data.size();
			}
		}
		return count;
	}

	/**
	 * Adds e under its section, creating the list if needed, and skips it when an equal item is
	 * already there. Returns true only when the item was added, and rebuilds only then.
	 */
	public boolean add(E e) {
		if (e == null) {
			return false;
		}

		boolean changed = false;
		synchronized (mLock) {
			String section = getSectionByItem(e);
			if (!mMapData.containsKey(section)) {
				mMapData.put(section, new ArrayList<E>());
			}
			List<E> list = mMapData.get(section);
			if (!list.contains(e)) {
				list.add(e);
				changed = true;
			}
		}

		if (changed) {
			notifyDataSetInvalidated();
		}
		return changed;
	}

	/**
	 * Replaces all data with the entries of data. The rebuild runs only when data is non-empty and
	 * notifyDataChange is set, so passing null or an empty map needs a separate notify for the
	 * list to change.
	 */
	public void addAllGroupBySection(Map<String, List<E>> data,
			boolean notifyDataChange, boolean useHighLight) {
		synchronized (mLock) {
			mMapData.clear();
			if (data != null) {
				mMapData.putAll(data);
			}
		}
		mUseHighLight = useHighLight;
		if (data != null && !data.isEmpty() && notifyDataChange) {
			notifyDataSetInvalidated();
		}
	}

	/**
	 * Same as add(E), but the rebuild is skipped when notifyDataChange is false.
	 */
	public boolean add(E e, boolean notifyDataChange) {
		if (e == null) {
			return false;
		}
		boolean changed = false;
		synchronized (mLock) {
			String section = getSectionByItem(e);
			if (!mMapData.containsKey(section)) {
				mMapData.put(section, new ArrayList<E>());
			}
			List<E> list = mMapData.get(section);
			if (!list.contains(e)) {
				list.add(e);
				changed = true;
			}
		}
		if (changed && notifyDataChange) {
			notifyDataSetInvalidated();
		}
		return changed;
	}

	/**
	 * Returns how many items were new; items already present, or repeated within values, are not
	 * counted. One rebuild covers the whole batch.
	 */
	public final int addAll(Collection<E> values) {
		int h = 0;
		if (values != null && values.size() > 0) {
			synchronized (mLock) {
				for (E e : values) {
					String section = getSectionByItem(e);
					List<E> list = mMapData.get(section);
					if (list == null) {
						list = new ArrayList<E>();
						mMapData.put(section, list);
					}
					if (!list.contains(e)) {
						list.add(e);
						++h;
					}
				}
			}
			if (h > 0) {
				notifyDataSetInvalidated();
			}
		}
		return h;
	}

	public final int addAll(Collection<E> values, boolean notifyDataSetChanged) {
		int h = 0;
		if (values != null && values.size() > 0) {
			synchronized (mLock) {
				for (E e : values) {
					String section = getSectionByItem(e);
					List<E> list = mMapData.get(section);
					if (list == null) {
						list = new ArrayList<E>();
						mMapData.put(section, list);
					}
					if (!list.contains(e)) {
						list.add(e);
						++h;
					}
				}
			}
			if (h > 0 && notifyDataSetChanged) {
				notifyDataSetInvalidated();
			}
		}
		return h;
	}

	/**
	 * Removes one equal occurrence from every section that holds it, then drops the sections left
	 * empty. Emptied keys are collected first and removed after the loop, because changing the map
	 * while walking its key set would fail. Returns null in every case.
	 */
	public final E remove(E info) {
		if (info != null) {
			boolean hasRemoved = false;
			synchronized (mLock) {
				List<String> needRemoveSections = new ArrayList<String>();
				final Map<String, List<E>> items = mMapData;
				for (String string : items.keySet()) {
					List<E> infos = items.get(string);
					if (infos.remove(info)) {
						hasRemoved = true;
						if (infos.size() <= 0) {
							needRemoveSections.add(string);
						}
					}
				}
				for (String needRemoveSection : needRemoveSections) {
					items.remove(needRemoveSection);
				}
			}
			if (hasRemoved) {
				notifyDataSetInvalidated();
			}

		}
		return null;
	}

	/**
	 * Swaps only the first match found in section order. infoNew stays in the old item's section
	 * whatever getSectionByItem gives for it.
	 */
	public final void replace(E info, E infoNew) {
		if (info != null && infoNew != null) {
			boolean hasReplaced = false;
			synchronized (mLock) {
				final Map<String, List<E>> items = mMapData;
				for (String string : items.keySet()) {
					List<E> infos = items.get(string);
					int location = infos.indexOf(info);
					if (location >= 0) {
						infos.set(location, infoNew);
						hasReplaced = true;
						break;
					}
				}
			}
			if (hasReplaced) {
				notifyDataSetInvalidated();
			}
		}
	}

	public final E remove(E info, boolean notifyDataSetChanged) {
		if (info != null) {
			boolean hasRemoved = false;
			synchronized (mLock) {
				List<String> needRemoveSections = new ArrayList<String>();
				final Map<String, List<E>> items = mMapData;
				for (String string : items.keySet()) {
					List<E> infos = items.get(string);
					if (infos.remove(info)) {
						hasRemoved = true;
						if (infos.size() <= 0) {
							needRemoveSections.add(string);
						}
					}
				}
				for (String needRemoveSection : needRemoveSections) {
					items.remove(needRemoveSection);
				}
			}
			if (hasRemoved && notifyDataSetChanged) {
				notifyDataSetInvalidated();
			}

		}
		return null;
	}

	/**
	 * Always rebuilds, which empties the positions and sets the count to 0.
	 */
	public final void removeAll() {
		synchronized (mLock) {
			mMapData.clear();
		}
		notifyDataSetInvalidated();
	}

	public void removeAll(boolean notifyDataSetInvalidated) {
		synchronized (mLock) {
			mMapData.clear();
		}
		if (notifyDataSetInvalidated) {
			notifyDataSetInvalidated();
		}
	}

	@Override
	public boolean isEmpty() {
		// Reads the map, so it can disagree with getCount until the next rebuild.
		return mMapData.isEmpty();
	}

	public int getSectionCount() {
		return mMapData.size();
	}

	public int getSectionPosition(String section) {
		// Lowercases the name before the lookup, so only lowercase section keys match, and section
		// must not be null. Returns the header's list position, or -1.
		Integer i = mSectionPos.get(section.toLowerCase());
		return i != null ? i : -1;
	}

	public int getSectionPositionOriginal(String section) {
		// Looks the name up exactly as given.
		Integer i = mSectionPos.get(section);
		return i != null ? i : -1;
	}

	/**
	 * Ranges here count items only, not headers, in map order. With sections of 3 and 2 items,
	 * position 4 lies in [3,5) and gives 4-3 = 1. Returns -1 past the last item.
	 */
	public int getOffsetInPartition(int position) {
		int index = -1;
		synchronized (mLock) {
			int start = 0;
			for (List<E> v : mMapData.values()) {
				int end = start + v.size();

				if (position >= start && position < end) {
					index = position - start;
					break;
				}

				start = end;
			}
			return index;
		}

	}
}
