// Stand-in for the EaseMob chat SDK (v2) class com.easemob.chat.CmdMessageBody: a command message's
// content, an action name; its payload travels in the message's attributes.
package com.easemob.chat;

public class CmdMessageBody extends MessageBody {
	private final String action;

	public CmdMessageBody(String action) {
		this.action = action;
	}

	public String getAction() {
		return action;
	}
}
