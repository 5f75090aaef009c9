package com.calvoria.ij.v.view;

import android.graphics.Bitmap;

import com.qq.e.ads.nativ.NativeMediaADData;

import java.util.List;

/**
 * Native ad view contract: bind media data, fill title, text and images, pause and resume.
 */
public interface NativeAdDisplay {
	void bindAd(NativeMediaADData nativemediaaddata, final boolean needCountDown);

	void resume();

	void pause();

	void setLogoImage(Bitmap bitmap);

	void setBigImage(String s);

	void setLogoImage(String s);

	void setText(String s);

	void setTitle(String s);

	void setMediaImage(String s);

	void setImages(List<String> imageList);
}
