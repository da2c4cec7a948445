/*
 * Callback that notifyListeners calls with each new state value.
 */
package app.install.receiver;

public interface StateConsumer<StateT> {
  void accept(StateT state);
}
