/*
 * Resolves which process plan operation entry a report row refers to.
 */
package kd.mmc.prop.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 汇报分录对应的工序计划工序分录
 */
public class PropGetOpentryUtils {

    /**
     * 工序分录id：取工序分录引用(oprentry)，否则取工序分录id字段(oprentryid)；都没有时为0
     */
    public static Long getOprentryId(DynamicObject row) {
        DynamicObject oprEntry = row.getDynamicObject("oprentry");
        // The oprentry reference wins over the oprentryid field.
        return oprEntry != null ? oprEntry.getLong("id") : row.getLong("oprentryid");
    }

    /**
     * 工序分录id的文本，没有时为空串
     */
    public static String getOprentryIdStr(DynamicObject row) {
        // 0 means no operation entry and is returned as an empty string.
        long id = getOprentryId(row);
        return id == 0L ? "" : String.valueOf(id);
    }
}
