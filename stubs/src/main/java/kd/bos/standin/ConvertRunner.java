// Plain stand-in of the host platform's conversion engine: pushes source rows into new target bills by the settings' rules.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildGroupModeEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;

public final class ConvertRunner {
    private static final Pattern CONDITION = Pattern.compile("(.+?)\\s*(!=|<=|>=|=|<|>)\\s*(.+)");

    private ConvertRunner() {
    }

    /** A rule of the settings: `convert.<id> = source.entry > target[.entry] ; plug-in, ...`. */
    private static final class Rule {
        String id;
        String source;
        String sourceEntry;
        String target;
        String targetEntry;
        final List<String> plugins = new ArrayList<>();
    }

    public static ConvertOperationResult push(PushArgs args) {
        Rule rule = rule(args.getRuleId(), args.getSourceEntityNumber(), args.getTargetEntityNumber());
        if (rule == null) {
            return fail("No conversion rule from " + args.getSourceEntityNumber() + " to " + args.getTargetEntityNumber());
        }
        try {
            return run(rule, args.getSelectedRows());
        } catch (RuntimeException ex) {
            return fail(ex.getMessage() == null ? ex.toString() : ex.getMessage());
        }
    }

    /** Drawing into a stored target: ids of the rule's source bills that pass the rule's filter and the plug-ins' draw filter. */
    public static List<Object> draw(String ruleId, Object targetId) {
        Rule rule = rule(ruleId, null, null);
        DynamicObject target = rule == null ? null : Store.loadById(rule.target, targetId);
        if (target == null) {
            throw new IllegalArgumentException("No conversion rule " + ruleId + " or no target bill " + targetId);
        }
        List<QFilter> filters = new ArrayList<>();
        QFilter ruleFilter = ruleFilter(rule.id);
        if (ruleFilter != null) {
            filters.add(ruleFilter);
        }
        for (AbstractConvertPlugIn plugin : plugins(rule)) {
            AfterBuildDrawFilterEventArgs e = new AfterBuildDrawFilterEventArgs(target);
            plugin.afterBuildDrawFilter(e);
            if (e.getPlugFilter() != null) {
                filters.add(e.getPlugFilter());
            }
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject bill : Store.load(rule.source, filters.toArray(new QFilter[0]))) {
            ids.add(bill.getPkValue());
        }
        return ids;
    }

    private static ConvertOperationResult run(Rule rule, List<ListSelectedRow> selected) {
        List<AbstractConvertPlugIn> plugins = plugins(rule);
        plugins.forEach(p -> p.initVariable(new InitVariableEventArgs()));
        BeforeBuildRowConditionEventArgs condition = new BeforeBuildRowConditionEventArgs();
        plugins.forEach(p -> p.beforeBuildRowCondition(condition));
        List<QFilter> filters = new ArrayList<>(condition.getCustQFilters());
        QFilter ruleFilter = ruleFilter(rule.id);
        if (ruleFilter != null) {
            filters.add(ruleFilter);
        }

        // Selected rows by bill id: "" picks the whole bill, "key#id" an entry or sub-entry row.
        Map<Object, Set<String>> picks = new LinkedHashMap<>();
        for (ListSelectedRow row : selected) {
            boolean whole = row.getEntryEntityKey() == null || row.getEntryPrimaryKeyValue() == null;
            picks.computeIfAbsent(row.getPrimaryKeyValue(), k -> new HashSet<>())
                    .add(whole ? "" : row.getEntryEntityKey() + "#" + row.getEntryPrimaryKeyValue());
        }
        List<List<Paths.Ctx>> groups = new ArrayList<>();
        List<SourceBillReport> reports = new ArrayList<>();
        for (Map.Entry<Object, Set<String>> pick : picks.entrySet()) {
            DynamicObject bill = Store.loadById(rule.source, pick.getKey());
            if (bill == null) {
                reports.add(new SourceBillReport(String.valueOf(pick.getKey()), "The source bill does not exist."));
                continue;
            }
            List<Paths.Ctx> rows = new ArrayList<>();
            Paths.Ctx top = Paths.Ctx.of(rule.source, bill);
            if (rule.sourceEntry == null) {
                rows.add(top);
            } else {
                Paths.find(top, rule.sourceEntry, 1, rows);
                if (!pick.getValue().contains("")) {
                    rows.removeIf(c -> !c.pickedBy(pick.getValue()));
                }
            }
            int selectedCount = rows.size();
            rows.removeIf(c -> filters.stream().anyMatch(f -> !f.test(c)));
            reports.add(new SourceBillReport(bill.getString("billno"), rows.size() < selectedCount
                    ? (selectedCount - rows.size()) + " row(s) do not meet the conversion rule's conditions." : null));
            if (!rows.isEmpty()) {
                groups.add(rows);
            }
        }
        if (groups.isEmpty()) {
            return new ConvertOperationResult(false, "No source row meets the conversion rule's conditions.",
                    new ArrayList<>(), reports);
        }
        // These events get empty arguments here, so a plug-in cannot change grouping, the source
        // query or the source data through them, unlike the platform, whose arguments expose those
        // settings.
        plugins.forEach(p -> p.beforeBuildGroupMode(new BeforeBuildGroupModeEventArgs()));
        plugins.forEach(p -> p.afterBuildQueryParemeter(new AfterBuildQueryParemeterEventArgs()));
        plugins.forEach(p -> p.beforeGetSourceData(new BeforeGetSourceDataEventArgs()));
        plugins.forEach(p -> p.beforeCreateTarget(new BeforeCreateTargetEventArgs()));

        // No target entry: one bill per source row; else one bill per source bill, one entry row per source row.
        MainEntityType targetType = EntityMetadataCache.getDataEntityType(rule.target);
        List<DynamicObject> targets = new ArrayList<>();
        List<Object[]> built = new ArrayList<>();
        // Targets are split only per source row or per source bill, as the comment above says; the
        // platform groups by the rule's own grouping settings, which this stub never reads.
        for (List<Paths.Ctx> rows : groups) {
            DynamicObject bill = null;
            for (Paths.Ctx row : rows) {
                if (bill == null || rule.targetEntry == null) {
                    bill = new DynamicObject(targetType);
                    bill.set("id", Store.newId());
                    bill.set("billstatus", "A");
                    targets.add(bill);
                }
                DynamicObject entry = null;
                if (rule.targetEntry != null) {
                    DynamicObjectCollection entries = bill.getDynamicObjectCollection(rule.targetEntry);
                    entry = entries.addNew();
                    entry.set("id", Store.newId());
                    entry.set("seq", entries.size());
                }
                built.add(new Object[] {row, bill, entry});
            }
        }
        plugins.forEach(p -> p.afterCreateTarget(new AfterCreateTargetEventArgs()));
        List<String[]> map = fieldMap(rule.id);
        for (Object[] b : built) {
            for (String[] field : map) {
                mapField(rule, (Paths.Ctx) b[0], (DynamicObject) b[1], (DynamicObject) b[2], field[0], field[1]);
            }
        }
        plugins.forEach(p -> p.afterFieldMapping(new AfterFieldMappingEventArgs(dataEntitySet(rule, targets))));

        plugins.forEach(p -> p.beforeCreateLink(new BeforeCreateLinkEventArgs()));
        List<DynamicObject> links = new ArrayList<>();
        for (Object[] b : built) {
            Paths.Ctx row = (Paths.Ctx) b[0];
            DynamicObject link = new DynamicObject("botp_link");
            link.set("sentity", rule.source);
            link.set("sentrykey", rule.sourceEntry);
            link.set("sbillid", row.bill().getPkValue());
            link.set("sentryid", row.row().getPkValue());
            link.set("tentity", rule.target);
            link.set("tbillid", ((DynamicObject) b[1]).getPkValue());
            links.add(link);
        }
        plugins.forEach(p -> p.afterCreateLink(new AfterCreateLinkEventArgs()));
        plugins.forEach(p -> p.afterConvert(new AfterConvertEventArgs(dataEntitySet(rule, targets))));
        targets.forEach(Store::assignIds);
        // The links are stored once the plug-ins all went through, so a failed push leaves none.
        Store.save(links.toArray(new DynamicObject[0]));
        return new ConvertOperationResult(true, null, targets, reports);
    }

    /** The rule by id, else the one from source to target; null when none. */
    private static Rule rule(String id, String source, String target) {
        if (id != null && Settings.get("convert." + id) != null) {
            return parse(id);
        }
        for (String key : Settings.keys()) {
            if (key.startsWith("convert.") && key.indexOf('.', 8) < 0) {
                Rule rule = parse(key.substring(8));
                if (rule.source.equals(source) && rule.target.equals(target)) {
                    return rule;
                }
            }
        }
        return null;
    }

    private static Rule parse(String id) {
        String[] parts = Settings.get("convert." + id).split(";", 2);
        String[] ends = parts[0].split(">");
        String[] source = ends[0].trim().split("\\.", 2);
        String[] target = ends[1].trim().split("\\.", 2);
        Rule rule = new Rule();
        rule.id = id;
        rule.source = source[0];
        rule.sourceEntry = source.length > 1 ? source[1] : null;
        rule.target = target[0];
        rule.targetEntry = target.length > 1 ? target[1] : null;
        for (String plugin : parts.length > 1 ? parts[1].split(",") : new String[0]) {
            if (!plugin.trim().isEmpty()) {
                rule.plugins.add(plugin.trim());
            }
        }
        return rule;
    }

    /** Fresh plug-in instances for one push, with the source and target types set. */
    private static List<AbstractConvertPlugIn> plugins(Rule rule) {
        MainEntityType source = EntityMetadataCache.getDataEntityType(rule.source);
        MainEntityType target = EntityMetadataCache.getDataEntityType(rule.target);
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (String name : rule.plugins) {
            AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Settings.newInstance(name);
            plugin.setMainTypes(source, target);
            plugins.add(plugin);
        }
        return plugins;
    }

    /** `convert.<id>.filter = path op value` (op one of = != < > <= >=); true/false read as flags. */
    private static QFilter ruleFilter(String id) {
        String text = Settings.get("convert." + id + ".filter");
        Matcher m = text == null ? null : CONDITION.matcher(text.trim());
        if (m == null || !m.matches()) {
            return null;
        }
        String value = m.group(3).trim();
        boolean flag = "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
        return new QFilter(m.group(1), m.group(2), flag ? (Object) Boolean.valueOf(value) : value);
    }

    /** `convert.<id>.map = target.path = source.path ; ...`, in order. */
    private static List<String[]> fieldMap(String id) {
        List<String[]> map = new ArrayList<>();
        String text = Settings.get("convert." + id + ".map");
        for (String pair : text == null ? new String[0] : text.split(";")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                map.add(new String[] {field[0].trim(), field[1].trim()});
            }
        }
        return map;
    }

    /** Sets one mapped field (`a.b` on the reference a, made when missing); references are deep copies. */
    private static void mapField(Rule rule, Paths.Ctx source, DynamicObject bill, DynamicObject entry, String targetPath,
            String sourcePath) {
        // Only plain field paths are mapped here; the platform's rules can also set a target field
        // by formula or fixed value, which this stub does not support.
        Object value = Paths.resolve(source, sourcePath);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).copy();
        }
        int dot = targetPath.indexOf('.');
        if (value == null) {
            return;
        } else if (entry != null && dot > 0 && targetPath.substring(0, dot).equals(rule.targetEntry)) {
            entry.set(targetPath.substring(dot + 1), value);
        } else {
            bill.set(targetPath, value);
        }
    }

    /** Target bills under the target entity name, their entry rows under the entry key. */
    private static ExtendedDataEntitySet dataEntitySet(Rule rule, List<DynamicObject> targets) {
        List<ExtendedDataEntity> bills = new ArrayList<>();
        List<ExtendedDataEntity> rows = new ArrayList<>();
        for (int i = 0; i < targets.size(); i++) {
            bills.add(new ExtendedDataEntity(targets.get(i), i, 0));
            if (rule.targetEntry != null) {
                DynamicObjectCollection entries = targets.get(i).getDynamicObjectCollection(rule.targetEntry);
                for (int j = 0; j < entries.size(); j++) {
                    rows.add(new ExtendedDataEntity(entries.get(j), i, j));
                }
            }
        }
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        set.AddExtendedDataEntities(rule.target, bills);
        if (rule.targetEntry != null) {
            set.AddExtendedDataEntities(rule.targetEntry, rows);
        }
        return set;
    }

    private static ConvertOperationResult fail(String message) {
        return new ConvertOperationResult(false, message, new ArrayList<>(), new ArrayList<>());
    }
}
