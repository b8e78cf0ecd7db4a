/*
 * Holds one post with its owner, photo list, like and comment lists and a liked flag, and turns it
 * into PostInfo by converting each nested user, like and comment in order. typeOfListElem names
 * the element class of each of the three List fields.
 */
package com.yy.yyalbum.proto.cmn;

import com.yy.yyalbum.gram.CommentInfo;
import com.yy.yyalbum.gram.LikeInfo;
import com.yy.yyalbum.gram.PostInfo;
import com.yy.yyalbum.proto.TypeProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class PPostInfo implements TypeProvider {
    public static boolean isLiked(byte likeInfo) {
        // Any nonzero byte counts as liked, so 1 and -1 both give true.
        return (likeInfo | 0) != 0;
    }

    public PostInfo toPostInfo() {
        PostInfo postInfo = new PostInfo();
        postInfo.postId = f0post_id;
        postInfo.owner = f1owner.toMiniUserInfo();
        postInfo.timestamp = f2timestamp;
        postInfo.description = f3description;
        // The photo list is shared by reference, not copied.
        postInfo.photos = f4photos;
        // The counts come from the count fields, not from the sizes of the lists below.
        postInfo.likeCount = f5like_count;

        List<LikeInfo> likes = new ArrayList<>();
        // f6likes and f8comments must be non-null, because looping over null throws.
        for (PLikeInfo p : f6likes) {
            LikeInfo likeInfo = p.toLikeInfo();
            likes.add(likeInfo);
        }
        postInfo.likes = likes;
        postInfo.commentCount = f7comment_count;
        List<CommentInfo> comments = new ArrayList<>();
        for (PCommentInfo p : f8comments) {
            CommentInfo commentInfo = p.toCommentInfo();
            comments.add(commentInfo);
        }
        postInfo.comments = comments;
        postInfo.isLiked = isLiked(f9is_liked);
        return postInfo;
    }

    public long f0post_id;
    public PMiniUserInfo f1owner;
    public long f2timestamp;
    public String f3description;
    public List<String> f4photos;
    public int f5like_count;
    public List<PLikeInfo> f6likes;
    public int f7comment_count;
    public List<PCommentInfo> f8comments;
    public byte f9is_liked;



    @Override
    public Class<?> typeOfListElem(Field field) {
        try {
            // Each List field is matched against its reflected Field, because erasure leaves the
            // element type unknown at runtime; any other field gives null.
            if (PPostInfo.class.getField("f4photos").equals(field)) {
                return String.class;
            } else if (PPostInfo.class.getField("f6likes").equals(field)) {
                return PLikeInfo.class;
            } else if (PPostInfo.class.getField("f8comments").equals(field)) {
                return PCommentInfo.class;
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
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
