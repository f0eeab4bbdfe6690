// Stand-in for Umeng social share (a sharing service, not rebuilt): the image of a share, a file or a URL.
package com.umeng.socialize.media;

import android.content.Context;

import java.io.File;

public class UMImage {
	private final String source;

	public UMImage(Context context, File file) {
		source = file.getPath();
	}

	public UMImage(Context context, String url) {
		source = url;
	}

	@Override
	public String toString() {
		return source;
	}
}
