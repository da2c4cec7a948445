package com.cydedex.ui.activity;

/**
 * 标准Activity
 *
 */
public class StandardActivity3 extends StandardActivity {

}
