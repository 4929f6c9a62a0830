/*
 * Wraps one int in a mutable object that several pieces of code can share, read and change.
 */
package me.tenyears.common.properties;

/**
 * 可变的整数值持有者，供匿名类修改外部的值。
 */
public class IntegerProperty {

	private int value;

	public IntegerProperty() {
	}

	public IntegerProperty(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
