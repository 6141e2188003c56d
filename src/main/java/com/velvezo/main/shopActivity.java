package com.velvezo.main;

/**
 * 功能说明：商城，打开调用方传入的to_url
 */
public class shopActivity extends mainTwoActivity {
}
