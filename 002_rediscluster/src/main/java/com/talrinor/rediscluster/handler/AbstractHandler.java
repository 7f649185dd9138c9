/*
 * Gives IHandler implementations empty init and destory hooks, so subclasses override only what
 * they need.
 */
package com.talrinor.rediscluster.handler;

import com.talrinor.rediscluster.IHandler;

public abstract class AbstractHandler implements IHandler
{

    @Override
    public void init()
    {

    }

    @Override
    public void destory()
    {

    }

}
