/*
 * Looks up the host app's resource ids by name by reflecting over its generated R inner classes.
 * When a class could not be loaded, it falls back to Resources.getIdentifier. One instance is
 * created lazily from the first context, and its constructor fills static fields with the loaded R
 * classes. Styleable lookups scan R fields directly and return 0 or null on any failure, while the
 * other lookups throw.
 */
package com.calvoria.ij.util;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Field;

public class ResourceFinder {
  private Context appContext;
  private static ResourceFinder instance;
  private static final String TAG = "com.calvoria.ij.d.f";

  /**
   * Each R inner class is loaded on its own, so a missing one only logs and leaves its field null.
   * Lookups for that resource type then go through getIdentifier instead.
   */
  private ResourceFinder(Context context) {
    this.appContext = context.getApplicationContext();
    try {
      drawableClass = Class.forName(appContext.getPackageName() + ".R$drawable");
    } catch (ClassNotFoundException e) {
      Log.e(TAG, e.getMessage());
    }
    try {
      layoutClass = Class.forName(appContext.getPackageName() + ".R$layout");
    } catch (ClassNotFoundException e) {
      Log.e(TAG, e.getMessage());
    }
    try {
      idClass = Class.forName(appContext.getPackageName() + ".R$id");
    } catch (ClassNotFoundException e) {
      Log.e(TAG, e.getMessage());
    }
    try {
      animClass = Class.forName(appContext.getPackageName() + ".R$anim");
    } catch (ClassNotFoundException e) {
      Log.e(TAG, e.getMessage());
    }

    try {
      styleClass = Class.forName(appContext.getPackageName() + ".R$style");
    } catch (ClassNotFoundException e) {
      Log.e(TAG, e.getMessage());
    }
    try {
      stringClass = Class.forName(appContext.getPackageName() + ".R$string");
    } catch (ClassNotFoundException e) {
      Log.e(TAG, e.getMessage());
    }
    try {
      arrayClass = Class.forName(appContext.getPackageName() + ".R$array");
    } catch (ClassNotFoundException e) {
      Log.e(TAG, e.getMessage());
    }
  }

  /**
   * With a loaded class, the id is the public static field named resName, read with getInt, whose
   * argument is ignored for static fields. Without a class, getIdentifier is tried, and a result
   * of 0, meaning not found, becomes IllegalArgumentException. Any reflection exception is logged
   * twice through LogUtil.error, each call starting a remote upload, and then rethrown.
   */
  private int getResourceId(Class<?> resClass, String resName, String resourceType) throws IllegalAccessException, NoSuchFieldException {
    if (resClass == null) {
      Log.i(TAG, "getRes(null," + resName + ")");
      // Manually get id
      int id = this.appContext.getResources().getIdentifier(resName, resourceType, this.appContext.getPackageName());
      if (id != 0) {
        return id;
      } else {
        throw new IllegalArgumentException("ResClass is not initialized. Please make sure you have " +
            "added neccessary resources. Also make sure you have " + this.appContext.getPackageName() +
            ".R$* configured in obfuscation. field=" + resName);
      }
    }
    // Using reflection
    try {
      Field field = resClass.getField(resName);
      return field.getInt(resName);
    } catch (Exception e) {
      LogUtil.error(TAG, "getRes(" + resClass.getName() + ", " + resName + ")", e);
      LogUtil.error(TAG,
          "Error getting resource. Make sure you have copied all resources (res/) from SDK " +
              "to your project. ", e);
      throw e;
    }
  }

  /**
   * These are static but set by the instance constructor, so they stay null until getInstance has
   * run once.
   */
  private static Class<?> drawableClass = null;
  private static Class<?> layoutClass = null;
  private static Class<?> animClass = null;
  private static Class<?> styleClass = null;
  private static Class<?> stringClass = null;
  private static Class<?> idClass = null;
  private static Class<?> arrayClass = null;

  /**
   * Later calls ignore their context argument, so the first context's package decides every lookup
   * for the life of the process.
   */
  public static ResourceFinder getInstance(Context context) {
    if (instance == null) {
      instance = new ResourceFinder(context);
    }

    return instance;
  }

  private int getLayoutId(String resourceName) throws IllegalAccessException, NoSuchFieldException {
    return getResourceId(layoutClass, resourceName, "layout");
  }

  private int getAnimId(String resourceName) throws IllegalAccessException, NoSuchFieldException {
    return getResourceId(animClass, resourceName, "anim");
  }

  private int getStyleId(String resourceName) throws IllegalAccessException, NoSuchFieldException {
    return getResourceId(styleClass, resourceName, "style");
  }

  private int getStringId(String resourceName) throws IllegalAccessException, NoSuchFieldException {
    return getResourceId(stringClass, resourceName, "string");
  }

  private int getArrayId(String resourceName) throws IllegalAccessException, NoSuchFieldException {
    return getResourceId(arrayClass, resourceName, "array");
  }

  public final int getDrawableId(String resourceName) throws IllegalAccessException, NoSuchFieldException {
    return getResourceId(drawableClass, resourceName, "drawable");
  }

  /**
   * Loads the R class, finds its nested class with simple name styleable, and returns the field
   * named name_key, parsed through its string form. For example, name Foo and key bar look up
   * Foo_bar. No match or any error returns 0.
   */
  public final int getStyleableAttrId(String name, String key) {
    Class<?> clazz = null;
    Field[] fields;
    String cls = appContext.getPackageName() + ".R";
    String s = name + "_" + key;
    try {
      clazz = Class.forName(cls);
      Class<?>[] classes = clazz.getClasses();
      for (Class c : classes) {
        if (c.getSimpleName().equals("styleable")) {
          fields = c.getFields();
          for (Field field : fields) {
            if (field.getName().equals(s)) {

              return Integer.parseInt("" + field.get(s));
            }
          }
        }
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }

    return 0;
  }

  public final int getViewId(String resourceName) throws IllegalAccessException, NoSuchFieldException {
    return getResourceId(idClass, resourceName, "id");
  }

  /**
   * Loads R$styleable directly and returns the int array field whose name matches exactly. Returns
   * null when nothing matches or on any error, including a failed cast of a non-array field.
   */
  public final int[] getStyleableArray(String name) {
    Class<?> clazz = null;
    Field[] fields;
    String cls = appContext.getPackageName() + ".R$styleable";
    try {
      clazz = Class.forName(cls);
      fields = clazz.getFields();
      for (Field field : fields) {
        if (field.getName().equals(name)) {
          return (int[]) field.get(null);
        }
      }

    } catch (Throwable e) {
      e.printStackTrace();
    }

    return null;
  }

}
