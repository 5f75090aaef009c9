/*
 * Declares an activity that inherits all its behaviour from NativeAdActivity unchanged.
 */
package com.calvoria.ij.v.view;

public class DefaultNativeAdActivity extends NativeAdActivity {

}
