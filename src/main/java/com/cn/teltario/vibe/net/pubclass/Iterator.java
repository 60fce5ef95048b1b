package com.cn.teltario.vibe.net.pubclass;

/**
 * 抽象的迭代器，客户可以定义具体的实现
 */
public abstract class Iterator {
	/**
	 * 迭代器的下标
	 */
	protected int index;
	
	/**
	 * 迭代器的上限
	 */
	protected int size;
	
	/**
	 * 构造方法
	 * @param start 数组的起始位置
	 * @param count 数组元素的最大值
	 */
	public Iterator(int start,int count){
		this.index = start;
		this.size = count;
	}
	
	/**
	 * 获取迭代器下标
	 * @return 迭代器下标
	 */
	protected final int getIndex(){
		return index;
	}
	/**
	 * 设置迭代器下标
	 * @param index 迭代器下标
	 */
	protected final void setIndex(int index){
		this.index = index;
	}
	
	/**
	 * 获取迭代器上限
	 * @return 迭代器上限
	 */
	protected final int getSize(){
		return size;
	}
	
	/**
	 * 判断迭代器是否还能获取下一个
	 * @return 是否还能获取下一个
	 */
	public final boolean hasNext(){
		// Iteration covers positions from start up to count, exclusive. setIndex() can move it
		// outside that range.
		return (index < size);
	}
	
	/**
	 * 获取下一个元素
	 * @return 下一个元素
	 */
	public abstract Object next();
	
}
