// Plain stand-in of the host platform's conversion plug-in base: source and target types, and the push events as no-ops.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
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

public abstract class AbstractConvertPlugIn {
    private MainEntityType srcMainType;
    private MainEntityType tgtMainType;

    public MainEntityType getSrcMainType() {
        return srcMainType;
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    /** Stand-in extra: the conversion runner sets both types before the first event. */
    public void setMainTypes(MainEntityType srcMainType, MainEntityType tgtMainType) {
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
    }

    public void initVariable(InitVariableEventArgs e) {
    }

    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
    }

    public void beforeBuildGroupMode(BeforeBuildGroupModeEventArgs e) {
    }

    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    }

    public void beforeGetSourceData(BeforeGetSourceDataEventArgs e) {
    }

    public void beforeCreateTarget(BeforeCreateTargetEventArgs e) {
    }

    public void afterCreateTarget(AfterCreateTargetEventArgs e) {
    }

    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    }

    public void beforeCreateLink(BeforeCreateLinkEventArgs e) {
    }

    public void afterCreateLink(AfterCreateLinkEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }

    public void afterBuildDrawFilter(AfterBuildDrawFilterEventArgs e) {
    }
}
