package me.tenyears.futureline.beans;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * Base of every item the server sends: an id and a timestamp in seconds. It also carries two
 * local flags that never go over the wire: partlyShown (a long text starts collapsed) and idOnly
 * (the object holds nothing but its id and must be loaded before use).
 */
public class RootObject implements Serializable {

	private static final long serialVersionUID = 4417305120498727581L;

	private int id;
	private long timestamp;
	private boolean partlyShown = true;
	private boolean idOnly;

	public RootObject() {}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	@JSONField(serialize = false, deserialize = false)
	public boolean isPartlyShown() {
		return partlyShown;
	}
	@JSONField(serialize = false, deserialize = false)
	public void setPartlyShown(boolean partlyShown) {
		this.partlyShown = partlyShown;
	}
	@JSONField(serialize = false, deserialize = false)
	public boolean isIdOnly() {
		return idOnly;
	}
	@JSONField(serialize = false, deserialize = false)
	public void setIdOnly(boolean idOnly) {
		this.idOnly = idOnly;
	}
}
