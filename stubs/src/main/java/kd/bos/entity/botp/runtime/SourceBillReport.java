// Plain stand-in of the host platform's per-source-bill push report: bill number and why rows were left out.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
    private final String billNo;
    private final String failMessage;

    public SourceBillReport(String billNo, String failMessage) {
        this.billNo = billNo;
        this.failMessage = failMessage;
    }

    public String getBillNo() {
        return billNo;
    }

    /** Null when every selected row of the bill was pushed. */
    public String getFailMessage() {
        return failMessage;
    }
}
