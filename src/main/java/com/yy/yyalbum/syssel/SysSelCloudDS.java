/*
 * Supplies the cloud photo list used for system picking with one fixed section group, so the list
 * never splits into more groups.
 */
package com.yy.yyalbum.syssel;

import com.yy.yyalbum.cloud.CloudDS;
import com.yy.yyalbum.photolist.PhotoSecGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统选图用的云端数据源，只包含一个分组。
 */
public class SysSelCloudDS extends CloudDS {
    private SysSelCloudSecGroup mSysSelCloudSecGroup = new SysSelCloudSecGroup(this);

    public SysSelCloudDS()
    {
        super();
    }

    @Override
    protected List<PhotoSecGroup> doLoadSecGroups(int offset, int limit) {
        ArrayList<PhotoSecGroup> secGroupList = new ArrayList<PhotoSecGroup>();
        // Only the first page, at offset 0, gets the group. Any later offset returns an empty
        // list, so paging ends after one group.
        if (offset == 0) {
            secGroupList.add(mSysSelCloudSecGroup);
        }
        return secGroupList;
    }
}
