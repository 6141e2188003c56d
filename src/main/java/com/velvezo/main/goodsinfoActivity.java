package com.velvezo.main;

/**
 * 功能说明：商品详情，打开调用方传入的to_url
 */
public class goodsinfoActivity extends mainTwoActivity {
}
