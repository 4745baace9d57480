// Plain stand-in of the host platform's arguments of the conversion event beforeGetSourceData (no data here).
package kd.bos.entity.botp.plugin.args;

public class BeforeGetSourceDataEventArgs {
}
