/*
 * Contract a draft implements so PhotoDraftManager can name its folder and have its photos copied.
 */
package com.garbenor.waiqing.ui;

import java.util.List;

public interface PhotoDraftProtocol {
	
	public String getId();
	
	/**
	 * @return 图片地址的list，本地地址和网络全部保存
	 */
	public List<String> getPics();
	
	public void copyPhotos(PhotoDraftManager.PhotoCopyer pc);
	
}
