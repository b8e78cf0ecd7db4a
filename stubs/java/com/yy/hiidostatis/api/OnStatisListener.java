/* Plain stand-in for the Hiido statistics SDK: the app supplies the signed-in uid through this. */
package com.yy.hiidostatis.api;

public interface OnStatisListener {
    long getCurrentUid();
}
