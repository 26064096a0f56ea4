/*
 * Holds one name and value pair; both fields are final and set only by the constructor.
 */
package com.zendator.util.config;

public class ConfigEntry
{
    public String getName()
    {
        return _name;
    }
    
    public String getValue()
    {
        return _value;
    }
    
    public ConfigEntry(String name, String value)
    {
        _name = name;
        _value = value;
    }
    
    private final String _name;
    private final String _value;
}
