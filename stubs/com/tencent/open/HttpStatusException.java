/* Stand-in for the Tencent open SDK's HttpStatusException: the server answered with an HTTP error. */
package com.tencent.open;

public class HttpStatusException extends Exception {
}
