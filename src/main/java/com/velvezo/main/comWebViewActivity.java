package com.velvezo.main;

/**
 * 功能说明：通用网页，打开调用方传入的to_url
 */
public class comWebViewActivity extends mainTwoActivity {
}
