/*
 * Wraps every business call of the beans it is bound to in a data-layer session, which is opened
 * before the call and closed, together with the connection, afterwards, whatever the outcome.
 */
package com.mitevan.epim.ejb.stateless;

import com.mitevan.epim.shared.da.DataAccessHelper;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

/**
 * Bound to the four stateless beans in their ejb-jar.xml: each call runs as the job threads run a job, on the thread's
 * data-layer session, so that the facades' nested stores share their caller's transaction; when it ends, the session and
 * the thread's connection are closed (the calls come through EJB remoting, on threads that no web filter ends).
 */
public class DataSessionInterceptor {

    @AroundInvoke
    public Object aroundInvoke(InvocationContext ctx) throws Exception {
        try {
            DataAccessHelper.openSession();
            return ctx.proceed();
        } finally {
            // Close failures are swallowed so that they never replace the call's result or the
            // exception it threw, and the connection close still runs when closing the session
            // fails.
            try {
                DataAccessHelper.closeSession();
            } catch (Exception e) { }
            try {
                DataAccessHelper.closeConnection();
            } catch (Exception e) { }
        }
    }
}
