package com.cydedex.http;

/**
 * RequestManager posts its tasks with cmd 0 and the HttpRequest as obj.
 */
public interface RequestHandler
{
    /**
     * CMD request process interface
     * 
     * @param cmd the work cmd
     * @param obj the parameter
     * @return receipted data
     */
    public Object process(int cmd, Object obj);
}
