/*
 * Serializable list-item model carrying an id, JSON-parsed CustomFields extensions, an edit-mode
 * flag and a deletion flag.
 */
package com.garbenor.waiqing.ui;

import com.garbenor.core.IDObject;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFields;

import java.util.Collections;
import java.util.List;

public class BaseItem extends IDObject{

	private static final long serialVersionUID = 1L;
	
	public BaseItem(String id) {
		super(id);
	}
	
	@JsonAnnotation(listItem=CustomFields.class)
    public List<CustomFields> ext_field = Collections.emptyList();
	
	public int editmode;
	public boolean canEdit(){
		// Only editmode 1 counts as editable.
		return editmode == 1;
	};
	public boolean useEditMode(){
		return true;
	}
	
	public boolean is_del;
}
