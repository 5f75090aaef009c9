package com.ij.f.d.ad;

import android.support.v4.content.FileProvider;

/**
 * The SDK's own FileProvider (authority "<package>.FADFileProvider"), so that its manifest entry
 * does not clash with the app's FileProvider; it shares FADDLService's downloads with the
 * installer.
 */
public class FADFileProvider extends FileProvider {
}
