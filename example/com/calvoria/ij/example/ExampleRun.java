package com.calvoria.ij.example;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import sdkserver.SdkServer;

/**
 * Starts the example under Robolectric (mvn -Pexample test): the SDK server stand-in, then the
 * activity; the main looper runs for a second; then it prints the views that appeared and the
 * statistics that reached the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
  @Test
  public void run() throws Exception {
    SdkServer.start();
    ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    System.out.println("== on the screen");
    print(activity.findViewById(android.R.id.content), "");
    System.out.println("== statistics posted to the SDK server");
    for (String type : new String[] {"\"TotalType\":0", "\"TotalType\":1", "\"TotalType\":3"}) {
      System.out.println(SdkServer.awaitPost("/api/Total", type, 5000));
    }
  }

  static void print(View view, String indent) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    String text = view instanceof TextView ? " \"" + ((TextView) view).getText().toString().replace("\n", " / ") + "\"" : "";
    System.out.println(indent + view.getClass().getSimpleName() + text);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i), indent + "  ");
      }
    }
  }
}
