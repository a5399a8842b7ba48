package com.garbenor.im.message.photo;

import com.garbenor.im.XMessage;

import java.io.File;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * How photo messages are sent: the attributes their body carries. Subclasses add their own in
 * onBuildSendXmlAttribute (set the instance in IMGlobalSetting.photoMessagePluginConfig).
 */
public class PhotoMessagePluginConfig {

	/**
	 * Adds the name and size of the picture file to the body.
	 */
	public void onBuildSendXmlAttribute(Message msg, XMessage message, Message.Body body) {
		String path = message.getFilePath();
		if (path != null) {
			File file = new File(path);
			if (file.isFile()) {
				body.attributes.addAttribute("filename", file.getName());
				body.attributes.addAttribute("size", String.valueOf(file.length()));
			}
		}
	}

	/**
	 * The attributes of the message's body, as sent with the message.
	 */
	public JSONObject buildSendAttributes(XMessage message) throws JSONException {
		Message msg = new Message();
		Message.Body body = new Message.Body();
		onBuildSendXmlAttribute(msg, message, body);
		JSONObject jo = new JSONObject();
		for (Map.Entry<String, String> e : body.attributes.getAttributes().entrySet()) {
			jo.put(e.getKey(), e.getValue());
		}
		return jo;
	}
}
