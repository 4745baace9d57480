/*
 * Parses the selected-entry option passed from a list and returns the entry ids selected for one
 * bill as strings.
 */
package kd.mmc.prop.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 单据工具
 */
public class PropBillUtil {

    /**
     * 列表传入的已勾选分录：operateOption 为分录id的JSON数组，或 单据编号 → 分录id数组 的JSON对象
     *
     * @return 该单据已勾选的分录id，无则为空
     */
    public static List<String> getBillSelectRowInfo(String option, String billno) {
        List<String> ids = new ArrayList<>();
        if (StringUtils.isBlank(option)) {
            return ids;
        }
        // A JSON object is looked up by bill number and a missing key gives an empty list. An
        // array is used as it is, and any other JSON value also gives an empty list.
        Object rows = JSON.parse(option);
        if (rows instanceof Map) {
            rows = ((Map<?, ?>) rows).get(billno);
        }
        if (rows instanceof Collection) {
            for (Object id : (Collection<?>) rows) {
                // Each id is turned into its text; for example the number 123 becomes "123".
                ids.add(String.valueOf(id));
            }
        }
        return ids;
    }
}
