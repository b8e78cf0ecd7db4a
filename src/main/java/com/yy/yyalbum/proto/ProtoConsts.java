/*
 * Integer codes for protocol fields: member kinds, member edit operations, invitation replies and
 * message kinds. Each group restarts at zero, so a value alone does not tell which group it
 * belongs to.
 */
package com.yy.yyalbum.proto;

public class ProtoConsts {
	// ABMember types
	public static final int ABM_TYPE_NONE = 0;
	public static final int ABM_TYPE_PERSON = 1;
	public static final int ABM_TYPE_BABY = 2;

	// ABMember operations
	public static final int ABM_OP_ADD = 0;
	public static final int ABM_OP_DELETE = 1;
	public static final int ABM_OP_MODIFY = 2;

	// ABMember Invitation replies
	public static final int ABM_REPLY_ACCEPT = 0;
	public static final int ABM_REPLY_DECLINE = 1;

	// Message types
	public static final int MSG_TYPE_IM = 0;
	public static final int MSG_TYPE_LIKE = 1;
	public static final int MSG_TYPE_COMMENT = 2;
}
