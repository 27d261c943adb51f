package net.mivorio.dev710560.app831901;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
	@Override
	public final void a(f_2 builder) {
		// Glide is set to prefer ARGB_8888 bitmaps, which cost more memory per pixel than RGB_565
		// but keep full colour and alpha.
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}
}
