package com.garbenor.waiqing.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.ui.photo.PhotoActivity;
import com.garbenor.waiqing.ui.photo.PhotoDetailActivity;
import com.garbenor.waiqing.ui.photo.PhotoDraft;
import com.garbenor.waiqing.ui.photo.PhotoFillActivity;
import com.garbenor.waiqing.ui.photo.PhotoFindActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The class-name rules by which a function's list finds its fill, detail, draft and find classes. */
@RunWith(RobolectricTestRunner.class)
public class FunReflectManagerTest {

	@Test
	public void findsAFunctionsClassesByName() {
		PhotoActivity list = new PhotoActivity();
		assertEquals("com.garbenor.waiqing.ui.photo.Photo", FunReflectManager.getActivityClassPrefix(list));
		assertEquals(PhotoFillActivity.class, FunReflectManager.getFillActivityClass(list));
		assertEquals(PhotoDetailActivity.class, FunReflectManager.getDetailActivityClass(list));
		assertEquals(PhotoDraft.class, FunReflectManager.getDraftClass(list));

		FunctionInfo photo = WQApplication.getFunctionInfoNoFilter("18");
		assertEquals(PhotoActivity.class, FunReflectManager.getSubActivityClass(photo));
		assertEquals(PhotoFindActivity.class, FunReflectManager.getFindActivityClass(photo));
		assertNull(FunReflectManager.getSubActivityClass(WQApplication.getFunctionInfoNoFilter("1")));
		assertEquals("", FunReflectManager.getPackageLastName("nodots"));
	}
}
