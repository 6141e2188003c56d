package com.testin.agent.d.c;

/** An entry of the tracker's raw data: c() is its value. */
public class b_2 {

	private final Object value;

	public b_2(Object value) {
		// Held as given and never replaced, since the field is final.
		this.value = value;
	}

	public Object c() {
		return value;
	}
}
