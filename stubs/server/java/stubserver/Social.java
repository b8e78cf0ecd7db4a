// Stand-in for the app's servers: the social requests (user info and profiles, follows and fans,
// search, recommended and official users, password change; the square's posts, the follow feed
// of one's own and the followed users' posts, likes, comments, recommendations and reports with
// their notifies; third-party share bindings), answered from state in memory shared by every
// account. Square times are in seconds, as the app shows them.
package stubserver;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.user.proto.PUpdatePassword;
import com.yy.sdk.user.proto.PUpdatePasswordRes;
import com.yy.yyalbum.gram.proto.*;
import com.yy.yyalbum.proto.YYMash;
import com.yy.yyalbum.proto.cmn.PCommentInfo;
import com.yy.yyalbum.proto.cmn.PFollowFanInfo;
import com.yy.yyalbum.proto.cmn.PLikeInfo;
import com.yy.yyalbum.proto.cmn.PMiniUserInfo;
import com.yy.yyalbum.proto.cmn.PPostInfo;
import com.yy.yyalbum.proto.cmn.PUserInfo;
import com.yy.yyalbum.proto.cmn.PUserProfile;
import com.yy.yyalbum.sns.share.proto.*;
import com.yy.yyalbum.user.proto.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Social {
    /** A square post as the stand-in keeps it. */
    static final class Post {
        long id;
        int owner;
        long time;
        String description;
        List<String> photos;
        final Map<Integer, Long> likes = new LinkedHashMap<>();
        final List<PCommentInfo> comments = new ArrayList<>();
        final Map<Integer, String> recommenders = new LinkedHashMap<>();
    }

    private Social() {
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static void install(final StubServer s) {
        users(s);
        square(s);
        share(s);
    }

    static PMiniUserInfo mini(StubServer s, int uid) {
        PMiniUserInfo m = new PMiniUserInfo();
        m.f0uid = uid;
        StubServer.Account a = s.accounts.get(uid);
        if (a != null) {
            m.f1icon_url = a.info.f1head_icon_url;
            m.name = a.info.f2name;
        }
        return m;
    }

    /** The relation of other to me: 1 I follow them, 2 they follow me, 3 both, 0 neither. */
    static byte relation(StubServer s, int me, int other) {
        return (byte) ((follows(s, me).containsKey(other) ? 1 : 0) | (follows(s, other).containsKey(me) ? 2 : 0));
    }

    /** Whom uid follows, with the time each follow began. */
    static Map<Integer, Long> follows(StubServer s, int uid) {
        Map<Integer, Long> m = s.follows.get(uid);
        if (m == null) s.follows.put(uid, m = new LinkedHashMap<>());
        return m;
    }

    private static List<PFollowFanInfo> people(StubServer s, int viewer, Map<Integer, Long> who, String key, int offset, int limit) {
        List<PFollowFanInfo> l = new ArrayList<>();
        for (Map.Entry<Integer, Long> e : who.entrySet()) {
            PFollowFanInfo f = new PFollowFanInfo();
            f.f0uinfo = mini(s, e.getKey());
            f.f1timestamp = e.getValue();
            f.f2relation = relation(s, viewer, e.getKey());
            if (key == null || key.isEmpty() || (f.f0uinfo.name != null && f.f0uinfo.name.contains(key))) l.add(f);
        }
        return page(l, offset, limit);
    }

    static <T> List<T> page(List<T> l, int offset, int limit) {
        int from = Math.min(Math.max(offset, 0), l.size());
        return new ArrayList<>(l.subList(from, Math.min(l.size(), from + Math.max(limit, 0))));
    }

    private static Map<Integer, Long> fans(StubServer s, int uid) {
        Map<Integer, Long> m = new LinkedHashMap<>();
        for (Map.Entry<Integer, Map<Integer, Long>> e : s.follows.entrySet()) {
            if (e.getValue().containsKey(uid)) m.put(e.getKey(), e.getValue().get(uid));
        }
        return m;
    }

    /** Accounts whose name or phone holds key, and (friendsOnly) who follow uid or whom uid follows. */
    private static Map<Integer, Long> search(StubServer s, int uid, String key, boolean friendsOnly) {
        Map<Integer, Long> m = new LinkedHashMap<>();
        for (StubServer.Account a : s.accounts.values()) {
            boolean hit = (a.info.f2name != null && a.info.f2name.contains(key)) || String.valueOf(a.phone).contains(key);
            if (hit && a.uid != uid && (!friendsOnly || relation(s, uid, a.uid) != 0)) m.put(a.uid, 0L);
        }
        return m;
    }

    private static void users(final StubServer s) {
        s.onReq(768797, PGetUserInfoReq.class, (c, q) -> {
            PGetUserInfoResp r = Wire.echo(q, PGetUserInfoResp.class);
            StubServer.Account a = s.accounts.get(q.f0uid);
            r.f1uinfo = a == null ? new PUserInfo() : a.info;
            r.b2err = a == null ? 404 : 0;
            return r;
        });
        s.onReq(768285, PUpdateUserInfoReq.class, (c, q) -> {
            PUpdateUserInfoResp r = Wire.echo(q, PUpdateUserInfoResp.class);
            StubServer.Account a = s.accounts.get(q.f0uid);
            if (a == null || q.f0uid != c.uid) {
                r.b2err = 403;
            } else {
                Wire.copy(q.f1uinfo, a.info);
                a.info.f0uid = a.uid;
            }
            return r;
        });
        s.onReq(793117, PGetUserProfileReq.class, (c, q) -> {
            PGetUserProfileResp r = Wire.echo(q, PGetUserProfileResp.class);
            StubServer.Account a = s.accounts.get(q.f1owner_uid);
            r.f2profile = new PUserProfile();
            r.f2profile.f0uinfo = a == null ? new PUserInfo() : a.info;
            r.f2profile.f1post_count = postsOf(s, q.f1owner_uid).size();
            r.f2profile.f2follow_count = follows(s, q.f1owner_uid).size();
            r.f2profile.f3fans_count = fans(s, q.f1owner_uid).size();
            r.f3relation = relation(s, q.f0uid, q.f1owner_uid);
            r.b2err = a == null ? 404 : 0;
            return r;
        });
        s.onReq(798749, PBatchGetMiniUserInfoReq.class, (c, q) -> {
            PBatchGetMiniUserInfoResp r = Wire.echo(q, PBatchGetMiniUserInfoResp.class);
            r.f1uid_map = new HashMap<>();
            for (int uid : q.f1uid_list) {
                if (s.accounts.containsKey(uid)) r.f1uid_map.put(uid, mini(s, uid));
            }
            return r;
        });
        s.onReq(784413, PFollowUserReq.class, (c, q) -> {
            PFollowUserResp r = Wire.echo(q, PFollowUserResp.class);
            if (!s.accounts.containsKey(q.f1uid_to) || q.f1uid_to == q.f0uid_from) {
                r.b2err = 404;
            } else if (!follows(s, q.f0uid_from).containsKey(q.f1uid_to)) {
                follows(s, q.f0uid_from).put(q.f1uid_to, now());
                PFollowUserNotify n = Wire.echo(q, PFollowUserNotify.class);
                n.f1name_from = AppData.name(s, q.f0uid_from);
                n.f2uid_to = q.f1uid_to;
                s.push(q.f1uid_to, q.f0uid_from, YYMash.mash(n, 784925));
            }
            return r;
        });
        s.onReq(785181, PUndoFollowUserReq.class, (c, q) -> {
            follows(s, q.f0uid_from).remove(q.f1uid_to);
            return Wire.echo(q, PUndoFollowUserResp.class);
        });
        s.onReq(785693, PGetFollowersReq.class, (c, q) -> {
            PGetFollowersResp r = Wire.echo(q, PGetFollowersResp.class);
            r.f5followers = people(s, q.f0uid, follows(s, q.f1owner_uid), q.f4key, q.f2offset, q.f3limit);
            return r;
        });
        s.onReq(786205, PGetFansReq.class, (c, q) -> {
            PGetFansResp r = Wire.echo(q, PGetFansResp.class);
            r.f5fans = people(s, q.f0uid, fans(s, q.f1owner_uid), q.f4key, q.f2offset, q.f3limit);
            Long t = s.fansFetched.get(q.f1owner_uid);
            r.f6last_fetch_time = t == null ? 0 : t;
            return r;
        });
        s.onReq(793629, PGetNewFansCountReq.class, (c, q) -> {
            PGetNewFansCountResp r = Wire.echo(q, PGetNewFansCountResp.class);
            Long t = s.fansFetched.get(q.f0uid);
            for (long since : fans(s, q.f0uid).values()) {
                if (t == null || since > t) r.f1count++;
            }
            return r;
        });
        s.onReq(794141, PUpdateFansLastFetchTimeReq.class, (c, q) -> {
            s.fansFetched.put(q.f0uid, now());
            return Wire.echo(q, PUpdateFansLastFetchTimeResp.class);
        });
        s.onReq(794653, PSearchUserReq.class, (c, q) -> {
            PSearchUserResp r = Wire.echo(q, PSearchUserResp.class);
            r.f4users = people(s, q.f0uid, search(s, q.f0uid, q.f3key, false), null, q.f1offset, q.f2limit);
            return r;
        });
        s.onReq(795165, PSearchFriendReq.class, (c, q) -> {
            PSearchFriendResp r = Wire.echo(q, PSearchFriendResp.class);
            r.f4users = people(s, q.f0uid, search(s, q.f0uid, q.f3key, true), null, q.f1offset, q.f2limit);
            return r;
        });
        s.onReq(789021, PGetPostsByUserReq.class, (c, q) -> {
            PGetPostsByUserResp r = Wire.echo(q, PGetPostsByUserResp.class);
            r.f4posts = infos(s, page(postsOf(s, q.f1owner_uid), q.f2offset, q.f3limit), q.f0uid);
            return r;
        });
        s.onReq(801309, PGetRelationReq.class, (c, q) -> {
            PGetRelationResp r = Wire.echo(q, PGetRelationResp.class);
            r.f1uid_relation_map = new HashMap<>();
            for (int uid : q.f1uid_list) r.f1uid_relation_map.put(uid, relation(s, q.f0uid, uid));
            return r;
        });
        // recommended: the newest accounts the user does not follow yet
        s.onReq(801821, PGetRecommendedUserReq.class, (c, q) -> {
            Map<Integer, Long> who = new LinkedHashMap<>();
            List<StubServer.Account> all = new ArrayList<>(s.accounts.values());
            for (int i = all.size() - 1; i >= 0; i--) {
                int uid = all.get(i).uid;
                if (uid != q.f0uid && uid != StubServer.OFFICIAL_UID && !follows(s, q.f0uid).containsKey(uid)) who.put(uid, 0L);
            }
            PGetRecommendedUserResp r = Wire.echo(q, PGetRecommendedUserResp.class);
            r.f3users = people(s, q.f0uid, who, null, q.f1offset, q.f2limit);
            return r;
        });
        s.onReq(800797, PGetOfficialReq.class, (c, q) -> {
            PGetOfficialResp r = Wire.echo(q, PGetOfficialResp.class);
            r.f1official_uids = new ArrayList<>();
            r.f1official_uids.add(StubServer.OFFICIAL_UID);
            return r;
        });
        s.on(51997, (c, in) -> {
            PUpdatePassword q = new PUpdatePassword();
            q.unmarshall(in);
            StubServer.Account a = s.accounts.get(c.uid);
            PUpdatePasswordRes r = new PUpdatePasswordRes();
            r.appId = q.appId;
            r.seqId = q.seqId;
            r.resCode = a != null && q.oldPasswdMd5 != null && new String(q.oldPasswdMd5).equalsIgnoreCase(a.passwordMd5)
                    && q.passwdMd5 != null ? 200 : 401;
            if (r.resCode == 200) a.passwordMd5 = new String(q.passwdMd5);
            c.send(IProtoHelper.protoToByteBuffer(52253, r));
        });
    }

    static List<Post> postsOf(StubServer s, int uid) {
        List<Post> l = new ArrayList<>();
        for (Post p : s.posts) {
            if (p.owner == uid) l.add(p);
        }
        return l;
    }

    static List<PPostInfo> infos(StubServer s, List<Post> posts, int viewer) {
        List<PPostInfo> l = new ArrayList<>();
        for (Post p : posts) l.add(info(s, p, viewer, 20, 20));
        return l;
    }

    private static PPostInfo info(StubServer s, Post p, int viewer, int likeLimit, int commentLimit) {
        PPostInfo i = new PPostInfo();
        i.f0post_id = p.id;
        i.f1owner = mini(s, p.owner);
        i.f2timestamp = p.time;
        i.f3description = p.description;
        i.f4photos = p.photos;
        i.f5like_count = p.likes.size();
        i.f6likes = page(likes(s, p, viewer), 0, likeLimit);
        i.f7comment_count = p.comments.size();
        i.f8comments = page(p.comments, 0, commentLimit);
        i.f9is_liked = (byte) (p.likes.containsKey(viewer) ? 1 : 0);
        return i;
    }

    private static List<PLikeInfo> likes(StubServer s, Post p, int viewer) {
        List<PLikeInfo> l = new ArrayList<>();
        for (Map.Entry<Integer, Long> e : p.likes.entrySet()) {
            PLikeInfo li = new PLikeInfo();
            li.f0liker = mini(s, e.getKey());
            li.f1relation = relation(s, viewer, e.getKey());
            li.f2timestamp = e.getValue();
            l.add(li);
        }
        return l;
    }

    private static Post post(StubServer s, long id) {
        for (Post p : s.posts) {
            if (p.id == id) return p;
        }
        return null;
    }

    private static String firstPhoto(Post p) {
        return p.photos == null || p.photos.isEmpty() ? "" : p.photos.get(0);
    }

    private static void square(final StubServer s) {
        s.onReq(786717, PAddPostReq.class, (c, q) -> {
            Post p = new Post();
            p.id = ++s.seq;
            p.owner = q.f0uid;
            p.time = now();
            p.description = q.f2description;
            p.photos = q.f1photos;
            s.posts.add(0, p);
            PNewPostNotify n = Wire.make(PNewPostNotify.class);
            n.f0owner_uid = p.owner;
            n.f1owner_name = AppData.name(s, p.owner);
            n.f2post_id = p.id;
            n.f3description = p.description;
            for (int fan : fans(s, p.owner).keySet()) s.push(fan, p.owner, YYMash.mash(n, 787229));
            return Wire.echo(q, PAddPostResp.class);
        });
        s.onReq(787485, PDeletePostReq.class, (c, q) -> {
            PDeletePostResp r = Wire.echo(q, PDeletePostResp.class);
            Post p = post(s, q.f1post_id);
            if (p == null || p.owner != q.f0uid) r.b2err = 404;
            else s.posts.remove(p);
            return r;
        });
        // the follow feed: the posts of those the caller follows, and the caller's own (the app
        // reopens this tab after a post and leaves the caller out of the feed's relations)
        s.onReq(787997, PGetSquarePostsReq.class, (c, q) -> {
            List<Post> l = new ArrayList<>();
            for (Post p : s.posts) {
                if (p.owner == q.f0uid || follows(s, q.f0uid).containsKey(p.owner)) l.add(p);
            }
            PGetSquarePostsResp r = Wire.echo(q, PGetSquarePostsResp.class);
            r.f3posts = infos(s, page(l, q.f1offset, q.f2limit), q.f0uid);
            return r;
        });
        s.onReq(788509, PGetRecommendedPostsReq.class, (c, q) -> {
            List<Post> l = new ArrayList<>();
            for (Post p : s.posts) {
                if (!p.recommenders.isEmpty()) l.add(p);
            }
            PGetRecommendedPostsResp r = Wire.echo(q, PGetRecommendedPostsResp.class);
            r.f3posts = infos(s, page(l, q.f1offset, q.f2limit), q.f0uid);
            return r;
        });
        s.onReq(796701, PGetPostInfoReq.class, (c, q) -> {
            PGetPostInfoResp r = Wire.echo(q, PGetPostInfoResp.class);
            Post p = post(s, q.f2post_id);
            if (p == null) {
                r.b2err = 404;
                r.f5post = new PPostInfo();
                r.f5post.f1owner = new PMiniUserInfo();
            } else {
                r.f5post = info(s, p, q.f0uid, q.f3like_limit, q.f4comment_limit);
            }
            return r;
        });
        s.onReq(789533, PLikePostReq.class, (c, q) -> {
            PLikePostResp r = Wire.echo(q, PLikePostResp.class);
            Post p = post(s, q.f2post_id);
            if (p == null) {
                r.b2err = 404;
            } else if (!p.likes.containsKey(q.f0uid)) {
                p.likes.put(q.f0uid, now());
                PLikeNotify n = Wire.make(PLikeNotify.class);
                n.f0uid = p.owner;
                n.f1post_id = p.id;
                n.f2post_photo = firstPhoto(p);
                n.f3liker = mini(s, q.f0uid);
                n.f4timestamp = now();
                if (p.owner != q.f0uid) s.push(p.owner, q.f0uid, YYMash.mash(n, 790045));
            }
            return r;
        });
        s.onReq(790301, PUndoLikePostReq.class, (c, q) -> {
            PUndoLikePostResp r = Wire.echo(q, PUndoLikePostResp.class);
            Post p = post(s, q.f2post_id);
            if (p == null) r.b2err = 404;
            else p.likes.remove(q.f0uid);
            return r;
        });
        s.onReq(790813, PAddCommentReq.class, (c, q) -> {
            PAddCommentResp r = Wire.echo(q, PAddCommentResp.class);
            Post p = post(s, q.f3post_id);
            if (p == null) {
                r.b2err = 404;
                return r;
            }
            PCommentInfo ci = new PCommentInfo();
            ci.f0commenter = mini(s, q.f0uid);
            ci.f1reply_to_user = mini(s, q.f1reply_to_uid);
            ci.f2content = q.f4content;
            ci.f3timestamp = now();
            p.comments.add(ci);
            r.f5comment_id = ++s.seq;
            PNewCommentNotify n = Wire.make(PNewCommentNotify.class);
            n.f0owner_uid = p.owner;
            n.f1post_id = p.id;
            n.f2post_photo = firstPhoto(p);
            n.f3commenter = ci.f0commenter;
            n.f4content = q.f4content;
            n.f5timestamp = ci.f3timestamp;
            // to the post's owner, and to the one replied to when that is someone else
            if (p.owner != q.f0uid) s.push(p.owner, q.f0uid, YYMash.mash(n, 791325));
            int to = q.f1reply_to_uid;
            if (to != 0 && to != q.f0uid && to != p.owner) s.push(to, q.f0uid, YYMash.mash(n, 791325));
            return r;
        });
        s.onReq(792093, PGetCommentListReq.class, (c, q) -> {
            PGetCommentListResp r = Wire.echo(q, PGetCommentListResp.class);
            r.f2post_id = q.f1post_id;
            r.f3offset = q.f2offset;
            r.f4limit = q.f3limit;
            Post p = post(s, q.f1post_id);
            r.f5comments = p == null ? new ArrayList<>() : page(p.comments, q.f2offset, q.f3limit);
            r.b2err = p == null ? 404 : 0;
            return r;
        });
        s.onReq(792605, PGetLikeListReq.class, (c, q) -> {
            PGetLikeListResp r = Wire.echo(q, PGetLikeListResp.class);
            r.f2post_id = q.f1post_id;
            r.f3offset = q.f2offset;
            r.f4limit = q.f3limit;
            Post p = post(s, q.f1post_id);
            r.f5likes = p == null ? new ArrayList<>() : page(likes(s, p, q.f0uid), q.f2offset, q.f3limit);
            r.b2err = p == null ? 404 : 0;
            return r;
        });
        s.onReq(795677, PRecommendPostReq.class, (c, q) -> {
            PRecommendPostResp r = Wire.echo(q, PRecommendPostResp.class);
            Post p = post(s, q.f2post_id);
            if (p == null) r.b2err = 404;
            else p.recommenders.put(q.f0recommender_uid, q.f3content);
            return r;
        });
        s.onReq(796189, PUndoRecommendPostReq.class, (c, q) -> {
            PUndoRecommendPostResp r = Wire.echo(q, PUndoRecommendPostResp.class);
            Post p = post(s, q.f2post_id);
            if (p == null) r.b2err = 404;
            else p.recommenders.remove(q.f0recommender_uid);
            return r;
        });
        s.onReq(800285, PReportPostReq.class, (c, q) -> {
            PReportPostResp r = Wire.echo(q, PReportPostResp.class);
            if (post(s, q.f1post_id) == null) r.b2err = 404;
            else s.reports.add(q);
            return r;
        });
    }

    /** Third-party share: bindings per user and type; a batch share fails for unbound types. */
    private static void share(final StubServer s) {
        s.onReq(537623, PBindThirdPartyReq.class, (c, q) -> {
            of(s, q.f0uid).put(q.f1thrid_party_type, q.f3third_party_uid);
            PBindThirdPartyResp r = Wire.echo(q, PBindThirdPartyResp.class);
            r.f1uid = q.f0uid;
            return r;
        });
        s.onReq(538135, PUnBindThirdPartyReq.class, (c, q) -> {
            of(s, q.f0uid).remove(q.f1thrid_party_type);
            return Wire.echo(q, PUnBindThirdPartyResp.class);
        });
        s.onReq(538647, PCheckThirdPartyReq.class, (c, q) -> {
            PCheckThirdPartyResp r = Wire.echo(q, PCheckThirdPartyResp.class);
            r.f1third_party_binding_status_map = new HashMap<>();
            for (int type : of(s, q.f0uid).keySet()) r.f1third_party_binding_status_map.put(type, 1);
            return r;
        });
        s.onReq(539159, PBatchShareThirdPartyReq.class, (c, q) -> {
            PBatchShareThirdPartyResp r = Wire.echo(q, PBatchShareThirdPartyResp.class);
            r.f1fail_map = new HashMap<>();
            for (int type : q.f2third_party_type_to_share) {
                if (!of(s, q.f0uid).containsKey(type)) r.f1fail_map.put(type, 404);
            }
            return r;
        });
    }

    private static Map<Integer, String> of(StubServer s, int uid) {
        Map<Integer, String> m = s.bindings.get(uid);
        if (m == null) s.bindings.put(uid, m = new HashMap<>());
        return m;
    }
}
