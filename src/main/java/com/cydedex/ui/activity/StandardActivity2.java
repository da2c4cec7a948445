package com.cydedex.ui.activity;

/**
 * 标准Activity
 *
 */
public class StandardActivity2 extends StandardActivity {

}
