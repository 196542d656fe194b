package com.galnoto.android.weatherthreatlite;

import android.content.Context;

/** The closings screen's database adapter: the screen only creates it. */
public class VCDbAdapter {

	private final Context context;

	/**
	 * The given context is kept for as long as the adapter lives.
	 */
	public VCDbAdapter(Context context) {
		this.context = context;
	}
}
