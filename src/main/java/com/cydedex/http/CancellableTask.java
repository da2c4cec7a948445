/*
 * Combines cancel and stop into one task handle, and provides two shared handles whose cancel and
 * stop do nothing but return false.
 */
package com.cydedex.http;

public interface CancellableTask extends Cancelable, Stoppable {
    CancellableTask EMPTY = new CancellableTask() {
        @Override
        public boolean cancel() {
            return false;
        }

        @Override
        public boolean stop() {
            return false;
        }
    };
    CancellableTask NONE = new CancellableTask() {
        @Override
        public boolean cancel() {
            return false;
        }

        @Override
        public boolean stop() {
            return false;
        }
    };
}
