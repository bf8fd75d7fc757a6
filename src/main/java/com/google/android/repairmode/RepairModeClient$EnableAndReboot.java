/*
 * Function applied to the installation outcome: on success it enables the dynamic system image and
 * reboots into it. Each failing step reports its own error atom through the tracer and returns
 * false, so false is the only value this function ever returns.
 */
package com.google.android.repairmode;

import android.os.PowerManager;
import android.os.image.DynamicSystemManager;

import java.util.function.Function;

public final class RepairModeClient$EnableAndReboot implements Function {
    public final RepairModeClient repairModeClient;
    public final RepairModeTracer repairModeTracer;
    public final DynamicSystemManager dynamicSystemManager;

    @Override
    public final Object apply(Object obj) {
        RepairModeClient repairModeClient = this.repairModeClient;
        RepairModeTracer repairModeTracer = this.repairModeTracer;
        DynamicSystemManager dynamicSystemManager = this.dynamicSystemManager;
        Boolean bool = (Boolean) obj;
        if (!bool.booleanValue()) {
            repairModeTracer.reportErrorAtom(AtomEnum$ErrorType.INSTALLED_FAILED);
            return false;
        } else if (!dynamicSystemManager.setEnable(true, true)) {
            repairModeTracer.reportErrorAtom(AtomEnum$ErrorType.ENABLE_DYN_FAILED);
            return false;
        } else {
            // The context comes from the client's injector, which must already be set.
            PowerManager powerManager = repairModeClient.mInjector.mContext.getSystemService(PowerManager.class);
            // A successful reboot does not return to this code.
            powerManager.reboot("Repair Mode");
            // Reaching this point means the reboot did not happen.
            repairModeTracer.reportErrorAtom(AtomEnum$ErrorType.REBOOT_FAILED);
            return false;
        }
    }

    public RepairModeClient$EnableAndReboot(RepairModeClient repairModeClient, RepairModeTracer repairModeTracer, DynamicSystemManager dynamicSystemManager) {
        this.repairModeClient = repairModeClient;
        this.repairModeTracer = repairModeTracer;
        this.dynamicSystemManager = dynamicSystemManager;
    }
}
