package app.install.common;

/**
 * A log tag for one component.
 */
public final class Logger {
  private final String tag;

  public Logger(String tag) {
    this.tag = tag;
  }
}
