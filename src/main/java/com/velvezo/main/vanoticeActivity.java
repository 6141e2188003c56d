package com.velvezo.main;

/**
 * 功能说明：业主公告，打开调用方传入的to_url
 */
public class vanoticeActivity extends mainTwoActivity {
}
