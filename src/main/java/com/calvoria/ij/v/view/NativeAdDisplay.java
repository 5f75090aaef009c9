package com.calvoria.ij.v.view;

import android.graphics.Bitmap;

import com.qq.e.ads.nativ.NativeMediaADData;

import java.util.List;

/**
 * Native ad view contract: bind media data, fill title, text and images, pause and resume.
 */
public interface NativeAdDisplay {
	void bindAd(NativeMediaADData ad, final boolean autoPlay);

	void resume();

	void pause();

	void setLogoImage(Bitmap bitmap);

	void setBigImage(String url);

	void setLogoImage(String url);

	void setText(String text);

	void setTitle(String title);

	void setMediaImage(String url);

	void setImages(List<String> imageList);
}
