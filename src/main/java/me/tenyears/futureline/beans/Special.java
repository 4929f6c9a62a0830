/*
 * Topic variant with target type fixed at 7 and API key fixed to "special".
 */
package me.tenyears.futureline.beans;

public class Special extends Topic {

	private static final long serialVersionUID = 5424220944421113932L;
	
	@Override
	public int getTargetType() {
		return 7;
	}
	@Override
	public String getApiKey() {
		return "special";
	}
}
