// Plain stand-in of the host platform's operation runner: runs this app's bound plug-ins, validators and
// event services around the operation's own effect on the in-memory store (see DESIGN.md "Operations").
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.standin.Settings;
import kd.bos.standin.Store;

public class OperationServiceHelper {
    private static final Log LOG = LogFactory.getLog(OperationServiceHelper.class);

    /** Bills (DynamicObject, used as given) or ids (loaded from the store); the option may be null. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] billsOrIds,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        OperateOption opt = option == null ? OperateOption.create() : option.copy();
        opt.setVariableValue("operateKey", operationKey);
        opt.setVariableValue("operatekey", operationKey);
        List<DynamicObject> bills = new ArrayList<>();
        List<Object> given = new ArrayList<>();
        for (Object o : billsOrIds == null ? new Object[0] : billsOrIds) {
            DynamicObject bill = o instanceof DynamicObject ? (DynamicObject) o : Store.loadById(entityNumber, o);
            given.add(o instanceof DynamicObject ? bill.getPkValue() : o);
            if (bill == null) {
                result.addErrorInfo(error(operationKey, "No " + entityNumber + " with id " + o + ".", o));
            } else {
                bills.add(bill);
            }
        }
        LOG.info("operation " + operationKey + " on " + entityNumber + " ids " + given);

        DynamicObject[] data = bills.toArray(new DynamicObject[0]);
        Object snapshot = null;
        boolean committed = false;
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        try {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
            List<AbstractValidator> validators = new ArrayList<>();
            for (String cls : Settings.list(entityNumber + "." + operationKey)) {
                Object bound = Settings.newInstance(cls);
                if (bound instanceof AbstractValidator) {
                    validators.add((AbstractValidator) bound);
                } else {
                    AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) bound;
                    plugin.initialize(type, opt, result);
                    plugins.add(plugin);
                }
            }
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugins.forEach(p -> p.onPreparePropertys(prepare));
            AddValidatorsEventArgs add = new AddValidatorsEventArgs();
            plugins.forEach(p -> p.onAddValidators(add));
            validators.addAll(add.getValidators());
            if (!"true".equalsIgnoreCase(opt.getVariableValue("ignoreValidation"))) {
                data = validate(validators, entityNumber, operationKey, opt, data, result);
            }
            if (data.length > 0) {
                BeforeOperationArgs before = new BeforeOperationArgs(operationKey, data);
                plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
                data = before.getDataEntities();
                snapshot = Store.snapshot();
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, data);
                plugins.forEach(p -> p.beginOperationTransaction(begin));
                data = begin.getDataEntities();
                effect(operationKey, entityNumber, data);
                EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, data);
                plugins.forEach(p -> p.endOperationTransaction(end));
                data = end.getDataEntities();
                committed = true;
            }
        } catch (RuntimeException ex) {
            if (snapshot != null) {
                Store.restore(snapshot);
            }
            fail(result, operationKey, data, ex);
        }
        if (!committed) {
            return result;
        }
        List<String> keys = new ArrayList<>();
        for (DynamicObject bill : data) {
            result.getSuccessPkIds().add(bill.getPkValue());
            keys.add(String.valueOf(bill.getPkValue()));
        }
        try {
            AfterOperationArgs after = new AfterOperationArgs(operationKey, data);
            plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        } catch (RuntimeException ex) {
            fail(result, operationKey, data, ex);
            return result;
        }
        for (String cls : Settings.list("event." + entityNumber + "." + operationKey)) {
            try {
                ((IEventServicePlugin) Settings.newInstance(cls)).handleEvent(new EntityEvent(entityNumber, operationKey, keys));
            } catch (RuntimeException ex) {
                LOG.warn("event service " + cls + " failed", ex);
                result.addErrorInfo(error(operationKey, messageOf(ex), null));
            }
        }
        return result;
    }

    /** Runs the validators on all bills; returns the bills without errors (warnings only reported). */
    private static DynamicObject[] validate(List<AbstractValidator> validators, String entityNumber, String operationKey,
                                            OperateOption opt, DynamicObject[] data, OperationResult result) {
        ExtendedDataEntity[] entities = new ExtendedDataEntity[data.length];
        for (int i = 0; i < data.length; i++) {
            entities[i] = new ExtendedDataEntity(data[i], i, 0);
        }
        Set<Integer> failed = new HashSet<>();
        for (AbstractValidator validator : validators) {
            validator.initialize(entityNumber, operationKey, opt, entities);
            validator.validate();
            for (Map.Entry<OperateErrorInfo, ExtendedDataEntity> m : validator.getMessages().entrySet()) {
                result.addErrorInfo(m.getKey());
                if (m.getKey().getLevel() != ErrorLevel.Warning) {
                    failed.add(m.getValue().getDataEntityIndex());
                }
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (int i = 0; i < data.length; i++) {
            if (!failed.contains(i)) {
                passed.add(data[i]);
            }
        }
        return passed.toArray(new DynamicObject[0]);
    }

    /** The operation's own effect: save stores; submit, audit, unaudit and unsubmit set billstatus and store; delete removes. */
    private static void effect(String operationKey, String entityNumber, DynamicObject[] data) {
        String status;
        // Only save, delete, submit, audit, unaudit and unsubmit change the store here. Any other
        // key falls to default, so just the plug-ins and event services run, whereas the platform
        // carries out whatever operation type the entity's metadata sets for that key.
        switch (operationKey) {
            case "save":
                Store.save(data);
                return;
            case "delete":
                List<Object> ids = new ArrayList<>();
                for (DynamicObject bill : data) {
                    ids.add(bill.getPkValue());
                }
                Store.delete(entityNumber, ids);
                return;
            case "submit":
                // The status letters are fixed here and always written to the field billstatus,
                // while the platform takes the status field and its values from the operation's
                // metadata.
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unaudit":
            case "unsubmit":
                status = "A";
                break;
            default:
                return;
        }
        for (DynamicObject bill : data) {
            bill.set("billstatus", status);
        }
        Store.save(data);
    }

    private static void fail(OperationResult result, String operationKey, DynamicObject[] data, RuntimeException ex) {
        LOG.warn("operation " + operationKey + " failed: " + messageOf(ex), ex instanceof KDException ? null : ex);
        if (data.length == 0) {
            result.addErrorInfo(error(operationKey, messageOf(ex), null));
        }
        for (DynamicObject bill : data) {
            result.addErrorInfo(error(operationKey, messageOf(ex), bill.getPkValue()));
        }
    }

    private static String messageOf(Throwable ex) {
        return ex.getMessage() == null ? ex.toString() : ex.getMessage();
    }

    private static OperateErrorInfo error(String title, String message, Object pkValue) {
        return new OperateErrorInfo(title, message, pkValue, ErrorLevel.Error);
    }
}
