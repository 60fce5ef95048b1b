/*
 * Integer codes for the HTTP request method: 0 for GET and 1 for POST.
 */
package com.cn.teltario.vibe.net.pubenum;

public final class RequestMethod {
    public static final int GET = 0;
    public static final int POST = 1;
}
