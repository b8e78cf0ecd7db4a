/*
 * Serializable record of a user's uid, icon URL and display name, held in public fields.
 */
package com.yy.yyalbum.user;

import java.io.Serializable;

public class MiniUserInfo implements Serializable {
    private static final long serialVersionUID = -3596682178494498876L;

    public int uid;
    public String iconUrl;
    public String name;
}
