package com.valvalio.wscomponent.config;

import org.apache.commons.lang.StringUtils;

/**
 * ClassName: AbstractServiceResourceProvider <br/>
 * Function: 抽象的省份Url生成类. <br/>
 */
public abstract class AbstractServiceResourceProvider {

    /**
     * 通用url的参数名称，认为是共用web service的url
     */
    private static final String DEFAULT_URL = "COMMON_URL";

    /**
     * 省份编码为ZZZZ的，全局url配置
     */
    private static final String DEFAULT_PROVINCE_CODE = "ZZZZ";

    /**
     * url规则如下：（优先级顺序）<br/>
     * 1、PROVINCE_CODE + "_" + URL_NAME + "_" + ACTION_NAME <br/>
     * 2、 PROVINCE_CODE + "_" + URL_NAME <br/>
     * 3、 PROVINCE_CODE + "_" + COMMON_URL <br/>
     * 4、ZZZZ + "_" + URL_NAME + "_" + ACTION_NAME <br/>
     * 5、ZZZZ + "_" + URL_NAME <br/>
     * 6、ZZZZ + "_" + COMMON_URL <br/>
     * @param provinceCode
     * @param serviceName
     * @param operateName
     * @return
     */
    public ServiceResourceBean getUrl(String provinceCode,String serviceName,String operateName){
        // A null or empty province falls back to ZZZZ, so only the global keys are tried.
        if(StringUtils.isEmpty(provinceCode)){
            provinceCode = DEFAULT_PROVINCE_CODE;
        }
        // Example key with province "11", service "Svc" and operation "Op": "11_Svc_Op". A null
        // part appears as "null" in the key.
        ServiceResourceBean resource = getCacheResource(provinceCode + "_" + serviceName + "_" + operateName);
        if(resource != null){
            return resource;
        }
        resource = getCacheResource(provinceCode + "_" + serviceName);
        if(resource != null){
            return resource;
        }
        resource = getCacheResource(provinceCode + "_" + DEFAULT_URL);
        if(resource != null){
            return resource;
        }
        // 如果和ZZZZ相等的话，直接退出，不用再次查询了。
        if(DEFAULT_PROVINCE_CODE.equals(provinceCode)){
            return null;
        }else {
            return getUrl(serviceName,operateName);
        }
    }

    public ServiceResourceBean getUrl(String serviceName,String operateName){
        return getUrl(DEFAULT_PROVINCE_CODE,serviceName, operateName);
    }

    /**
     * Must return null for a key that is not configured; that null is what drives the fallback
     * order.
     */
    protected abstract ServiceResourceBean getCacheResource(String key);

}
