// Replacement of the master-data app's OperateEnum: the display name of an operation key.
package kd.bd.mpdm.common.enums;

public enum OperateEnum {
    SAVE("save", "保存"), SUBMIT("submit", "提交"), UNSUBMIT("unsubmit", "撤销"), AUDIT("audit", "审核"),
    UNAUDIT("unaudit", "反审核"), DELETE("delete", "删除");

    private final String key;
    private final String name;

    OperateEnum(String key, String name) {
        this.key = key;
        this.name = name;
    }

    /** The operation's name; an unknown key is returned as it is. */
    public static String getValue(String opKey) {
        for (OperateEnum op : values()) {
            if (op.key.equals(opKey)) {
                return op.name;
            }
        }
        return opKey;
    }
}
