/*
 * Broadcast receiver that passes every received intent, together with its context, straight to the
 * owning ListenerRegistry's handleIntent.
 */
package app.install.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.leon.lfilepickerlibrary.util.RemoteDaoBase;

final class ForwardingReceiver extends BroadcastReceiver {
  final ListenerRegistry registry;

  ForwardingReceiver(ListenerRegistry registry, RemoteDaoBase base) {
    this.registry = registry;
  }

  public final void onReceive(Context context, Intent intent) {
    registry.handleIntent(context, intent);
  }
}
