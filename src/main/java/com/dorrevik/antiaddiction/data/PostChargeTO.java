package com.dorrevik.antiaddiction.data;

/**
 * <p>充值消耗上报结果，无字段被读取</p>
 */
public class PostChargeTO {
}
