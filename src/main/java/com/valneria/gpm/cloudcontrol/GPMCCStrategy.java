package com.valneria.gpm.cloudcontrol;

import com.valneria.gpm.template.CCStrategyTemplate;

/**
 * The agent-wide switches: each feature is on unless the cloud-control service turns off the key
 * "GPM_" + feature name (the module as a whole: "GPM_MODULE").
 */
public class GPMCCStrategy extends CCStrategyTemplate {

    public GPMCCStrategy() {
    }

    @Override
    public boolean checkModuleEnabled() {
        return getBool("GPM_MODULE", true);
    }

    @Override
    public boolean isFeatureEnabled(String name) {
        return checkModuleEnabled() && getBool("GPM_" + name, true);
    }
}
