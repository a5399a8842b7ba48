package com.garbenor.core;

/**
 * Event codes of the framework. Subclasses take further codes with ++CODE_INC, so every
 * code is distinct.
 */
public class EventCode {

	protected static int CODE_INC = 0;

	public static final int AppBackground = ++CODE_INC;
	public static final int AppForceground = ++CODE_INC;
	public static final int LoginActivityLaunched = ++CODE_INC;
	public static final int UnreadMessageCountChanged = ++CODE_INC;
	public static final int HandleRecentChat = ++CODE_INC;

	public static final int HTTP_PostFile = ++CODE_INC;
	public static final int HTTP_Download = ++CODE_INC;
	public static final int HTTP_GetChatRecord = ++CODE_INC;

	public static final int DB_SaveMessage = ++CODE_INC;
	public static final int DB_DeleteMessage = ++CODE_INC;

	public static final int IM_ReceiveMessage = ++CODE_INC;
	public static final int IM_CreateGroupChat = ++CODE_INC;
	public static final int IM_GroupChatListChanged = ++CODE_INC;
	public static final int IM_ChangeGroupChatName = ++CODE_INC;
	public static final int IM_QuitGroupChat = ++CODE_INC;
	public static final int IM_DeleteGroupChat = ++CODE_INC;
	public static final int IM_AddGroupChatMember = ++CODE_INC;

	public EventCode() {
	}
}
