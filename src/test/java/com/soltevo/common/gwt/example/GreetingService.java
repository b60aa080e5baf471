package com.soltevo.common.gwt.example;

import com.google.gwt.user.client.rpc.RemoteService;

import java.io.Serializable;

/**
 * Example service interface, dispatched to by <code>GWTRPCDispatcher</code>.
 */
public interface GreetingService extends RemoteService {

    /**
     * Only <code>Serializable</code>, not <code>IsSerializable</code>.
     */
    class Greeting implements Serializable {
        public String text;
    }

    /**
     * The result type is only Serializable; the test expects its class name in the answer.
     */
    Greeting greet(String name);
}
