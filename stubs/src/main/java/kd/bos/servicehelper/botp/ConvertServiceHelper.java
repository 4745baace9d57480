// Plain stand-in of the host platform's conversion service: a push by a rule of the settings, run by the stand-in's runner.
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.standin.ConvertRunner;

public class ConvertServiceHelper {
    public static ConvertOperationResult push(PushArgs args) {
        return ConvertRunner.push(args);
    }
}
