/*
 * Plain data holder for an invitation: sender, recipient, album id, owner and name, type, reply
 * status and timestamp. Its static builders fill every field in one call.
 */
package com.yy.yyalbum.album;

public class InvitationInfo {
    /**
     * Values meant for the status field; TYPE_ALBUM is the only type value defined here.
     */
    public static final int STATUS_NO_REPLY = 0x0;
    public static final int STATUS_ACCEPTED =  0x1;
    public static final int STATUS_DECLINED  = 0x2;

    public static final int TYPE_ALBUM = 0x0;

    public int fromUid;
    public String fromName;
    public int toUid;
    public long albumId;
    public int albumOwner;
    public String albumName;
    public int type;
    public int status;
    public long timeStamp;

    /**
     * Shortcut for album invitations: fixes type to TYPE_ALBUM and passes every other argument
     * through unchanged.
     */
    public static InvitationInfo buildAlbumInvitationInfo(int fromUid, String fromName, int toUid,
                   long albumId, int albumOnwer, String albumName, int status, long timeStamp) {
        return bulidInvitationInfo(fromUid, fromName, toUid, albumId, albumOnwer, albumName,
                TYPE_ALBUM, status, timeStamp);
    }

    /**
     * Copies each argument into a new instance with no checks, so null names or any int status are
     * stored as given.
     */
    public static InvitationInfo bulidInvitationInfo(int fromUid, String fromName, int toUid,
        long albumId, int albumOwner, String albumName, int type, int status, long timeStamp){
        InvitationInfo inviteInfo = new InvitationInfo();
        inviteInfo.fromUid = fromUid;
        inviteInfo.fromName = fromName;
        inviteInfo.toUid = toUid;
        inviteInfo.albumId = albumId;
        inviteInfo.albumOwner = albumOwner;
        inviteInfo.albumName = albumName;
        inviteInfo.type = type;
        inviteInfo.status = status;
        inviteInfo.timeStamp = timeStamp;
        return inviteInfo;
    }
}
