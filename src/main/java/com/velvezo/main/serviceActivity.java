package com.velvezo.main;

/**
 * 功能说明：服务，打开调用方传入的to_url
 */
public class serviceActivity extends mainTwoActivity {
}
