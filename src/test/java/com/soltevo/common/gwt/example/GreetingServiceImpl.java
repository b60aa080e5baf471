package com.soltevo.common.gwt.example;

import com.soltevo.common.gwt.GWTRPCDispatcher;

/**
 * Example service implementation, a bean of the root Spring context.
 */
public class GreetingServiceImpl implements GreetingService {

    public Greeting greet(String name) {
        Greeting greeting = new Greeting();
        // Valid only during a dispatched call. The test connects over loopback, hence 127.0.0.1.
        greeting.text = "Hello, " + name + " from " +
            GWTRPCDispatcher.getCurrentRequest().getRemoteAddr();
        return greeting;
    }
}
