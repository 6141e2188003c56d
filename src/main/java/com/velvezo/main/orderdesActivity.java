package com.velvezo.main;

/**
 * 功能说明：订单详情，打开调用方传入的to_url
 */
public class orderdesActivity extends mainTwoActivity {
}
