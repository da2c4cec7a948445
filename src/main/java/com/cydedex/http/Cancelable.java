/*
 * Declares a single no-argument cancel operation returning a boolean outcome.
 */
package com.cydedex.http;

public interface Cancelable
{
    boolean cancel();
}
