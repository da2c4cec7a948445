/*
 * Holds the string "1002" that ResponseUtils.isSpecialResult compares against.
 */
package com.cydedex.http;

public final class ResultCode {
    public final static String RESULT_CODE = String.valueOf(1002);
}
