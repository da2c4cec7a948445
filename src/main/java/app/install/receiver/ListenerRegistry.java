/*
 * Base class that holds a set of state listeners and one ForwardingReceiver for the given
 * IntentFilter, while subclasses turn broadcasts into state in handleIntent. The receiver is
 * registered while listening is on or listeners exist, and is unregistered once both are off.
 * notifyListeners hands each listener the same state value.
 */
package app.install.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.install.common.ContextUtils;
import app.install.common.Logger;

import java.util.HashSet;
import java.util.Set;

public abstract class ListenerRegistry {
  private final Context context;
  protected final Set listeners = new HashSet();
  protected final Logger logger;
  private ForwardingReceiver receiver = null;
  private volatile boolean listening = false;
  private final IntentFilter filter;

  protected ListenerRegistry(Logger logger, IntentFilter filter, Context context) {
    this.logger = logger;
    this.filter = filter;
    // The context goes through ContextUtils.getContext before being stored, and that context is
    // used for both registering and unregistering.
    this.context = ContextUtils.getContext(context);
  }

  // Keeps the receiver registered only while listening is on or listeners exist.
  private final void updateReceiver() {
    // The receiver == null test keeps a second setListening(true) from registering a duplicate
    // receiver.
    if ((listening || !listeners.isEmpty()) && receiver == null) {
      receiver = new ForwardingReceiver(this, null);
      context.registerReceiver(receiver, filter);
    }

    // Both conditions must be off, so setListening(false) leaves the receiver registered while any
    // listener remains in the set.
    if (!listening && listeners.isEmpty() && receiver != null) {
      context.unregisterReceiver(receiver);
      receiver = null;
    }
  }

  public final synchronized void setListening(boolean listening) {
    this.listening = listening;
    updateReceiver();
  }

  public final synchronized void notifyListeners(Object state) {
    // Iterating a copy means a listener that changes the set during accept does not disturb this
    // loop.
    for (StateConsumer listener : new HashSet<StateConsumer>(listeners)) {
      listener.accept(state);
    }
  }

  protected abstract void handleIntent(Context context, Intent intent);

  public final synchronized boolean isReceiverRegistered() {
    return receiver != null;
  }
}
