/*
 * Mirrors a PoiInfo's nine address strings, copying them in through the constructor and back out
 * through toPoiInfo; the poi group is not among them, so PPhotoInfo carries it in its own field.
 */
package com.yy.yyalbum.proto.cmn;

import com.yy.yyalbum.photo.PoiInfo;
import com.yy.yyalbum.proto.TypeProvider;

import java.lang.reflect.Field;

public class PPoiInfo implements TypeProvider {
    /**
     * The no-argument constructor leaves every field null.
     */
    public PPoiInfo() {

    }

    /**
     * info must be non-null; the strings are shared by reference, not copied.
     */
    public PPoiInfo(PoiInfo info) {
        f0country = info.mCountry;
        f1province = info.mProvince;
        f2city = info.mCity;
        f3district = info.mDistrict;
        f4street = info.mStreet;
        f5street_no = info.mStreetNo;
        f6scenic_spot = info.mScenicSpots;
        f7poi_nearest = info.mPoiNearest;
        f8formatted_address = info.mFormatedAddr;
    }

    /**
     * Each call returns a fresh PoiInfo, so changes to its fields do not reach this object.
     */
    public PoiInfo toPoiInfo() {
        PoiInfo ret = new PoiInfo();
        ret.mCountry = f0country;
        ret.mProvince = f1province;
        ret.mCity = f2city;
        ret.mDistrict = f3district;
        ret.mStreet = f4street;
        ret.mStreetNo = f5street_no;
        ret.mScenicSpots = f6scenic_spot;
        ret.mPoiNearest = f7poi_nearest;
        ret.mFormatedAddr = f8formatted_address;
        return ret;
    }

    public String f0country;
    public String f1province;
    public String f2city;
    public String f3district;
    public String f4street;
    public String f5street_no;
    public String f6scenic_spot;
    public String f7poi_nearest;
    public String f8formatted_address;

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
