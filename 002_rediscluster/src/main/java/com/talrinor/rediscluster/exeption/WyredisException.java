/*
 * Unchecked exception for this Redis cluster client, built from a message, a cause, or both.
 */
package com.talrinor.rediscluster.exeption;

public class WyredisException extends RuntimeException
{

    private static final long serialVersionUID = -799234288959934847L;

    public WyredisException(String message)
    {
        super(message);
    }

    public WyredisException(Exception e)
    {
        super(e);
    }

    public WyredisException(String message, Exception e)
    {
        super(message, e);
    }

}
