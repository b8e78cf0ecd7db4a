/*
 * Request to create a post from a photo list and a description.
 */
package com.yy.yyalbum.gram.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

import java.util.List;

public class PAddPostReq extends PReqBase {
	public int f0uid;
	public List<String> f1photos;
	public String f2description;
}
