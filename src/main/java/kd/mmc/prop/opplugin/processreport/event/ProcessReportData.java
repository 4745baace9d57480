/*
 * Holds the milestone report bill id, its summary entry id and its base quantity, as collected
 * from an audited milestone entry. This value is used to cap a generated preceding-operation entry
 * and to link that entry back to its milestone. The field defaults are replaced by whatever the
 * constructor receives, null included.
 */
package kd.mmc.prop.opplugin.processreport.event;

import java.math.BigDecimal;

/**
 * 加工汇报单工序信息
 */
public class ProcessReportData {
    /**
     * 父类的单据id
     */
    private Long processId = 0L;
    /**
     * 父类的单据的分录id
     */
    private Long processEntryId = 0L;
    /**
     * 父类单据的基本数量
     */
    private BigDecimal baseqty = BigDecimal.ONE;

    public ProcessReportData(Long billId, Long billEntryId, BigDecimal billQty) {
        this.processId = billId;
        this.processEntryId = billEntryId;
        this.baseqty = billQty;
    }

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public Long getProcessEntryId() {
        return processEntryId;
    }

    public void setProcessEntryId(Long processEntryId) {
        this.processEntryId = processEntryId;
    }

    public BigDecimal getBaseqty() {
        return baseqty;
    }

    public void setBaseqty(BigDecimal baseqty) {
        this.baseqty = baseqty;
    }
}
