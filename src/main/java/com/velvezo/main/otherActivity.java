package com.velvezo.main;

/**
 * 功能说明：其它网页，打开调用方传入的to_url
 */
public class otherActivity extends mainTwoActivity {
}
