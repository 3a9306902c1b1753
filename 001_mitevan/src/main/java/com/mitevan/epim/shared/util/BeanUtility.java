package com.mitevan.epim.shared.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.logging.Logger;

/**
 * Utility class to provide introspective services for the
 * programmer.
 */
public class BeanUtility
{
    private final static Logger logger = Logger.getLogger(BeanUtility.class.getName());
    
    /**
     * Return the short name of a class.
     * @param clazz The class we want the short name for.
     * @return The short name for the class.
     */
    final static public String getShortClassName(Class<?> clazz)
    {
        // Strips the package, so "java.lang.String" gives "String" and "a.b.Outer$Inner" gives
        // "Outer$Inner". A name without a dot comes back unchanged.
        String className = clazz.getName();
        int pos = className.lastIndexOf('.');
        if (pos != -1 && pos + 1 < className.length())
            className = className.substring(pos + 1);
        
        return className;
    }
    
     /**
     * Converts a JavaBean method name to a property name.
     * For example, getFoo() => "foo".
     * @param m The method to convert.
     * @return The JavaBean property name.
     */
    final static public String toPropertyName(Method m)
    {
        String methodName = m.getName();
        String result = methodName;
        // Drops the first three characters and lowercases the fourth, so "getFoo" gives "foo".
        // Names of four characters or fewer, such as "getX", come back unchanged.
        if (methodName.length() > 4)
            result = methodName.substring(3,4).toLowerCase() + methodName.substring(4);
        return result;
    }
    
    /**
     * Dumps out the contents of a JavaBean in "property bag" or
     * "conf" like format.
     * @param bean The JavaBean to dump out.
     * @return A String with the dumped contents of the JavaBean.
     */
    final static public String beanToString(Object bean)
    {
        StringBuffer sb = new StringBuffer();
        
        sb.append("[").append(getShortClassName(bean.getClass())).append(" ");
        
        // Only public methods are returned, inherited ones included, in no fixed order.
        Method methods[] = bean.getClass().getMethods();
        
        for (int i=0; i<methods.length; i++)
        {
            // interested only in the Javabean accessor methods
            Method method = methods[i];
            String methodName = method.getName();
            if (!methodName.startsWith("get")) continue;
            
            // skip these two known methods
            if (methodName.equals("getClass")) continue;
            if (methodName.equals("getPrimaryKeyValue")) continue;
            
            // check if there are any arguments
            if (method.getParameterTypes().length != 0) continue;
            
            // check the return type
            if (method.getReturnType() == void.class) continue;
            
            // got a getter method, now find the value and add to string
            Object val = "null";
            // A getter that returns null or throws leaves val as the text null. The failure is
            // only logged, so dumping goes on with the next property.
            try
            {
                Object ret=method.invoke(bean);
                if (ret!=null) 
                {
                	//textual quote String field or 
                	//convert timestamp object to string for persisting
                	if (method.getReturnType() == String.class || 
                			method.getReturnType() == Timestamp.class)
                	{
                		// String and Timestamp values are placed between double quotes as they
                		// are.
                		val='"'+ret.toString()+'"';
                	}
                	else
                		val=ret.toString();
                }
            }
            
            catch (IllegalArgumentException iae)
            {
            	logger.warning(LoggerUtility.getStackTrace(iae));
            }
            catch (IllegalAccessException iace)
            {
            	logger.warning(LoggerUtility.getStackTrace(iace));
            }
            catch (InvocationTargetException ite)
            {
            	logger.warning(LoggerUtility.getStackTrace(ite));
            }
        	catch (NullPointerException npe)
        	{
        		logger.warning(LoggerUtility.getStackTrace(npe));
        	}
            
            // Each property becomes "[name value]", giving for example [Foo [id 7][name "x"]].
            sb.append("[").append(toPropertyName(method)).append(" ").append(val).append("]");   
        }

        sb.append("]");
        
        return sb.toString(); 
    }
}
