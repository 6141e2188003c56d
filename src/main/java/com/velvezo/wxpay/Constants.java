/*
 * Holds the WeChat app ID, merchant number and API key as string constants.
 */
package com.velvezo.wxpay;

public class Constants {

    public static final String APP_ID 	= "YOUR_WX_APP_ID";  //APPID
    public static final String MCH_ID 	= "YOUR_MCH_ID";  //商户号
    public static final String API_KEY 	= "YOUR_API_KEY";  //API密钥
        
}
