package com.cydedex.ui.activity;

/**
 * 网页显示Activity
 *
 */
public class WebActivity extends StandardActivity  {
}
