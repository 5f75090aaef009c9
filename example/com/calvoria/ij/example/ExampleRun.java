package com.calvoria.ij.example;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import sdkserver.SdkServer;

/**
 * Starts the example under Robolectric (mvn -Pexample test): the SDK server stand-in, then the
 * activity for a first and a second banner request; each time the main looper runs for a second,
 * then it prints the views that appeared and the statistics that reached the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
  @Test
  public void run() throws Exception {
    // The server must be up before the first activity starts, or the statistics posts have nowhere
    // to go.
    SdkServer.start();
    // the first banner request picks GDT (network 1), the second TT (network 2)
    for (int request = 1; request <= 2; request++) {
      // The "request" extra picks which banner the config hands out; ExampleActivity defaults it
      // to 1.
      Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class).putExtra("request", request);
      ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
      // Runs the main looper's tasks that fall due within one second, so the banner's callbacks
      // and posts get to run.
      ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
      System.out.println("== banner request " + request + ": on the screen");
      print(activity.findViewById(android.R.id.content), "");
      System.out.println("== statistics posted to the SDK server");
      // Waits up to 5000 ms for a post of each statistics type 0, 1 and 3; the request number
      // doubles as the platform, 1 then 2.
      for (int type : new int[] {0, 1, 3}) {
        System.out.println(SdkServer.awaitPost("/api/Total", "\"AdPlatform\":" + request + ",\"TotalType\":" + type, 5000));
      }
    }
  }

  static void print(View view, String indent) {
    // Hidden views and all their children are left out of the printout.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    // Newlines become " / " so each view stays on one printed line.
    String text = view instanceof TextView ? " \"" + ((TextView) view).getText().toString().replace("\n", " / ") + "\"" : "";
    System.out.println(indent + view.getClass().getSimpleName() + text);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i), indent + "  ");
      }
    }
  }
}
