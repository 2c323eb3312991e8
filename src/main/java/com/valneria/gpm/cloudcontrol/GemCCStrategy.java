package com.valneria.gpm.cloudcontrol;

import com.valneria.gpm.template.CCStrategyTemplate;

/**
 * The game-experience module's switches: each feature is on unless the cloud-control service
 * turns off the key "GEM_" + feature name (the module as a whole: "GEM_MODULE").
 */
public class GemCCStrategy extends CCStrategyTemplate {

    public GemCCStrategy() {
    }

    @Override
    public boolean checkModuleEnabled() {
        return getBool("GEM_MODULE", true);
    }

    @Override
    public boolean isFeatureEnabled(String name) {
        return checkModuleEnabled() && getBool("GEM_" + name, true);
    }
}
