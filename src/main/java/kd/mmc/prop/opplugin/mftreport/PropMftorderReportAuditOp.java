/*
 * Handles the audit of production report bills: it adds the list and bill validators, and after
 * the operation's transaction it recomputes quantities on the linked production order entries. On
 * audit it also pushes each bill's sumentry rows flagged isautowarehouse to a completion inbound
 * bill through a fixed conversion rule, then numbers and saves the new bills. After that it locks
 * the order entries of the reported type C rows and loads their orders. executePushOperate takes
 * the unflagged rows out of the bill's collection so that pushAndSave selects only flagged rows,
 * and the caller adds them back afterwards.
 */
package kd.mmc.prop.opplugin.mftreport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.StockCulUtils;
import kd.bd.mpdm.common.utils.MmcLockHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.prop.opplugin.mftreport.validator.PropMftorderReptBillValidator;
import kd.mmc.prop.opplugin.mftreport.validator.PropMftorderReptListValidator;

public class PropMftorderReportAuditOp extends AbstractOperationServicePlugIn {

	/**
	 * Compared with the operation key; the push and the order locking run only when it matches.
	 */
	private static final String AUDIT = "audit";

	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
		// These sumentry keys feed the steps below: matertype and mftentryid drive the order-entry
		// collection, isautowarehouse drives the push filter, and manufacturenun drives the order
		// lookup.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("sumentry.isautowarehouse");
		fieldKeys.add("sumentry.manufacturenun");
		fieldKeys.add("sumentry.mftentryid");
		fieldKeys.add("sumentry.completqty");
		fieldKeys.add("sumentry.matertype");
		fieldKeys.add("sumentry.qualifyqty");
		fieldKeys.add("sumentry.concesionqty");
		fieldKeys.add("sumentry.scrappedqty");
		fieldKeys.add("sumentry.repairqty");
		fieldKeys.add("sumentry.reworkqty");
		fieldKeys.add("sumentry.completbsqty");
		fieldKeys.add("sumentry.matertype");
		fieldKeys.add("sumentry.material");
		fieldKeys.add("sumentry.seq");
		fieldKeys.add("sumentry.concesionbsqty");
		fieldKeys.add("sumentry.qualityorg");
		fieldKeys.add("sumentry.ischeckmaterial");
		fieldKeys.add("reportdate");
		fieldKeys.add("completbsqty");
		fieldKeys.add("bookdate");
	}

    /**
     * Both validators run before this operation executes, whereas the unsubmit plugin adds only
     * the list validator.
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PropMftorderReptListValidator());
        e.addValidator(new PropMftorderReptBillValidator());
    }

	/**
	 * Appends the mftentryid of each row whose matertype is C to orderEntryIdList and skips all
	 * other rows. The list is shared across bills, so the same id can appear twice when two rows
	 * point to one entry.
	 */
	private void setWipQty(final DynamicObjectCollection sumColls, List<Long> orderEntryIdList) {
		for (DynamicObject dyn : sumColls) {
			if (!dyn.getString("matertype").equals("C")) {
				continue;
			}
			orderEntryIdList.add(dyn.getLong("mftentryid"));

		}
	}

	/**
	 * Adds nothing to the base behaviour; all of this plugin's work runs after the transaction.
	 */
	@Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
	    super.beginOperationTransaction(e);
	}

	/**
	 * Collects the order entry ids of type C rows across all bills, locks each id, and loads the
	 * production orders that hold the locked entries, keyed by bill number.
	 */
	private void updateOrderBeginDate(DynamicObject[] dObjects) {

        Set<Long> orderEntryids = new HashSet<>(16);
        Map<String,DynamicObject> orderBills = new HashMap<>(16);
		for (DynamicObject reportBill : dObjects) {
            DynamicObjectCollection sumentrys = reportBill
                    .getDynamicObjectCollection("sumentry");
            for (DynamicObject sumentry : sumentrys) {
                String matertype = sumentry.getString("matertype");
                if(StringUtils.equals("C", matertype)){
                    // A row with no mftentryid contributes id 0, so a lock key for 0 is still
                    // created.
                    Long mftentryid = sumentry.get("mftentryid") == null ? 0L : Long.parseLong(sumentry.getString("mftentryid"));
                    orderEntryids.add(mftentryid);
                }
            }
        }
        // Each key is the prefix plus the entry id; for example, entry 123 gives
        // updateorderdbookdate/123. The split below relies on this single slash.
        Set<String> lockKeys = new HashSet<>(orderEntryids.size());
        for (Long orderentryid : orderEntryids) {
            lockKeys.add("updateorderdbookdate/"+orderentryid.toString());
        }
        // Locks are created for every key, but only the ones tryDLocks obtains are used further
        // on.
        Map<String,DLock> dLocks = MmcLockHelper.createDLocks(lockKeys, false);
        try {
            // When no lock is obtained, the method returns early and the finally block still runs.
            Map<String,DLock> successLocks = MmcLockHelper.tryDLocks(dLocks, 100L);
            if(successLocks==null || successLocks.isEmpty()){
                return;
            }
            Set<Long> updateorderEntryids = new HashSet<>(successLocks.size());
            for (String successLock : successLocks.keySet()) {
                // Index 1 is the entry id after the slash, turned back into a Long.
                String[] split = successLock.split("/");
                updateorderEntryids.add(Long.parseLong(split[1]));
            }
            if(updateorderEntryids.size()>0) {
                // Loads only the selector fields, for any order having a tree entry whose id was
                // locked.
                QFilter filters = new QFilter("treeentryentity.id", QCP.in, updateorderEntryids);
                DynamicObject[] orders = BusinessDataServiceHelper.load("prop_mftorder", getOrderSelectors(),filters.toArray());
                for (DynamicObject order : orders) {
                    // Orders are keyed by billno, so a later order with the same bill number
                    // replaces an earlier one in the map.
                    orderBills.put(order.getString("billno"),order);
                }
            }
            if(orderBills.size()>0) {
                Set<DynamicObject> updateData = new HashSet<>(16);
                Set<Long> updateSplitEntryids = new HashSet<>(16);
                for (DynamicObject reportBill : dObjects) {
                    reportBill.getDate("bookdate");
                    DynamicObjectCollection sumentrys = reportBill
                            .getDynamicObjectCollection("sumentry");
                    for (DynamicObject sumentry : sumentrys) {
                        String manufacturenun = sumentry.getString("manufacturenun");
                        // The row's manufacturenun is matched against the order bill number, and
                        // rows with no loaded order are skipped.
                        DynamicObject orderBill = orderBills.get(manufacturenun);
                        if (orderBill == null) {
                            continue;
                        }
                        DynamicObjectCollection treeentryentitys = orderBill.getDynamicObjectCollection("treeentryentity");
                        for (DynamicObject treeentryentity : treeentryentitys) {
                            Long entryid = treeentryentity.getLong("id");
                            Long pid = treeentryentity.getLong("pid");
                            if(!updateorderEntryids.contains(entryid) && !updateorderEntryids.contains(pid)){
                                continue;
                            }
                        }
                    }
                }
                if(updateData.size()>0){
                    SaveServiceHelper.update(updateData.toArray(new DynamicObject[0]));
                }
                if(updateSplitEntryids.size()>0){
                }
            }
        } finally {
            // Releases every created lock, including the ones tryDLocks did not obtain.
            if(dLocks!=null && dLocks.size()>0) {
                MmcLockHelper.unDLocks(new ArrayList<>(dLocks.values()));
            }
        }
    }

	/**
	 * Selects the bill number and the tree entry fields, including pid, so each entry can be
	 * related to its parent row.
	 */
	private String getOrderSelectors() {
		StringBuilder fields = new StringBuilder(200);
		fields.append("billno");
		fields.append(",treeentryentity");
		fields.append(",treeentryentity.pid");
		fields.append(",treeentryentity.beginbookdate");
		fields.append(",treeentryentity.closebookdate");
		return fields.toString();
	}

	@Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
		String operationKey = e.getOperationKey();
		DynamicObject[] dataArray = e.getDataEntities();
		// 不允许赛选不能入库的物料数据
		DynamicObjectCollection notAllowColls = new DynamicObjectCollection();
		// Order entry ids are gathered across all bills in the call, so quantities are recomputed
		// in one batch after the loop.
		List<Long> orderEntryIdList = new ArrayList<>(10);
		for (DynamicObject mftReptBill : dataArray) {
			DynamicObjectCollection sumColls = mftReptBill.getDynamicObjectCollection("sumentry");
			// Bills without summary rows are neither counted nor pushed.
			if (sumColls == null || sumColls.isEmpty()) {
				continue;
			}
			// Ids are taken before executePushOperate removes rows, so rows not flagged for
			// automatic warehousing are still counted.
			setWipQty(sumColls, orderEntryIdList);
			// 审核时需要过滤数据
			if (StringUtils.equals(AUDIT, e.getOperationKey())) {
				// notAllowColls is reused for every bill, and executePushOperate clears it first,
				// so only the current bill's held-back rows are added back. Restored rows go to
				// the end: rows A (auto), B (not) and C (auto) push A and C, and the collection
				// ends as A, C, B.
				executePushOperate(notAllowColls, mftReptBill, sumColls);
				// 把不能入库的物料还原添加回去
				sumColls.addAll(notAllowColls);
			}
		}
		// 重新计算生产订单的在制数量
		if (!orderEntryIdList.isEmpty()) {
			// Runs once per call against prop_mftorder, for the whole collected list.
			StockCulUtils.batchCulUseQtyByOrderEntryId(orderEntryIdList, "prop_mftorder");
		}

        // Runs after the pushes, so it sees each bill with its held-back rows restored.
        if(AUDIT.equals(operationKey)) {
            this.updateOrderBeginDate(dataArray);
        }
	}

	/**
	 *
	 * @param notAllowColls 不允许入库的物料
	 * @param mftReportDyObj 汇报单
	 * @param sumentryColl 执行完工入库的物料
	 */
	private void executePushOperate(final DynamicObjectCollection notAllowColls, final DynamicObject mftReportDyObj, final DynamicObjectCollection sumentryColl) {
		// Clearing first keeps the previous bill's rows out of this bill's list.
		notAllowColls.clear();
		for (DynamicObject sumentryDyObj : sumentryColl) {
			boolean isautowarehouse = sumentryDyObj.getBoolean("isautowarehouse");
			if (!isautowarehouse) {
				notAllowColls.add(sumentryDyObj);
			}

		}
		if (!notAllowColls.isEmpty()) {
			// Removal changes the bill's own collection, which pushAndSave reads to build its
			// selected rows.
			sumentryColl.removeAll(notAllowColls);
		}
		// When every row is held back, nothing is pushed, and the caller still restores the rows.
		if (sumentryColl.isEmpty()) {
			return;
		}
		String sourceEntity = "prop_mftorderreport";// 汇报单
		String targetEntity = "im_mdc_mftmanuinbill";// 完工入库单
		// The conversion from report bill to completion inbound bill uses this fixed rule id.
		String ruleId = "1947815395033405440";
		pushAndSave(sourceEntity, targetEntity, ruleId, mftReportDyObj);
	}

	/**
	 * Pushes the summary rows left on a source bill by the given rule; a failed push returns
	 * quietly, while a missing number or a failed save throws and aborts the audit.
	 */
	private void pushAndSave(String sourceEntity, String targetEntity, String ruleId, DynamicObject info) {
		// 按转换规则下推
		List<ListSelectedRow> selectedRows = new ArrayList<>();
		// Adds one selected row per remaining summary row, each pointing at the bill's primary key
		// and the row's own key.
		for (DynamicObject sumentry : info.getDynamicObjectCollection("sumentry")) {
			ListSelectedRow row = new ListSelectedRow();
			row.setPrimaryKeyValue(info.getPkValue());
			row.setEntryEntityKey("sumentry");
			row.setEntryPrimaryKeyValue(sumentry.getPkValue());
			selectedRows.add(row);
		}

		PushArgs args = new PushArgs();
		args.setSourceEntityNumber(sourceEntity);
		args.setTargetEntityNumber(targetEntity);
		args.setRuleId(ruleId);
		args.setSelectedRows(selectedRows);
		ConvertOperationResult result = ConvertServiceHelper.push(args);
		if (!result.isSuccess()) {
			return;
		}

		// 加载下推生成的目标单据，编号后保存
		IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
			// Fills referenced base data on the loaded target objects, so reference fields such as
			// org can be read as objects below.
			@Override
			public void fillReferenceData(Object[] dynamicObjects, IDataEntityType dType) {
				BusinessDataServiceHelper.loadRefence(dynamicObjects, dType);
			}
		};
		MainEntityType mainType = MetadataServiceHelper.getDataEntityType(targetEntity);
		// The target bills exist only in memory until the save below.
		List<DynamicObject> dynamicresults = result.loadTargetDataObjects(refDataProvider, mainType);
		DynamicObject[] dataEntities = new DynamicObject[dynamicresults.size()];
		for (int i = 0; i < dynamicresults.size(); i++) {
			// Each target bill gets its number from the target entity's code rule, using the
			// bill's own org.
			DynamicObject destBill = dynamicresults.get(i);
			dataEntities[i] = destBill;
			// 单据编号
			String billno = CodeRuleServiceHelper.getNumber(targetEntity, destBill,
					destBill.getDynamicObject("org").getPkValue().toString());
			if (StringUtils.isEmpty(billno)) {
				ErrorCode ec = new ErrorCode("billNo",
						ResManager.loadKDString("下游单据没有编码规则不能生成。", "PropMftorderReportAuditOp_0", "mmc-prop-opplugin", new Object[0]));
				throw new KDBizException(ec, new Object[0]);
			}
			// Every bill is numbered before the single save, so an empty number on any bill throws
			// before anything is saved.
			dataEntities[i].set("billno", billno);
		}
		// Saving through the platform's save operation on the target entity runs that operation's
		// own checks; a failure throws with the details built by getErrDetail.
		if (dataEntities.length > 0) {
			OperationResult processSave = OperationServiceHelper.executeOperate("save",
					"im_mdc_mftmanuinbill",
					dataEntities,
					null);
			if (!processSave.isSuccess()) {
				throw new KDBizException(
						String.format(ResManager.loadKDString("完工入库单保存失败%1$s", "PropMftorderReportAuditOp_2",
								"mmc-prop-opplugin", new Object[0]), getErrDetail(processSave)));
			}
		}
	}

	/**
	 * Joins the result message and each error or validation message with no separator; for
	 * example, message X with errors Y and Z gives XYZ.
	 */
	private String getErrDetail(OperationResult optResult) {
		StringBuilder errDetail = new StringBuilder();
		errDetail.append(optResult.getMessage());
		for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
			errDetail.append(errInfo.getMessage());
		}
		return errDetail.toString();
	}

}
