package com.garbenor.waiqing.model;

/**
 * Gender as stored in the user detail's "gender" field: the constant names are the values.
 */
public enum Sex {
	MALE,
	FEMALE
}
