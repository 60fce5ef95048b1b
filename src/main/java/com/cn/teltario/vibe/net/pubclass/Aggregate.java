package com.cn.teltario.vibe.net.pubclass;

import java.util.ArrayList;
import java.util.List;

/**
 * 抽象的容器
 */
public abstract class Aggregate {

	/**
	 * 存储元素的容器
	 */
	protected ArrayList<?> list = null;

	/**
	 * 获取抽象的迭代器
	 * @return 抽象的迭代器
	 */
	public final Iterator iterator() {
		// The iterator snapshots size() now, so items added or removed afterwards are not seen by
		// hasNext().
		return new ConcreteIterator(this);
	}

	/**
	 * 回收内存
	 */
	public final void trimToSize() {
		// An empty list is dropped to null rather than trimmed. size() and getItemAt() treat null
		// as empty.
		if (list != null) {
			if (list.size() == 0) {
				list = null;
			} else {
				list.trimToSize();
			}
		}
	}

	/**
	 * 获取指定位置的元素<br>
	 * 子类覆盖时，需要先判断位置是否是数据范围内
	 * @param index 数据位置
	 * @return 元素
	 */
	public Object getItemAt(int index) {
		Object item = null;
		// Out-of-range indexes and a null list give null instead of throwing. A stored null
		// element looks the same.
		if (index >= 0 && list != null && index < list.size()) {
			item = list.get(index);
		}
		return item;
	}

	/**
	 * 获取容器中元素的个数
	 * @return 容器中元素的个数
	 */
	public final int size() {
		return (list == null) ? 0 : list.size();
	}

	/**
	 * 清空容器内的元素
	 */
	public void clear() {
		list = null;
	}

	/**
	 * 判断参数是否有效
	 * @param para 传入参数
	 * @return 是否有效
	 */
	protected final boolean checkValid(String para) {
		// An empty string is invalid like null. A whitespace-only string still counts as valid.
		return (para != null && para.length() != 0);
	}

	/**
	 * 判断参数是否有效
	 * @param para1 传入参数1
	 * @param para2 传入参数2
	 * @return 是否有效
	 */
	protected final boolean checkValid(String para1, String para2) {
		return (checkValid(para1) && checkValid(para2));
	}

	/**
	 * 判断参数是否有效
	 * @param para1 传入参数1
	 * @param para2 传入参数2
	 * @param para3 传入参数3
	 * @return 是否有效
	 */
	protected final boolean checkValid(String para1, String para2, String para3) {
		return (checkValid(para1, para2) && checkValid(para3));
	}

	/**
	 * 获取存储容器中的元素，子类需要在重写时先判断是否是空
	 * @return 存储容器中的元素
	 */
	public abstract List<?> getItemList();
}
