/*
 * Lists the engine kinds in a nested enum, with none first.
 */
package com.valneria.gpm.constants;

public class GPMConstant {
  public enum EngineType {
    none,
    Unity,
    UnReal,
    Cocos2dx
  }
}
