/*
 * Looks up each key as a property through PropertiesUtil; a missing or empty value gives null,
 * otherwise a bean with that URL and a fixed 30000 timeout.
 */
package com.valvalio.wscomponent.config;

import com.valvalio.common.utils.PropertiesUtil;

import org.apache.commons.lang.StringUtils;

public class ServiceResourceFileProvider extends AbstractServiceResourceProvider {

    @Override
    protected ServiceResourceBean getCacheResource(String key) {
        String url =  PropertiesUtil.getValue(key);
        if(StringUtils.isEmpty(url)){
            return null;
        }
        ServiceResourceBean bean = new ServiceResourceBean();
        bean.setUrl(url);
        bean.setTimeOut(30000);
        return bean;
    }


}
