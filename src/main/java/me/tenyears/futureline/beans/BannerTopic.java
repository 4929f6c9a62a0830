/*
 * Topic whose id follows its target id: setId does nothing, and setTargetId also writes the id
 * through the superclass.
 */
package me.tenyears.futureline.beans;

public class BannerTopic extends Topic {

	private static final long serialVersionUID = 1216516644369003810L;

	@Override
	public void setId(int id) {
	}

	@Override
	public void setTargetId(int id) {
		super.setTargetId(id);
		super.setId(id);
	}
}
