/*
 * Holds a folder's path, photo md5s, cover photo and photo counts.
 */
package com.yy.yyalbum.photo;

import java.util.List;

public class FolderGroup {
  public String path;
  public List<String> photoMd5s;
  public PhotoInfo cover;
  public int totalCount;
  public int cloudCount;
}
