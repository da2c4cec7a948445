/*
 * Declares a single stop method that returns a boolean.
 */
package com.cydedex.http;

public interface Stoppable {
    boolean stop();
}
