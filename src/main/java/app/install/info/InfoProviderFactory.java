/*
 * Instance provider that builds a new InfoProvider on each get call, casting whatever the delegate
 * returns to a Context first.
 */
package app.install.info;

import android.content.Context;

import app.install.common.InstanceProvider;

public final class InfoProviderFactory implements InstanceProvider {
  private final InstanceProvider delegate;

  public InfoProviderFactory(InstanceProvider delegate) {
    this.delegate = delegate;
  }

  @Override
  public final Object get() {
    // A delegate returning anything other than a Context fails here with ClassCastException.
    Context context = (Context) delegate.get();
    return new InfoProvider(context);
  }
}
