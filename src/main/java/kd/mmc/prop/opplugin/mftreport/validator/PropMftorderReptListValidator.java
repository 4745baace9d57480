/*
 * Validates report bills for two operation keys. On unaudit it asks a remote order service for
 * business-status messages for each bill and adds each message as an error. On audit it runs a
 * complete-material-requisition check on each summary entry row through PropMftOrderReportHelper
 * and turns the three returned lists into messages: error and strong-control messages become
 * errors, while warning messages become warnings. Any other operation key adds nothing.
 */
package kd.mmc.prop.opplugin.mftreport.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mmc.prop.business.helper.PropMftOrderReportHelper;

/**
 * Description: 离散工单汇报单审核和反审核校验
 */
public class PropMftorderReptListValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Replaced with the helper's result for each entry; the keys read from it are
        // errorMsgResult, strongControlResult and warnResult.
        Map<String, List<String>> checkCMRResult = new HashMap<>(2);
        //警告结果集
        List<String> warnResult = new ArrayList<>(10);
        //强控结果集
        List<String> strongControlResult = new ArrayList<>(10);
        //拦截结果集
        List<String> errorMsgResult = new ArrayList<>(10);

        String operateKey = this.getOperateKey();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            if ("unaudit".equals(operateKey)) {
                List<String> list = getBizStatusList(dataEntity, operateKey);
                for (String msg : list) {
                    addErrorMessage(extendedDataEntity, msg);
                }
            }
            if("audit".equals(operateKey)) {
                DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("sumentry");
                // Each row is checked on its own, so messages from several rows build up on the
                // same bill.
                for (DynamicObject entry : entrys) {
                    checkCMRResult = PropMftOrderReportHelper.checkCompleteMaterialRequisition(entry);
                    // 拦截结果集
                    if(null != checkCMRResult.get("errorMsgResult") && checkCMRResult.get("errorMsgResult").size() > 0) {
                        errorMsgResult = checkCMRResult.get("errorMsgResult");
                        for(String errorMsg : errorMsgResult) {
                            this.addErrorMessage(extendedDataEntity, errorMsg);
                        }
                    }
                    // 强控结果集
                    if(null != checkCMRResult.get("strongControlResult") && checkCMRResult.get("strongControlResult").size() > 0) {
                        strongControlResult = checkCMRResult.get("strongControlResult");
                        for(String strongMsg : strongControlResult) {
                            // Strong-control messages are raised as errors, the same as the error
                            // list, so they block the bill rather than only warn.
                            this.addErrorMessage(extendedDataEntity, strongMsg);
                        }
                    }
                    // 警告结果集
                    if(null != checkCMRResult.get("warnResult") && checkCMRResult.get("warnResult").size() > 0) {
                        warnResult = checkCMRResult.get("warnResult");
                        for(String warnMsg : warnResult) {
                            // Only this list uses addWarningMessage.
                            this.addWarningMessage(extendedDataEntity, warnMsg);
                        }
                    }
                }
            }
        }
    }

    /**
     * 调用工单服务校验业务状态，返回错误信息
     */
    private List<String> getBizStatusList(DynamicObject dataEntity, String operateKey) {
        // Passes the bill, the report entity key and the operation key to the order service and
        // casts the result to a list of messages; the unaudit loop iterates it directly, so it
        // relies on a non-null list.
        return (List<String>)DispatchServiceHelper.invokeBizService("mmc", "prop", "IPropMftOrderService", "mftOrderBizstatus", new Object[]{dataEntity, "prop_mftorderreport", operateKey});
    }
}
