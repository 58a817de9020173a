/*
 * Prepares a SOAP call by storing a header, the request object, the expected response class and
 * retry settings in the caller's Context under the fixed keys declared here. Each public preparer
 * builds an AtomCommonInfo from the session data plus optional WS_* context entries. It then sets
 * a route type and route value and passes everything to the six-argument preAtomParameter, which
 * does all the writes. resultHead and resultObject read the HEAD and RSP entries back from the
 * same map.
 */
package com.valvalio.wscomponent.util;

import com.valvalio.common.msgs.datas.Context;
import com.valvalio.common.msgs.datas.SessionData;
import com.valvalio.wscomponent.bean.AtomCommonInfo;

import java.util.Map;

/**
 * ClassName: AtomClientHelper <br/>
 * Function: SOAP消息预处理类.
 */
public class AtomClientHelper {

    /**
     * These are the Context keys written by the six-argument preAtomParameter and read by
     * resultHead and resultObject.
     */
    public static final String HEAD = "AtomClientHelperUtil_HEAD";
    public static final String REQ = "AtomClientHelperUtil_REQ";
    public static final String RSP = "AtomClientHelperUtil_RSP";
    public static final String ERRCOUNT = "AtomClientHelperUtil_ERRCOUNT";
    public static final String SLEEPTIME = "AtomClientHelperUtil_SLEEPTIME";

    /**
     * Uses a header built by the caller and leaves the retry count and sleep time null.
     */
    public static void preAtomParameter(Context inmap, AtomCommonInfo head, Object reqobj,Class claz){
        preAtomParameter(inmap, head, reqobj, claz,null,null);
    }
    /**
     * Routes by the session's province: route type 00, with the session province code as the route
     * value.
     */
    public static void preAtomParameter(Context ctx,Object reqobj,Class claz){
        AtomCommonInfo atom = getAtomInfo(ctx);
        SessionData session = ctx.getSessionData();

        atom.setRouteType("00");
        atom.setRouteValue(session.getProvinceCode());
        preAtomParameter(ctx, atom, reqobj, claz,null,null);
    }

    /**
     *
     * <p>4G调用统一
     * </p>
     * @param ctx
     * @param reqobj
     * @param claz
     * void
     */
    public static void preAtomParameter4G(Context ctx,Object reqobj,Class claz){
         // Same as the province variant, but the route value is fixed at 99 instead of the session
         // province.
         AtomCommonInfo atom = getAtomInfo(ctx);
         atom.setRouteType("00");
         atom.setRouteValue("99");
         preAtomParameter(ctx, atom, reqobj, claz,null,null);
    }

    /**
     * 封装AtomCommonInfo
     * @param ctx
     * @return atom
     */
    private static AtomCommonInfo getAtomInfo(Context ctx) {
        // The context must carry session data; a null session fails on the first getter.
        SessionData session = ctx.getSessionData();
        AtomCommonInfo atom = new AtomCommonInfo();
        atom.setOperId(session.getOperId());
        atom.setChannelId(session.getChannelId());
        atom.setChannelType(session.getChannelType());
        atom.setCityCode(session.getCityCode());
        atom.setEparchyCode(session.getEparchyCode());
        atom.setAccessType(session.getAccessType());
        atom.setProvinceCode(session.getProvinceCode());
        atom.setOrderType(session.getOrderType());
        setOtherInfo(ctx, atom);
        return atom;
    }
    /**
     * <p>                                  
     * 设置其它信息：WS_ORIG_DOMAIN，WS_HSNDUNS，WS_OSNDUNS，WS_MSGSENDER，WS_MSGRECEIVER
     * </p>                                    
     * @param ctx
     * @param atom
     * @see
     */
    private static void setOtherInfo(Context ctx,AtomCommonInfo atom) {
        // Each WS_* entry is copied only when its key is present, so absent keys leave the header
        // field unset. A present value must be a String, or the cast throws ClassCastException.
        if (ctx.containsKey("WS_ORIG_DOMAIN")) atom.setOrigDomain((String) ctx.get("WS_ORIG_DOMAIN"));
        if (ctx.containsKey("WS_HSNDUNS")) atom.setHsnduns((String) ctx.get("WS_HSNDUNS"));
        if (ctx.containsKey("WS_OSNDUNS")) atom.setOsnduns((String) ctx.get("WS_OSNDUNS"));
        if (ctx.containsKey("WS_MSGSENDER")) atom.setMsgSender((String) ctx.get("WS_MSGSENDER"));
        if (ctx.containsKey("WS_MSGRECEIVER")) atom.setMsgReceiver((String) ctx.get("WS_MSGRECEIVER"));
    }
    
    /**
     *
     * <p>
     * bcrm 专用
     * </p>
     * @param ctx
     * @param reqobj
     * @param claz
     * @param procId void
     */
    public static void preAtomParameterForBCrm(Context ctx,Object reqobj,Class claz,String procId){
        // Route type 00 with a fixed route value of 00, plus the given process id.
        AtomCommonInfo atom = getAtomInfo(ctx);
        atom.setProcId(procId);
        atom.setRouteType("00");
        atom.setRouteValue("00");
        preAtomParameter(ctx, atom, reqobj, claz,null,null);
    }
    /**
     *
     * <p>
     * PROCID路由 SOAP调用组装入参
     * </p>
     * @param ctx
     * @param reqobj
     * @param claz
     * @param areaCode
     * @param procId void
     */
    public static void preAtomParameterWithProcId(Context ctx,Object reqobj,Class claz,String areaCode,String procId){
        // Routes by the session province like the three-argument variant, and also sets procId.
        AtomCommonInfo atom = getAtomInfo(ctx);
        SessionData session = ctx.getSessionData();

        atom.setRouteType("00");
        atom.setRouteValue(session.getProvinceCode());
        atom.setProcId(procId);
        preAtomParameter(ctx, atom, reqobj, claz,null,null);
    }
    
    /**
     *
     * <p>
     * PROCID+区域路由 SOAP调用组装入参
     * </p>
     * @param ctx
     * @param reqobj
     * @param claz
     * @param areaCode
     * @param procId void
     */
    public static void preAtomParameterWithAreaProcId(Context ctx,Object reqobj,Class claz,String areaCode,String procId){
        AtomCommonInfo atom = getAtomInfo(ctx);

        // Route type 04 uses the given area code as the route value and also carries procId.
        atom.setRouteType("04");
        atom.setRouteValue(areaCode);
        atom.setProcId(procId);
        preAtomParameter(ctx, atom, reqobj, claz,null,null);
    }
    
    /**
     * 
     * <p>
     * 区域路由 SOAP调用组装入参
     * </p>
     * @param ctx
     * @param reqobj
     * @param claz
     * @param areaCode void
     */
    public static void preAtomParameter(Context ctx,Object reqobj,Class claz,String areaCode){
        AtomCommonInfo atom = getAtomInfo(ctx);
        // Area routing with route type 04 and no process id.
        atom.setRouteType("04");
        atom.setRouteValue(areaCode);
        preAtomParameter(ctx, atom, reqobj, claz,null,null);
    }
    
 
    public static void preAtomParameter(Context inmap, AtomCommonInfo head, Object reqobj,Class claz,String sendcount){
        preAtomParameter(inmap, head, reqobj, claz,sendcount,null);
    }
    /**
     * All five keys are put on every call, nulls included, so the map always holds a complete set
     * from the latest preparation.
     */
    public static void preAtomParameter(Context inmap, AtomCommonInfo head, Object reqobj,Class claz,String sendcount,String sleeptime){
        inmap.put(HEAD, head);
        inmap.put(REQ, reqobj);
        inmap.put(RSP, claz);
        inmap.put(ERRCOUNT, sendcount);
        inmap.put(SLEEPTIME, sleeptime);
    } 


    //-------------------------------------- 下面方法是构建返回数据----------------------------------------

    /**
     * 从运行上下文中解析返回的消息头
     * @param inmap
     * @return
     */
    public  static AtomCommonInfo resultHead(Map inmap){
        // Casts the HEAD entry; a Map returns null when no preparer has run on it.
        return (AtomCommonInfo)inmap.get(HEAD);
    }

    /**
     * 从运行上下文中解析返回的对象
     * @param inmap
     * @return
     */
    public  static <T> T resultObject(Map inmap){
        // Returns the entry under RSP, cast without a check to whatever type the caller assigns it
        // to.
        return (T)inmap.get(RSP);
    }

}
