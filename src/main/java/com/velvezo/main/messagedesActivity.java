package com.velvezo.main;

/**
 * 功能说明：消息详情，打开调用方传入的to_url
 */
public class messagedesActivity extends mainTwoActivity {
}
