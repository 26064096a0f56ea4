/*
 * Orders MsgVarKey objects by name, ignoring case. Once setUseIndex(true) is called, keys with
 * equal names are ordered by ascending index; otherwise keys that differ only in index compare as
 * equal.
 */
package com.zendator.messaging.data;

import java.util.Comparator;

public class MsgVarKeyComparator implements Comparator {
    private boolean _useIndex = false;

    public MsgVarKeyComparator() {
    }

    public int compare(Object obj1, Object obj2) {
        MsgVarKey k1 = (MsgVarKey)obj1;
        MsgVarKey k2 = (MsgVarKey)obj2;
        Comparator<String> comp = String.CASE_INSENSITIVE_ORDER;
        
        int value = comp.compare(k1.getName(), k2.getName());
        // With the index tie-break on, "Ab"/3 against "aB"/7 gives -1; with it off they give 0.
        if (value == 0 && _useIndex) {
            if (k1.getIndex() < k2.getIndex()) {
            value = -1;
            } else if (k1.getIndex() > k2.getIndex()) {
            value = 1;
            }
        }
        return value;
    }
    
    public void setUseIndex(boolean useIndex) {
        _useIndex = useIndex;
    }
    
    public boolean isUseIndex() {
        return _useIndex;
    }
}
