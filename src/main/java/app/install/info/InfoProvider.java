/*
 * Keeps an application Context and the package name read from it once at construction, alongside
 * one static logger shared by all instances.
 */
package app.install.info;

import android.content.Context;

import app.install.common.Logger;

public final class InfoProvider {
  private static final Logger logger = new Logger("SplitInstallInfoProvider");
  private final Context context;
  private final String packageName;

  InfoProvider(Context context) {
    this.context = context;
    this.packageName = context.getPackageName();
  }
}
