/*
 * Plain record of one file's md5, path and MIME type.
 */
package com.yy.yyalbum.photo;

public class FileInfo {
  public String mMd5;
  public String mPath;
  public String mMimeType;
  public FileInfo() {
  }
}
