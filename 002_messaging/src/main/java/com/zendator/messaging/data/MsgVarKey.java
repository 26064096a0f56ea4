/*
 * Holds a message variable's name, long index and rowset flag, set only through the
 * package-private constructor; the public no-argument constructor leaves the name null.
 */
package com.zendator.messaging.data;

public class MsgVarKey 
{
  private String _name;
  private long _index;
  private boolean _isRowsetVar;
  
  public MsgVarKey()
  {
  }

  MsgVarKey(String name, long index, boolean isRowsetVar)
  {
    _name = name;
    _index = index;
    _isRowsetVar = isRowsetVar;
  }
  
  public String getName()
  {
    return _name;
  }
  
  public long getIndex()
  {
    return _index;
  }
  
  public boolean isRowSet()
  {
    return _isRowsetVar;
  }
}
