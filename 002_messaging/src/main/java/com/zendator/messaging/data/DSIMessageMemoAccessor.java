package com.zendator.messaging.data;

/**
 * Class to provide a mechanism for getting and setting a "memo" in a DSIMessage object.
 */
public class DSIMessageMemoAccessor {
    /**
     * The memo lives only in memory; writeExternal does not write it.
     */
    public static Object getMemoFor(DSIMessage msg) {
        return msg.getMemo();
    }

    public static void setMemoFor(DSIMessage msg, Object memo) {
        msg.setMemo(memo);
    }
}
