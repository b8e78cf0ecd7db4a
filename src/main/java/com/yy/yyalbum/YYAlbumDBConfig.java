/*
 * Describes the app's SQLite database to VLDBManager: its schema version, a setting applied on
 * open, the full schema for a new database and the steps that bring older files forward. dbCreate
 * builds every table at version 7 directly, including the columns, indexes and upload-block table
 * that dbUpgrade adds one version at a time. The IM tables and the uploaded-block table are
 * created by helpers in their own classes. Photo metadata is keyed by md5, and several tables link
 * to it through a photo_md5 column.
 */
package com.yy.yyalbum;

import android.database.sqlite.SQLiteDatabase;

import com.yy.yyalbum.file.util.UploadedBlockUtil;
import com.yy.yyalbum.im.db.tables.ChatTable;
import com.yy.yyalbum.im.db.tables.ContactInfoTable;
import com.yy.yyalbum.im.db.tables.MessageTable;
import com.yy.yyalbum.vl.VLDBManager;

public class YYAlbumDBConfig implements VLDBManager.VLDBConfig {

    /**
     * Must equal the highest step in dbUpgrade. Raising it means adding a step there and making
     * the same change in dbCreate, since dbCreate alone holds the full current schema.
     */
    private static final int DB_VERSION = 7;
    
    @Override
    public int dbVersion() {
        return DB_VERSION;
    }

    @Override
    public void dbOpen(SQLiteDatabase db) {
        // temp_store = MEMORY keeps SQLite's temporary tables and indices in memory rather than in
        // files.
        db.execSQL("PRAGMA temp_store = MEMORY");
        db.rawQuery("PRAGMA journal_mode = OFF", null);
        db.rawQuery("PRAGMA synchronous = OFF", null);
    }

    @Override
    public void dbCreate(SQLiteDatabase db) {
        // Statements run in sequence without IF NOT EXISTS, so this expects an empty database.
        // execSQL throws SQLException on the first failing statement, and the statements after it
        // never run.
        String sql;

        // all photo
        sql = new StringBuilder()
                .append(" CREATE TABLE photo_info (")
                .append(" photo_md5 TEXT primary key not null,")
                .append(" type INTEGER not null default 0,")
                .append(" width INTEGER not null default 0,")
                .append(" height INTEGER not null default 0,")
                .append(" size INTEGER not null default 0,")
                .append(" gtime INTEGER not null default 0,")
                .append(" otime INTEGER not null default 0,")
                .append(" camera TEXT not null default '',")
                .append(" rotate INTEGER not null default 0,")    // 照片旋转角度
                .append(" latitude INTEGER not null default 0,")
                .append(" longitude INTEGER not null default 0,")
                .append(" altitude INTEGER not null default 0,")
                .append(" face_detected INTEGER not null default 0,")
                .append(" face_lib_ver INTEGER not null default 0,")
                .append(" face_detected_local INTEGER not null default 0,")
                .append(" formated_addr TEXT not null default '',")
                .append(" country TEXT not null default '',")
                .append(" province TEXT not null default '',")
                .append(" city TEXT not null default '',")
                .append(" district TEXT not null default '',")
                .append(" street TEXT not null default '',")
                .append(" street_no TEXT not null default '',")
                .append(" scenic_spots TEXT not null default '',")
                .append(" poi_nearest TEXT not null default '',")
                .append(" poi_group TEXT not null default '',")
                .append(" inlocal INTEGER not null default 0,")
                .append(" incloud INTEGER not null default 0,")
                .append(" is_privacy INTEGER not null default 0,")  // 是否隐私照片
                .append(" is_misc INTEGER not null default 0,")  // 是否杂乱照片
                .append(" seq INTEGER not null default 0")
                .append(" );").toString();
        // photo_info has one row per photo_md5. Every other column defaults to 0 or '', so an
        // insert may give only the key.
        db.execSQL(sql);

        // local file
        sql = new StringBuilder()
                .append(" CREATE TABLE file_info (")
                .append(" id INTEGER not null primary key,")
                .append(" path TEXT not null default '',")
                .append(" photo_md5 TEXT not null default '',")
                .append(" mime_type TEXT not null default '',")
                .append(" type INT not null default 0,")
                .append(" lastmodification INTEGER not null default 0")
                .append(" );").toString();
        // file_info ties a file path to its photo through photo_md5; nothing makes photo_md5
        // unique here, so several files may point at one photo row.
        db.execSQL(sql);

        // upload file list
        sql = new StringBuilder()
                .append("CREATE TABLE upload_list (")
                .append("uid INTEGER,")
                .append("groupid INTEGER, ")
                .append("photo_md5 TEXT NOT NULL,")
                .append("image_cat TEXT NOT NULL,")
                .append("op_type INTEGER,")
                .append("upload_status INTEGER,")
                .append("uploaded_size INTEGER,")
                .append("upload_flag INTEGER, ")
                .append("PRIMARY KEY (uid,groupid,photo_md5) ")
                .append(");")
                .toString();
        // upload_list allows one entry per uid, groupid and photo_md5. Only photo_md5 and
        // image_cat are required, and the status and size columns have no defaults, so they stay
        // NULL unless written.
        db.execSQL(sql);

        // local face info
        sql = "CREATE TABLE face_info (" +
                "face_id TEXT PRIMARY KEY not null," +
                "face_md5 TEXT not null default ''," +
                "photo_md5 TEXT not null default ''," +
                "time INTEGER not null default 0," +
                "scan_round INTEGER not null default 0," +
                "age INTEGER not null default 0," +
                "sex INTEGER not null default 0," +
                "confidence INTEGER not null default 0," +
                "yaw INTEGER not null default 0," +
                "pitch INTEGER not null default 0," +
                "rip INTEGER not null default 0," +
                "width INTEGER not null default 0," +
                "height INTEGER not null default 0," +
                "rect_in_photo TEXT not null default ''," +
                "rect_in_face TEXT not null default ''," +
                "rotate INTEGER not null default 0," +
                "is_grouped INTEGER not null default 0," +
                "incloud INTEGER not null default 0," +
                "seq INTEGER not null default 0," +
                "lib_ver INTEGER not null default 0" +
                ");";
        // face_info rows are keyed by face_id and point to their source photo through photo_md5,
        // so one photo can have many faces.
        db.execSQL(sql);

        // local album info
        sql = "CREATE TABLE album_info (" +
                "album_id INTEGER PRIMARY KEY not null default 0," +
                "album_type INTEGER not null default 0," +
                "creater_uid INTEGER not null default 0," +
                "creater_time INTEGER not null default 0," +
                "birthdate INTEGER not null default 0," +
                "sex INTEGER not null default 0," +
                "name TEXT not null default ''," +
                "description TEXT default ''," +
                "cover TEXT default ''," +
                "members TEXT default ''" +
                ");";
        // In album_info only description, cover and members may be NULL; every other column is NOT
        // NULL with a default.
        db.execSQL(sql);

        // local album photo info
        sql = "CREATE TABLE album_photo (" +
                "album_id INTEGER not null default 0," +
                "photo_md5 TEXT not null default ''," +
                "extra TEXT default ''," +    // 附加信息
                "from_uid INTEGER not null default 0," +
                "group_time INTEGER not null default 0," +
                "incloud INTEGER not null default 0," +
                "seq INTEGER not null default 0," +
                "is_new INTEGER not null default 0," +
                "PRIMARY KEY (album_id, photo_md5)" +
                ");";
        // The composite key lets a photo appear at most once per album. The extra column is also
        // added by upgrade step 3 for older files.
        db.execSQL(sql);

        // cache photo
        sql = new StringBuilder()
                .append(" CREATE TABLE photo_cache (")
                .append(" photo_md5 TEXT primary key not null,")
                .append(" type INTEGER not null default 0,")
                .append(" width INTEGER not null default 0,")
                .append(" height INTEGER not null default 0,")
                .append(" size INTEGER not null default 0,")
                .append(" gtime INTEGER not null default 0,")
                .append(" otime INTEGER not null default 0,")
                .append(" camera TEXT not null default '',")
                .append(" rotate INTEGER not null default 0,")    // 照片旋转角度
                .append(" latitude INTEGER not null default 0,")
                .append(" longitude INTEGER not null default 0,")
                .append(" altitude INTEGER not null default 0,")
                .append(" face_detected INTEGER not null default 0,")
                .append(" face_lib_ver INTEGER not null default 0,")
                .append(" face_detected_local INTEGER not null default 0,")
                .append(" formated_addr TEXT not null default '',")
                .append(" country TEXT not null default '',")
                .append(" province TEXT not null default '',")
                .append(" city TEXT not null default '',")
                .append(" district TEXT not null default '',")
                .append(" street TEXT not null default '',")
                .append(" street_no TEXT not null default '',")
                .append(" scenic_spots TEXT not null default '',")
                .append(" poi_nearest TEXT not null default '',")
                .append(" poi_group TEXT not null default '',")
                .append(" inlocal INTEGER not null default 0,")
                .append(" incloud INTEGER not null default 0,")
                .append(" is_privacy INTEGER not null default 0,")  // 是否隐私照片
                .append(" is_misc INTEGER not null default 0,")  // 是否杂乱照片
                .append(" seq INTEGER not null default 0")
                .append(" );").toString();
        // photo_cache repeats photo_info's column list exactly. Upgrade steps 2 and 6 alter both
        // tables, so a new photo column belongs in both.
        db.execSQL(sql);

        // invitation list
        sql = "CREATE TABLE invitation_list (" +
                "from_uid INTEGER not null default 0," +
                "from_name TEXT not null default ''," +
                "to_uid INTEGER not null default 0," +
                "album_id INTEGER not null default 0," +
                "album_name TEXT not null default ''," +
                "album_owner INTEGER not null default 0," +
                "type INTEGER not null default 0," +
                "status INTEGER not null default 0," +
                "timestamp INTEGER not null default 0," +
                "PRIMARY KEY (from_uid, to_uid, album_id, type)" +
                ")";
        // The key is sender, receiver, album and type, so one pair of users can hold one
        // invitation of each type per album.
        db.execSQL(sql);

        // 异步请求表
        sql = "CREATE TABLE async_req (" +
                "id INTEGER PRIMARY KEY not null," +
                "seq INTEGER not null," +
                "req_uri INTEGER not null," +
                "data TEXT not null," +
                "res_uri INTEGER not null" +
                ")";
        // async_req has no defaults, so every insert must supply seq, req_uri, data and res_uri.
        db.execSQL(sql);
        
        // 帖子消息表
        sql = "CREATE TABLE post_message (" +
              "id INTEGER PRIMARY KEY autoincrement, " +
              "type INTEGER NOT NULL, " +
              "uid INTEGER NOT NULL, " +
              "icon_url TEXT NOT NULL DEFAULT '', " +
              "name TEXT NOT NULL DEFAULT '', " +
              "post_id INTEGER NOT NULL, " +            // 贴子id
              "photo_md5 TEXT NOT NULL DEFAULT '', " +  // 照片md5
              "content TEXT NOT NULL DEFAULT '', " +    // 内容
              "timestamp INTEGER NOT NULL DEFAULT 0, " + // 时间戳
              "read INTEGER NOT NULL DEFAULT 0, " +     // 是否已读
              "updated_at INTEGER DEFAULT 0" +
              ")";
        // AUTOINCREMENT keeps post_message ids from being reused after rows are deleted.
        // updated_at is the only column that may be NULL.
        db.execSQL(sql);
        
        // These are descending gtime indexes on both photo tables. Upgrade step 7 creates the same
        // names for older files, so fresh and upgraded databases end with identical indexes.
        db.execSQL("create index photo_info_time_idx on photo_info(gtime desc)");
        db.execSQL("create index photo_cache_time_idx on photo_cache(gtime desc)");

        // The message, chat and contact tables are defined by their own classes.
        MessageTable.onCreate(db);
        ChatTable.onCreate(db);
        ContactInfoTable.onCreate(db);

        // Upgrade step 5 calls this too, so the block table exists whether the file was created at
        // version 7 or upgraded past 5.
        UploadedBlockUtil.onCreate(db);
    }

    @Override
    public void dbUpgrade(SQLiteDatabase db, int version) {
        // Applies only the step for the exact version passed, and one call never runs two steps.
        // Moving a file from version 4 to 7 therefore needs calls for 5, 6 and 7 in that order,
        // and versions 1 and 4 have no step here. A step run twice fails, because ADD COLUMN on an
        // existing column and CREATE INDEX on an existing name both raise errors.
        if (version == 2) {
            db.execSQL("alter table photo_info add column face_detected_local INTEGER not null default 0");
            db.execSQL("alter table photo_cache add column face_detected_local INTEGER not null default 0");
        }

        if (version == 3) {
            // The new column is nullable with default '', the same as in dbCreate.
            db.execSQL("alter table album_photo add column extra TEXT default ''");
        }
        
        if (version == 5) {
            // 上传block数据表
            UploadedBlockUtil.onCreate(db);
        }

        if (version == 6) {
            // A NOT NULL column can be added here because it has a default, which fills the
            // existing rows with 0.
            db.execSQL("alter table photo_info add column face_lib_ver INTEGER not null default 0");
            db.execSQL("alter table photo_cache add column face_lib_ver INTEGER not null default 0");
        }

        if (version == 7) {
            db.execSQL("create index photo_info_time_idx on photo_info(gtime desc)");
            db.execSQL("create index photo_cache_time_idx on photo_cache(gtime desc)");
        }
    }
}
