/*
 * Builds paths under the app's external cache directory: one fixed watermark image file and a
 * visit-draft folder.
 */
package com.garbenor.waiqing;

import com.garbenor.core.FilePaths;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;

import java.io.File;

public class WQFilePaths extends FilePaths{

	public static String getWaterMaskPath(){
		return SystemUtils.getExternalCachePath(XApplication.getApplication())
				+File.separator+"water.jpg";
	}
	
	/**
	 * The trailing separator lets callers append a file name directly.
	 */
	public static String getClientVisitDraftFolder(){
		return SystemUtils.getExternalCachePath(XApplication.getApplication())+File.separator+"visitdraft"+File.separator;
	}
	
}
