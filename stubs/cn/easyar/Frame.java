/* Stand-in for the EasyAR engine (not served, and an engine is not rebuilt here): see Engine. */
package cn.easyar;

import java.util.ArrayList;
import java.util.List;

/** One camera frame: the targets tracked in it and the texts of the QR codes read in it. */
public class Frame {
    private final List<TargetInstance> targetInstances;
    private final List<String> qrCodes;

    public Frame(List<TargetInstance> targetInstances, List<String> qrCodes) {
        this.targetInstances = targetInstances;
        this.qrCodes = qrCodes;
    }

    public Frame() {
        this(new ArrayList<TargetInstance>(), new ArrayList<String>());
    }

    public List<TargetInstance> targetInstances() {
        return targetInstances;
    }

    public List<String> qrCodes() {
        return qrCodes;
    }
}
