/* Stand-in for the Tencent open SDK's UiError: why a sign-in failed. */
package com.tencent.tauth;

public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;
}
