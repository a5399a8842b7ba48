package com.garbenor.im;

import com.garbenor.core.NameObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A group chat with its members. Each member has a role string ("1" = administrator); the admin
 * id is the member who owns the group and may delete it.
 */
public class IMGroup extends NameObject {

	private static final long serialVersionUID = 1L;

	private String mAdminId;
	private final LinkedHashMap<String, IMContact>	mMapIdToMember = new LinkedHashMap<String, IMContact>();
	private final Map<String, String>				mMapIdToRole = new LinkedHashMap<String, String>();

	public IMGroup(String id, String name) {
		super(id, name);
	}

	public void setName(String name) {
		mName = name;
	}

	public void setAdminId(String adminId) {
		mAdminId = adminId;
	}

	public synchronized void addMember(IMContact member, String role) {
		mMapIdToMember.put(member.getId(), member);
		if (role != null) {
			mMapIdToRole.put(member.getId(), role);
		}
	}

	public synchronized boolean hasMember(String id) {
		return mMapIdToMember.containsKey(id);
	}

	public synchronized int getMemberCount() {
		return mMapIdToMember.size();
	}

	public synchronized List<IMContact> getMembers() {
		return new ArrayList<IMContact>(mMapIdToMember.values());
	}

	/**
	 * The role of the member, null when the id is no member or has no role.
	 */
	public synchronized String getMemberRole(String id) {
		return mMapIdToRole.get(id);
	}

	/**
	 * Whether the local user owns the group.
	 */
	public boolean isSelfAdmin() {
		return IMKernel.isLocalUser(mAdminId);
	}
}
