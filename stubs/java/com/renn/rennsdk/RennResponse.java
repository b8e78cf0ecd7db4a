/* Plain stand-in for the RenRen SDK: the answer to an API request. */
package com.renn.rennsdk;

public class RennResponse {
}
