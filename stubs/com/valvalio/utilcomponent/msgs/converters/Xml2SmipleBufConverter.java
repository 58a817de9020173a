package com.valvalio.utilcomponent.msgs.converters;

import com.valvalio.common.msgs.datas.IDataBuf;

/**
 * Stand-in for the maker's XML text parser (not served by any registry): a DataBuf rooted at the
 * document element, without the leaf elements whose text is blank.
 */
public class Xml2SmipleBufConverter {

    public static IDataBuf xml2databuff(String xml) throws Exception {
        return Xml2BufConverter.xml2Buf(xml, false);
    }
}
