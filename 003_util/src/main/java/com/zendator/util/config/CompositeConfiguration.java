/*
 * Builds a configuration from the first entry, then imports each later entry in order.
 */
package com.zendator.util.config;

public class CompositeConfiguration extends Configuration
{
    public CompositeConfiguration(String[] configs)
    {
        // An empty array throws ArrayIndexOutOfBoundsException here.
        super(configs[0]);
        for (int i = 1; i < configs.length; i++)
            importConfiguration(configs[i]);
    }
}
