// Stand-in for the EaseMob chat SDK (v2) class com.easemob.EMNotifierEvent: one event handed to an
// EMEventListener, with the message (or other object) it is about.
package com.easemob;

public class EMNotifierEvent {
	public enum Event {
		/** A chat message arrived; data is the EMMessage. */
		EventNewMessage,
		/** A command (CMD) message arrived; data is the EMMessage. It is not stored. */
		EventNewCMDMessage,
		/** Conversations were added or removed without a new message; data is null. */
		EventConversationListChanged
	}

	private final Event event;
	private final Object data;

	public EMNotifierEvent(Event event, Object data) {
		this.event = event;
		this.data = data;
	}

	public Event getEvent() {
		return event;
	}

	public Object getData() {
		return data;
	}
}
