package app.install.tasks;

/**
 * Marks a constructor as internal to this package; no instance is ever made.
 */
final class AccessMarker {
  private AccessMarker() {}
}
