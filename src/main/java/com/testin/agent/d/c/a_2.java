package com.testin.agent.d.c;

/** A named entry of the tracker's raw data: d() is its name. */
public class a_2 extends b_2 {

	private final String name;

	public a_2(String name, Object value) {
		super(value);
		// The name is fixed at construction; b_2 keeps the value.
		this.name = name;
	}

	public String d() {
		return name;
	}
}
