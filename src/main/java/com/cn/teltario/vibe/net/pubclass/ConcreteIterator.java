/*
 * Walks an Aggregate from position 0, fetching each element through getItemAt. A null aggregate
 * gives an iterator with no elements.
 */
package com.cn.teltario.vibe.net.pubclass;

/**
 * 新的迭代器可参照此实现
 */
public final class ConcreteIterator extends Iterator {

	private Aggregate aggregate = null;

	/**
	 * 构造方法
	 * 
	 * @param aggregate
	 *            抽象容器
	 */
	public ConcreteIterator(Aggregate aggregate) {
		// The bound is read once here, so elements added later are not visited.
		super(0, (aggregate == null ? 0 : aggregate.size()));
		this.aggregate = aggregate;
	}

	@Override
	public Object next() {
		// Post-increment returns the current position and then advances it.
		return (aggregate == null ? null : aggregate.getItemAt(index++));
	}

}
