package com.valvalio.common.msgs.datas;

import java.io.Serializable;

/**
 * Stand-in for the maker's session data (not served by any registry): the operator's values that a
 * message head is filled from.
 */
public class SessionData implements Serializable {

    private static final long serialVersionUID = 1L;
    private String operId;
    private String provinceCode;
    private String eparchyCode;
    private String cityCode;
    private String channelId;
    private String channelType;
    private String accessType;
    private String orderType;
    private String opeSysType;

    public String getOperId() {
        return operId;
    }

    public void setOperId(String operId) {
        this.operId = operId;
    }

    public String getProvinceCode() {
        return provinceCode;
    }

    public void setProvinceCode(String provinceCode) {
        this.provinceCode = provinceCode;
    }

    public String getEparchyCode() {
        return eparchyCode;
    }

    public void setEparchyCode(String eparchyCode) {
        this.eparchyCode = eparchyCode;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelType() {
        return channelType;
    }

    public void setChannelType(String channelType) {
        this.channelType = channelType;
    }

    public String getAccessType() {
        return accessType;
    }

    public void setAccessType(String accessType) {
        this.accessType = accessType;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getOpeSysType() {
        return opeSysType;
    }

    public void setOpeSysType(String opeSysType) {
        this.opeSysType = opeSysType;
    }
}
