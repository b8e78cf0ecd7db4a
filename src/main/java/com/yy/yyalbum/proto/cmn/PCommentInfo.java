/*
 * Holds a comment with its author, the user replied to, its text and its time, and builds a
 * CommentInfo by converting both nested PMiniUserInfo values.
 */
package com.yy.yyalbum.proto.cmn;

import com.yy.yyalbum.gram.CommentInfo;
import com.yy.yyalbum.proto.TypeProvider;

import java.lang.reflect.Field;

@SuppressWarnings("unused")
public class PCommentInfo implements TypeProvider {
    public CommentInfo toCommentInfo() {
        CommentInfo commentInfo = new CommentInfo();
        // Both f0commenter and f1reply_to_user must be non-null here, since each is dereferenced
        // to build its MiniUserInfo.
        commentInfo.commenter = f0commenter.toMiniUserInfo();
        commentInfo.replyToUser = f1reply_to_user.toMiniUserInfo();
        commentInfo.content = f2content;
        commentInfo.timestamp = f3timestamp;
        return commentInfo;
    }

    public PMiniUserInfo f0commenter;
    public PMiniUserInfo f1reply_to_user;
    public String f2content;
    public long f3timestamp;

    @Override
    public Class<?> typeOfListElem(Field field) {
        return null;
    }

    @Override
    public Class<?> typeOfMapKey(Field field) {
        return null;
    }

    @Override
    public Class<?> typeofMapVal(Field field) {
        return null;
    }
}
