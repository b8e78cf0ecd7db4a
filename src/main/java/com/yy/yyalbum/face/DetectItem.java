/*
 * Plain holder for a photo's path, md5, time and round.
 */
package com.yy.yyalbum.face;

public class DetectItem {

    public String filePath;
    public String md5;
    public int gtime;
    public int curRound;

}
