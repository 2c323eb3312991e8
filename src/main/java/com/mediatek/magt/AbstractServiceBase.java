/*
 * Abstract, stateless base class; its only member is a public no-argument constructor.
 */
package com.mediatek.magt;

public abstract class AbstractServiceBase
{
  public AbstractServiceBase() {}
}
