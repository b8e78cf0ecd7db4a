package com.yy.yyalbum.photo;

/**
 * Location details for a photo.
 */
public class PoiInfo
{
    public String mCountry; //国家
    public String mProvince; //省份
    public String mCity; //城市
    public String mDistrict; //区县
    public String mStreet;  //街道
    public String mStreetNo; //街道号
    public String mFormatedAddr; //规范化的地址
    public String mScenicSpots; //景点名称
    public String mPoiGroup; //poi组
    public String mPoiNearest; //最近poi
}
