package com.qihoo360.feichuan.ui.engine;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * A deque used as a thread pool queue that hands out the newest task first, so the images the user
 * looks at now load before older requests.
 */
public class LifoBlockingDeque<E> extends LinkedBlockingDeque<E> {

	@Override
	public boolean offer(E e) {
		return offerFirst(e);
	}

	@Override
	public boolean add(E e) {
		return offer(e);
	}
}
