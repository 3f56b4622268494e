/* Stand-in for the Tencent open SDK's NetworkUnavailableException: there was no network for a request. */
package com.tencent.open;

public class NetworkUnavailableException extends Exception {
}
