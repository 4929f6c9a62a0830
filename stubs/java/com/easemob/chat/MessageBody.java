// Stand-in for the EaseMob chat SDK (v2) class com.easemob.chat.MessageBody: the content of an
// EMMessage (text, picture, video, command).
package com.easemob.chat;

public abstract class MessageBody {
}
