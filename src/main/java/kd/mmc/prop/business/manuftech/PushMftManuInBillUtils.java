/*
 * Supports pushing finished-goods inbound bills (im_mdc_mftmanuinbill). The caller builds the
 * arguments, sets the selected rows and pushes. It then passes the result to saveMftManuInBill,
 * which numbers every generated bill by code rule and saves them all in one operation, throwing
 * KDBizException when a number cannot be produced or the save fails.
 */
package kd.mmc.prop.business.manuftech;

import java.util.List;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 下推完工入库单
 */
public class PushMftManuInBillUtils {
    private static final String INBILL = "im_mdc_mftmanuinbill";

    /**
     * 下推完工入库单的参数(按源单与目标单取转换规则)，选中行由调用方设置
     */
    public static PushArgs buildPushArgs(String srcEntity) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(srcEntity);
        pushArgs.setTargetEntityNumber(INBILL);
        // Marks the caller as already having the right to push and asks for a conversion report.
        pushArgs.setHasRight(true);
        pushArgs.setBuildConvReport(true);
        return pushArgs;
    }

    /**
     * 取下推生成的完工入库单，按编码规则编号后执行保存；无编码规则或保存失败时抛出业务异常
     */
    public static void saveMftManuInBill(ConvertOperationResult pushResult) {
        List<DynamicObject> bills = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
                EntityMetadataCache.getDataEntityType(INBILL));
        // A push that generated no bills saves nothing and raises no error.
        if (bills.isEmpty()) {
            return;
        }
        for (DynamicObject bill : bills) {
            DynamicObject org = bill.getDynamicObject("org");
            // The code rule is resolved with the bill's organization pk as text, or with null when
            // the bill has no organization.
            String billno = CodeRuleServiceHelper.getNumber(INBILL, bill, org == null ? null : org.getPkValue().toString());
            // The first bill without a number stops the whole method before the save, so no
            // inbound bill is stored.
            if (StringUtils.isBlank(billno)) {
                throw new KDBizException(ResManager.loadKDString("下游单据没有编码规则不能生成。",
                        "PushMftManuInBillUtils_0", "mmc-prop-business", new Object[0]));
            }
            bill.set("billno", billno);
        }
        // Every generated bill is saved in one operation.
        OperationResult result = OperationServiceHelper.executeOperate("save", INBILL,
                bills.toArray(new DynamicObject[0]), OperateOption.create());
        if (!result.isSuccess()) {
            StringBuilder msg = new StringBuilder(ResManager.loadKDString("完工入库单保存失败：",
                    "PushMftManuInBillUtils_1", "mmc-prop-business", new Object[0]));
            // Each message is appended after the prefix and followed by a line break.
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                msg.append(info.getMessage()).append('\n');
            }
            throw new KDBizException(msg.toString());
        }
    }
}
