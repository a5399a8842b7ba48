/*
 * Adds thumbwidth and thumbheight attributes to outgoing photo message bodies, sized from the
 * image file's dimensions.
 */
package com.garbenor.waiqing.im;

import android.graphics.BitmapFactory;

import com.garbenor.im.XMessage;
import com.garbenor.im.message.photo.PhotoMessagePluginConfig;

import org.jivesoftware.smack.packet.Message;

public class WQPhotoMessagePluginConfig extends PhotoMessagePluginConfig{

	@Override
	public void onBuildSendXmlAttribute(Message msg, XMessage message,
			Message.Body body) {
		super.onBuildSendXmlAttribute(msg, message, body);
		
		BitmapFactory.Options op = new BitmapFactory.Options();
        // Only the bounds are read, so the pixels are never loaded into memory.
        op.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(message.getFilePath(), op);
		int cw,ch;
		// Tall images are bounded by height, others by width, keeping the aspect ratio
		if(op.outWidth*2 < op.outHeight){
			cw = op.outWidth * 480 / op.outHeight;
			ch = 480;
		}else{
			ch = op.outHeight * 240 / op.outWidth;
			cw = 240;
		}
		body.attributes.addAttribute("thumbwidth", String.valueOf(cw));
        body.attributes.addAttribute("thumbheight", String.valueOf(ch));
	}
}
