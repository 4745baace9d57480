// The example start of the host stand-in: loads a JSON data file into the store, runs the steps of its command
// line through the stand-in, prints each step's result and then the whole store.
// Steps: "<operation> <entity> <id,...>", "push <rule> <id,...>" and "draw <rule> <target id>", each optionally followed
// by name=value options.
package kd.bos.standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class Example {
    public static void main(String[] args) throws Exception {
        Json.load(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        int i = 1;
        while (i + 2 < args.length) {
            String op = args[i];
            String target = args[i + 1];
            List<Object> ids = new ArrayList<>();
            for (String id : args[i + 2].split(",")) {
                ids.add(Long.valueOf(id.trim()));
            }
            OperateOption option = OperateOption.create();
            for (i += 3; i < args.length && args[i].contains("="); i++) {
                option.setVariableValue(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
            }
            System.out.println("== " + op + " " + target + " " + ids);
            if ("push".equals(op)) {
                push(target, ids, option);
            } else if ("draw".equals(op)) {
                System.out.println("draw: " + ConvertRunner.draw(target, ids.get(0)));
            } else {
                print(OperationServiceHelper.executeOperate(op, target, ids.toArray(), option));
            }
        }
        System.out.println(Json.dump());
    }

    /** Pushes the bills by the rule, then saves the targets by the target's save operation. */
    private static void push(String rule, List<Object> ids, OperateOption option) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setRuleId(rule);
        List<ListSelectedRow> rows = new ArrayList<>();
        for (Object id : ids) {
            rows.add(new ListSelectedRow(id));
        }
        pushArgs.setSelectedRows(rows);
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        System.out.println("push: " + (result.isSuccess() ? "success" : "failed: " + result.getMessage()));
        if (result.isSuccess()) {
            List<DynamicObject> targets = result.loadTargetDataObjects(BusinessDataReader::loadRefence, null);
            String entity = targets.get(0).getDataEntityType().getName();
            print(OperationServiceHelper.executeOperate("save", entity, targets.toArray(new DynamicObject[0]), option));
        }
    }

    private static void print(OperationResult result) {
        System.out.println((result.isSuccess() ? "success " : "failed ") + result.getSuccessPkIds()
                + (result.getMessage() == null ? "" : " " + result.getMessage()));
        List<IOperateInfo> infos = new ArrayList<>(result.getAllErrorOrValidateInfo());
        infos.addAll(result.getWarnings());
        for (IOperateInfo info : infos) {
            System.out.println("  " + info.getLevel() + " [" + info.getPkValue() + "] " + info.getMessage());
        }
    }
}
