/*
 * Finds downstream bills through the recorded link table: it selects links whose source entity,
 * source entry key, target entity and source entry ids all match, and groups the target bill ids
 * by source entry id.
 */
package kd.mmc.prop.common.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据转换关联查询：按下推时记录的关联关系(botp_link)查找下游单据
 */
public class BotpTrackerHelper {

    /**
     * @return 源单分录id → 由该分录下推生成的目标单据id
     */
    public static Map<Object, Set<Object>> trackDown(String srcEntity, String srcEntryKey, String targetEntity, Long[] srcEntryIds) {
        Map<Object, Set<Object>> result = new HashMap<>(16);
        QFilter filter = new QFilter("sentity", QCP.equals, srcEntity)
                .and(new QFilter("sentrykey", QCP.equals, srcEntryKey))
                .and(new QFilter("tentity", QCP.equals, targetEntity))
                .and(new QFilter("sentryid", QCP.in, Arrays.asList(srcEntryIds)));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(BotpTrackerHelper.class.getName(), "botp_link",
                "sentryid,tbillid", filter.toArray(), null)) {
            for (Row row : dataSet) {
                // Source entries without links are absent from the map, not mapped to an empty
                // set. Keys are Long values, so callers must look them up with Long, and a target
                // reached through several links appears once.
                result.computeIfAbsent(row.getLong("sentryid"), k -> new HashSet<>()).add(row.getLong("tbillid"));
            }
        }
        return result;
    }
}
