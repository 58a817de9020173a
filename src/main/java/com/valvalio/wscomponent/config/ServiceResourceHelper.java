/*
 * Static entry point that picks one resource provider when the class loads and sends every lookup
 * to it. The property sop.atom.config.provider chooses the database-backed or properties-file
 * provider by case-insensitive name. Any other value, including a missing one, selects the Redis
 * provider.
 */
package com.valvalio.wscomponent.config;

import com.valvalio.common.utils.PropertiesUtil;

/**
 * 提供获取各个省份的服务资源（地址，超时时间）
 */
public class ServiceResourceHelper {

    private static AbstractServiceResourceProvider addressProvider = null;

    static {
        // 获取配置的provider
        String providerMode = PropertiesUtil.getValue("sop.atom.config.provider");
        if ("ConfigOracleProvider".equalsIgnoreCase(providerMode)) {
            addressProvider = new ServiceResourceOracleProvider();
        }else if ("ConfigFileProvider".equalsIgnoreCase(providerMode)) {
            addressProvider = new ServiceResourceFileProvider();
        } else {
            addressProvider = new ServiceResourceRedisProvider();
        }
    }

    /**
     * Has an empty body; calling it only forces class loading, which runs the static provider
     * selection.
     */
    public static void init() {

    }

    /**
     * 获取各省份的url
     *
     * @param provinceCode
     * @param serviceName
     * @param operateName
     * @return
     */
    public static ServiceResourceBean getServiceResource(String provinceCode, String serviceName, String operateName) {
        return addressProvider.getUrl(provinceCode, serviceName, operateName);
    }

    public static ServiceResourceBean getServiceResource(String serviceName, String operateName) {
        return addressProvider.getUrl(serviceName, operateName);
    }




}
