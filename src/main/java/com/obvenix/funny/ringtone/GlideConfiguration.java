package com.obvenix.funny.ringtone;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

// used to set global preferences for glide
public class GlideConfiguration implements a {
	@Override
	public final void a(f_2 builder) {
		// Asks Glide to decode bitmaps as ARGB_8888 everywhere, trading memory for full colour and
		// alpha.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
