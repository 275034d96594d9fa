package com.apptimize;

import java.util.Date;

/**
 * A value associated with a {@link Date}.
 */
public class DatedValue {

	private final Date date;
	private final String value;

	DatedValue(Date date, String value) {
		this.date = date;
		this.value = value;
	}

	public Date getDate() {
		return date;
	}

	public String getValue() {
		return value;
	}
}
