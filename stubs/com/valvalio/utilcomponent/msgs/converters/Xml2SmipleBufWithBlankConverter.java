package com.valvalio.utilcomponent.msgs.converters;

import com.valvalio.common.msgs.datas.IDataBuf;

/**
 * Stand-in for the maker's XML text parser (not served by any registry): a DataBuf rooted at the
 * document element, where a leaf element with blank text is kept as "".
 */
public class Xml2SmipleBufWithBlankConverter {

    public static IDataBuf xml2databuff(String xml) throws Exception {
        return Xml2BufConverter.xml2Buf(xml, true);
    }
}
