package com.soltevo.common.gwt;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.server.rpc.RPC;
import com.google.gwt.user.server.rpc.RPCRequest;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.google.gwt.user.server.rpc.impl.ServerSerializationStreamReader;

import java.io.Serializable;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * A customized <code>RPC</code> dispatcher that retrieves the actual
 * service interface implementation from the Spring context.
 */
public class GWTRPCDispatcher extends RemoteServiceServlet {

    /**
     * Place the current request / response object into a thread local store
     * so that service methods can access them without having them passed
     * as arguments.
     */
    private static final ThreadLocal<HttpServletRequest> THREAD_LOCAL_REQUEST =
        new ThreadLocal<HttpServletRequest>();
    private static final ThreadLocal<HttpServletResponse> THREAD_LOCAL_RESPONSE =
        new ThreadLocal<HttpServletResponse>();

    /**
     * Custom policy that serializes any class implementing
     * <code>IsSerializable</code> or <code>Serializable</code>.
     */
    private static final SerializationPolicy SERIALIZATION_POLICY =
        new SerializationPolicy() {
            @SuppressWarnings("unchecked")
            public boolean shouldDeserializeFields(
                Class<?> clazz) {
                // Classes in either hierarchy pass, so plain Java Serializable types travel
                // without a GWT-generated policy file.
                return IsSerializable.class.isAssignableFrom(clazz) ||
                    Serializable.class.isAssignableFrom(clazz);
            }

            @SuppressWarnings("unchecked")
            public boolean shouldSerializeFields(
                Class<?> clazz) {
                return IsSerializable.class.isAssignableFrom(clazz) ||
                    Serializable.class.isAssignableFrom(clazz);
            }

            public void validateDeserialize(
                Class<?> clazz)
                throws SerializationException {
            }

            public void validateSerialize(
                Class<?> clazz)
                throws SerializationException {
            }
        };

    /**
     * Return only our own serialization policy.
     */
    @Override
    protected SerializationPolicy doGetSerializationPolicy(
        HttpServletRequest request, String moduleBaseURL, String strongName) {
        // The same policy is returned whatever the module base URL or strong name, so no
        // per-module policy is loaded.
        return SERIALIZATION_POLICY;
    }

    /**
     * Process the RPC call.
     */
    @Override
    public String processCall(
        String payload)
        throws SerializationException {
        // Only Class.forName throws ClassNotFoundException below, so method is still null whenever
        // the catch encodes the failure.
        Method method = null;
        try {
            // Store away the current request / response object.
            THREAD_LOCAL_REQUEST.set(getThreadLocalRequest());
            // These are cleared in the finally block, so a later call on the same pooled thread
            // reads null rather than an earlier request.
            THREAD_LOCAL_RESPONSE.set(getThreadLocalResponse());

            // Use the context class loader
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            
            // Parse the request to extract the service interface class
            ServerSerializationStreamReader serverSerializationStreamReader =
                new ServerSerializationStreamReader(classLoader, this);

            serverSerializationStreamReader.prepareToRead(payload);

            // The first string in the payload is the service interface name, which picks the
            // Spring bean.
            String serviceInterfaceName = serverSerializationStreamReader.readString();
            // Passing false loads the interface without running its static initializers.
            Class<?> serviceInterfaceClass = Class.forName(serviceInterfaceName, false, classLoader);
            
            // Retrieve the actual service implementation
            WebApplicationContext webApplicationContext = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
            // Exactly one bean of this type must exist in this context or its ancestors; otherwise
            // Spring throws, and that exception is not caught here.
            Object serviceImplementation = 
            	BeanFactoryUtils.beanOfTypeIncludingAncestors(webApplicationContext, serviceInterfaceClass);
                              
            // Decode the request and invoke the right service method
            RPCRequest rpcRequest =
                RPC.decodeRequest(payload, serviceImplementation.getClass(), this);
                        
            method = rpcRequest.getMethod();
            
            return RPC.invokeAndEncodeResponse(
                serviceImplementation, method, rpcRequest.getParameters(),
                rpcRequest.getSerializationPolicy());
                                 
        } catch (ClassNotFoundException ex) {
        	return RPC.encodeResponseForFailure(method, ex);
        } finally {
            // Runs on success and on failure, so the accessors return null once the call ends.
            THREAD_LOCAL_REQUEST.set(null);
            THREAD_LOCAL_RESPONSE.set(null);
        }
    }

    /**
     * Return the current request object.
     */
    public static HttpServletRequest getCurrentRequest() {
        // Returns null outside processCall or on a thread not serving an RPC call.
        return THREAD_LOCAL_REQUEST.get();
    }

    /**
     * Return the current response object.
     */
    public static HttpServletResponse getCurrentResponse() {
        return THREAD_LOCAL_RESPONSE.get();
    }

}
