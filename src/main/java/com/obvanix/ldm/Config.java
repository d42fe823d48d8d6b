package com.obvanix.ldm;

/**
 * Configuration class which is just a container of logtag
 *
 */
public final class Config {
    
	/** This will be the "tag" name you can filter on LogCat */
    public static final String DEBUG_TAG = "Unity";
}
