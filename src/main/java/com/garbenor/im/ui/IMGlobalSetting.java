package com.garbenor.im.ui;

import com.garbenor.im.XMessage;
import com.garbenor.im.message.photo.PhotoMessagePluginConfig;
import com.garbenor.im.message.photo.PhotoSendPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * What an app sets up once for all chats: how messages are created, the send plugins of the
 * chat's "more" panel, the message view providers, the chat input view class and the photo
 * message config.
 */
public class IMGlobalSetting {

	public static MessageFactory msgFactory = new MessageFactory();

	/** send plugins every chat offers, in panel order; first a photo from the albums, then one
	 * taken with the camera */
	public static List<SendPlugin> publicSendPlugins = new ArrayList<SendPlugin>();

	static {
		publicSendPlugins.add(new PhotoSendPlugin(false));
		publicSendPlugins.add(new PhotoSendPlugin(true));
	}

	public static IMMessageViewProviderFactory messageViewProviderFactory = new IMMessageViewProviderFactory();

	/** the input view of chats; built with its (Context) constructor */
	public static Class<? extends XChatEditView> editViewClass = XChatEditView.class;

	public static PhotoMessagePluginConfig photoMessagePluginConfig = new PhotoMessagePluginConfig();

	/** the screen a message is forwarded from (a long press on it); null: no forwarding */
	public static Class<? extends android.app.Activity> forwardActivityClass;

	/**
	 * Creates the messages of the app; override to create a subclass of XMessage.
	 */
	public static class MessageFactory {
		public XMessage createXMessage(String id, int type) {
			return new XMessage(id, type);
		}

		/**
		 * Called when a message from the chat server has all its fields (ext string included);
		 * an app turns what it carries into its own objects here.
		 */
		public void onMessageReceived(XMessage xm) {
		}
	}
}
