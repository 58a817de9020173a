/*
 * Serves resources from an in-memory map that is filled from the database. When a lookup finds the
 * map empty, getCacheResource takes a static lock and calls loadUrl. loadUrl runs the query
 * sop.queryAllServiceResource and stores each row under its provinceCode_resourceName key. The map
 * and the lock are static, so all instances share one cache.
 */
package com.valvalio.wscomponent.config;

import com.valvalio.dbcomponent.EasySession;
import com.valvalio.dbcomponent.SessionFactoryUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceResourceOracleProvider extends AbstractServiceResourceProvider {

    private static final Logger log = LoggerFactory
            .getLogger(ServiceResourceOracleProvider.class);

     /**
     * 装备重入锁
     */
    private static final ReentrantLock lock = new ReentrantLock(false);

    /**
     * 服务资源缓存
     */
    private static final Map<String, ServiceResourceBean> urlMap = new HashMap<String, ServiceResourceBean>();

    /**
     *
     * <p>
     * 加载地址
     * </p>
     *
     * @see
     */
    public void loadUrl() {

        try {
            EasySession session = SessionFactoryUtil.getEasySession("sop");
            List<ServiceResourceBean> list = session.selectAutoClose("sop.queryAllServiceResource");
            // A null or empty result leaves the map empty, so the next lookup runs the query
            // again.
            if (list == null || list.size() == 0) {
                return;
            }
            for (ServiceResourceBean res : list) {
                // For example, province 0011 and resource ORDER give the key 0011_ORDER.
                String key = new StringBuilder(res.getProvinceCode()).append("_").append(res.getResourceName()).toString();
                urlMap.put(key, res);
            }
        } catch (Exception ex) {
            log.error("加载URL失败", ex);
        }

    }

    @Override
    public ServiceResourceBean getCacheResource(String key) {
        // url缓存中没有，进入初始化流程
        lock.lock();
        try {
            if (urlMap.isEmpty()) {
                loadUrl();
            }
        } finally {
            lock.unlock();
        }
        if (urlMap.containsKey(key)) {
            return urlMap.get(key);
        }
        return null;
    }

}
