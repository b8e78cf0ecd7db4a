// Stand-in for the app's servers: the app-data requests (photos, faces, albums with their members
// and notifies, user data), kept in memory. Every change takes the next number of one change
// counter, which the change-by-seq requests page through; a deleted photo, face or album photo
// stays with its MASK_DELETED bit set so the clients' syncs see the deletion.
package stubserver;

import com.yy.yyalbum.album.proto.*;
import com.yy.yyalbum.face.proto.*;
import com.yy.yyalbum.photo.proto.*;
import com.yy.yyalbum.proto.YYMash;
import com.yy.yyalbum.user.proto.PGetUserDataReq;
import com.yy.yyalbum.user.proto.PGetUserDataResp;
import com.yy.yyalbum.user.proto.PSetUserDataReq;
import com.yy.yyalbum.user.proto.PSetUserDataResp;
import com.yy.yyalbum.proto.cmn.PAlbumInfo;
import com.yy.yyalbum.proto.cmn.PAlbumPhoto;
import com.yy.yyalbum.proto.cmn.PFaceInfo;
import com.yy.yyalbum.proto.cmn.PPhotoData;
import com.yy.yyalbum.proto.cmn.PPhotoInfo;
import com.yy.yyalbum.proto.cmn.PPoiInfo;
import com.yy.yyalbum.proto.cmn.PReqBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToLongFunction;

final class AppData {
    private AppData() {
    }

    static void install(final StubServer s) {
        photos(s);
        faces(s);
        albums(s);
        // user data: the space quota and bonus tasks, kept as the JSON text the app stores
        s.onReq(799773, PGetUserDataReq.class, (c, q) -> {
            PGetUserDataResp r = Wire.echo(q, PGetUserDataResp.class);
            r.f2val = of(s.userData, q.f0uid).get(q.f1key);
            return r;
        });
        s.onReq(799261, PSetUserDataReq.class, (c, q) -> {
            of(s.userData, q.f0uid).put(q.f1key, q.f2val);
            return Wire.echo(q, PSetUserDataResp.class);
        });
    }

    /** The items changed after seq, oldest change first, at most limit of them. */
    static <T> List<T> after(Collection<T> all, ToLongFunction<T> seqOf, long seq, int limit) {
        List<T> l = new ArrayList<>();
        for (T t : all) {
            if (seqOf.applyAsLong(t) > seq) l.add(t);
        }
        l.sort(Comparator.comparingLong(seqOf));
        return l.size() > limit ? new ArrayList<>(l.subList(0, limit)) : l;
    }

    static <V> Map<String, V> of(Map<Integer, Map<String, V>> m, int uid) {
        Map<String, V> v = m.get(uid);
        if (v == null) m.put(uid, v = new LinkedHashMap<>());
        return v;
    }

    private static void photos(final StubServer s) {
        s.onReq(771357, PAddPhotoReq.class, (c, q) -> {
            PPhotoInfo p = q.f1photo_info;
            p.fdmask &= ~PPhotoInfo.MASK_DELETED;
            p.ffseq_no = ++s.seq;
            of(s.photos, q.f0uid).put(p.f0photo_md5, p);
            return Wire.echo(q, PAddPhotoResp.class);
        });
        s.onReq(771869, PDeletePhotoReq.class, (c, q) -> {
            PDeletePhotoResp r = Wire.echo(q, PDeletePhotoResp.class);
            PPhotoInfo p = of(s.photos, q.f0uid).get(q.f1photo_md5);
            if (p == null) {
                r.b2err = 404;
            } else {
                p.fdmask |= PPhotoInfo.MASK_DELETED;
                r.f2seq_no = p.ffseq_no = ++s.seq;
            }
            return r;
        });
        s.onReq(777757, PGetPhotoInfoReq.class, (c, q) -> {
            PGetPhotoInfoResp r = Wire.echo(q, PGetPhotoInfoResp.class);
            r.f2photo_info = live(of(s.photos, q.f0uid).get(q.f1photo_md5));
            if (r.f2photo_info == null) {
                r.b2err = 404;
                r.f2photo_info = new PPhotoInfo();
                r.f2photo_info.fcpoi = new PPoiInfo();
            }
            return r;
        });
        s.onReq(778269, PGetPhotoInfoListReq.class, (c, q) -> {
            PGetPhotoInfoListResp r = Wire.echo(q, PGetPhotoInfoListResp.class);
            r.f1photo_list = new ArrayList<>();
            for (String md5 : q.f1photo_md5s) {
                PPhotoInfo p = live(of(s.photos, q.f0uid).get(md5));
                if (p != null) r.f1photo_list.add(p);
            }
            return r;
        });
        s.onReq(780829, PGetPhotoChangeBySeqReq.class, (c, q) -> {
            PGetPhotoChangeBySeqResp r = Wire.echo(q, PGetPhotoChangeBySeqResp.class);
            r.f3photo_list = after(of(s.photos, q.f0uid).values(), p -> p.ffseq_no, q.f1seq_no, q.f2limit);
            return r;
        });
        s.onReq(773405, PUpdatePhotoMaskReq.class, (c, q) -> {
            PUpdatePhotoMaskResp r = Wire.echo(q, PUpdatePhotoMaskResp.class);
            r.f3seq_no = change(s, q.f0uid, q.f1photo_md5, p -> p.fdmask = mask(p.fdmask, q.f2mask));
            r.b2err = r.f3seq_no == 0 ? 404 : 0;
            return r;
        });
        s.onReq(772381, PUpdatePhotoPoiReq.class, (c, q) -> {
            PUpdatePhotoPoiResp r = Wire.echo(q, PUpdatePhotoPoiResp.class);
            r.f3seq_no = change(s, q.f0uid, q.f1photo_md5, p -> p.fcpoi = q.f2poi_info);
            r.b2err = r.f3seq_no == 0 ? 404 : 0;
            return r;
        });
        s.onReq(772893, PUpdatePhotoPoiGroupReq.class, (c, q) -> {
            PUpdatePhotoPoiGroupResp r = Wire.echo(q, PUpdatePhotoPoiGroupResp.class);
            r.f3seq_no = change(s, q.f0uid, q.f1photo_md5, p -> p.fepoi_group = q.f2poi_group);
            r.b2err = r.f3seq_no == 0 ? 404 : 0;
            return r;
        });
        s.onReq(798237, PBatchUpdatePhotoMaskReq.class, (c, q) -> {
            PBatchUpdatePhotoMaskResp r = Wire.echo(q, PBatchUpdatePhotoMaskResp.class);
            r.f2succeed_photos = new ArrayList<>();
            r.f3fail_photos = new ArrayList<>();
            for (Map.Entry<String, Integer> e : q.f1mask_map.entrySet()) {
                long n = change(s, q.f0uid, e.getKey(), p -> p.fdmask = mask(p.fdmask, e.getValue()));
                (n == 0 ? r.f3fail_photos : r.f2succeed_photos).add(e.getKey());
                r.f1seq_no = Math.max(r.f1seq_no, n);
            }
            return r;
        });
        s.onReq(797213, PBatchUpdatePhotoPoiReq.class, (c, q) -> {
            PBatchUpdatePhotoPoiResp r = Wire.echo(q, PBatchUpdatePhotoPoiResp.class);
            r.f2succeed_photos = new ArrayList<>();
            r.f3fail_photos = new ArrayList<>();
            for (Map.Entry<String, PPoiInfo> e : q.f1poi_map.entrySet()) {
                long n = change(s, q.f0uid, e.getKey(), p -> p.fcpoi = e.getValue());
                (n == 0 ? r.f3fail_photos : r.f2succeed_photos).add(e.getKey());
                r.f1seq_no = Math.max(r.f1seq_no, n);
            }
            return r;
        });
        s.onReq(797725, PBatchUpdatePhotoPoiGroupReq.class, (c, q) -> {
            PBatchUpdatePhotoPoiGroupResp r = Wire.echo(q, PBatchUpdatePhotoPoiGroupResp.class);
            r.f2succeed_photos = new ArrayList<>();
            r.f3fail_photos = new ArrayList<>();
            for (Map.Entry<String, String> e : q.f1poi_map.entrySet()) {
                long n = change(s, q.f0uid, e.getKey(), p -> p.fepoi_group = e.getValue());
                (n == 0 ? r.f3fail_photos : r.f2succeed_photos).add(e.getKey());
                r.f1seq_no = Math.max(r.f1seq_no, n);
            }
            return r;
        });
    }

    private static PPhotoInfo live(PPhotoInfo p) {
        return p == null || PPhotoInfo.isCloudDeleted(p.fdmask) ? null : p;
    }

    /** A new mask keeps the server's deleted bit. */
    private static int mask(int old, int mask) {
        return (mask & ~PPhotoInfo.MASK_DELETED) | (old & PPhotoInfo.MASK_DELETED);
    }

    /** Applies f to uid's photo md5 and gives it the next seq; 0 when there is no such photo. */
    private static long change(StubServer s, int uid, String md5, java.util.function.Consumer<PPhotoInfo> f) {
        PPhotoInfo p = live(of(s.photos, uid).get(md5));
        if (p == null) return 0;
        f.accept(p);
        return p.ffseq_no = ++s.seq;
    }

    private static void faces(final StubServer s) {
        s.onReq(769309, PAddFaceReq.class, (c, q) -> {
            for (PFaceInfo f : q.f1face_list) {
                f.fhmask &= ~PFaceInfo.MASK_DELETED;
                f.fiseq_no = ++s.seq;
                of(s.faces, q.f0uid).put(f.f1face_id, f);
            }
            PAddFaceResp r = Wire.echo(q, PAddFaceResp.class);
            r.f2se1_no = s.seq;
            return r;
        });
        s.onReq(769821, PDeleteFaceReq.class, (c, q) -> {
            PDeleteFaceResp r = Wire.echo(q, PDeleteFaceResp.class);
            for (String id : q.f1face_id_list) {
                PFaceInfo f = of(s.faces, q.f0uid).get(id);
                if (f != null) {
                    f.fhmask |= PFaceInfo.MASK_DELETED;
                    r.f2seq_no = f.fiseq_no = ++s.seq;
                }
            }
            return r;
        });
        s.onReq(770333, PSetFaceTagStatusReq.class, (c, q) -> {
            PSetFaceTagStatusResp r = Wire.echo(q, PSetFaceTagStatusResp.class);
            for (String id : q.f1face_id_list) {
                PFaceInfo f = of(s.faces, q.f0uid).get(id);
                if (f != null) {
                    f.fhmask = (q.f2mask & ~PFaceInfo.MASK_DELETED) | (f.fhmask & PFaceInfo.MASK_DELETED);
                    r.f3seq_no = f.fiseq_no = ++s.seq;
                }
            }
            return r;
        });
        s.onReq(780317, PGetFaceChangeBySeqReq.class, (c, q) -> {
            PGetFaceChangeBySeqResp r = Wire.echo(q, PGetFaceChangeBySeqResp.class);
            r.f3face_list = after(of(s.faces, q.f0uid).values(), f -> f.fiseq_no, q.f1seq_no, q.f2limit);
            return r;
        });
        // Nothing here can compare faces: the candidates offered are the user's other faces not
        // yet put in a person, a page at a time.
        s.onReq(770845, PGetSimilarFacesReq.class, (c, q) -> {
            List<String> all = new ArrayList<>();
            for (PFaceInfo f : of(s.faces, q.f0uid).values()) {
                if ((f.fhmask & (PFaceInfo.MASK_DELETED | PFaceInfo.MASK_GROUPED)) == 0
                        && !q.f1face_list.contains(f.f1face_id)) all.add(f.f1face_id);
            }
            PGetSimilarFacesResp r = Wire.echo(q, PGetSimilarFacesResp.class);
            r.f4total_count = all.size();
            int from = Math.min(all.size(), Math.max(0, q.f2page_index * q.f3page_size));
            r.f5similar_faces = new ArrayList<>(all.subList(from, Math.min(all.size(), from + q.f3page_size)));
            return r;
        });
    }

    private static void albums(final StubServer s) {
        s.onReq(773917, PCreateAlbumReq.class, (c, q) -> {
            PAlbumInfo a = new PAlbumInfo();
            a.f0album_id = q.f2album_id;
            a.f1album_type = q.f1album_type;
            a.f2creater_uid = q.f0uid;
            a.f3create_time = System.currentTimeMillis();
            a.f4birthdate = q.f3birthdate;
            a.f5sex = q.f4sex;
            a.f6name = q.f5name;
            a.f7cover_md5 = q.f7cover_md5;
            a.f8members = new ArrayList<>();
            a.fcreserved = q.f6description;
            s.albums.put(a.f0album_id, a);
            PCreateAlbumResp r = Wire.echo(q, PCreateAlbumResp.class);
            r.f1album = a;
            return r;
        });
        s.onReq(774429, PDeleteAlbumReq.class, (c, q) -> {
            PAlbumInfo a = s.albums.get(q.f1album_id);
            if (a != null && a.f2creater_uid == q.f0uid) {
                s.albums.remove(q.f1album_id);
                s.albumPhotos.remove(q.f1album_id);
            } else if (a != null) {
                a.f8members.remove((Integer) q.f0uid);
            }
            return Wire.echo(q, PDeleteAlbumResp.class);
        });
        s.onReq(774941, PAddPhotoToAlbumReq.class, (c, q) -> {
            PAddPhotoToAlbumResp r = Wire.echo(q, PAddPhotoToAlbumResp.class);
            PAlbumInfo a = s.albums.get(q.f2album_id);
            if (a == null) {
                r.b2err = 404;
                return r;
            }
            for (PPhotoData d : q.f3photos) {
                PAlbumPhoto p = new PAlbumPhoto();
                p.f0photo_md5 = d.f0photo_md5;
                p.f1extra = d.f1extra;
                p.f2from_uid = q.f0uid;
                PPhotoInfo own = of(s.photos, q.f0uid).get(d.f0photo_md5);
                p.f3group_time = own == null ? 0 : own.f5group_time;
                r.f4seq_no = p.f5seq_no = ++s.seq;
                albumPhotos(s, a.f0album_id).put(p.f0photo_md5, p);
            }
            PAddPhotoToAlbumNotify n = Wire.make(PAddPhotoToAlbumNotify.class);
            n.f0uid = q.f0uid;
            n.f1album_id = a.f0album_id;
            n.f2album_name = a.f6name;
            n.f3photo_count = q.f3photos.size();
            n.f4timestamp = System.currentTimeMillis();
            notify(s, a, q.f0uid, 775453, n);
            return r;
        });
        s.onReq(775709, PRemovePhotoFromAlbumReq.class, (c, q) -> {
            PRemovePhotoFromAlbumResp r = Wire.echo(q, PRemovePhotoFromAlbumResp.class);
            PAlbumInfo a = s.albums.get(q.f2album_id);
            if (a == null) {
                r.b2err = 404;
                return r;
            }
            for (String md5 : q.f3photos) {
                PAlbumPhoto p = albumPhotos(s, a.f0album_id).get(md5);
                if (p != null) {
                    p.f4mask |= PAlbumPhoto.MASK_DELETED;
                    r.f4seq_no = p.f5seq_no = ++s.seq;
                }
            }
            PRemovePhotoFromAlbumNotify n = Wire.make(PRemovePhotoFromAlbumNotify.class);
            n.f0uid = q.f0uid;
            n.f1album_id = a.f0album_id;
            n.f2album_name = a.f6name;
            n.f3photo_count = q.f3photos.size();
            n.f4timestamp = System.currentTimeMillis();
            notify(s, a, q.f0uid, 776221, n);
            return r;
        });
        s.onReq(776477, PUpdateAlbumInfoReq.class, (c, q) -> {
            PUpdateAlbumInfoResp r = Wire.echo(q, PUpdateAlbumInfoResp.class);
            PAlbumInfo a = s.albums.get(q.f1album_id);
            if (a == null) {
                r.b2err = 404;
                return r;
            }
            a.f4birthdate = q.f2attrs.f0birthdate;
            a.f5sex = q.f2attrs.f1sex;
            a.f6name = q.f2attrs.f2name;
            a.f7cover_md5 = q.f2attrs.f3cover_md5;
            notify(s, a, q.f0uid, 776989, Wire.echo(q, PUpdateAlbumInfoNotify.class));
            return r;
        });
        s.onReq(778781, PGetAlbumInfoReq.class, (c, q) -> {
            PGetAlbumInfoResp r = Wire.echo(q, PGetAlbumInfoResp.class);
            r.f2album_info = s.albums.get(q.f1album_id);
            if (r.f2album_info == null) {
                r.b2err = 404;
                r.f2album_info = new PAlbumInfo();
            } else {
                count(s, r.f2album_info);
            }
            return r;
        });
        s.onReq(779293, PGetAlbumInfoListReq.class, (c, q) -> {
            PGetAlbumInfoListResp r = Wire.echo(q, PGetAlbumInfoListResp.class);
            r.f2album_list = new ArrayList<>();
            for (PAlbumInfo a : s.albums.values()) {
                if (a.f1album_type == q.f1album_type && (a.f2creater_uid == q.f0uid || a.f8members.contains(q.f0uid))) {
                    r.f2album_list.add(count(s, a));
                }
            }
            return r;
        });
        s.onReq(781341, PGetAlbumPhotoChangeBySeqReq.class, (c, q) -> {
            PGetAlbumPhotoChangeBySeqResp r = Wire.echo(q, PGetAlbumPhotoChangeBySeqResp.class);
            r.f4photos = after(albumPhotos(s, q.f1album_id).values(), p -> p.f5seq_no, q.f2seq_no, q.f3limit);
            return r;
        });
        s.onReq(781853, PInviteAlbumMemberReq.class, (c, q) -> {
            PInviteAlbumMemberResp r = Wire.echo(q, PInviteAlbumMemberResp.class);
            PAlbumInfo a = s.albums.get(q.f2album_id);
            if (a == null) {
                r.b2err = 404;
                return r;
            }
            PInviteAlbumMemberNotify n = Wire.make(PInviteAlbumMemberNotify.class);
            n.f0owner_uid = q.f0owner_id;
            n.f1owner_name = name(s, q.f0owner_id);
            n.f2member_uid = q.f1member_uid;
            n.f3album_id = a.f0album_id;
            n.f4album_name = a.f6name;
            n.f5timestamp = System.currentTimeMillis();
            s.push(q.f1member_uid, q.f0owner_id, YYMash.mash(n, 782365));
            return r;
        });
        // An answer to an invitation, or (reply 0 from a QR code) a request to join: either way
        // 0 puts the sender in the album.
        s.onReq(783389, PReplyMemberInvitationReq.class, (c, q) -> {
            PReplyMemberInvitationResp r = Wire.echo(q, PReplyMemberInvitationResp.class);
            PAlbumInfo a = s.albums.get(q.f2album_id);
            if (a == null) {
                r.b2err = 404;
                return r;
            }
            long now = System.currentTimeMillis();
            PMemberInvitationReplyNotify n = Wire.make(PMemberInvitationReplyNotify.class);
            n.f0owner_uid = q.f1owner_uid;
            n.f1member_uid = q.f0uid;
            n.f2member_name = name(s, q.f0uid);
            n.f3album_id = a.f0album_id;
            n.f4album_name = a.f6name;
            n.f5reply = q.f3reply;
            n.f6timestamp = now;
            s.push(q.f1owner_uid, q.f0uid, YYMash.mash(n, 783901));
            if (q.f3reply == 0 && q.f0uid != a.f2creater_uid && !a.f8members.contains(q.f0uid)) {
                PNewMemberNotify m = Wire.make(PNewMemberNotify.class);
                m.f0owner_uid = a.f2creater_uid;
                m.f1member_uid = q.f0uid;
                m.f2member_name = n.f2member_name;
                m.f3album_id = a.f0album_id;
                m.f4album_name = a.f6name;
                m.f5timestamp = now;
                for (int uid : members(a)) {
                    if (uid != q.f1owner_uid) s.push(uid, q.f0uid, YYMash.mash(m, 784157));
                }
                a.f8members.add(q.f0uid);
            }
            return r;
        });
        s.onReq(782621, PDeleteAlbumMemberReq.class, (c, q) -> {
            PDeleteAlbumMemberResp r = Wire.echo(q, PDeleteAlbumMemberResp.class);
            PAlbumInfo a = s.albums.get(q.f2album_id);
            if (a == null || !a.f8members.contains(q.f1member_uid)) {
                r.b2err = 404;
                return r;
            }
            PDeleteAlbumMemberNotify n = Wire.echo(q, PDeleteAlbumMemberNotify.class);
            n.f2member_uid = q.f1member_uid;
            n.f3album_id = a.f0album_id;
            n.f1owner_name = name(s, q.f0owner_id);
            n.f4album_name = a.f6name;
            n.f5timestamp = System.currentTimeMillis();
            notify(s, a, q.f0owner_id, 783133, n);
            a.f8members.remove((Integer) q.f1member_uid);
            return r;
        });
    }

    static Map<String, PAlbumPhoto> albumPhotos(StubServer s, long albumId) {
        Map<String, PAlbumPhoto> m = s.albumPhotos.get(albumId);
        if (m == null) s.albumPhotos.put(albumId, m = new LinkedHashMap<>());
        return m;
    }

    private static PAlbumInfo count(StubServer s, PAlbumInfo a) {
        a.f9photo_count = 0;
        for (PAlbumPhoto p : albumPhotos(s, a.f0album_id).values()) {
            if (!PAlbumPhoto.isCloudDeleted(p.f4mask)) a.f9photo_count++;
        }
        return a;
    }

    private static Set<Integer> members(PAlbumInfo a) {
        Set<Integer> all = new HashSet<>(a.f8members);
        all.add(a.f2creater_uid);
        return all;
    }

    /** Pushes a notify to the album's creator and members, all but the one who made the change. */
    private static void notify(StubServer s, PAlbumInfo a, int from, int uri, PReqBase n) {
        for (int uid : members(a)) {
            if (uid != from) s.push(uid, from, YYMash.mash(n, uri));
        }
    }

    static String name(StubServer s, int uid) {
        StubServer.Account a = s.accounts.get(uid);
        return a == null || a.info.f2name == null ? "" : a.info.f2name;
    }
}
