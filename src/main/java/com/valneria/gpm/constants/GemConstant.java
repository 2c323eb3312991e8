/*
 * Nests empty interfaces for feature, login and game configuration.
 */
package com.valneria.gpm.constants;

public class GemConstant {

  public interface FeatureConfig {

  }

  public interface LoginConfig {
    public interface DetectChannel {

    }

  }

  public interface GameConfig {

  }
}
