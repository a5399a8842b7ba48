/*
 * Copies a draft's local photos into a folder set aside for that draft on external storage, and
 * deletes that folder along with the draft's database record. savePhotos builds a copier bound to
 * the draft's folder and passes it to the draft's copyPhotos. copy then rewrites whatever list it
 * receives in place, so the list ends up pointing at the copies. The folder path is built from the
 * draft class's last package segment, its simple name and the draft id, so saving and deleting
 * resolve to the same folder.
 */
package com.garbenor.waiqing.ui;

import com.garbenor.core.XApplication;
import com.garbenor.core.db.XDB;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.SystemUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoDraftManager {
	
	public interface PhotoCopyer{
		public void copy(List<String> pathes);
	}
	
	private static class PhotoCopyerImpl implements PhotoCopyer{
		
		/**
		 * Starts at zero and only grows, so names stay unique across several copy calls on the
		 * same copier.
		 */
		int mIndex;
		String mDraftFolder;
		
		public PhotoCopyerImpl(PhotoDraftProtocol pd) {
			mDraftFolder = getDraftFolder(pd);
		}
		
		@Override
		public void copy(List<String> photos) {
			final String folder = mDraftFolder;
			List<String> newPathes = new ArrayList<String>();
			for(String path : photos){
				// Paths already inside the draft folder are kept, so saving the same draft again
				// does not copy its photos a second time.
				if(path.startsWith("http") || path.startsWith(folder)){
					newPathes.add(path);
				}else{
					// Local files get numbered names from a per-copier counter, e.g. the first
					// local photo becomes "<folder>1.jpg" and the next "<folder>2.jpg", skipping names
					// already in the list; http paths and draft-folder paths are kept as they are.
					String newPath;
					do{
						newPath = folder + (++mIndex) + ".jpg";
					}while(photos.contains(newPath));
					FileHelper.copyFile(newPath, path);
					newPathes.add(newPath);
				}
			}
			// The caller's list is overwritten in place with the original order kept, so the draft
			// sees the new paths through the same list object.
			photos.clear();
			photos.addAll(newPathes);
		}
		
	}
	
	public static void savePhotos(PhotoDraftProtocol pd){
		PhotoCopyer pc = new PhotoCopyerImpl(pd);
		pd.copyPhotos(pc);
	}
	
	public static void deleteDraft(final PhotoDraftProtocol pd){
		if(pd != null){
			// Deletion runs on a new thread, so this method returns before the record and the
			// files are gone.
			new Thread() {
				@Override
				public void run() {
					XDB.getInstance().delete(pd.getId(), pd.getClass(), true);
					FileHelper.deleteFolder(getDraftFolder(pd));
				}
			}.start();
		}
	}
	
	/**
	 * For a class a.b.c.Note with id "7", this yields <external>/draft/cNote/7/; the trailing
	 * separator lets copy append "1.jpg" directly.
	 */
	private static String getDraftFolder(PhotoDraftProtocol pd){
		String className = pd.getClass().getName();
		int index = className.lastIndexOf(".");
		String prevName = className.substring(0,index);
		String lastName = className.substring(index + 1);
		
		String subName = prevName.substring(prevName.lastIndexOf(".") + 1) + lastName;
		String folder = SystemUtils.getExternalPath(XApplication.getApplication()) + File.separator 
				+ "draft" + File.separator + subName + File.separator + pd.getId() + File.separator;
		return folder;
	}
}
