package com.valvalio.common.msgs.datas;

/**
 * Stand-in for the maker's data buffer interface (not served by any registry): the members that
 * this library calls.
 */
public interface IDataBuf {

    boolean containsKey(String key, int index);

    void put(String key, Object value, int index);
}
