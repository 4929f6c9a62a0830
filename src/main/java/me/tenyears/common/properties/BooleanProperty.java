/*
 * Wraps one boolean in a mutable object, so code sharing the same instance can read and change it.
 */
package me.tenyears.common.properties;

/**
 * 可变的布尔值持有者，供匿名类修改外部的值。
 */
public class BooleanProperty {

	private boolean value;

	public BooleanProperty() {
	}

	public BooleanProperty(boolean value) {
		this.value = value;
	}

	public boolean getValue() {
		return value;
	}

	public void setValue(boolean value) {
		this.value = value;
	}
}
