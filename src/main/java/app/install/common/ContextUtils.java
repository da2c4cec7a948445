package app.install.common;

import android.content.Context;

public final class ContextUtils {
  private ContextUtils() {}

  /**
   * The application context, so a registry never holds on to an activity.
   */
  public static Context getContext(Context context) {
    Context appContext = context.getApplicationContext();
    return appContext != null ? appContext : context;
  }
}
