/*
 * Mood subtype with a deadline and an integer status. Status 0 or 1 counts as finished and blocks
 * editing. Title and text are read through a fallback: a plan without a title reports its text as
 * the title.
 */
package me.tenyears.futureline.beans;

public class Plan extends Mood {

	private static final long serialVersionUID = -6440283922171023405L;
	
	private long deadline;
	/**
	 * Starts at 2, which isFinished treats as not finished.
	 */
	private int status = 2;
	public long getDeadline() {
		return deadline;
	}
	public void setDeadline(long deadline) {
		this.deadline = deadline;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	/**
	 * When the stored title is null or empty, the text is returned instead. getText then returns
	 * null, so the same string is not reported twice.
	 */
	@Override 
	public String getTitle() {
		String text = super.getTitle();
		if (text == null || text.isEmpty()) {
			text = super.getText();
		}
		return text;
	};
	@Override
	public String getText() {
		String content = null;
		String title = super.getTitle();
		if (title == null || title.isEmpty()) {
			content = null;
		} else {
			content = super.getText();
		}
		return content;
	}
	
	public boolean isFinished() {
		return status == 1 || status == 0;
	}
	
	public boolean canEdit() {
		return !isFinished();
	}
	
	/**
	 * Reads through the overridden getters. For example, a source with title null and text "run"
	 * leaves this plan with title "run" and text null.
	 */
	public void copyPlanDetail(Plan plan) {
		setDeadline(plan.getDeadline());
		setImage(plan.getImage());
		setImages(plan.getImages());
		setText(plan.getText());
		setTitle(plan.getTitle());
		setStatus(plan.getStatus());
	}
}
