// Plain stand-in of the host platform's arguments of beforeBuildRowCondition: extra conditions on source rows.
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeBuildRowConditionEventArgs {
    private final List<QFilter> custQFilters = new ArrayList<>();
    private String custFilterDesc;
    private String custFilterExpression;

    public void setCustFilterDesc(String custFilterDesc) {
        this.custFilterDesc = custFilterDesc;
    }

    public void setCustFilterExpression(String custFilterExpression) {
        this.custFilterExpression = custFilterExpression;
    }

    /** The filters that source rows must pass (the runner tests each row against them). */
    public List<QFilter> getCustQFilters() {
        return custQFilters;
    }
}
