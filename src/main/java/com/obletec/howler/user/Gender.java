/*
 * Lists three genders with lowercase text forms, which toString returns and parse matches after
 * lowercasing its input; null, empty or unmatched text parses to Unknown.
 */
package com.obletec.howler.user;

import android.text.TextUtils;

public enum Gender {
	Male("male"), Female("female"), Unknown("unknown");
	private final String value;

	private Gender(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}

	public static Gender parse(String value) {
		if (!TextUtils.isEmpty(value)) {
			String lowerCaseValue = value.toLowerCase();
			for (Gender gender : values()) {
				if (lowerCaseValue.equals(gender.value)) {
					return gender;
				}
			}
		}
		return Unknown;
	}
}
