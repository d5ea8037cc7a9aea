package com.ralrizo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The start (README): runs the app in Robolectric as Android would. Without -Dstart.file it starts
 * the manifest's launcher activity; with -Dstart.file=PATH it hands that file to the app in a VIEW
 * intent, as another app would. The screen goes to target/app-start.png and its visible texts to
 * standard output. Not part of the normal test run (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AppStart.RealTabHost.class, AppStart.RealTabSpec.class})
public class AppStart {

  /** Robolectric's own TabHost shadows add no tab views; with these the framework's code runs. */
  @Implements(TabHost.class)
  public static class RealTabHost extends ShadowViewGroup {
  }

  @Implements(TabHost.TabSpec.class)
  public static class RealTabSpec {
  }

  @Test
  @SuppressWarnings("unchecked")
  public void start() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    String file = System.getProperty("start.file");
    Intent intent = file == null
        ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
        : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file).getAbsoluteFile()));
    ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
    if (info == null) {
      throw new AssertionError("No activity of the app takes " + intent);
    }
    String name = info.activityInfo.name;
    Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(name), intent)
        .setup().get();

    // Opening an archive runs on a worker thread that posts its result to the main looper.
    for (int i = 0; i < 100; i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }

    View screen = activity.getWindow().getDecorView();
    int width = context.getResources().getDisplayMetrics().widthPixels;
    int height = context.getResources().getDisplayMetrics().heightPixels;
    layout(screen, width, height, View.MeasureSpec.EXACTLY);
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    screen.draw(canvas);
    System.out.println("Screen: " + name);
    System.out.print(visibleTexts(screen));

    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      View dlg = dialog.getWindow().getDecorView();
      layout(dlg, width, height, View.MeasureSpec.AT_MOST);
      canvas.drawColor(0x99000000);
      canvas.translate((width - dlg.getWidth()) / 2f, (height - dlg.getHeight()) / 2f);
      dlg.draw(canvas);
      System.out.println("Dialog:");
      System.out.print(visibleTexts(dlg));
    }

    File png = new File("target/app-start.png");
    try (OutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Saved " + png.getAbsolutePath());
  }

  private static void layout(View view, int width, int height, int mode) {
    view.measure(View.MeasureSpec.makeMeasureSpec(width, mode),
        View.MeasureSpec.makeMeasureSpec(height, mode));
    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
  }

  /** The texts of the shown text views under the given view, one a line. */
  static String visibleTexts(View view) {
    StringBuilder texts = new StringBuilder();
    if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
      texts.append(((TextView) view).getText()).append('\n');
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        texts.append(visibleTexts(group.getChildAt(i)));
      }
    }
    return texts.toString();
  }
}
