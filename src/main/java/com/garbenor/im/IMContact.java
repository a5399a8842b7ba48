package com.garbenor.im;

import com.garbenor.core.NameObject;

/**
 * A contact known to the chat server: a member of a group, or an org group that is chatted with
 * as one contact.
 */
public class IMContact extends NameObject {

	private static final long serialVersionUID = 1L;

	public IMContact(String id, String name) {
		super(id, name);
	}
}
