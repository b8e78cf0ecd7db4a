/* Plain stand-in for the RenRen SDK: the parameters of an API request. */
package com.renn.rennsdk;

public class RennParam {
}
