// Stand-in for Smack (org.jivesoftware.smack.packet.Message): the served smack 3.x has no
// Message.Body.attributes, which the app writes. A chat message packet; each body carries extra
// attributes (as the thumbnail size of a photo) that the im code reads back and sends with it.
package org.jivesoftware.smack.packet;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Message {

	public Message() {
	}

	public static class Body {
		/** Extra attributes of the body element. */
		public final Attributes attributes = new Attributes();

		public Body() {
		}

		/** Attribute names and values in the order they were added; a name added again is replaced. */
		public static class Attributes {
			private final Map<String, String> mValues = new LinkedHashMap<String, String>();

			public void addAttribute(String name, String value) {
				mValues.put(name, value);
			}

			/** The attributes in the order they were added, read-only. */
			public Map<String, String> getAttributes() {
				return Collections.unmodifiableMap(mValues);
			}
		}
	}
}
