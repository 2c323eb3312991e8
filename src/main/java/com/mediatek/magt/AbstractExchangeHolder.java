/*
 * Abstract, stateless base class whose only member is a public no-argument constructor.
 */
package com.mediatek.magt;

public abstract class AbstractExchangeHolder
{
  /** 默认构造函数. */
  public AbstractExchangeHolder() {}
}
