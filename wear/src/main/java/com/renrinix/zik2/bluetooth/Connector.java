package com.renrinix.zik2.bluetooth;

/**
 * The purpose of this class is 
 * to encapsulate constants related to a bluetooth connection.
 */
public class Connector {

    /**
     * The action of the Parrot Audio change state broadcast.
     */
    public static final String PARROT_ACTION_CHANGE_STATE =
        "com.rennobex.parrotaudiosuite.service.PARROT_ACTION_CHANGE_STATE";
    
    /**
     * The name of the Parrot Audio change state broadcast parameter.
     */
    public static final String PARROT_EXTRA_STATE =
        "state";
    
    /**
     * Prevents the default constructor of this class to exist.
     */
    private Connector()
    {        
    }

}
